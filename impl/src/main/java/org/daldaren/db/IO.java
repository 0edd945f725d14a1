package org.daldaren.db;

import java.io.IOException;

/**
 * The byte store behind one key of a database folder: a file, or a store that keeps several
 * writes in one file.
 */
public interface IO {

    /**
     * Writes the first {@code length} bytes of {@code bytes}.
     *
     * @param overwrite whether the write replaces what the store held
     * @return the offset, or the slot, under which the bytes can be read back
     */
    int saveBytes(byte[] bytes, int length, boolean overwrite) throws IOException;

    /**
     * Reads {@code length} bytes saved at {@code offset}.
     */
    byte[] readBytes(long offset, int length) throws IOException;

    /**
     * The number of bytes the store holds.
     */
    long length() throws IOException;

}

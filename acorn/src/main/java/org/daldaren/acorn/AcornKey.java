/*
 * The key of a file or folder of the store. A key names one entry, hands out the keys of its
 * children and the IO that reads and writes its content. saveAtomically joins the parts it is
 * given and stores them as the key's whole content through that IO.
 */
package org.daldaren.acorn;

import java.io.IOException;

import org.daldaren.db.IO;

/**
 * The key of a file or folder in the store.
 */
public interface AcornKey {

    /** @return where the key lives, for messages */
    String debugLocation();

    void ensureExists() throws IOException;

    boolean sameName(String name);

    void deleteIfExists() throws IOException;

    int countChildren() throws IOException;

    /** Makes the key's content durable. */
    void sync() throws IOException;

    /** Makes the content of the key's children durable. */
    void syncChildren() throws IOException;

    void copyTo(AcornKey to) throws IOException;

    /** Deletes the key together with its children. */
    void deleteAll() throws IOException;

    boolean exists();

    /** @return the IO that reads and writes the key's content */
    IO getIO();

    String getName();

    AcornKey child(String name);

    /**
     * Stores {@code parts}, joined in their order, as the whole content of this key and makes it
     * durable.
     */
    default void saveAtomically(byte[]... parts) throws IOException {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] whole = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, whole, at, part.length);
            at += part.length;
        }
        getIO().saveBytes(whole, length, true);
        sync();
    }
}

/*
 * The file store of a project folder: the store that StoreSelection opens for a folder of
 * file-store revisions, and the fallback for a new database when RocksDB cannot be used.
 */
package org.daldaren.acorn;

import java.nio.file.Path;

/**
 * The store that keeps its data as files in the project folder.
 */
public class FileStore implements Store {

    /** The project folder that holds the store's files. */
    private final Path dbFolder;

    /**
     * @param dbFolder project folder containing store's data
     */
    public FileStore(Path dbFolder) {
        this.dbFolder = dbFolder;
    }
}

package org.daldaren.db.testing.impl;

import java.util.Random;

import org.daldaren.db.exception.DatabaseException;

/**
 * The client of the server at a given path.
 */
public abstract class BaseClient {

    /**
     * Drawn once per client, so that names of different clients differ.
     */
    protected final int random = new Random().nextInt(Integer.MAX_VALUE);

    protected final String serverPath;

    public BaseClient(String serverPath) throws DatabaseException {
        this.serverPath = serverPath;
    }

}

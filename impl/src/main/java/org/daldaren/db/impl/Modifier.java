package org.daldaren.db.impl;

/**
 * Rewrites the keys a table holds as {@link Table#foreach} visits them; null leaves them as they
 * are.
 */
public interface Modifier {

    int execute(int value) throws org.daldaren.db.exception.DatabaseException;

}

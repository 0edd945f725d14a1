package org.daldaren.db.request;

/**
 * A read whose result depends on the code of one code unit, so that a reload of the unit makes it
 * stale.
 */
public interface CodeDependentRead<T> extends Read<T> {

    /**
     * The name of the code unit; a name holding "://" is code the database holds.
     */
    String codeUnit();

}

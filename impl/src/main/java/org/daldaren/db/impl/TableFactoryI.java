package org.daldaren.db.impl;

/**
 * Makes the backing arrays of a {@link Table} and compares their ranges.
 */
public interface TableFactoryI<T> {

    T newTable(int capacity);

    /**
     * Whether size elements of table from realIndex equal those of to from toIndex.
     */
    boolean isEqual(T table, int realIndex, int size, T to, int toIndex);

}

package org.daldaren.db.impl;

/**
 * Names the predicate whose single object {@link ClusterI#getSingleObject} looks for, on behalf of
 * a read of that object's value of type T.
 */
public interface ForPossibleRelatedValueProcedure<T> {

    int getPredicateKey();

}

package org.daldaren.db.impl;

/**
 * As {@link ForPossibleRelatedValueProcedure}, for a read that carries a context of type C.
 */
public interface ForPossibleRelatedValueContextProcedure<C, T> {

    int getPredicateKey();

}

package org.daldaren.db.adaption;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.procedure.AsyncProcedure;

/**
 * Adapts a resource to a type T, in a context C, and delivers the adapted object to a procedure.
 */
public interface Adapter<T, C> {

    void adapt(AsyncReadGraph graph, Resource source, C context, AsyncProcedure<T> procedure);

}

/*
 * Supplies the adapted resource itself as a constructor argument of type Resource; the graph is
 * not used.
 */
package org.daldaren.db.services.adaption.reflection;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.Resource;

/**
 * Passes the adapted resource itself.
 */
public class ThisResource2 implements IDynamicAdapter2 {

    @Override
    public Class<?> getType() {
        return Resource.class;
    }

    @Override
    public Object adapt(AsyncReadGraph g, Resource r) {
        return r;
    }

}

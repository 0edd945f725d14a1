/*
 * Fetches the direct statements of one resource from querySupport and passes them to a procedure.
 * When a parent entry is given, a raw read of the resource is recorded against that parent before
 * delivery. The resource must be nonzero. The overload taking a Procedure always passes true for
 * ignoreVirtual, and it hands any Throwable to the procedure instead of throwing it.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.ListenerBase;
import org.daldaren.db.procedure.Procedure;

public final class DirectStatements {

    public final static void queryEach(ReadGraphImpl graph, int resource, QueryProcessor provider, CacheEntry parent, ListenerBase listener, AsyncProcedure<org.daldaren.db.DirectStatements> procedure, boolean ignoreVirtual) {
        assert(resource != 0);
        // Unlike the second overload, this one lets the caller decide whether virtual statements
        // are ignored, and it does not catch failures.
        org.daldaren.db.DirectStatements ds = provider.querySupport.getStatements(graph, resource, provider, ignoreVirtual);
        if(parent != null) {
            provider.listening.rawRead(graph, parent, resource, false);
        }
        procedure.execute(graph, ds);
    }

    public final static void queryEach(ReadGraphImpl graph, int resource, QueryProcessor provider, CacheEntry parent, ListenerBase listener, Procedure<org.daldaren.db.DirectStatements> procedure) {
        assert(resource != 0);
        try {
            org.daldaren.db.DirectStatements ds = provider.querySupport.getStatements(graph, resource, provider, true);
            if(parent != null) {
                provider.listening.rawRead(graph, parent, resource, false);
            }
            procedure.execute(ds);
        } catch (Throwable t) {
            procedure.exception(t);
        }
    }
    
}

/*
 * A cache entry keyed by one resource.
 */
package org.daldaren.db.impl.query;

import gnu.trove.ext.IdContainer;

import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * Each entry is identified by one resource id; subclasses supply the computation, the result type
 * and their own removal from the cache.
 */
public abstract class UnaryQuery<Procedure> extends CacheEntryBase<Procedure> implements Query, IdContainer {

    /**
     * The resource id is the whole key: primaryId, makeHash and keyResource return it, and
     * serializeKey writes only it.
     */
    public final int id;

    public UnaryQuery(int id) {
        this.id = id;
    }

    @Override
    public final int primaryId() {
        return id;
    }

    @Override
    int makeHash() {
        return id;
    }

    @Override
    Query getQuery() {
        return this;
    }

    @Override
    public int type() {
        // Every unary entry reports the same type, 0.
        return 0;
    }

    @Override
    int keyResource() {
        return id;
    }

    /** What is read of a resource of an immutable cluster cannot change. */
    @Override
    boolean isImmutable(ReadGraphImpl graph) {
        return graph.processor.isImmutableForReading(id);
    }

    @Override
    public void serializeKey(QuerySerializerImpl serializer) {
        serializer.addResource(id);
    }

    @Override
    public String toString() {
        // For resource 12, a ValueQuery prints as ValueQuery[12].
        return getClass().getSimpleName() + "[" + id + "]";
    }

}

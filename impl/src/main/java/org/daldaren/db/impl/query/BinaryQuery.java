/*
 * A cache entry keyed by two resources, r1 in the high half of its long id and r2 in the low.
 */
package org.daldaren.db.impl.query;

import gnu.trove.ext.DualIdContainer;

import org.daldaren.db.impl.graph.ReadGraphImpl;

public abstract class BinaryQuery<Procedure> extends CacheEntryBase<Procedure> implements Query, DualIdContainer {

    public final long id;

    public BinaryQuery(int r1, int r2) {
        this.id = QueryCacheBase.keyR2(r1, r2);
    }

    public final int r1() {
        // The unsigned shift keeps only the high half, so a negative low half cannot leak into r1.
        // For example, id 0x0000000500000007 gives r1 5 and r2 7.
        return (int) (id >>> 32);
    }

    public final int r2() {
        // The narrowing cast keeps the low 32 bits, which hold r2.
        return (int) id;
    }

    @Override
    public final int primaryId() {
        return r1();
    }

    @Override
    public final long longId() {
        return id;
    }

    @Override
    int makeHash() {
        // The whole long is hashed, so two entries with the same r1 and different r2 can still
        // hash apart.
        return Long.hashCode(id);
    }

    @Override
    Query getQuery() {
        return this;
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    int keyResource() {
        return r1();
    }

    @Override
    boolean isImmutable(ReadGraphImpl graph) {
        // Only r1 decides immutability: the entry counts as immutable when the processor reports
        // its first resource as immutable for reading.
        return graph.processor.isImmutableForReading(r1());
    }

    @Override
    public void serializeKey(QuerySerializerImpl serializer) {
        // r1 is written before r2, and the factories that read these keys depend on that order.
        serializer.addResource(r1());
        serializer.addResource(r2());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + r1() + " - " + r2() + "]";
    }

}

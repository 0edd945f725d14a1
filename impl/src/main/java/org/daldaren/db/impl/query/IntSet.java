package org.daldaren.db.impl.query;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

/**
 * A set of resource keys, the result of the set-valued queries (types, supertypes,
 * superrelations, predicates). Two sets are equal when they hold the same keys.
 */
public final class IntSet {

    private final TIntHashSet data = new TIntHashSet(4);
    final QuerySupport support;

    public IntSet(QuerySupport support) {
        this.support = support;
    }

    public IntSet(QuerySupport support, int value) {
        this(support);
        add(value);
    }

    public boolean add(int value) {
        return data.add(value);
    }

    public void addAll(IntSet other) {
        data.addAll(other.data);
    }

    public boolean contains(int value) {
        return data.contains(value);
    }

    public int size() {
        return data.size();
    }

    public boolean forEach(TIntProcedure procedure) {
        return data.forEach(procedure);
    }

    public int[] toArray() {
        return data.toArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntSet s && s.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return data.toString();
    }

}

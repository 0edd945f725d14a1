/*
 * Collects resource ids in a Trove int hash set, so a resource added twice counts once; forEach
 * stops early when the procedure returns false.
 */
package org.daldaren.db.impl.query;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

/**
 * The resources whose value a write changed.
 */
public final class ValueUpdateSet {

    private final TIntHashSet keys = new TIntHashSet();

    public void add(int resource) {
        keys.add(resource);
    }

    public int size() {
        return keys.size();
    }

    public boolean forEach(TIntProcedure procedure) {
        return keys.forEach(procedure);
    }

}

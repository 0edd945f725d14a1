package org.daldaren.db.impl.query;

import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

/**
 * The (subject, predicate) pairs whose objects a write changed, each as subject &lt;&lt; 32 |
 * predicate.
 */
public final class ObjectUpdateSet {

    private final TLongHashSet keys = new TLongHashSet();

    public void add(int subject, int predicate) {
        keys.add((long) subject << 32 | (predicate & 0xFFFFFFFFL));
    }

    public int size() {
        return keys.size();
    }

    public boolean forEach(TLongProcedure procedure) {
        return keys.forEach(procedure);
    }

}

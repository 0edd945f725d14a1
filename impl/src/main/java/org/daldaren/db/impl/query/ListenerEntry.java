/*
 * A listener registered on a cache entry: the procedure to call with a new result and the last
 * result it was given. Entries of listeners that are equal are equal, whatever cache entry they
 * sit on, so that moving an entry's listeners keeps the sets that hold them intact.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.procedure.ListenerBase;

public final class ListenerEntry {

    /** What the comparison of a new result with the last known one gives when they are equal. */
    static final Object NOT_CHANGED = new Object() {
        @Override
        public String toString() {
            return "NOT_CHANGED";
        }
    };

    CacheEntry entry;
    final ListenerBase base;
    final Object procedure;
    private Object lastKnown;

    ListenerEntry(CacheEntry entry, ListenerBase base, Object procedure) {
        this.entry = entry;
        this.base = base;
        this.procedure = procedure;
    }

    Object getLastKnown() {
        return lastKnown;
    }

    void setLastKnown(Object lastKnown) {
        this.lastKnown = lastKnown;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListenerEntry e && base.equals(e.base);
    }

    @Override
    public int hashCode() {
        return base.hashCode();
    }

    @Override
    public String toString() {
        return "ListenerEntry[" + base + " on " + entry + "]";
    }

}

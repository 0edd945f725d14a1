package org.daldaren.db.impl.query;

/**
 * A work item of the update walk: an entry to update, the entry whose change pushed it (null for
 * a seed), its depth, and the reliance bits of an invalidation (0 otherwise).
 */
final class UpdateEntry {

    final CacheEntry caller;
    final CacheEntry entry;
    final int indent;
    /** Nonzero for an invalidation: parents holding one of these bits are listed already. */
    final int skipMask;

    UpdateEntry(CacheEntry caller, CacheEntry entry, int indent) {
        this(caller, entry, indent, 0);
    }

    UpdateEntry(CacheEntry caller, CacheEntry entry, int indent, int skipMask) {
        this.caller = caller;
        this.entry = entry;
        this.indent = indent;
        this.skipMask = skipMask;
    }

    @Override
    public String toString() {
        return "UpdateEntry[" + entry + " from " + caller + "]";
    }

}

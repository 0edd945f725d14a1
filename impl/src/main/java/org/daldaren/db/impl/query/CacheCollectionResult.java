package org.daldaren.db.impl.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * Collects the cache entries a walk of the partitions passes to it.
 */
final class CacheCollectionResult implements Consumer<CacheEntryBase<?>> {

    private final ArrayList<CacheEntryBase> entries = new ArrayList<>();

    @Override
    public void accept(CacheEntryBase<?> entry) {
        entries.add(entry);
    }

    Collection<CacheEntryBase> toCollection() {
        return entries;
    }

}

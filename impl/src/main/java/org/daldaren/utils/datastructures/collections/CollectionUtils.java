package org.daldaren.utils.datastructures.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.daldaren.utils.datastructures.Pair;

/**
 * Helpers for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The entries of the map as pairs, in ascending order of their values. Entries with equal
     * values keep the map's order.
     */
    public static <K, V extends Comparable<? super V>> List<Pair<K, V>> valueSortedEntries(Map<K, V> map) {
        List<Pair<K, V>> result = new ArrayList<>(map.size());
        for (Map.Entry<K, V> e : map.entrySet())
            result.add(new Pair<>(e.getKey(), e.getValue()));
        result.sort((a, b) -> a.second.compareTo(b.second));
        return result;
    }

}

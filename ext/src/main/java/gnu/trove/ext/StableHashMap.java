package gnu.trove.ext;

import gnu.trove.map.hash.THashMap;

/**
 * Map of request-keyed cache entries, looked up by the keys' equals() and hashCode(). Callers
 * use each map as its own lock.
 */
public class StableHashMap<K, V> extends THashMap<K, V> {
}

/*
 * The session's CollectionSupport: maps from keys to resource ids held in a trove map.
 */
package org.daldaren.db.impl;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Set;

import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.service.CollectionSupport;

public final class CollectionSupportImpl implements CollectionSupport {

    @Override
    public <T> ObjectResourceIdMap<T> createObjectResourceMap(Class<T> keyClass) {
        return new ResourceIdMap<>();
    }

    /** A map of keys to resource ids; equal when they hold the same pairs. */
    static final class ResourceIdMap<T> implements ObjectResourceIdMap<T> {

        private final TObjectIntHashMap<T> map = new TObjectIntHashMap<>();

        @Override
        public void putId(T key, int id) {
            map.put(key, id);
        }

        @Override
        public int getId(T key) {
            return map.get(key);
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public Set<T> keySet() {
            return map.keySet();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ResourceIdMap<?> m && m.map.equals(map);
        }

        @Override
        public int hashCode() {
            return map.hashCode();
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }

}

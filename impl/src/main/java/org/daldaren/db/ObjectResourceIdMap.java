package org.daldaren.db;

import java.util.Set;

/**
 * Maps keys to resources, held by their resource ids.
 */
public interface ObjectResourceIdMap<T> {

    void putId(T key, int id);

    /**
     * The id the key maps to, or 0 when it maps to none.
     */
    int getId(T key);

    int size();

    Set<T> keySet();

}

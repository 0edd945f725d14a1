package org.daldaren.db.service;

import org.daldaren.db.ObjectResourceIdMap;

/**
 * Makes the collections that hold resources.
 */
public interface CollectionSupport {

    <T> ObjectResourceIdMap<T> createObjectResourceMap(Class<T> keyClass);

}

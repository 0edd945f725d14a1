package org.daldaren.db.request;

import org.daldaren.db.service.ClusteringSupport;

/**
 * A read whose result may be saved with the query cache of one cluster.
 */
public interface PersistentRead<T> extends Read<T> {

    /**
     * The cache that the result belongs to: the cluster id shifted left by one, with the low bit
     * free. A cluster id of 0 means the shared cache.
     */
    long cacheId(ClusteringSupport support);

}

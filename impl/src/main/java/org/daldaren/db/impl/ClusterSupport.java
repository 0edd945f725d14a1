package org.daldaren.db.impl;

/**
 * The database's table of clusters, as the engine sees it.
 */
public interface ClusterSupport {

    /** The cluster of the key, or null when the database holds none. */
    ClusterBase getClusterByClusterKey(int clusterKey);

}

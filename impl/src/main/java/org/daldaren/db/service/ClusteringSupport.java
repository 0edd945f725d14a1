package org.daldaren.db.service;

/**
 * Tells which clusters of the database are immutable, by cluster key or by cluster id.
 */
public interface ClusteringSupport {

    boolean isImmutableClusterKey(int clusterKey);

    boolean isImmutableClusterId(long clusterId);

}

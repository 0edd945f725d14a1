/*
 * The arithmetic of resource keys: a key is its cluster key shifted left by 12 bits, or'ed with
 * the resource's index inside the cluster, so cluster 3 and index 5 give 12293. A persistent
 * resource id is built the same way from the cluster id.
 */
package org.daldaren.db.impl;

import org.daldaren.db.exception.DatabaseException;

public final class ClusterTraitsBase {

    static final int RESOURCE_INDEX_BITS = 12;
    static final int RESOURCE_INDEX_MASK = (1 << RESOURCE_INDEX_BITS) - 1;
    /** Every cluster key that a positive int key can hold fits in an array of this size. */
    private static final int CLUSTER_ARRAY_SIZE = 1 << (31 - RESOURCE_INDEX_BITS);

    private ClusterTraitsBase() {
    }

    public static int getClusterArraySize() {
        return CLUSTER_ARRAY_SIZE;
    }

    public static int getClusterKeyFromResourceKey(int resourceKey) throws DatabaseException {
        if (resourceKey <= 0)
            throw new DatabaseException("Resource key " + resourceKey + " has no cluster.");
        return resourceKey >>> RESOURCE_INDEX_BITS;
    }

    /** The cluster key of the resource, or 0 for a key that is not positive. */
    public static int getClusterKeyFromResourceKeyNoThrow(int resourceKey) {
        return resourceKey <= 0 ? 0 : resourceKey >>> RESOURCE_INDEX_BITS;
    }

    public static int getResourceIndexFromResourceKey(int resourceKey) {
        return resourceKey & RESOURCE_INDEX_MASK;
    }

    public static int createResourceKey(int clusterKey, int resourceIndex) {
        return clusterKey << RESOURCE_INDEX_BITS | resourceIndex;
    }

    public static long getClusterIdFromResourceId(long resourceId) {
        return resourceId >>> RESOURCE_INDEX_BITS;
    }

    public static long createResourceId(long clusterId, int resourceIndex) {
        return clusterId << RESOURCE_INDEX_BITS | resourceIndex;
    }

}

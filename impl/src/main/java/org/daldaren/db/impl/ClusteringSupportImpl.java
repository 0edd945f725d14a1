/*
 * Abstract base for ClusteringSupport. It leaves the mapping between resource keys, cluster keys
 * and cluster ids, and the immutability checks, to subclasses. Every other capability gets an
 * inert default, so a subclass overrides only what it supports. Most defaults report "none",
 * "false" or an unsupported code.
 */
package org.daldaren.db.impl;

import gnu.trove.list.array.TIntArrayList;

import org.daldaren.db.service.ClusteringSupport;

public abstract class ClusteringSupportImpl implements ClusteringSupport {

	public ClusteringSupportImpl() {
	}

    public abstract long clusterIdByResourceKey(int resourceKey);

    public abstract long clusterIdByClusterKey(int clusterKey);

    public abstract int clusterKeyByClusterId(long cid);

    @Override
    public abstract boolean isImmutableClusterKey(int ckey);

    @Override
    public abstract boolean isImmutableClusterId(long cid);

    // Default: no immutable cluster exists in this support.
    public int immutableFromCluster(int clusterKey) { return -1; }

    /**
     * Result codes of seedImmutable; the default implementation returns SEED_UNSUPPORTED.
     */
    public final static int SEED_TRUE = 0;
    public final static int SEED_CONTRADICTED = 1;
    public final static int SEED_UNSUPPORTED = -1;

    // Owner key of the cluster set. Default: unsupported.
    public int clusterSetOwnerKey(int clusterKey) { return -1; }

    // Helpers for the open-set single-owner check. Defaults are inert.
    public int singleSetOwnerKeyIn(int clusterKey) { return 0; } // INVALID_CLUSTER_KEY
    /**
     * Returns 0 for any key rather than throwing.
     */
    public long clusterIdByClusterKeyNoThrow(int clusterKey) { return 0; }

    // Whether the cluster is loaded. Default false (unsupported / not loaded).
    public boolean isLoadedClusterKey(int clusterKey) { return false; }

    // Whether callers hold the cluster table lock around isImmutableClusterId.
    public boolean holdsClusterTableLock() { return true; }

    /**
     * Defaults to false, while holdsClusterTableLock defaults to true.
     */
    public boolean isClusterTableLockHeld() { return false; }

    public int seedImmutable(int clusterKey) { return SEED_UNSUPPORTED; }

    // True iff resourceKey owns virtual statements. Default: no virtuals.
    public boolean hasVirtualStatements(int resourceKey) { return false; }

    // Predicate-qualified hasVirtualStatements. Default delegates to the
    // resource-level form, ignoring predicateKey.
    public boolean hasVirtualStatements(int resourceKey, int predicateKey) {
        // A predicate-specific override is needed for predicateKey to have any effect.
        return hasVirtualStatements(resourceKey);
    }

    // Whether reclassification is pending. Default false.
    public boolean reclassifyPending() { return false; }

    // Copies the reclassified cluster keys into out and returns their count. Default none.
    public int drainReclassified(int[] out) { return 0; }

    // True iff the cluster owns virtual statements. Default false.
    public boolean clusterHasVirtualStatements(int ckey) { return false; }

    // Default: no keys are classified immutable.
    public int[] immutableTrueKeys(TIntArrayList keys) {
        // A new empty array is returned on every call, whatever keys holds.
        return new int[0];
    }

    /**
     * Defaults to the abstract mapping, so an unknown id is handled however clusterKeyByClusterId
     * handles it.
     */
    public int clusterKeyIfPresent(long cid) { return clusterKeyByClusterId(cid); }

    /**
     * Default reports false, meaning nothing was seeded.
     */
    public boolean seedById(long cid, boolean immutable) { return false; }

    public boolean isPurgedClusterId(long cid) { return false; }

    /**
     * Default assumes every id is in the database, while isPurgedClusterId defaults to false.
     */
    public boolean clusterInDatabase(long cid) { return true; }
}

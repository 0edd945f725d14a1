/*
 * Checks the default methods of ClusteringSupportImpl against a stub whose abstract methods give
 * fixed answers.
 */
package org.daldaren.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.daldaren.db.impl.ClusteringSupportImpl;
import org.junit.Test;

public class ApiTypesTest {

    @Test
    public void clusteringSupportDefaultsDelegateOrReportNone() {
        ClusteringSupportImpl support = new ClusteringSupportImpl() {
            @Override public long clusterIdByResourceKey(int resourceKey) { return 0; }
            @Override public long clusterIdByClusterKey(int clusterKey) { return 0; }
            // Cluster id plus 100, so the expected 107 for 7 shows clusterKeyIfPresent answers
            // through clusterKeyByClusterId.
            @Override public int clusterKeyByClusterId(long cid) { return (int) cid + 100; }
            @Override public boolean isImmutableClusterKey(int ckey) { return false; }
            @Override public boolean isImmutableClusterId(long cid) { return false; }
            @Override public boolean hasVirtualStatements(int resourceKey) { return resourceKey == 5; }
        };
        assertEquals(107, support.clusterKeyIfPresent(7));
        // Only resource 5 has virtual statements in the stub, so the result follows the first
        // argument; the second is 9 in both.
        assertTrue(support.hasVirtualStatements(5, 9));
        assertFalse(support.hasVirtualStatements(6, 9));
        // By default seeding reports SEED_UNSUPPORTED, and a null input gives an empty array of
        // keys.
        assertEquals(ClusteringSupportImpl.SEED_UNSUPPORTED, support.seedImmutable(3));
        assertEquals(0, support.immutableTrueKeys(null).length);
    }

}

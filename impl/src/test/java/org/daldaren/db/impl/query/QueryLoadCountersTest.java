/*
 * Checks the static counters of QueryLoadCounters. clusterLoaded, partitionRefused, resident and
 * residentWalk update named values, which value reads and line sums up. Because the counters are
 * static, the test clears any resident hook and resets them first. At the end it installs a hook
 * so that reset takes the resident gauges from it.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryLoadCountersTest {

    /** Loads are counted per class with distinct ids, and reset re-anchors the resident gauge. */
    @Test
    public void countsAndReset() {
        // Clears a hook another test may have left, so that reset does not take a resident figure
        // from it.
        QueryLoadCounters.residentRecompute(null);
        QueryLoadCounters.reset();
        QueryLoadCounters.clusterLoaded(4, true, 1200, false);
        // The last flag counts as a refresh, and the 3800 bytes go to mutableBytes.
        QueryLoadCounters.clusterLoaded(7, false, 3800, true);
        // Cluster 4 loads again: clusters counts 3 loads, but distinctImmutable stays 1.
        QueryLoadCounters.clusterLoaded(4, true, 1, false);
        QueryLoadCounters.partitionRefused();
        QueryLoadCounters.resident(8192);
        // resident.bytes keeps the latest value 4096, while resident.high keeps the peak 8192.
        QueryLoadCounters.resident(4096);
        // 2,500,000 reads back as walk.ms 2, so the figure is divided by 1,000,000 and truncated.
        QueryLoadCounters.residentWalk(2_500_000);
        assertEquals(3, QueryLoadCounters.value("clusters"));
        assertEquals(1, QueryLoadCounters.value("distinctImmutable"));
        assertEquals(1, QueryLoadCounters.value("mutable"));
        assertEquals(3800, QueryLoadCounters.value("mutableBytes"));
        assertEquals(1, QueryLoadCounters.value("refreshes"));
        assertEquals(1, QueryLoadCounters.value("partitions.refused"));
        assertEquals(4096, QueryLoadCounters.value("resident.bytes"));
        assertEquals(8192, QueryLoadCounters.value("resident.high"));
        assertEquals(2, QueryLoadCounters.value("walk.ms"));
        // An unknown name gives -1.
        assertEquals(-1, QueryLoadCounters.value("x"));
        String line = QueryLoadCounters.line(true);
        // clusterBytes 5001 is 1200 + 3800 + 1 over all three loads.
        assertTrue(line, line.startsWith("query loads: clusters=3 clusterBytes=5001 "));
        assertTrue(line, line.endsWith(" | immutableIds=[4] mutableIds=[7]"));

        // With a hook that returns 100, reset sets resident.bytes, resident.atMark and
        // resident.high all to 100.
        QueryLoadCounters.residentRecompute(() -> 100);
        QueryLoadCounters.reset();
        QueryLoadCounters.residentRecompute(null);
        assertEquals(0, QueryLoadCounters.value("clusters"));
        assertEquals(100, QueryLoadCounters.value("resident.bytes"));
        assertEquals(100, QueryLoadCounters.value("resident.atMark"));
        assertEquals(100, QueryLoadCounters.value("resident.high"));
        // reset also empties the lists of cluster ids.
        assertEquals(0, QueryLoadCounters.clusterIds(false).length);
    }

}

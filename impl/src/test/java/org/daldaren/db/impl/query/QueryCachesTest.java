/*
 * Tests the processor's query caches, both swapping partitions out and dropping them. The first
 * test hooks into save just after the first partition is written, takes a snapshot of which value
 * entries are still in memory, and calls swap. It then checks the files on disk and that reading
 * the value again loads the partition back. The second test runs dropAll inside a write and checks
 * which entries remain.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryCachesTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;

    @After
    public void dispose() {
        // The hook is static, so it is cleared to keep it from leaking into later tests.
        QueryPersistence.afterFirstPartitionForTests = null;
        // Processor is null when a test fails before connecting.
        if (processor != null) processor.dispose();
        db.close();
    }

    /** A resource with a value, in a new cluster. */
    private int resource(boolean immutable, String value) {
        // Each resource gets a cluster of its own, and immutable if asked.
        int r = db.newResource(db.newCluster(immutable));
        db.begin().value(r, value).commit();
        return r;
    }

    /** The save's swap writes the oldest immutable partition out first; a later read loads it back. */
    @Test(timeout = 60000)
    public void swapWritesOldestPartitionFirst() throws Exception {
        // The property is set before resetForTesting, so the reset sees the test hooks enabled.
        System.setProperty(QueryFingerprint.TEST_HOOKS_PROPERTY, "true");
        QueryFingerprint.resetForTesting();
        int[] rs = { resource(true, "a"), resource(true, "b"), resource(true, "c") };
        processor = db.connect(0, workspace.getRoot());
        processor.connect(null, true);
        for (int r : rs)
            ListeningTest.listen(processor, ListeningTest.value(processor, r), new ListeningTest.Recorder<>("v" + r));
        List<Boolean> inMemoryAtFirstWrite = new ArrayList<>();
        int[] swapped = { -1 };
        // The hook runs inside save, after the first partition has been written.
        QueryPersistence.afterFirstPartitionForTests = () -> {
            for (int r : rs) inMemoryAtFirstWrite.add(processor.caches.peek(r) != null);
            // swap returns what it wrote: here, the value entries of the two partitions left
            try { swapped[0] = processor.caches.swap(0); } catch (IOException e) { throw new AssertionError(e); }
        };
        assertNull(processor.save());
        // At the first write only rs[0], the oldest, is already out of memory; rs[1] and rs[2] are
        // still held.
        assertEquals(List.of(false, true, true), inMemoryAtFirstWrite);
        assertEquals(2, swapped[0]);
        File dir = processor.getQueryData2Directory();
        // One .qd2 file for each of the three partitions.
        assertEquals(3, dir.list((d, n) -> n.endsWith(".qd2")).length);
        assertNull(processor.caches.peek(rs[0]));

        long loaded = QueryLoadCounters.value("partitions.loaded");
        // Reading rs[0] again must load its partition back from disk, which raises the counter by
        // exactly one.
        assertEquals("a", processor.syncRequest(ListeningTest.value(processor, rs[0])));
        // QueryLoadCounters counts the load.
        assertEquals(loaded + 1, QueryLoadCounters.value("partitions.loaded"));
    }

    /** dropAll keeps only the partitions holding a listened entry. */
    @Test(timeout = 20000)
    public void dropAllKeepsListenedPartitions() throws Exception {
        int listened = resource(false, "a"), read = resource(false, "b");
        processor = db.connect(0, workspace.getRoot());
        ReadGraphImpl graph = ReadGraphImpl.create(processor);
        List<Object> values = new ArrayList<>();
        ListeningTest.Recorder<byte[]> listener = new ListeningTest.Recorder<>("a");
        // The value query for listened is run with a listener directly; the procedure decodes the
        // bytes as a string.
        QueryCache.runnerValueQuery(graph, listened, null, listener, new InternalProcedure<byte[]>() {
            @Override public void execute(ReadGraphImpl graph, byte[] result) { values.add(new String(result)); }
            @Override public void exception(ReadGraphImpl graph, Throwable throwable) { values.add(throwable); }
        });
        // Read is listened only through a Read over its value, not directly, and dropAll does not
        // keep it.
        ListeningTest.listen(processor, ListeningTest.value(processor, read), new ListeningTest.Recorder<>("b"));

        assertTrue(processor.caches.peek(read) != null);
        List<Object> kept = new ArrayList<>();
        // The write callback gets null on success, which is the third element kept.
        processor.getSession().asyncRequest(g -> {
            processor.caches.dropAll((WriteGraphImpl) g);
            kept.add(processor.caches.peek(listened) != null);
            kept.add(processor.caches.peek(read) != null);
        }, kept::add);
        assertEquals(Arrays.asList(true, false, null), kept);
        // The listened entries were marked for update: checked again after the write, unchanged.
        assertEquals(List.of("a"), values);
    }

}

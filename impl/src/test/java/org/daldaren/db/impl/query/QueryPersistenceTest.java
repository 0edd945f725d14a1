/*
 * Exercises query persistence from end to end over a MemoryDatabase. A session with persist on
 * reads a value, saves its results into its QueryData2 directory (INDEX, STAMP and .qd2
 * partitions) and is disposed. A new session on the same workspace is then checked for lazy
 * restore, for discarding the store after a commit and for refusing a damaged partition. Other
 * tests check the reason save gives when it declines. claimValue changes a value without a commit,
 * so a read that still returns the old value proves it came from the store. Two more tests drive
 * QueryDataFile and QueryReliance directly.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.RelationInfo;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Query results saved by one session and restored by the next. */
public class QueryPersistenceTest {

    /**
     * Every session connects with this root, so a later session finds what an earlier one saved.
     */
    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    /**
     * Each opened session is collected here so that tearDown disposes all of them.
     */
    private final List<QueryProcessor> processors = new ArrayList<>();
    private int cluster, r;

    @Before
    public void setUp() {
        // Test hooks are switched on and the static fingerprint is reset before each test, so no
        // fingerprint carries over from an earlier test.
        System.setProperty(QueryFingerprint.TEST_HOOKS_PROPERTY, "true");
        QueryFingerprint.resetForTesting();
        cluster = db.newCluster(true);
        r = db.newResource(cluster);
        // "one" is committed before any session opens; it is the value the first session reads and
        // saves.
        db.begin().value(r, "one").commit();
    }

    @After
    public void tearDown() {
        for (QueryProcessor p : processors) p.dispose();
        db.close();
    }

    /** A new session of the database, connected. */
    private QueryProcessor open(boolean persist) {
        QueryProcessor p = db.connect(0, workspace.getRoot());
        // persist decides whether save writes anything; with it off, save answers "persistOff".
        p.connect(null, persist);
        processors.add(p);
        return p;
    }

    private String read(QueryProcessor p) throws Exception {
        Read<String> read = graph -> graph.getPossibleValue(p.querySupport.getResource(r), Bindings.STRING);
        // syncRequest blocks until the read's result is ready.
        return p.syncRequest(read);
    }

    /** The first session reads and saves, and closes. */
    private File saved() throws Exception {
        QueryProcessor p = open(true);
        assertEquals("one", read(p));
        // save returns null when it saved, and otherwise the reason it did not.
        assertNull(p.save());
        p.dispose();
        // The directory is taken from the disposed processor, where the files stay.
        return p.getQueryData2Directory();
    }

    @Test(timeout = 60000)
    public void savedResultsAreRestoredLazily() throws Exception {
        File dir = saved();
        assertTrue(new File(dir, "INDEX").isFile());
        assertTrue(new File(dir, "STAMP").isFile());
        // The single read fits in exactly one partition file.
        assertEquals(1, dir.list((d, n) -> n.endsWith(".qd2")).length);
        // Changed behind the engine's back: only a computed value would see it.
        db.claimValue(r, "two".getBytes(StandardCharsets.UTF_8));
        // The counter grows across tests, so the test compares against the value read just before.
        long restored = QueryRelianceStats.value("lazyLoad.records");
        QueryProcessor p = open(true);
        // Nothing for r is in memory right after connect; records are only loaded when a read
        // needs them.
        assertNull(p.caches.peek(r));
        // The database now holds "two", so "one" can only have come from the saved store.
        assertEquals("one", read(p));
        assertEquals(restored + 1, QueryRelianceStats.value("lazyLoad.records"));
    }

    @Test(timeout = 60000)
    public void commitAfterSaveDiscardsTheStore() throws Exception {
        File dir = saved();
        // A real commit after the save makes the next connect discard the whole directory, and the
        // read then computes the new value.
        db.begin().value(r, "two").commit();
        long discards = QueryRelianceStats.value("connect.discards");
        QueryProcessor p = open(true);
        assertEquals(discards + 1, QueryRelianceStats.value("connect.discards"));
        assertFalse(dir.exists());
        assertEquals("two", read(p));
    }

    @Test(timeout = 60000)
    public void damagedPartitionIsRefusedAndReplaced() throws Exception {
        File dir = saved();
        File partition = dir.listFiles((d, n) -> n.endsWith(".qd2"))[0];
        try (RandomAccessFile f = new RandomAccessFile(partition, "rw")) {
            // Every bit of the middle byte of the partition is flipped.
            f.seek(f.length() / 2);
            int b = f.read();
            f.seek(f.length() / 2);
            f.write(b ^ 0xff);
        }
        // The value is changed without a commit, so only the refused partition explains reading
        // "two".
        db.claimValue(r, "two".getBytes(StandardCharsets.UTF_8));
        long tombstoned = QueryRelianceStats.value("lazyLoad.tombstoned");
        QueryProcessor p = open(true);
        assertEquals("two", read(p));
        assertEquals(tombstoned + 1, QueryRelianceStats.value("lazyLoad.tombstoned"));
    }

    /** After invalidateQueries the saved results are not loaded, and the save vouches for nothing. */
    @Test(timeout = 60000)
    public void invalidatedQueriesAreNotRestored() throws Exception {
        saved();
        db.claimValue(r, "two".getBytes(StandardCharsets.UTF_8));
        QueryProcessor p = open(true);
        // invalidateQueries on the restored session drops what came from the files, so the read
        // computes "two", and save then answers "filesRefused".
        p.invalidateQueries();
        assertEquals("two", read(p));
        assertEquals("filesRefused", p.save());
    }

    /** A purge whose holders kept dropped clusters deletes the STAMP, and the session saves no more. */
    @Test(timeout = 60000)
    public void incompletePurgeEndsSaving() throws Exception {
        QueryProcessor p = open(true);
        assertEquals("one", read(p));
        assertNull(p.save());
        // purgeIncomplete removes the STAMP from the directory, and save answers "purgeFailed"
        // from then on.
        p.purgeIncomplete();
        assertFalse(new File(p.getQueryData2Directory(), "STAMP").exists());
        assertEquals("purgeFailed", p.save());
    }

    @Test(timeout = 60000)
    public void saveWithPersistenceOff() throws Exception {
        QueryProcessor p = open(false);
        assertEquals("one", read(p));
        assertEquals("persistOff", p.save());
    }

    /** What the writer writes through the serializer, the reader and the factories restore. */
    @Test(timeout = 60000)
    public void dataFileRoundTrip() throws Exception {
        QueryProcessor p = open(true);
        // A second resource in another cluster, so the saved set holds ids from two clusters.
        int other = db.newResource(db.newCluster(false));
        Types types = new Types(r);
        IntSet set = new IntSet(p.querySupport);
        set.add(r);
        set.add(other);
        types.setResult(set);
        RelationInfoQuery info = new RelationInfoQuery(r);
        // The flags in order are functional, not final and asserted, which is what the restored
        // entry must show.
        info.setResult(new RelationInfo(r, true, false, true));

        // A writer for partition file 81.
        QueryDataFile.Writer w = new QueryDataFile.Writer(81);
        // The set of kind SET_SCL over a base domain at epoch 3; both records are added under its
        // index s.
        int s = w.set(QueryDataFile.SET_SCL, w.domain(QueryIndex.KIND_BASE, 0, 3));
        QuerySerializerImpl serializer = new QuerySerializerImpl(p, 81, true);
        w.add(serializer, types, s);
        w.add(serializer, info, s);
        // The serializer's tables are taken in only after every record has been added.
        w.tablesFrom(serializer);
        byte[] bytes = w.encode();

        QueryDataFile.Header h = QueryDataFile.readHeader(bytes);
        assertEquals(2, h.count);
        QueryDeserializerImpl qd = new QueryDeserializerImpl(p, bytes);
        qd.setUp(h, cluster);
        TIntArrayList records = new TIntArrayList();
        // Each record is collected as three ints: factory, start offset and end offset, so the
        // list holds them flat.
        QueryDataFile.readRecords(bytes, h, null, (header, setIndex, factory, b, off, end) -> records.add(new int[] { factory, off, end }));
        for (int i = 0; i < records.size(); i += 3) {
            qd.seek(records.get(i + 1));
            qd.setRestoredBits(4);
            qd.factory(records.get(i)).readEntry(qd);
            // readEntry must consume exactly the record's bytes, ending at the offset the reader
            // reported.
            assertEquals(records.get(i + 2), qd.position());
        }
        // Two records at three ints each give 6.
        assertEquals(6, records.size());
        QueryCache cache = p.caches.get(r);
        assertEquals(set, cache.typesMap.get(r).getResult());
        RelationInfo restored = cache.relationInfoQueryMap.get(r).getResult();
        assertTrue(restored.isFunctional && !restored.isFinal && restored.isAsserted && restored.id == r);
        // a restored entry records what it read only for a part of a cluster that can change
        qd.parent(cache.typesMap.get(r));
        // Set up for r's own cluster, parent leaves the relation info entry with no parent.
        assertTrue(p.listening.getParents(cache.relationInfoQueryMap.get(r)).isEmpty());
        // Set up again for a new cluster made with false, parent does record the edge.
        qd.setUp(h, db.newCluster(false));
        qd.parent(cache.typesMap.get(r));
        assertEquals(List.of(cache.typesMap.get(r)), p.listening.getParents(cache.relationInfoQueryMap.get(r)));
    }

    /** Epochs come from the INDEX, a write advances its domain's once per propagation, and sets map back to domains. */
    @Test(timeout = 60000)
    public void epochsOfThePersistedDomains() throws Exception {
        QueryProcessor p = open(true);
        QueryReliance reliance = p.reliance;
        int loose = db.newCluster(true);
        int w = db.newResource(loose);
        // The id the reliance keys its domains by, looked up for the cluster key of loose.
        long id = p.caches.clusteringSupport.clusterIdByClusterKey(loose);
        QueryReliance.DomainKey key = new QueryReliance.DomainKey(QueryIndex.KIND_LOOSE, id);
        QueryIndex index = new QueryIndex();
        index.epochBase = 9;
        // The index maps that id to a LOOSE domain at epoch 7, with an epochBase of 9.
        index.trueSet.put(id, index.domain(key.kind, key.id, 7));
        assertEquals(0, reliance.seedFromIndex(index));
        // A domain the index lists keeps its own epoch, 7.
        assertEquals(7, reliance.epochOf(key));
        // A domain the index does not list starts at the epochBase, 9.
        assertEquals(9, reliance.epochOf(new QueryReliance.DomainKey(QueryIndex.KIND_LOOSE, id + 1)));
        // A domain missing from the index does not count as a restored file domain.
        assertFalse(reliance.restoredFileDomains(new QueryReliance.DomainKey[] { new QueryReliance.DomainKey(QueryIndex.KIND_LOOSE, id + 2) }));
        // pinFor returns the key that the index seeded for loose.
        assertEquals(key, reliance.pinFor(loose));

        int bit = reliance.own(w);
        int bits = reliance.restoredSetBits(new QueryReliance.DomainKey[] { key }, true);
        // Asked with true, restoredSetBits adds SCL to the bit the key's domain owns through w.
        assertEquals(bit | CacheEntryBase.SCL, bits);
        QueryReliance.PersistedSet set = reliance.newSetMapper().map(bits | CacheEntryBase.BASE);
        assertTrue(set.scl);
        // Mapped back, BASE becomes the domain of kind BASE with id 0, listed before the loose
        // key.
        assertEquals(Arrays.asList(new QueryReliance.DomainKey(QueryIndex.KIND_BASE, 0), key), Arrays.asList(set.domains));

        reliance.noteWrite(w);
        reliance.processReliance(ReadGraphImpl.create(p), true);
        reliance.processReliance(ReadGraphImpl.create(p), true);
        // After the write and two processReliance calls, the key's epoch is 10, one above the
        // epochBase 9 rather than counted from its seeded 7.
        assertEquals(10, reliance.epochOf(key));
        // nextEpochBase is 11.
        assertEquals(11, reliance.nextEpochBase());
        // Not every domain advanced, so allAdvanced is false.
        assertFalse(reliance.allAdvanced());
    }

}

package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.request.CodeDependentRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WritePropagationTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;

    @After
    public void dispose() {
        processor.dispose();
        db.close();
    }

    /** A read of the value of r that counts its computations. */
    private Read<String> counted(int r, AtomicInteger computations) {
        return graph -> {
            computations.incrementAndGet();
            return graph.getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING);
        };
    }

    /**
     * A write into one immutable cluster refutes the read that relied on that cluster's
     * domain (no edge leads from an immutable value to its reader) and leaves the read of another
     * cluster cached. The domains are told apart once connect has registered the installed content.
     */
    @Test(timeout = 20000)
    public void writeRefutesOnlyTheWrittenDomain() throws Exception {
        int a = db.newResource(db.newCluster(true)), b = db.newResource(db.newCluster(true));
        db.begin().value(a, "a1").value(b, "b1").commit();
        processor = db.connect(0, workspace.getRoot());
        processor.connect(null, false);
        AtomicInteger readsOfA = new AtomicInteger(), readsOfB = new AtomicInteger();
        ListeningTest.Recorder<String> la = new ListeningTest.Recorder<>("a"), lb = new ListeningTest.Recorder<>("b");
        ListeningTest.listen(processor, counted(a, readsOfA), la);
        ListeningTest.listen(processor, counted(b, readsOfB), lb);

        long events = QueryRelianceStats.value("event.slot"), refuted = QueryRelianceStats.value("invalidated.refuted");
        db.begin().value(a, "a2").commit();

        assertEquals(List.of("a1", "a2"), la.results);
        assertEquals(List.of("b1"), lb.results);
        assertEquals(2, readsOfA.get());
        assertEquals(1, readsOfB.get());
        // The event of the domain's slot and the listened read it refuted are counted.
        assertEquals(events + 1, QueryRelianceStats.value("event.slot"));
        assertEquals(refuted + 1, QueryRelianceStats.value("invalidated.refuted"));
    }

    /**
     * A commit of (basket, contains) recomputes the Objects entries of basket at once; the one of
     * (basket, labelled), unchanged, stops the walk there, and the changed one reaches its listener.
     */
    @Test(timeout = 20000)
    public void unchangedObjectsStopTheWalk() throws Exception {
        processor = db.connect(0, workspace.getRoot());
        int c = db.newCluster(false);
        int basket = db.newResource(c), contains = db.newResource(c), labelled = db.newResource(c);
        int apple = db.newResource(c), pear = db.newResource(c), label = db.newResource(c);
        db.begin().claim(basket, contains, apple).claim(basket, labelled, label).commit();
        AtomicInteger readsOfLabels = new AtomicInteger();
        Read<List<Integer>> labels = ListeningTest.objects(basket, labelled);
        ListeningTest.Recorder<List<Integer>> heardLabels = new ListeningTest.Recorder<>("labels"), heardContents = new ListeningTest.Recorder<>("contents");
        ListeningTest.listen(processor, graph -> {
            readsOfLabels.incrementAndGet();
            return labels.perform(graph);
        }, heardLabels);
        ListeningTest.listen(processor, ListeningTest.objects(basket, contains), heardContents);

        db.begin().claim(basket, contains, pear).commit();

        assertEquals(1, readsOfLabels.get());
        assertEquals(List.of(List.of(label)), heardLabels.results);
        assertEquals(List.of(List.of(apple), List.of(apple, pear)), heardContents.results);
    }

    /** A reload of a code unit computes again the listened read of its code, once the drain it asks for runs. */
    @Test(timeout = 20000)
    public void reloadedCodeUnitRecomputesItsReaders() throws Exception {
        processor = db.connect(0, workspace.getRoot());
        String[] code = { "v1" };
        CodeDependentRead<String> read = new CodeDependentRead<String>() {
            @Override public String perform(ReadGraph graph) { return code[0]; }
            @Override public String codeUnit() { return "unit"; }
        };
        ListeningTest.Recorder<String> listener = new ListeningTest.Recorder<>("code");
        ListeningTest.listen(processor, read, listener);
        code[0] = "v2";
        processor.codeChanged("unit");
        assertTrue(processor.performPending(null));
        assertEquals(List.of("v1", "v2"), listener.results);
    }

}

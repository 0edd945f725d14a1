/*
 * Tests listening and also provides helpers reused by other query tests. Recorder keeps whatever a
 * listener is handed. listen runs a Read as a root request and waits on the graph's async barrier
 * before returning. value and objects build the two Reads in use: one over a resource's string
 * value, one over the objects of a statement. The tests check that a listener hears only changed
 * results, that a disposed listener is dropped, and how the listener report is ordered.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.ListenerBase;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListeningTest {

    /** A listener that records what it is given. */
    static final class Recorder<T> implements ListenerBase, AsyncProcedure<T> {
        final String name;
        final List<Object> results = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so a flag the test sets is visible to whichever thread later asks whether this
         * listener is disposed.
         */
        volatile boolean disposed;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public boolean safeIsDisposed() {
            // Once this returns true, the listener is no longer called and can be removed from the
            // processor's listeners.
            return disposed;
        }

        @Override
        public void execute(AsyncReadGraph graph, T result) {
            results.add(result);
        }

        @Override
        public void exception(AsyncReadGraph graph, Throwable throwable) {
            results.add(throwable);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Runs the read as a root request with the listener, as a caller that listens does. */
    static <T> void listen(QueryProcessor processor, Read<T> read, Recorder<T> listener) throws DatabaseException {
        ReadGraphImpl graph = ReadGraphImpl.create(processor);
        try {
            // The recorder is passed both as listener and as procedure, so the first result lands
            // in results too.
            QueryCacheBase.runnerReadEntry(graph, read, null, listener, listener, true);
        } finally {
            // Waiting in finally means listen returns only after the async work has finished, even
            // if the request throws.
            graph.asyncBarrier.decAndWait(true, read, graph, null);
        }
    }

    static Read<String> value(QueryProcessor processor, int r) {
        // getPossibleValue may give null, which is then recorded as a result.
        return graph -> graph.getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING);
    }

    static Read<List<Integer>> objects(int s, int p) {
        // Ids are collected in delivery order and returned once runnerObjects comes back;
        // exceptions are ignored.
        return graph -> {
            ReadGraphImpl g = (ReadGraphImpl) graph;
            List<Integer> result = new ArrayList<>();
            QueryCache.runnerObjects(g, s, p, g.parent, null, new IntProcedure() {
                @Override public void execute(ReadGraphImpl graph, int i) { result.add(i); }
                @Override public void finished(ReadGraphImpl graph) { }
                @Override public void exception(ReadGraphImpl graph, Throwable t) { }
            });
            return result;
        };
    }

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;
    /**
     * Field initializers run in order, so the cluster exists before the five resources are made,
     * once per test instance.
     */
    private final int cluster = db.newCluster(false);
    private final int r = db.newResource(cluster), s = db.newResource(cluster), p = db.newResource(cluster);
    private final int o1 = db.newResource(cluster), o2 = db.newResource(cluster);

    @Before
    public void connect() {
        processor = db.connect(0, workspace.getRoot());
    }

    @After
    public void dispose() {
        processor.dispose();
        db.close();
    }

    /**
     * A listened read over a value and one over the objects of a statement get each changed
     * result once; a write that leaves a result as it was calls nothing.
     */
    @Test(timeout = 20000)
    public void listenerGetsEachChangedResultOnce() throws Exception {
        db.begin().value(r, "one").claim(s, p, o1).commit();
        // Lengths are what the listener sees: "one" gives 3, "two" also gives 3, and "three" gives
        // 5.
        Read<Integer> length = graph -> graph.<String>getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING).length();
        Recorder<Integer> lengths = new Recorder<>("length");
        Recorder<List<Integer>> objects = new Recorder<>("objects");
        listen(processor, length, lengths);
        listen(processor, objects(s, p), objects);

        // "two" has the same length as "one", so this commit calls no listener.
        db.begin().value(r, "two").commit();
        db.begin().value(r, "three").claim(s, p, o2).commit();
        // Here o1 is the predicate, not p, so the objects of s under p stay the same and nothing
        // is called.
        db.begin().claim(s, o1, o2).commit();

        // 3 comes from the first run inside listen, and 5 from the commit of "three".
        assertEquals(List.of(3, 5), lengths.results);
        assertEquals(List.of(List.of(o1), List.of(o1, o2)), objects.results);
    }

    /** The report lists listeners most reached first; a disposed listener is dropped unfired. */
    @Test(timeout = 20000)
    public void reportAndDisposedListener() throws Exception {
        db.begin().value(r, "one").claim(s, p, o1).commit();
        Recorder<String> value = new Recorder<>("value");
        Recorder<List<Integer>> objects = new Recorder<>("objects");
        listen(processor, value(processor, r), value);
        listen(processor, objects(s, p), objects);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processor.listening.getListenerReport().print(new PrintStream(out, true));
        // The report prints one line per listener, a count followed by the listener's name from
        // toString.
        String[] lines = out.toString().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" objects"));
        assertTrue(lines[1], lines[1].endsWith(" value"));
        // The first field of each line is the count, and the objects listener's count is the
        // larger one.
        assertTrue(Integer.parseInt(lines[0].split(" ")[0]) > Integer.parseInt(lines[1].split(" ")[0]));

        objects.disposed = true;
        db.begin().claim(s, p, o2).value(r, "two").commit();
        // The only result is the initial one; the disposed listener got no call for o2.
        assertEquals(1, objects.results.size());
        assertEquals(List.of("one", "two"), value.results);
        // The disposed listener has been removed, leaving only the value listener.
        assertEquals(1, processor.listening.listeners.size());
    }

}

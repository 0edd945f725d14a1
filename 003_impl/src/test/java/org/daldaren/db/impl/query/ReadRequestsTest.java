package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncMultiProcedure;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.ListenerBase;
import org.daldaren.db.procedure.Procedure;
import org.daldaren.db.procedure.SyncMultiProcedure;
import org.daldaren.db.request.AsyncMultiRead;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.MultiRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Q1: read requests through the query cache. */
public class ReadRequestsTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;
    private ReadGraphImpl graph;
    private final ListenerBase listener = () -> false;

    @Before
    public void connect() {
        processor = db.connect(0, workspace.getRoot());
        graph = ReadGraphImpl.create(processor);
    }

    @After
    public void dispose() {
        processor.dispose();
        db.close();
    }

    /** A Read read twice under a listened parent is computed once, cached with the parent edge, and served from the cache to a root read. */
    @Test(timeout = 20000)
    public void readComputedOnceAndCachedWithParentEdge() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Read<Integer> inner = g -> runs.incrementAndGet() * 7;
        Read<Integer> outer = g -> {
            ReadGraphImpl impl = (ReadGraphImpl) g;
            return (Integer) QueryCacheBase.runnerReadEntry(impl, inner, impl.parent, null, null, true)
                    + (Integer) QueryCacheBase.runnerReadEntry(impl, inner, impl.parent, null, null, true);
        };
        assertEquals(14, QueryCacheBase.runnerReadEntry(graph, outer, null, listener, null, true));
        assertEquals(7, QueryCacheBase.runnerReadEntry(graph, inner, null, null, null, true));
        assertEquals(1, runs.get());
        ReadEntry<?> innerEntry = processor.caches.get(inner).peekReadEntry(inner);
        ReadEntry<?> outerEntry = processor.caches.get(outer).peekReadEntry(outer);
        assertEquals(List.of(outerEntry), processor.listening.getParents(innerEntry));
    }

    /** A failed Read is thrown to every blocking caller, listened or not, also once it is cached; the body runs once. */
    @Test(timeout = 20000)
    public void cachedFailureIsThrown() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Read<String> read = g -> {
            runs.incrementAndGet();
            throw new IllegalArgumentException("no such city: Atlantis");
        };
        for (int i = 0; i < 4; i++) {
            try {
                if (i % 3 == 0) QueryCacheBase.runnerReadEntry(graph, read, null, listener, null, true);
                else processor.syncRequest(read);
                fail("no failure");
            } catch (DatabaseException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
        assertEquals(1, runs.get());
    }

    /** performQuery fills the entry and the procedure; a recompute starts the list afresh; a failure is kept as thrown. */
    @Test(timeout = 20000)
    public void multiRead() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        MultiRead<String> read = (g, procedure) -> {
            runs.incrementAndGet();
            procedure.execute(g, "a");
            procedure.execute(g, "b");
            procedure.finished(g);
        };
        MultiReadEntry<String> entry = new MultiReadEntry<>(read);
        List<String> got = new ArrayList<>();
        processor.caches.get(read).performQuery(graph, read, entry, collect(got));
        assertEquals(List.of("a", "b", "finished"), got);
        entry.recompute(graph);
        assertEquals(List.of("a", "b"), entry.getResult());
        assertTrue(entry.hasReadyValue());
        assertEquals(2, runs.get());

        IllegalStateException failure = new IllegalStateException("no");
        MultiRead<String> failing = (g, procedure) -> procedure.exception(g, failure);
        MultiReadEntry<String> failed = new MultiReadEntry<>(failing);
        processor.caches.get(failing).performQuery(graph, failing, failed, collect(new ArrayList<>()));
        assertSame(failure, failed.getResult());
    }

    @Test(timeout = 20000)
    public void asyncMultiRead() throws Exception {
        AsyncMultiRead<Integer> read = (g, procedure) -> {
            procedure.execute(g, 1);
            procedure.execute(g, 2);
            procedure.finished(g);
        };
        AsyncMultiReadEntry<Integer> entry = new AsyncMultiReadEntry<>(read);
        List<Integer> got = new ArrayList<>();
        processor.caches.get(read).performQuery(graph, read, entry, new AsyncMultiProcedure<Integer>() {
            @Override public void execute(AsyncReadGraph g, Integer result) { got.add(result); }
            @Override public void finished(AsyncReadGraph g) { got.add(0); }
            @Override public void exception(AsyncReadGraph g, Throwable t) { got.add(-1); }
        });
        assertEquals(List.of(1, 2, 0), got);
        entry.recompute(graph);
        assertEquals(List.of(1, 2), entry.getResult());
    }

    /** An external value is registered once and cached under its reader; a later value reaches the reader's listener. */
    @Test(timeout = 20000)
    public void externalRead() throws Exception {
        List<Procedure<String>> registered = new ArrayList<>();
        ExternalRead<String> read = (g, procedure) -> {
            registered.add(procedure);
            procedure.execute("one");
        };
        Read<String> reader = g -> QueryCacheBase.resultExternalReadEntry((ReadGraphImpl) g, read, ((ReadGraphImpl) g).parent, null, null) + "!";
        List<Object> heard = java.util.Collections.synchronizedList(new ArrayList<>());
        QueryCacheBase.runnerReadEntry(graph, reader, null, listener, new AsyncProcedure<String>() {
            @Override public void execute(AsyncReadGraph g, String result) { heard.add(result); }
            @Override public void exception(AsyncReadGraph g, Throwable t) { heard.add(t); }
        }, true);
        registered.get(0).execute("two");
        processor.propagate(new ObjectUpdateSet(), new ValueUpdateSet());
        assertEquals("two!", heard.get(heard.size() - 1));
        assertEquals(1, registered.size());
    }

    private static SyncMultiProcedure<String> collect(List<String> got) {
        return new SyncMultiProcedure<String>() {
            @Override public void execute(ReadGraph g, String result) { got.add(result); }
            @Override public void finished(ReadGraph g) { got.add("finished"); }
            @Override public void exception(ReadGraph g, Throwable t) { got.add("failed " + t); }
        };
    }

}

/*
 * Runs Read, MultiRead, AsyncMultiRead and ExternalRead requests through the runner methods of
 * QueryCacheBase and QueryCache against a MemoryDatabase. The tests check that bodies run once,
 * that results and failures are cached, and that a read run under another records its parent edge.
 * They also check that commits and new external values reach listeners. Each test gets a fresh
 * processor and a root ReadGraphImpl: a null parent with the listener makes a read listened, while
 * impl.parent nests a read under the running outer one. Lists collects each batch a multi read
 * delivers as one list.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.databoard.Bindings;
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

/** Read requests through the query cache. */
public class ReadRequestsTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;
    private ReadGraphImpl graph;
    /**
     * A listener whose single method returns false never counts as disposed, so the entries read
     * under it stay listened.
     */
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
        // runs counts computations; the first one yields 7.
        Read<Integer> inner = g -> runs.incrementAndGet() * 7;
        Read<Integer> outer = g -> {
            ReadGraphImpl impl = (ReadGraphImpl) g;
            // Passing impl.parent nests inner under outer; outer reads inner twice.
            return (Integer) QueryCacheBase.runnerReadEntry(impl, inner, impl.parent, null, null, true)
                    + (Integer) QueryCacheBase.runnerReadEntry(impl, inner, impl.parent, null, null, true);
        };
        // 14 is 7 + 7: the second read of inner inside outer was served from the cache.
        assertEquals(14, QueryCacheBase.runnerReadEntry(graph, outer, null, listener, null, true));
        // A root read with no parent and no listener gets the cached 7 without running inner
        // again.
        assertEquals(7, QueryCacheBase.runnerReadEntry(graph, inner, null, null, null, true));
        assertEquals(1, runs.get());
        ReadEntry<?> innerEntry = processor.caches.get(inner).peekReadEntry(inner);
        ReadEntry<?> outerEntry = processor.caches.get(outer).peekReadEntry(outer);
        // outer is listed once as inner's only parent, although it read inner twice.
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
        // Calls 0 and 3 go through runnerReadEntry with the listener, and calls 1 and 2 through
        // syncRequest; each must throw a DatabaseException that wraps the original.
        for (int i = 0; i < 4; i++) {
            try {
                if (i % 3 == 0) QueryCacheBase.runnerReadEntry(graph, read, null, listener, null, true);
                else processor.syncRequest(read);
                fail("no failure");
            } catch (DatabaseException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
        // Four calls but one run: the failure was cached and thrown again.
        assertEquals(1, runs.get());
    }

    /** A failed MultiRead is kept as thrown, and the cache hands it to the next reader's procedure. */
    @Test(timeout = 20000)
    public void multiReadFailureIsKept() throws Exception {
        IllegalStateException failure = new IllegalStateException("no");
        MultiRead<String> failing = (g, procedure) -> procedure.exception(g, failure);
        // The first call computes and caches the failure; no procedure is there to hear it.
        QueryCache.runnerMultiReadEntry(graph, failing, null, listener, null);
        Lists got = new Lists();
        // The second call is served from the cache, which passes the failure to got's exception
        // method.
        QueryCache.runnerMultiReadEntry(graph, failing, null, listener, got);
        // The failure sits in the open list, since exception does not close a batch as finished
        // does.
        assertEquals(List.of("failed " + failure), got.list);
        // The cached entry's result is the throwable object itself.
        assertSame(failure, processor.caches.get(failing).multiReadEntryMap.get(failing).getResult());
    }

    /**
     * A MultiRead and an AsyncMultiRead through their runners: computed once, then served from the
     * cache in order under a parent whose edge is kept; a commit of what they read computes them
     * again and tells their listener.
     */
    @Test(timeout = 20000)
    public void multiReadsThroughTheCache() throws Exception {
        int r = db.newResource(db.newCluster(false));
        db.begin().value(r, "one").commit();
        AtomicInteger runs = new AtomicInteger();
        MultiRead<String> multi = (g, procedure) -> {
            runs.incrementAndGet();
            // The first value comes from r, so a commit to r invalidates this read.
            procedure.execute(g, g.getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING));
            procedure.execute(g, "b");
            procedure.finished(g);
        };
        AsyncMultiRead<String> async = (g, procedure) -> {
            runs.incrementAndGet();
            try {
                procedure.execute(g, ((ReadGraphImpl) g).getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING));
            } catch (DatabaseException e) {
                // A failed read is reported to the procedure, and the batch is still closed by
                // finished below.
                procedure.exception(g, e);
            }
            procedure.finished(g);
        };
        Lists heard = new Lists(), heardAsync = new Lists();
        // The same Lists serves as listener and procedure, so its first batch is the initial
        // result.
        QueryCache.runnerMultiReadEntry(graph, multi, null, heard, heard);
        QueryCache.runnerAsyncMultiReadEntry(graph, async, null, heardAsync, heardAsync);
        Lists served = new Lists();
        Read<Integer> outer = g -> {
            ReadGraphImpl impl = (ReadGraphImpl) g;
            QueryCache.runnerMultiReadEntry(impl, multi, impl.parent, null, served);
            QueryCache.runnerAsyncMultiReadEntry(impl, async, impl.parent, null, served);
            return 0;
        };
        // outer is listened and reads both multi reads under its own parent.
        QueryCacheBase.runnerReadEntry(graph, outer, null, listener, null, true);
        // served gets one batch per multi read: ("one", "b") from multi and ("one") from async.
        assertEquals(List.of(List.of("one", "b"), List.of("one")), served.lists);
        // Still 2 runs: inside outer, both multi reads came from the cache.
        assertEquals(2, runs.get());
        ReadEntry<?> outerEntry = processor.caches.get(outer).peekReadEntry(outer);
        assertEquals(List.of(outerEntry), processor.listening.getParents(processor.caches.get(multi).multiReadEntryMap.get(multi)));
        assertEquals(List.of(outerEntry), processor.listening.getParents(processor.caches.get(async).asyncMultiReadEntryMap.get(async)));

        db.begin().value(r, "two").commit();
        // The commit recomputes both multi reads, bringing the count to 4, and each listener gets
        // a second batch.
        assertEquals(4, runs.get());
        assertEquals(List.of(List.of("one", "b"), List.of("two", "b")), heard.lists);
        assertEquals(List.of(List.of("one"), List.of("two")), heardAsync.lists);
    }

    /** A listener that records each list a multi read delivers. */
    private static final class Lists implements ListenerBase, SyncMultiProcedure<String>, AsyncMultiProcedure<String> {
        /**
         * lists holds the finished batches, while list is the batch in progress, replaced on each
         * finished call.
         */
        final List<List<String>> lists = new ArrayList<>();
        private List<String> list = new ArrayList<>();
        @Override public boolean safeIsDisposed() { return false; }
        @Override public void execute(ReadGraph g, String result) { list.add(result); }
        @Override public void execute(AsyncReadGraph g, String result) { list.add(result); }
        @Override public void finished(ReadGraph g) { finished(); }
        @Override public void finished(AsyncReadGraph g) { finished(); }
        @Override public void exception(ReadGraph g, Throwable t) { list.add("failed " + t); }
        @Override public void exception(AsyncReadGraph g, Throwable t) { list.add("failed " + t); }
        private void finished() {
            lists.add(list);
            list = new ArrayList<>();
        }
    }

    /** An external value is registered once and cached under its reader; a later value reaches the reader's listener. */
    @Test(timeout = 20000)
    public void externalRead() throws Exception {
        List<Procedure<String>> registered = new ArrayList<>();
        // Registers the procedure it is given, then delivers "one" at once.
        ExternalRead<String> read = (g, procedure) -> {
            registered.add(procedure);
            procedure.execute("one");
        };
        // reader adds "!" to the external value, which it reads under its own parent.
        Read<String> reader = g -> QueryCacheBase.resultExternalReadEntry((ReadGraphImpl) g, read, ((ReadGraphImpl) g).parent, null, null) + "!";
        List<Object> heard = java.util.Collections.synchronizedList(new ArrayList<>());
        QueryCacheBase.runnerReadEntry(graph, reader, null, listener, new AsyncProcedure<String>() {
            @Override public void execute(AsyncReadGraph g, String result) { heard.add(result); }
            @Override public void exception(AsyncReadGraph g, Throwable t) { heard.add(t); }
        }, true);
        // A later value is pushed through the registered procedure.
        registered.get(0).execute("two");
        // Propagating empty update sets delivers the pending external change, so reader computes
        // again and hears "two!".
        processor.propagate(new ObjectUpdateSet(), new ValueUpdateSet());
        assertEquals("two!", heard.get(heard.size() - 1));
        // The read was registered only once, so the recompute reused the cached external entry.
        assertEquals(1, registered.size());
    }

}

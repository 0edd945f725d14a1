/*
 * Exercises blocking waits on the async barrier and the query cache: an AsyncRead answered on
 * another thread, an entry that stays pending past the wait limit, a timed-out AsyncRead being
 * asked again, and child barriers with scheduled tasks. Each test gets a fresh processor over an
 * in-memory database, with a temporary workspace, and a read graph on it. Tests that shorten a
 * static limit restore it in finally, because the limits are shared.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.graph.AsyncBarrierImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.request.AsyncRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Waits and barriers. */
public class BarrierWaitsTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;
    private ReadGraphImpl graph;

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

    /** An AsyncRead answered on another thread blocks its reader until the answer, which then reaches the procedure. */
    @Test(timeout = 20000)
    public void blockingAsyncRead() throws Exception {
        // perform returns at once and answers 42 from a new thread about 50 ms later, so the
        // reader has to block for it.
        AsyncRead<Integer> read = (g, procedure) -> new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // answer at once
            }
            procedure.execute(g, 42);
        }).start();
        AtomicReference<Object> delivered = new AtomicReference<>();
        AsyncProcedure<Integer> procedure = new AsyncProcedure<Integer>() {
            @Override public void execute(AsyncReadGraph g, Integer result) { delivered.set(result); }
            @Override public void exception(AsyncReadGraph g, Throwable t) { delivered.set(t); }
        };
        // The entry call already returns 42, so it waited for the answer; decAndWait on the
        // graph's barrier comes before the procedure's value is checked.
        assertEquals(Integer.valueOf(42), QueryCacheBase.resultAsyncReadEntry(graph, read, null, null, procedure));
        graph.asyncBarrier.decAndWait(true, read, graph, null);
        assertEquals(42, delivered.get());
    }

    /** A reader of an entry that stays pending gives up with a RequestTimeoutException, and the timeout is counted. */
    @Test(timeout = 20000)
    public void waitPendingTimesOut() throws Exception {
        Read<Integer> read = g -> 1;
        long thrown = QueryRelianceStats.value("env.thrown");
        // The entry is created but never computed, so it stays pending and the runner call below
        // can only wait.
        processor.caches.get(read).getOrCreateReadEntry(read);
        int limit = QueryCacheBase.WAIT_LIMIT;
        // A WAIT_LIMIT of 50 makes the wait give up quickly, and env.thrown must rise by exactly
        // one.
        QueryCacheBase.WAIT_LIMIT = 50;
        try {
            QueryCacheBase.runnerReadEntry(graph, read, null, () -> false, null, true);
            fail("no timeout");
        } catch (RequestTimeoutException e) {
            // the wait gave up
        } finally {
            QueryCacheBase.WAIT_LIMIT = limit;
        }
        assertEquals(thrown + 1, QueryRelianceStats.value("env.thrown"));
    }

    /** A blocking AsyncRead whose wait timed out leaves the cache, so that the next reader asks the request afresh. */
    @Test(timeout = 20000)
    public void timedOutAsyncReadIsAskedAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The first run never answers, so the wait times out; a later run answers 5.
        AsyncRead<Integer> read = (g, procedure) -> {
            if (runs.incrementAndGet() > 1) procedure.execute(g, 5);
        };
        long noProgress = AsyncBarrierImpl.NO_PROGRESS_NS;
        // 100_000_000 ns is 100 ms without progress before a barrier wait times out.
        AsyncBarrierImpl.NO_PROGRESS_NS = 100_000_000L;
        try {
            QueryCacheBase.runnerAsyncReadEntry(graph, read, null, () -> false, null, true);
            fail("no timeout");
        } catch (RuntimeDatabaseException e) {
            assertTrue(RequestTimeoutException.isTimeout(e));
        } finally {
            AsyncBarrierImpl.NO_PROGRESS_NS = noProgress;
        }
        // The timed-out entry has left the cache, so this read runs the request again, for two
        // runs in all.
        assertEquals(5, QueryCacheBase.runnerAsyncReadEntry(graph, read, null, () -> false, null, true));
        assertEquals(2, runs.get());
    }

    /** A child barrier releases its caller and runs its callback; a wait runs queued tasks, and one without progress times out. */
    @Test(timeout = 20000)
    public void barrierChainAndWait() throws Exception {
        AsyncBarrierImpl root = graph.asyncBarrier;
        AtomicInteger callbacks = new AtomicInteger();
        // The child raises the root's count from 1 to 2; its dec runs the callback once and
        // releases the root back to 1.
        AsyncBarrierImpl child = new AsyncBarrierImpl(root, null, callbacks::incrementAndGet, false);
        assertEquals(2, root.get());
        child.dec();
        assertEquals(1, callbacks.get());
        assertEquals(1, root.get());
        // The root goes back to 2 and a scheduled task will lower it; decAndWait drops one and
        // waits until the task brings it to 0.
        root.inc();
        processor.scheduleBarrierTask(new QueryProcessor.SessionTask(graph) {
            @Override public void execute(int thread) { root.dec(); }
        });
        root.decAndWait(true, "test", graph, null);
        assertEquals(0, root.get());

        ReadGraphImpl stuck = ReadGraphImpl.create(processor);
        // Nothing is scheduled to lower this count, so the wait makes no progress and times out.
        stuck.asyncBarrier.inc();
        long noProgress = AsyncBarrierImpl.NO_PROGRESS_NS;
        AsyncBarrierImpl.NO_PROGRESS_NS = 100_000_000L;
        try {
            stuck.asyncBarrier.decAndWait(true, "stuck", stuck, null);
            fail("no timeout");
        } catch (RuntimeDatabaseException e) {
            assertTrue(RequestTimeoutException.isTimeout(e));
        } finally {
            AsyncBarrierImpl.NO_PROGRESS_NS = noProgress;
        }
    }

}

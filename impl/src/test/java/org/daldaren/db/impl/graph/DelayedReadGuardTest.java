/*
 * Checks that a write transaction is refused, with DelayedReadOfOwnWrite, a read of what it has
 * written itself, and that a write failing that way commits nothing. The tests run against an
 * in-memory database with one cluster of six resources. Each write goes through the session's
 * asyncRequest, which keeps the failure it reports. Statements are read through the query cache
 * with a collecting IntProcedure.
 */
package org.daldaren.db.impl.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.DelayedReadOfOwnWrite;
import org.daldaren.db.impl.query.IntProcedure;
import org.daldaren.db.impl.query.QueryCache;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.request.Write;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Test;

public class DelayedReadGuardTest {

    private final MemoryDatabase db = new MemoryDatabase(true);
    private final QueryProcessor processor = db.connect(0, null);
    private final int cluster = db.newCluster(false);
    private final int r = db.newResource(cluster), s = db.newResource(cluster), p = db.newResource(cluster);
    private final int sub = db.newResource(cluster), q = db.newResource(cluster), o = db.newResource(cluster);

    @After
    public void dispose() {
        processor.dispose();
        db.close();
    }

    private Resource res(int id) {
        return processor.querySupport.getResource(id);
    }

    /**
     * failure stays null unless the callback receives one; it is read right after the call, so the
     * request has to have completed when asyncRequest returns.
     */
    private DatabaseException write(Write write) {
        AtomicReference<DatabaseException> failure = new AtomicReference<>();
        processor.getSession().asyncRequest(write, failure::set);
        return failure.get();
    }

    private static List<Integer> objects(ReadGraphImpl graph, int s, int p, boolean direct) throws DatabaseException {
        List<Integer> result = new ArrayList<>();
        IntProcedure procedure = new IntProcedure() {
            @Override public void execute(ReadGraphImpl graph, int i) { result.add(i); }
            @Override public void finished(ReadGraphImpl graph) { }
            @Override public void exception(ReadGraphImpl graph, Throwable t) { }
        };
        // The direct path reads DirectObjects for the exact predicate; the other reads Objects.
        if (direct) QueryCache.runnerDirectObjects(graph, s, p, null, null, procedure);
        else QueryCache.runnerObjects(graph, s, p, null, null, procedure);
        return result;
    }

    /** A write reads its value before setting it, is refused a read after, and commits nothing. */
    @Test(timeout = 20000)
    public void refusesReadOfOwnValue() throws Exception {
        assertNull(write(graph -> {
            WriteGraphImpl g = (WriteGraphImpl) graph;
            assertNull(g.getPossibleValue(res(r), Bindings.STRING));
            g.claimValue(res(r), "one", Bindings.STRING);
        }));
        // This write may read "one" before setting "two", but the read after the set is refused.
        // So the database keeps "one" and the head stays at the single first commit.
        DatabaseException failure = write(graph -> {
            WriteGraphImpl g = (WriteGraphImpl) graph;
            assertEquals("one", g.getPossibleValue(res(r), Bindings.STRING));
            g.claimValue(res(r), "two", Bindings.STRING);
            g.getPossibleValue(res(r), Bindings.STRING);
        });
        assertTrue(String.valueOf(failure), failure instanceof DelayedReadOfOwnWrite);
        assertEquals("one", new String(db.getValue(null, r), "UTF-8"));
        assertEquals(1, db.getHead());
    }

    /** Objects reads are refused for a written subrelation too; an exact DirectObjects pair only. */
    @Test(timeout = 20000)
    public void refusesStatementsUnderReadPredicate() throws Exception {
        // sub becomes a subrelation of p in its own commit, so the write below only adds the
        // statement s sub o.
        db.begin().claim(sub, db.builtin("SubrelationOf"), p).commit();
        List<Object> failures = new ArrayList<>();
        assertNull(write(graph -> {
            WriteGraphImpl g = (WriteGraphImpl) graph;
            g.claim(res(s), res(sub), null, res(o));
            for (int predicate : new int[] { sub, p, q }) {
                for (boolean direct : new boolean[] { true, false }) {
                    try {
                        objects(g, s, predicate, direct);
                    } catch (DelayedReadOfOwnWrite e) {
                        failures.add((direct ? "direct " : "") + (predicate == sub ? "sub" : predicate == p ? "p" : "q"));
                    }
                }
            }
        }));
        // The refused reads are both reads under sub and the Objects read under p, which reaches
        // sub. The direct read under p and both reads under q pass.
        assertEquals(List.of("direct sub", "sub", "p"), failures);
        // Once the write has committed, a fresh read graph finds o under p through the
        // subrelation.
        assertEquals(List.of(o), objects(ReadGraphImpl.create(processor), s, p, false));
    }

}

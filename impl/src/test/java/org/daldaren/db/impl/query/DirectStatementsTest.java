/*
 * Tests DirectStatements.queryEach against an in-memory database holding one subject with two
 * statements. The AsyncProcedure overload is checked for the statements it delivers and for the
 * flag it sets on the parent read entry. The Procedure overload is checked for what happens when
 * the procedure's own execute throws. Each test connects the processor only after its data is
 * committed, and disposes it before the database is closed.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.Procedure;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The direct statements of a resource. */
public class DirectStatementsTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;

    @After
    public void dispose() {
        // The processor came from db.connect, so it is disposed before the database that backs it
        // is closed.
        processor.dispose();
        db.close();
    }

    /** queryEach hands the statements of the resource to the procedure and makes the reading parent unpersistable. */
    @Test(timeout = 20000)
    public void queryEach() throws Exception {
        int c = db.newCluster(false);
        int s = db.newResource(c), p = db.newResource(c), o1 = db.newResource(c), o2 = db.newResource(c);
        // Both statements share subject and predicate, so the result should hold two
        // predicate-object pairs rather than one.
        db.begin().claim(s, p, o1).claim(s, p, o2).commit();
        processor = db.connect(0, workspace.getRoot());
        // This entry's read just returns null; it serves only as the parent whose relies flags
        // queryEach updates.
        ReadEntry<?> parent = new ReadEntry<>(g -> null);
        AtomicReference<org.daldaren.db.DirectStatements> got = new AtomicReference<>();
        DirectStatements.queryEach(ReadGraphImpl.create(processor), s, processor, parent, null, new AsyncProcedure<org.daldaren.db.DirectStatements>() {
            @Override public void execute(AsyncReadGraph g, org.daldaren.db.DirectStatements result) { got.set(result); }
            @Override public void exception(AsyncReadGraph g, Throwable t) { }
        }, false);
        // The array alternates predicate and object, one pair per statement in claim order: p, o1,
        // then p, o2.
        assertArrayEquals(new int[] { p, o1, p, o2 }, ((MemoryDatabase.MemoryStatements) got.get()).predicatesAndObjects());
        // The NOPERSIST bit is tested with a mask, so other bits in relies may also be set.
        assertTrue((parent.relies() & CacheEntryBase.NOPERSIST) != 0);
        // the overload for a Procedure hands a failure to the procedure
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // The same parent is passed again; here the procedure rejects the result by throwing from
        // execute.
        DirectStatements.queryEach(ReadGraphImpl.create(processor), s, processor, parent, null, new Procedure<org.daldaren.db.DirectStatements>() {
            @Override public void execute(org.daldaren.db.DirectStatements result) { throw new IllegalStateException("refused"); }
            @Override public void exception(Throwable t) { failed.set(t); }
        });
        // Only the message is compared, so the throwable may arrive wrapped or as thrown.
        assertEquals("refused", failed.get().getMessage());
    }

}

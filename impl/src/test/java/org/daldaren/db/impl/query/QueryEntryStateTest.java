/*
 * Uses QueryEntryState.of to report what the query cache of a QueryProcessor over a MemoryDatabase
 * holds for a request at each stage of its life. The first test captures the entry from inside the
 * read's own perform, where it is PENDING. It also checks that the entry is ABSENT before the read
 * and READY and sealed after it. The second test leaves one entry REQUIRES_COMPUTATION after a
 * commit walks it, and another EXCEPTED after an interrupted read. Each test gets a fresh
 * database, processor and resource, and dispose releases them.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Test;

public class QueryEntryStateTest {

    private final MemoryDatabase db = new MemoryDatabase(true);
    private final QueryProcessor processor = db.connect(0, null);
    /**
     * The resource both tests write a value to, in a cluster of its own.
     */
    private final int r = db.newResource(db.newCluster(false));

    @After
    public void dispose() {
        processor.dispose();
        db.close();
    }

    /** An absent entry, the entry while its read runs, and the ready entry after. */
    @Test(timeout = 20000)
    public void describesAbsentPendingAndReady() throws Exception {
        db.begin().value(r, "v").commit();
        List<QueryEntryState> seen = new ArrayList<>();
        Read<String> read = new Read<String>() {
            @Override
            public String perform(org.daldaren.db.ReadGraph graph) throws DatabaseException {
                // This runs while the read is being computed, so the state it captures is the
                // entry in progress.
                seen.add(QueryEntryState.of(processor, this));
                return graph.getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING);
            }
        };
        // Before any request, the cache has nothing for this read.
        assertEquals(QueryEntryState.Status.ABSENT, QueryEntryState.of(processor, read).status);
        // seen only gets its element because listen ran perform; by the time listen returns, the
        // read has finished.
        ListeningTest.listen(processor, read, new ListeningTest.Recorder<>("l"));
        assertEquals(QueryEntryState.Status.PENDING, seen.get(0).status);
        QueryEntryState ready = QueryEntryState.of(processor, read);
        assertEquals(QueryEntryState.Status.READY, ready.status);
        assertTrue(ready.sealed);
        // The read's getPossibleValue also leaves the value query of r cached and ready.
        assertEquals(QueryEntryState.Status.READY, QueryEntryState.valueQuery(processor, r).status);
    }

    /** The statuses a write's walk and a transient failure leave are known too. */
    @Test(timeout = 20000)
    public void describesWalkedAndTransientEntries() throws Exception {
        db.begin().value(r, "v").commit();
        Read<String> read = graph -> graph.getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING);
        ListeningTest.Recorder<String> listener = new ListeningTest.Recorder<>("l");
        ListeningTest.listen(processor, read, listener);
        // With its listener marked disposed, nothing asks for the read again after the next
        // commit.
        listener.disposed = true;
        db.begin().value(r, "w").commit();
        // The commit's walk reaches r's value query, which is found through the cache that peek
        // returns for r.
        assertTrue(QueryProcessor.isWalked(processor.caches.peek(r).valueQueryMap.get(r)));
        // The walk marked the read's entry, and since no live listener recomputed it, it waits for
        // computation.
        assertEquals(QueryEntryState.Status.REQUIRES_COMPUTATION, QueryEntryState.of(processor, read).status);

        // An InterruptedException wrapped in a DatabaseException is the transient failure that
        // leaves the entry EXCEPTED.
        Read<String> interrupted = graph -> { throw new DatabaseException(new InterruptedException()); };
        // The failure may reach the caller of listen; it is swallowed because only the state the
        // entry is left in matters.
        try {
            ListeningTest.listen(processor, interrupted, new ListeningTest.Recorder<>("i"));
        } catch (DatabaseException expected) {
        }
        assertEquals(QueryEntryState.Status.EXCEPTED, QueryEntryState.of(processor, interrupted).status);
    }

}

package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Test;

public class TransientRetriesTest {

    private final MemoryDatabase db = new MemoryDatabase(true);
    private final QueryProcessor processor = db.connect(0, null);

    @After
    public void dispose() {
        processor.dispose();
        db.close();
    }

    /**
     * A listened read that fails with an InterruptedException is retried once its retry is
     * due (the timer asks the database for an update pass, whose drain replaces the entry), and
     * then succeeds.
     */
    @Test(timeout = 20000)
    public void interruptedReadIsRetried() throws Exception {
        int r = db.newResource(db.newCluster(false));
        db.begin().value(r, "v").commit();
        AtomicInteger runs = new AtomicInteger();
        Read<String> read = graph -> {
            if (runs.incrementAndGet() == 1)
                throw new DatabaseException(new InterruptedException("interrupted"));
            return graph.getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING);
        };
        ListeningTest.Recorder<String> listener = new ListeningTest.Recorder<>("retried");
        long retries = QueryStats.Counter.RETRY_TRANSIENT.value();
        try {
            ListeningTest.listen(processor, read, listener);
            fail();
        } catch (DatabaseException e) {
            assertTrue(e.getCause() instanceof InterruptedException);
        }
        while (listener.results.size() < 2)
            Thread.sleep(20);
        assertEquals("v", listener.results.get(1));
        assertEquals(2, runs.get());
        // QueryStats counts the retry.
        assertEquals(retries + 1, QueryStats.Counter.RETRY_TRANSIENT.value());
    }

    /**
     * When the retry replaces a failed entry with one that another listener already reads,
     * both listeners stay, and a later write tells both.
     */
    @Test(timeout = 20000)
    public void replacementKeepsItsOwnListeners() throws Exception {
        int r = db.newResource(db.newCluster(false));
        db.begin().value(r, "v").commit();
        AtomicInteger runs = new AtomicInteger();
        Read<String> read = graph -> {
            if (runs.incrementAndGet() == 1)
                throw new DatabaseException(new InterruptedException("interrupted"));
            return graph.getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING);
        };
        ListeningTest.Recorder<String> first = new ListeningTest.Recorder<>("first");
        ListeningTest.Recorder<String> second = new ListeningTest.Recorder<>("second");
        try {
            ListeningTest.listen(processor, read, first);
            fail();
        } catch (DatabaseException expected) {
        }
        // The failed entry leaves the cache before its retry, and a second reader listens to a new one.
        QueryCache cache = processor.caches.get(read);
        ReadEntry<?> failed;
        synchronized (cache.readEntryMap) {
            failed = cache.readEntryMap.remove(read);
            cache.size.decrementAndGet();
        }
        ListeningTest.listen(processor, read, second);
        // The retry, as drain asks it, then a write.
        processor.markForUpdate(ReadGraphImpl.create(processor), failed);
        db.begin().value(r, "w").commit();
        while (!first.results.contains("w") || second.results.size() < 2)
            Thread.sleep(20);
        assertEquals(Arrays.asList("v", "w"), second.results);
    }

}

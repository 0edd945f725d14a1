package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Test;

public class WritePropagationTest {

    private final MemoryDatabase db = new MemoryDatabase(true);
    private final QueryProcessor processor = db.connect(0, null);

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
     * Q4: a write into one immutable cluster refutes the read that relied on that cluster's
     * domain (no edge leads from an immutable value to its reader) and leaves the read of another
     * cluster cached.
     */
    @Test(timeout = 20000)
    public void writeRefutesOnlyTheWrittenDomain() throws Exception {
        int a = db.newResource(db.newCluster(true)), b = db.newResource(db.newCluster(true));
        db.begin().value(a, "a1").value(b, "b1").commit();
        processor.reliance.registerInstalled(new long[0]);
        AtomicInteger readsOfA = new AtomicInteger(), readsOfB = new AtomicInteger();
        ListeningTest.Recorder<String> la = new ListeningTest.Recorder<>("a"), lb = new ListeningTest.Recorder<>("b");
        ListeningTest.listen(processor, counted(a, readsOfA), la);
        ListeningTest.listen(processor, counted(b, readsOfB), lb);

        db.begin().value(a, "a2").commit();

        assertEquals(List.of("a1", "a2"), la.results);
        assertEquals(List.of("b1"), lb.results);
        assertEquals(2, readsOfA.get());
        assertEquals(1, readsOfB.get());
    }

}

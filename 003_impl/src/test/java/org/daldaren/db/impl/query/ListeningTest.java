package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListeningTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;

    @After
    public void dispose() {
        processor.dispose();
        db.close();
    }

    /** A Read over the stand-in reads the value another client committed. */
    @Test(timeout = 20000)
    public void readsCommittedValue() throws Exception {
        int r = db.newResource(db.newCluster(false));
        db.begin().value(r, "one").commit();
        processor = db.connect(0, workspace.getRoot());
        Read<String> read = graph -> graph.getPossibleValue(processor.querySupport.getResource(r), Bindings.STRING);
        assertEquals("one", processor.syncRequest(read));
    }

}

package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class QueryFingerprintTest {

    @Before
    public void reset() throws InterruptedException {
        // A processor of an earlier test may still compute in the background: it settles before the reset.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("Query fingerprint"))
                t.join();
        System.setProperty(QueryFingerprint.TEST_HOOKS_PROPERTY, "true");
        QueryFingerprint.resetForTesting();
    }

    /** A computed digest settles KNOWN once, shown in hex, and waiting listeners hear of it. */
    @Test
    public void runSettlesKnown() {
        List<QueryFingerprint.Snapshot> heard = new ArrayList<>();
        QueryFingerprint.onResolved(heard::add);
        byte[] digest = new byte[32];
        digest[0] = (byte) 0xAB;
        QueryFingerprint.Snapshot s = QueryFingerprint.run(() -> digest.clone());
        assertTrue(s.isKnown());
        assertTrue(s.matches(digest));
        assertTrue(s.toString(), s.toString().startsWith("KNOWN(ab00"));
        assertEquals(70, s.toString().indexOf(','));
        assertEquals(1, heard.size());
        assertSame(s, heard.get(0));
        assertFalse(QueryFingerprint.resolve(new byte[32], 0));
        assertFalse(QueryFingerprint.startBackground(() -> new byte[32]));
    }

    /** Code that changed during the computation leaves the fingerprint FAILED, unknown by rule. */
    @Test
    public void changedDuringRunFails() {
        QueryFingerprint.Snapshot s = QueryFingerprint.run(() -> {
            throw new QueryCodeFingerprint.ChangedDuringRun("unit a changed");
        });
        assertEquals(QueryFingerprint.State.FAILED, s.state);
        assertEquals("unknown by rule: unit a changed", s.reason);
        assertSame(s, QueryFingerprint.await(null, 1000));
    }

}

/*
 * Checks that TransientIO does not treat a StoreCorruptionException as transient and does not
 * retry it. Also checks that the typed subclasses of IllegalAcornStateException keep the cause
 * they were built with.
 */
package org.daldaren.acorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.daldaren.acorn.exception.ClusterLoadException;
import org.daldaren.acorn.exception.IllegalAcornStateException;
import org.daldaren.acorn.exception.PurgeAbortedException;
import org.daldaren.acorn.lru.TransientIO;
import org.junit.Test;

public class TypedFailuresTest {

    @Test
    public void corruptionIsNeverRetried() throws IOException {
        StoreCorruptionException damage = new StoreCorruptionException("bad block", null);
        assertFalse(TransientIO.isTransient(damage));
        // A one-element array lets the lambda count calls, since a captured local variable must be
        // effectively final.
        int[] attempts = { 0 };
        try {
            TransientIO.retry(() -> "read", 5000, 3, () -> {
                attempts[0]++;
                throw damage;
            });
            fail();
        } catch (StoreCorruptionException e) {
            assertSame(damage, e);
        }
        // Exactly one attempt is made despite the allowance of 3, and the original exception
        // instance propagates.
        assertEquals(1, attempts[0]);
    }

    @Test
    public void stateFailuresKeepTheirCause() {
        IOException cause = new IOException("lost");
        for (IllegalAcornStateException e : new IllegalAcornStateException[] {
                new ClusterLoadException("load", cause), new PurgeAbortedException("purge", cause) }) {
            try {
                // Each exception is thrown and caught as the base type, which shows that both
                // subclasses can be caught as IllegalAcornStateException.
                throw e;
            } catch (IllegalAcornStateException caught) {
                assertSame(cause, caught.getCause());
            }
        }
    }
}

/*
 * Checks TransientIO's retry policy and its saveAtomically. Plain IOExceptions are retried until
 * the action succeeds or the bounds are used up, while a missing file fails at once, and
 * isTransient is pinned for several exception types. MemoryKey acts as both the AcornKey and its
 * IO: it keeps the content in memory, fails a set number of saves first, and counts its syncs.
 */
package org.daldaren.acorn.lru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.acorn.AcornKey;
import org.daldaren.db.IO;
import org.junit.Test;

public class TransientIOTest {

    @Test
    public void retriesPlainFailuresUntilSuccess() throws IOException {
        AtomicInteger attempts = new AtomicInteger();
        // Arguments are a label supplier, a bound of 5000 and the action; two failures followed by
        // a success make 3 attempts, and the action's result is returned.
        String result = TransientIO.retry(() -> "test", 5000, () -> {
            if (attempts.incrementAndGet() <= 2) {
                throw new IOException("busy");
            }
            return "done";
        });
        assertEquals("done", result);
        assertEquals(3, attempts.get());
    }

    @Test
    public void givesUpAtOnceOnMissingFile() {
        AtomicInteger attempts = new AtomicInteger();
        NoSuchFileException missing = new NoSuchFileException("x");
        try {
            // A NoSuchFileException is rethrown as the same instance after a single attempt.
            TransientIO.retry(() -> "test", 5000, () -> {
                attempts.incrementAndGet();
                throw missing;
            });
            fail();
        } catch (IOException e) {
            assertSame(missing, e);
        }
        assertEquals(1, attempts.get());
    }

    @Test
    public void givesUpAfterBoundAndMinimumRetries() {
        AtomicInteger attempts = new AtomicInteger();
        IOException busy = new IOException("busy");
        try {
            // With bound 100 and a minimum of 3 retries, an action that always fails runs 4 times,
            // the first attempt plus 3 retries, and ends in a RetriedException whose cause is the
            // thrown exception.
            TransientIO.retry(() -> "test", 100, 3, () -> {
                attempts.incrementAndGet();
                throw busy;
            });
            fail();
        } catch (IOException e) {
            assertTrue(e instanceof TransientIO.RetriedException);
            assertSame(busy, e.getCause());
        }
        assertEquals(4, attempts.get());
    }

    @Test
    public void transientFailures() {
        // A plain IOException counts as transient unless it has another exception as its cause;
        // FileSystemException and AccessDeniedException count, but NoSuchFileException does not,
        // even though it is also a FileSystemException.
        assertTrue(TransientIO.isTransient(new IOException()));
        assertFalse(TransientIO.isTransient(new IOException(new IllegalStateException())));
        assertTrue(TransientIO.isTransient(new FileSystemException("x")));
        assertTrue(TransientIO.isTransient(new AccessDeniedException("x")));
        assertFalse(TransientIO.isTransient(new NoSuchFileException("x")));
    }

    @Test
    public void savesPartsAtomicallyUnderGivenKey() throws IOException {
        MemoryKey key = new MemoryKey();
        // The first save fails once, so TransientIO.saveAtomically must retry it, end with the
        // joined parts 1, 2, 3, and sync exactly once.
        key.failures = 1;
        TransientIO.saveAtomically(key, new byte[] { 1, 2 }, new byte[] { 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, key.content);
        assertEquals(1, key.syncs);
    }

    /** A key whose content is kept in memory; its first saves may fail transiently. */
    private static final class MemoryKey implements AcornKey, IO {

        /**
         * content is the last saved bytes, or null when none are saved; failures counts the saves
         * still to fail; syncs counts calls to sync.
         */
        byte[] content;
        int failures;
        int syncs;

        @Override
        public int saveBytes(byte[] bytes, int length, boolean overwrite) throws IOException {
            // Post-decrement: with failures = 1 the first call throws and leaves 0, so the next
            // call goes on; later calls push the count below zero, and those saves still proceed.
            if (failures-- > 0) {
                throw new IOException("busy");
            }
            // Follows the overwrite flag: once content exists, a save without overwrite fails with
            // "exists".
            if (content != null && !overwrite) {
                throw new IOException("exists");
            }
            // Keeps only the first length bytes, in a copy, so later changes to the caller's array
            // do not alter the stored content.
            content = Arrays.copyOf(bytes, length);
            return 0;
        }

        @Override
        public byte[] readBytes(long offset, int length) {
            // Here the offset is a byte position into the content, not a slot.
            return Arrays.copyOfRange(content, (int) offset, (int) offset + length);
        }

        @Override
        public long length() {
            return content == null ? 0 : content.length;
        }

        @Override
        public String debugLocation() {
            return "memory";
        }

        @Override
        public void ensureExists() {
        }

        @Override
        public boolean sameName(String name) {
            return getName().equals(name);
        }

        @Override
        public void deleteIfExists() {
            content = null;
        }

        @Override
        public int countChildren() {
            return 0;
        }

        @Override
        public void sync() {
            syncs++;
        }

        @Override
        public void syncChildren() {
        }

        @Override
        public void copyTo(AcornKey to) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteAll() {
            content = null;
        }

        @Override
        public boolean exists() {
            return content != null;
        }

        @Override
        public IO getIO() {
            // The key is its own IO, so getIO().saveBytes in AcornKey.saveAtomically reaches this
            // object's failure counter.
            return this;
        }

        @Override
        public String getName() {
            return "memory";
        }

        @Override
        public AcornKey child(String name) {
            throw new UnsupportedOperationException();
        }
    }
}

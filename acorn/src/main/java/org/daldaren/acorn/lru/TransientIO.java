/*
 * Wraps a file system action in a retry loop. A failure that isTransient accepts is retried after
 * a sleep that starts at FIRST_WAIT_MS and doubles, until a time bound counted from the first
 * failure has run out and a minimum number of retries has been made. Any other failure, and every
 * failure when the bound is 0, is rethrown at once, with the first transient failure attached as
 * suppressed. saveAtomically applies this to AcornKey.saveAtomically with the write bound and
 * WRITE_MIN_RETRIES.
 */
package org.daldaren.acorn.lru;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.daldaren.acorn.AcornKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retries file system operations whose failures look transient, with a
 * doubling wait, for a bounded time.
 */
public final class TransientIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransientIO.class);

    /**
     * How long transient read and write failures are retried, in milliseconds;
     * {@code 0} or a negative value disables the retries.
     */
    public static final long READ_RETRY_MS = Math.max(0,
        Long.getLong("org.daldaren.acorn.readRetryMillis", 350));
    /**
     * Read from a system property with a default of 350 ms, and a negative value is clamped to 0.
     */
    public static final long WRITE_RETRY_MS = Math.max(0,
        Long.getLong("org.daldaren.acorn.writeRetryMillis", 350));

    /** The retries {@link #saveAtomically} makes regardless of the bound. */
    public static final int WRITE_MIN_RETRIES = 3;

    /** The first wait between attempts. */
    static final long FIRST_WAIT_MS = 50;

    /** Thrown when transient failures lasted past the bound. */
    static final class RetriedException extends IOException {
        private static final long serialVersionUID = 1L;
        RetriedException(String message, IOException last) {
            super(message, last);
        }
    }

    /** One attempt at a file system operation. */
    @FunctionalInterface
    public interface Action<T> {
        T run() throws IOException;
    }

    private TransientIO() {
    }

    /**
     * Runs {@code action} while the failures are {@linkplain #isTransient(IOException)
     * transient}, until the result arrives or the {@code boundMillis} have elapsed
     * since the first failure.
     *
     * @param what a name for the operation; the first failure is logged when the
     * operation succeeds only after failures
     * @param boundMillis how long the operation may be retried;
     * {@code 0} allows no retry at all
     * @throws IOException the last failure; a {@link RetriedException} if transient
     * failures lasted past the bound
     */
    public static <T> T retry(Supplier<String> what, long boundMillis, Action<T> action) throws IOException {
        return retry(what, boundMillis, 0, action);
    }

    /**
     * As {@link #retry(Supplier, long, Action)}, but the operation is retried at
     * least {@code minRetries} times even when the bound has elapsed.
     */
    public static <T> T retry(Supplier<String> what, long boundMillis, int minRetries, Action<T> action)
            throws IOException {
        IOException first = null;
        long firstAt = 0;
        long wait = FIRST_WAIT_MS;
        for (int attempt = 1;; attempt++) {
            try {
                T result = action.run();
                if (first != null) {
                    LOGGER.warn("{} failed {} time(s), and then succeeded, {} ms after the first failure: {}",
                        what.get(), attempt - 1, millisSince(firstAt), first.toString());
                }
                return result;
            } catch (IOException e) {
                // With a bound of 0 nothing is retried, even when minRetries is positive.
                if (boundMillis <= 0 || !isTransient(e)) {
                    if (first != null) {
                        e.addSuppressed(first);
                    }
                    throw e;
                }
                // nanoTime is monotonic, so clock changes do not distort the bound.
                long now = System.nanoTime();
                if (first == null) {
                    first = e;
                    firstAt = now;
                }
                long left = boundMillis - TimeUnit.NANOSECONDS.toMillis(now - firstAt);
                // With bound 350 and minRetries 3, and ignoring the action's own time, failures
                // come at about 0, 50, 150 and 350 ms. The fourth failure has 0 ms left and
                // attempt 4 exceeds 3, so it is thrown.
                if (left <= 0 && attempt > minRetries) {
                    throw new RetriedException(what.get() + " failed " + attempt
                        + " times in " + millisSince(firstAt) + " ms, retried for up to " + boundMillis
                        + " ms" + (minRetries > 0 ? ", and at least " + minRetries + " times" : ""), e);
                }
                // The wait doubles, but never exceeds what is left of the bound.
                Waits.sleep(left > 0 ? Math.min(wait, left) : wait);
                // Once the bound has run out, further minimum retries sleep the full doubled wait.
                wait *= 2;
            }
        }
    }

    /**
     * Saves {@code parts} atomically under {@code key}, retrying transient
     * failures for {@link #WRITE_RETRY_MS} and at least {@link #WRITE_MIN_RETRIES}
     * times.
     */
    public static void saveAtomically(AcornKey key, byte[]... parts) throws IOException {
        retry(() -> "Saving " + key.debugLocation(), WRITE_RETRY_MS, WRITE_MIN_RETRIES, () -> {
            key.saveAtomically(parts);
            return null;
        });
    }

    /**
     * Whether a failure looks transient: a plain {@link IOException} without a
     * cause, or exactly a {@link FileSystemException} or an
     * {@link AccessDeniedException}.
     */
    public static boolean isTransient(IOException e) {
        Class<?> c = e.getClass();
        // Only exact classes match, so subclasses of FileSystemException, and a plain IOException
        // that carries a cause, are not transient.
        return c == IOException.class ? e.getCause() == null
            : c == FileSystemException.class || c == AccessDeniedException.class;
    }

    private static long millisSince(long start) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

}

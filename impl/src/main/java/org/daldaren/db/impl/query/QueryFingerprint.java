package org.daldaren.db.impl.query;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-shot holder of the query code fingerprint of this process.
 *
 * ## The states
 *
 * - **UNKNOWN** — the fingerprint is still being computed.
 * - **KNOWN(bytes)** — resolved to a digest.
 * - **FAILED** — settled without a digest: the computation threw, or the code changed
 *   while it ran.
 *
 * There is no transition out of KNOWN or FAILED, except through the test-only
 * {@link #resetForTesting()}.
 */
public final class QueryFingerprint
{
    /** Where the fingerprint stands. {@code UNKNOWN} while it is being computed; {@code KNOWN}
     *  once {@code resolve} has been called; {@code FAILED} once {@code fail} has been called. */
    public enum State
    {
        UNKNOWN,
        KNOWN,
        FAILED
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryFingerprint.class);

    /**
     * TEST-ONLY: extra delay in milliseconds before the fingerprint computation in
     * {@link #run}.
     */
    public static final String TEST_DELAY_PROPERTY = "org.daldaren.db.queryFingerprint.testDelayMs";

    /**
     * TEST-ONLY: when {@code "true"}, {@link #run} throws before computing, simulating a
     * failed computation.
     */
    public static final String TEST_THROW_PROPERTY = "org.daldaren.db.queryFingerprint.testThrow";

    /**
     * TEST-ONLY: when {@code "true"}, unlocks {@link #resetForTesting()}.
     */
    public static final String TEST_HOOKS_PROPERTY = "org.daldaren.db.queryFingerprint.testHooks";

    /** A state of the fingerprint. */
    public static final class Snapshot
    {
        public final State state;
        private final byte[] digest;
        public final String reason;
        /** Computation wall-clock time until this state was reached; {@code -1} while
         *  {@code UNKNOWN}. */
        public final long millis;

        Snapshot(State state, byte[] digest, String reason, long millis) {
            this.state = state;
            this.digest = digest;
            this.reason = reason;
            this.millis = millis;
        }

        public boolean isKnown() { return state == State.KNOWN; }

        public byte[] digest() { return digest == null ? null : digest.clone(); }

        /** True only for KNOWN with this exact digest. */
        public boolean matches(byte[] other) {
            return digest != null && other != null && Arrays.equals(digest, other);
        }

        @Override
        public String toString() {
            switch (state) {
            case KNOWN:
                return "KNOWN(" + QueryCodeFingerprint.hex(digest) + ", " + millis + " ms)";
            case FAILED:
                return "FAILED(" + reason + ", " + millis + " ms)";
            default:
                return "UNKNOWN";
            }
        }
    }

    /** Computes the fingerprint digest. */
    @FunctionalInterface
    public interface Computation
    {
        byte[] compute() throws Exception;
    }

    /**
     * A single shared UNKNOWN instance, which resetForTesting also restores.
     */
    private static final Snapshot UNKNOWN = new Snapshot(State.UNKNOWN, null, null, -1);

    private static final Object LOCK = new Object();

    /** volatile so {@code state()} sees a settle from another thread; the waiting in
     *  {@code await()} uses the {@code LOCK} monitor. */
    private static volatile Snapshot current = UNKNOWN;

    /**
     * Guarded by LOCK, together with LISTENERS.
     */
    private static boolean started;
    private static final java.util.List<java.util.function.Consumer<Snapshot>> LISTENERS = new java.util.ArrayList<>();

    private QueryFingerprint() {}

    /** Current state; never blocks. */
    public static Snapshot state() {
        return current;
    }

    /**
     * While UNKNOWN, waits for the settle, up to {@code timeoutMs}. Returns immediately
     * for KNOWN, FAILED, a non-positive timeout, or when the caller holds {@code monitor}.
     *
     * @param monitor \u2014 the caller's held lock, or {@code null}
     * @return the current state on return; UNKNOWN when the timeout was hit or the
     *         wait was interrupted
     */
    public static Snapshot await(Object monitor, long timeoutMs) {
        // Fast path with no lock. A settled state never reverts, except through resetForTesting.
        Snapshot s = current;
        if (s.state != State.UNKNOWN || timeoutMs <= 0)
            return s;
        // Never wait while holding the caller's monitor.
        if (monitor != null && Thread.holdsLock(monitor))
            return s;
        // The deadline is fixed once, so spurious wakeups and the loop do not extend the total
        // wait.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (LOCK) {
            while (current.state == State.UNKNOWN) {
                long left = deadline - System.nanoTime();
                if (left <= 0)
                    break;
                try {
                    TimeUnit.NANOSECONDS.timedWait(LOCK, left);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller, then returns whatever state
                    // holds.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return current;
        }
    }

    /**
     * Settle as KNOWN. One-shot: returns {@code false} if the state had already settled
     * (then nothing happens).
     *
     * @param digest     the fingerprint (copied)
     * @param millis     computation wall-clock time
     */
    public static boolean resolve(byte[] digest, long millis) {
        if (digest == null)
            throw new IllegalArgumentException("null digest");
        // The digest is cloned so the caller's later writes cannot alter a KNOWN digest.
        return publish(new Snapshot(State.KNOWN, digest.clone(), null, millis));
    }

    /**
     * Settle as FAILED. One-shot like {@link #resolve}. A {@code null} reason becomes
     * {@code "failed"}.
     */
    public static boolean fail(String reason, long millis) {
        return publish(new Snapshot(State.FAILED, null,
                reason == null ? "failed" : reason, millis));
    }

    private static boolean publish(Snapshot s) {
        java.util.List<java.util.function.Consumer<Snapshot>> listeners;
        // The check and the set happen under one lock, so exactly one resolve or fail wins.
        synchronized (LOCK) {
            if (current.state != State.UNKNOWN)
                return false;
            current = s;
            LOCK.notifyAll();
            // Listeners are copied under the lock but called outside it, so a listener may call
            // back into this class without blocking other threads on LOCK.
            listeners = new java.util.ArrayList<>(LISTENERS);
        }
        for (var l : listeners)
            notify(l, s);
        return true;
    }

    /**
     * Register a one-shot resolution listener: fires once with the settled state —
     * immediately if already settled, otherwise on the settle call. Listener failures
     * are logged and do not affect others.
     */
    public static void onResolved(java.util.function.Consumer<Snapshot> listener) {
        Snapshot s;
        // Either the listener is registered before publish copies the list, or it sees the settled
        // state here. In both cases it fires once.
        synchronized (LOCK) {
            s = current;
            if (s.state == State.UNKNOWN) {
                LISTENERS.add(listener);
                return;
            }
        }
        notify(listener, s);
    }

    /** Deregister a not-yet-fired listener. */
    public static void removeListener(java.util.function.Consumer<Snapshot> listener) {
        synchronized (LOCK) {
            LISTENERS.remove(listener);
        }
    }

    private static void notify(java.util.function.Consumer<Snapshot> l, Snapshot s) {
        try {
            l.accept(s);
        }
        catch (Throwable t) {
            LOGGER.error("Query fingerprint listener failed", t);
        }
    }

    /**
     * Start the background computation on a daemon thread. At most once — a repeat,
     * or a call after the state has settled, is a no-op returning {@code false}.
     *
     * @param computation  what to compute
     */
    public static boolean startBackground(Computation computation) {
        synchronized (LOCK) {
            // Only the flag is set under the lock. The thread is started outside it.
            if (started || current.state != State.UNKNOWN)
                return false;
            started = true;
        }
        Thread t = new Thread(() -> run(computation), "Query fingerprint");
        // A daemon thread, so an unfinished computation does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** The computation body; public for direct use in tests. Settles the state — to
     *  KNOWN on the digest, or to FAILED in every error case — logs it and returns
     *  the current {@link #state() state}. Never throws. */
    public static Snapshot run(Computation computation) {
        long start = System.nanoTime();
        try {
            // Long.getLong falls back to 0 when the property is unset or not a number.
            long delay = Long.getLong(TEST_DELAY_PROPERTY, 0L);
            if (delay > 0)
                Thread.sleep(delay);
            if ("true".equals(System.getProperty(TEST_THROW_PROPERTY)))
                throw new IllegalStateException("TEST-ONLY: " + TEST_THROW_PROPERTY);
            // A null digest makes resolve throw, and the Throwable handler below then settles
            // FAILED.
            byte[] digest = computation.compute();
            // If another settle already happened, this resolve returns false and the earlier state
            // stands.
            resolve(digest, millisSince(start));
        }
        catch (QueryCodeFingerprint.ChangedDuringRun e) {
            // A change during the computation leaves the fingerprint unknown by rule; settled as FAILED without a warning.
            fail("unknown by rule: " + e.getMessage(), millisSince(start));
        }
        catch (Throwable e) {
            LOGGER.warn("The query code fingerprint could not be computed: persisted queries will not be loaded or stamped in this JVM", e);
            fail(String.valueOf(e), millisSince(start));
        }
        // Reports whatever settled first, which may not be this run's outcome.
        Snapshot s = current;
        LOGGER.info("Query code fingerprint {}", s);
        return s;
    }

    private static long millisSince(long start) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

    private static volatile Predicate<String> fingerprintedUnits;

    /**
     * Replace the predicate that tells which units are fingerprinted. {@code null}
     * means no predicate — {@link #isFingerprintedUnit} then answers null.
     */
    public static void setFingerprintedUnits(Predicate<String> test)
    {
        fingerprintedUnits = test;
        // The memoized verdicts belong to the previous predicate.
        UNIT_VERDICTS.clear();
    }

    /** Memoized verdicts of the current predicate: unit name → fingerprinted? */
    private static final ConcurrentHashMap<String, Boolean> UNIT_VERDICTS
            = new ConcurrentHashMap<>();

    /**
     * {@code true} if the current predicate accepts the unit, {@code false} if it
     * rejects it or throws, {@code null} when there is no predicate. Memoized per unit.
     */
    public static Boolean isFingerprintedUnit(String unit) {
        Predicate<String> test = fingerprintedUnits;
        if (test == null)
            return null;
        // get-then-put rather than computeIfAbsent, so under concurrency the predicate may run
        // more than once for a unit.
        Boolean known = UNIT_VERDICTS.get(unit);
        if (known != null)
            return known;
        boolean verdict;
        try {
            verdict = test.test(unit);
        }
        catch (Throwable e) {
            // A throwing predicate counts as "not fingerprinted".
            verdict = false;
        }
        // Memoize only if the predicate was not replaced meanwhile; a replacement between the
        // check and the put has cleared the map already, so the verdict is taken back.
        if (fingerprintedUnits == test) {
            UNIT_VERDICTS.put(unit, verdict);
            if (fingerprintedUnits != test)
                UNIT_VERDICTS.remove(unit, verdict);
        }
        return verdict;
    }

    /** The current predicate, or {@code null}. */
    public static Predicate<String> fingerprintedUnits() { return fingerprintedUnits; }

    /** Drop one unit's memoized verdict; {@code null} is ignored. */
    public static void forgetUnit(String unit) {
        if (unit != null)
            UNIT_VERDICTS.remove(unit);
    }

    /** TEST-ONLY: back to UNKNOWN, allowing a new start. Throws unless
     *  {@link #TEST_HOOKS_PROPERTY} is {@code "true"}. */
    public static void resetForTesting() {
        if (!"true".equals(System.getProperty(TEST_HOOKS_PROPERTY)))
            throw new IllegalStateException(TEST_HOOKS_PROPERTY + " is not set");
        synchronized (LOCK) {
            current = UNKNOWN;
            started = false;
            // Pending listeners are dropped without firing.
            LISTENERS.clear();
        }
    }
}

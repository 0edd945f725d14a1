/*
 * A counting barrier for asynchronous query work. The count starts at one for the owner, each
 * child barrier or task raises it, and each completion lowers it; reaching zero releases the
 * caller barrier in turn and runs the callback. Barriers link into a chain through caller and
 * share one completions counter, so a finish anywhere in the chain counts as progress for every
 * waiter. waitBarrier spins on the current thread, running pending work, and uses the shared
 * counter and the barrier's own count to continue, log a slow line or fail with a timeout. Static,
 * lock-guarded counters rate limit the slow and timeout traces.
 */
package org.daldaren.db.impl.graph;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.query.CacheEntry;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.impl.query.QueryStats;
import org.daldaren.db.impl.query.QueryThread;
import org.daldaren.db.impl.query.RequestTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AtomicInteger so the barrier itself is the pending count: get, decrementAndGet and
 * compareAndSet act on it directly.
 */
public class AsyncBarrierImpl extends AtomicInteger implements QueryProcessor.AsyncBarrier 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncBarrierImpl.class);

    private static final long serialVersionUID = 4724463372850048672L;

    /**
     * How long a barrier wait may run without any completion under
     * the barrier chain before it is stopped (a throwing wait) or
     * before its liveness checks start (a non-throwing wait).
     * Measured from the last completion, so a still-advancing wait
     * is never cut off.
     */
    public static volatile long NO_PROGRESS_NS = 30_000_000_000L;

    /**
     * Absolute ceiling for a single wait without any task of its own
     * advancing. Set in milliseconds with the system property
     * {@code org.daldaren.db.barrierCeilingMs}.
     */
    public static volatile long CEILING_NS = Long.getLong("org.daldaren.db.barrierCeilingMs", 600000L)
            * 1_000_000L;
    
    /**
     * How often a non-throwing wait that stopped advancing checks
     * whether anything still runs or is queued under its barrier.
     */
    public static volatile long IDLE_CHECK_NS = 5_000_000_000L;

    /**
     * How many consecutive idle checks before a non-throwing wait
     * that stopped advancing is failed.
     */
    static final int IDLE_CHECKS = 3;

    /**
     * How long a wait may go without progress before a slow-wait
     * line is logged.
     */
    static final long SLOW_LINE_NS = 5_000_000_000L;

    /**
     * How long a non-throwing wait may go without progress while the
     * processor is drained before it is failed.
     */
    public static volatile long DRAINED_QUIET_NS = 1_000_000_000L;
    
    /**
     * Runs on every dec that brings the count below one, so it also runs again on each decrement
     * past zero.
     */
    private final Runnable callback;
    /**
     * Marks the barriers that getBlockingBarrier stops at.
     */
    private final boolean needsToBlock;
    
    /**
     * The parent barrier, or null at the root of a chain; this barrier's finish decrements it
     * once.
     */
    AsyncBarrierImpl caller;
    /**
     * One counter object shared by reference across a whole chain, because each child takes its
     * caller's instance instead of making a new one.
     */
    private final AtomicInteger completions;

    public AsyncBarrierImpl(AsyncBarrierImpl caller, CacheEntry<?> entry, Runnable callback, boolean needsToBlock) 
    {
        // Starts at one for the owner, who must dec once (decAndWait does so) before the count can
        // reach zero.
        super(1);
        this.caller = caller;
        this.completions = caller != null ? caller.completions : new AtomicInteger();
        this.callback = callback;
        this.needsToBlock = needsToBlock;
        
        // Raising the caller's count keeps the caller from finishing before this child does; this
        // throws IllegalStateException if the caller has already reached zero.
        if(caller != null) {
            caller.inc(this);
        }
    }

    /**
     * Walks the caller chain starting at this barrier, so a barrier is under itself. With A the
     * caller of B and B the caller of C, C.isUnder(A) is true and A.isUnder(C) is false.
     */
    public boolean isUnder(AsyncBarrierImpl barrier)
    {
        for(AsyncBarrierImpl b = this; b != null; b = b.caller)
            if(b == barrier)
                return true;
        return false;
    }
    
    /**
     * Returns the nearest barrier with needsToBlock, starting at this one and walking up the
     * callers, or null when none in the chain has it.
     */
    public QueryProcessor.AsyncBarrier getBlockingBarrier() {
        if(needsToBlock)
            return this;
        if(caller == null)
            return null;
        else
            return caller.getBlockingBarrier();
    }

    @Override
    public boolean isBlocking() {
        return needsToBlock;
    }
    
    /**
     * Only exactly zero counts as done; a negative count does not.
     */
    private boolean isDone() {
        if (get() == 0)
            return true;
        return false;
    }

    @Override
    public void inc() {
        // On a finished barrier this is a silent no-op, whereas inc(Object) throws in the same
        // state.
        if (isDone())
            return;
        inc(null);
    }

    /**
     * A thread-safe variant of {@link #inc()}: increments atomically,
     * but only while the barrier has not finished.
     *
     * @return false if the barrier had already reached zero
     */
    public boolean tryInc() {
        // The compare-and-set loop retries whenever another thread changed the count between get
        // and compareAndSet, and it never moves a count of zero, so a finished barrier cannot be
        // revived.
        while(true) {
            int count = get();
            if(count == 0)
                return false;
            if(compareAndSet(count, count + 1))
                return true;
        }
    }

    /**
     * Throws IllegalStateException when the count is already zero, since reviving a finished
     * barrier would let it release its caller a second time.
     */
    void inc(Object id)
    {
        if (isDone())
            throw new IllegalStateException("restart");
        
        incrementAndGet();
    }
    
    @Override
    public void dec() {
        dec(null);
    }

    public void dec(Object id)
    {
        int count = decrementAndGet();
        if(count < 1) {
            if (count == 0) {
                // zero -> this barrier finished: credit progress and
                // release the caller. A negative count is a protocol
                // violation and is not credited as progress.
                completions.incrementAndGet();
                if(caller!=null)
                    caller.dec(this);
            }
            if(count < 0)
                LOGGER.error("Database request processing error. The application code has performed illegal actions (probably called multiple times the execute or exception method of a single result request.", new Exception()); 
            assert count >= 0;

            // Runs on zero and on every negative count alike.
            if (callback != null)
                callback.run();
        }
    }

    /**
     * Credit progress without retiring anything. Advances the shared
     * completion counter only; hierarchical accounting is untouched.
     */
    public void progress() {
        // Lets waiters on any barrier of the chain see progress while the pending counts stay
        // unchanged.
        completions.incrementAndGet();
    }

    public void decAndWait(boolean wait, Object request, ReadGraphImpl impl, Throwable failure) {
        // Defaults to a throwing wait.
        decAndWait(wait, request, impl, failure, false);
    }

    private void await(Object request, ReadGraphImpl impl, boolean noThrow) {
        if (noThrow)
            waitBarrierNoThrow(request, impl);
        else
            waitBarrier(request, impl);
    }

    /**
     * Drops the owner's initial count, then waits only if asked; the wait returns at once if that
     * dec finished the barrier.
     */
    public void decAndWait(boolean wait, Object request, ReadGraphImpl impl, Throwable failure, boolean noThrow) {
        dec();
        if (!wait)
            return;
        // Without a triggering failure, any exception of the wait propagates directly.
        if (failure == null) {
            await(request, impl, noThrow);
            return;
        }
        // Wait even on failure so that running tasks are not left
        // dangling. A VirtualMachineError from the wait propagates,
        // carrying the triggering failure as suppressed; any other
        // failure of the wait is suppressed into the triggering one.
        try {
            await(request, impl, noThrow);
        } catch (VirtualMachineError e) {
            // The identity check is needed because Throwable.addSuppressed throws
            // IllegalArgumentException when asked to suppress an exception into itself.
            if (e != failure)
                e.addSuppressed(failure);
            throw e;
        } catch (Throwable t) {
            if (t != failure)
                failure.addSuppressed(t);
        }
    }
    
    /**
     * Names a barrier by the entry its BarrierTracing debugger recorded, falling back to an
     * identity hash when there is no entry.
     */
    public static String report(AsyncBarrierImpl barrier)
    {
        BarrierTracing.Debugger debugger = BarrierTracing.debuggerMap.get(barrier);
        Object reqEntry = debugger != null ? debugger.entry : null;
        if(reqEntry != null)
            return reqEntry.toString();
        return "Barrier@" + System.identityHashCode(barrier);
    }

    // Debugging 
    public static void printReverse(AsyncBarrierImpl barrier, int space)
    {
        // Finished barriers and their subtrees are left out.
        if(barrier.get()==0) return;
        for(int i=0;i<space;i++)
            System.err.print(" ");
        System.err.println("[" + barrier.get() + " requests]: " + report(barrier));
        Collection<AsyncBarrierImpl> barrierRevs = BarrierTracing.reverseLookup.get(barrier);
        if(barrierRevs!=null) {
            for(AsyncBarrierImpl sub : barrierRevs)
                printReverse(sub, space+2);
            return;
        }
    }

    @Override
    public void waitBarrier(Object request, ReadGraphImpl impl)
    {
        waitBarrier(request, impl, false);
    }

    public void waitBarrierNoThrow(Object request, ReadGraphImpl impl)
    {
        waitBarrier(request, impl, true);
    }

    public void waitBarrier(Object request, ReadGraphImpl impl, boolean noThrow)
    {
        if (isDone())
            return;
        // Negative counts also return at once, without any wait.
        if (get() <= 0)
            return;

        // Counts idle rounds for the backoff; it is reset whenever this barrier itself advances.
        long waitCount = 0;
        // last seen value of the completion counter shared by the
        // whole barrier chain
        int advancedCompletion = completions.get();
        // low-water mark of the pending count: a drop below it is
        // progress of this barrier's own
        int lowest = get();
        final long waitStart = System.nanoTime();
        // the last progress anywhere under the barrier chain
        long lastCompletion = waitStart;
        // the last progress of this barrier's own
        long busyTaskFreshness = waitStart;
        // The first slow line can come no sooner than SLOW_LINE_NS after the start, and every
        // progress pushes it further out.
        long slowLineAt = waitStart + SLOW_LINE_NS;
        long longestBusy = 0;
        long longestIdle = 0;
        // Stays true unless the loop exits normally, so the statistics in the finally block tell
        // thrown waits from finished ones.
        boolean threw = true;
        boolean timedOut = false;
        long watchdogAt = 0;
        int idleChecks = 0;
        // Paired with endSpin in the finally block, so the spin mark is cleared on every exit,
        // including a timeout.
        boolean spun = QueryThread.beginSpin();
        try {
        while(true)
        {
            int pending = get();
            if (pending == 0)
                break;

            // Run pending work on this thread while waiting.
            boolean performed = impl.performPending();
            final long now = System.nanoTime();
            // Only a drop below the low-water mark counts, so a count that rises and falls back is
            // not progress. With lowest 5, going to 7 and back to 6 is not advanced; reaching 4 is
            // advanced and lowers lowest to 4.
            final boolean advanced = performed || pending < lowest;
            if(pending < lowest)
                lowest = pending;
            if(advanced) {
                waitCount = 0;
                // longestBusy keeps the longest gap between two advances of this barrier's own,
                // for the statistics.
                longestBusy = Math.max(longestBusy, now - busyTaskFreshness);
                busyTaskFreshness = now;
            }
            final int completed = completions.get();
            // Any completion elsewhere in the chain also refreshes lastCompletion, so a wait on a
            // barrier whose children still finish stays alive.
            if(advanced || completed != advancedCompletion)
            {
                advancedCompletion = completed;
                longestIdle = Math.max(longestIdle, now - lastCompletion);
                lastCompletion = now;
                slowLineAt = now + SLOW_LINE_NS;
            }

            // Absolute ceiling: no task of its own for too long.
            if(now - busyTaskFreshness >= CEILING_NS)
            {
                QueryStats.Counter.WAIT_CEILING.inc();
                timedOut = true;
                throw timedOut(request, impl, waitStart, lastCompletion, busyTaskFreshness, now);
            }
            // A drained processor means nothing will ever run the remaining tasks, so after
            // DRAINED_QUIET_NS (1 s by default) of quiet there is no reason to wait for the idle
            // checks.
            if(noThrow
                    && !performed
                    && now - lastCompletion >= DRAINED_QUIET_NS
                    && impl.processor.isDrained()) {
                // Nothing left to run anywhere: a non-throwing wait
                // fails early.
                timedOut = true;
                throw timedOut(request, impl, waitStart, lastCompletion, busyTaskFreshness, now);
            }
            if(now - lastCompletion >= NO_PROGRESS_NS)
            {
                // A throwing wait fails as soon as the chain has been quiet for NO_PROGRESS_NS, 30
                // s by default.
                if (!noThrow) {
                    timedOut = true;
                    throw timedOut(request, impl, waitStart, lastCompletion, busyTaskFreshness, now);
                }
                // Restart the idle checks when progress was seen since
                // the last check period.
                if(watchdogAt == 0 || lastCompletion > watchdogAt - IDLE_CHECK_NS) {
                    watchdogAt = now;
                    idleChecks = 0;
                }
                // With the defaults, checks run at 30 s, 35 s and 40 s of quiet, and the third
                // idle one fails the wait.
                if(now >= watchdogAt)
                {
                    watchdogAt = now + IDLE_CHECK_NS;
                    // Anything running or queued under this barrier
                    // keeps the wait alive.
                    final boolean live = impl.processor.runsOrQueuesUnder(this);
                    // Any live check resets the count, so only consecutive idle checks fail the
                    // wait.
                    if(live) {
                        idleChecks = 0;
                    } else if(++idleChecks >= IDLE_CHECKS) {
                        // tell a task still held by a thread apart
                        // from a lost count
                        if(impl.processor.holdsTaskUnder(this))
                            QueryStats.Counter.WAIT_THREAD_STATE.inc();
                        else
                            QueryStats.Counter.WAIT_LOST_COUNT.inc();
                        timedOut = true;
                        throw timedOut(request, impl, waitStart, lastCompletion, busyTaskFreshness, now);
                    }
                }
            }
            // While nothing advances, a slow line is attempted every SLOW_LINE_NS; slowLine may
            // still suppress it.
            if(now >= slowLineAt)
            {
                slowLineAt = now + SLOW_LINE_NS;
                slowLine(request, waitStart, lastCompletion, busyTaskFreshness, now);
            }
            // Back off progressively with yield and sleep so that we
            // do not spin.
            waitCount++;
            // After 100 idle rounds each round yields, and after 1000 it also sleeps 1 ms, so a
            // long wait stops spinning at full speed.
            if(waitCount>100)
                Thread.yield();
            if(waitCount>1000)
            {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // The interrupt is kept for the caller and ends the wait.
                    Thread.currentThread().interrupt();
                    throw new RuntimeDatabaseException("Interrupted while waiting for " + request, e);
                }
            }
        }
        // Reached only when pending hits zero, since every other exit from the loop throws.
        threw = false;
        } finally {
            QueryThread.endSpin(spun);
            final long end = System.nanoTime();
            // The longest busy and idle gaps include the final stretch up to the end, so a wait
            // that was stuck until it ended reports that stretch too.
            QueryStats.waitEnded(request, waitStart, end,
                    Math.max(longestBusy, end - busyTaskFreshness),
                    Math.max(longestIdle, end - lastCompletion),
                    threw, timedOut);
        }
    }

    /**
     * Nanosecond gaps are shown in
     * milliseconds by dividing by 1000000.
     */
    private void slowLine(Object request, long waitStart, long lastCompletion, long busyTaskFreshness,
            long now) {
        final int suppressed = slowLine();
        if (suppressed < 0)
            return;
        LOGGER.warn("A barrier wait for {} is taking long: {} ms so far, {} pending, no progress for {} ms, no task of its own for {} ms{}",
                request, (now-waitStart)/1000000, get(), (now-lastCompletion)/1000000, (now-busyTaskFreshness)/1000000,
                        suppressed > 0 ? " (" + suppressed + " more such lines since the last one shown)" : "");
    }

    /**
     * Builds the failure for a timed-out wait, traces it (rate
     * limited) and reports it to the processor as an environmental
     * failure.
     */
    private RuntimeDatabaseException timedOut(Object request, ReadGraphImpl impl,
            long waitStart, long lastCompletion, long busyTaskFreshness, long now) {
        // The failure is always built and reported to the processor, even when the trace line is
        // suppressed; the caller throws the returned exception.
        final int suppressed = timeoutLine();
        if (suppressed >= 0)
            System.err.println("AsyncBarrierImpl.waitBarrier(" + request + ") is taking long to execute, so far "
                    + (now-waitStart)/1000000
                    + " ms (no progress for " + (now-lastCompletion)/1000000
                    + " ms, no task of its own for " + (now-busyTaskFreshness)/1000000
                    + " ms, " + get() + " pending)."
                    + (suppressed > 0 ? " (" + suppressed + " more timed out since the last one shown)" : ""));
        final RuntimeDatabaseException failure =
                new RuntimeDatabaseException("Request timed out.", new RequestTimeoutException("Request timed out."));
        impl.processor.environmentalFailure(impl, failure);
        return failure;
    }

    /**
     * Guards the three timeout-gate counters below, which all waiting threads share.
     */
    private static final Object TIMEOUT_LINE_LOCK = new Object();
    private static int timeoutLinesFirst;
    private static int timeoutLinesNotShown;
    private static long lastTimeoutLineNs;
    /**
     * The first three lines always show; later ones need 60 s since the last line shown.
     */
    private static final int TIMEOUT_LINES_FIRST = 3;
    private static final long TIMEOUT_LINE_INTERVAL_NS = 60_000_000_000L;

    /**
     * Gates the timeout lines the way {@link #slowLine()} gates the
     * slow ones: the first few always show, later ones at most once
     * per interval.
     *
     * @return the number of suppressed lines since the last one
     *         shown, or a negative number for a line to suppress.
     */
    private static int timeoutLine() {
        final long now = System.nanoTime();
        synchronized (TIMEOUT_LINE_LOCK) {
            // Example: the first three timeouts print; a fourth within 60 s of the third is
            // counted and suppressed; the next one after 60 s prints with "(1 more timed out since
            // the last one shown)".
            final boolean first = timeoutLinesFirst < TIMEOUT_LINES_FIRST;
            if (!first && now - lastTimeoutLineNs < TIMEOUT_LINE_INTERVAL_NS) {
                ++timeoutLinesNotShown;
                return -1;
            }
            if (first)
                ++timeoutLinesFirst;
            lastTimeoutLineNs = now;
            final int suppressed = timeoutLinesNotShown;
            timeoutLinesNotShown = 0;
            return suppressed;
        }
    }

    private static final Object SLOW_LINE_LOCK = new Object();
    // the first lines always show; after that at most one per interval
    private static int slowLinesFirst;
    private static int slowLinesNotShown;
    private static long lastSlowLineNs;

    /**
     * Gates the slow-line trace: every stuck barrier would print
     * every {@link #SLOW_LINE_NS}, drowning the console in copies of
     * one diagnosis. Only the first few lines are always shown, later
     * ones at most once per interval.
     *
     * @return the number of suppressed slow lines since the last
     *         shown, or a negative number for a line to suppress.
     */
    private static int slowLine() {
        final long now = System.nanoTime();
        synchronized (SLOW_LINE_LOCK) {
            // Reuses the timeout constants but keeps its own counters, so slow lines and timeout
            // lines are gated separately.
            final boolean first = slowLinesFirst < TIMEOUT_LINES_FIRST;
            if (!first && now - lastSlowLineNs < TIMEOUT_LINE_INTERVAL_NS) {
                ++slowLinesNotShown;
                return -1;
            }
            if (first)
                ++slowLinesFirst;
            lastSlowLineNs = now;
            final int suppressed = slowLinesNotShown;
            slowLinesNotShown = 0;
            return suppressed;
        }
    }
    
    /**
     * Throws AssertionError unless the count is exactly zero, including when it is negative.
     */
    public void assertReady() {
        int current = get();
        if (current != 0)
            throw new AssertionError("Barrier was not finished (pending=" + current + ").");
    }

    public void report() {
    }
    
    @Override
    public String toString() {
        // Uses the same BarrierTracing lookup as the static report.
        return report(this);
    }

}

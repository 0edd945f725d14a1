/*
 * Bridges an asynchronous read to a caller that may have to wait for it. The first result or
 * failure is recorded once, and a barrier counter on a derived query graph is then decremented.
 * The constructor derives queryGraph from callerGraph and increments the barriers of both graphs.
 * performSync or performAsync runs a request against queryGraph with this object as the callback
 * and then releases one count; get() waits on that barrier when needsToBlock is set, then returns
 * the value or rethrows the failure. As a Runnable, run() releases the caller's count, hands the
 * outcome to the entry or the procedure, replays the cached entry or abandons a timed-out one, and
 * finally decrements and optionally waits on a fresh graph's barrier.
 */
package org.daldaren.db.impl;

import java.util.concurrent.atomic.AtomicBoolean;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.query.AsyncReadEntry;
import org.daldaren.db.impl.query.PendingTaskSupport;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.impl.query.RequestTimeoutException;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.request.AsyncRead;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingAsyncProcedure<Result> implements AsyncProcedure<Result>, Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlockingAsyncProcedure.class);

    /**
     * Sentinel held in result until execute stores a value, so that a delivered null can be told
     * apart from no delivery at all.
     */
    private static final Object NO_RESULT = new Object();

    /**
     * Single delivery is enforced: only the first callback from the wrapped query
     * counts. Later results or exceptions are logged and ignored, so that the
     * queryGraph barrier is decremented only once.
     */
    private final AtomicBoolean delivered = new AtomicBoolean();
    /**
     * Identifies this request in the warnings logged by execute and exception, and is passed to
     * the barrier wait.
     */
    private final Object key;
    private final ReadGraphImpl queryGraph;
    private final ReadGraphImpl callerGraph;
    private final AsyncReadEntry<Result> entry;
    private final AsyncProcedure<Result> procedure;
    private PendingTaskSupport pendingTaskSupport;
    /**
     * Decides whether get() waits on the queryGraph barrier, and is forwarded to withParent and to
     * decAndWait in run().
     */
    private final boolean needsToBlock;

    /**
     * When true, a {@link RequestTimeoutException} from the awaited entry is not
     * routed through the entry: the entry is abandoned and the procedure is
     * signalled once via {@code exception(graph, timeout)} instead.
     * False (the default) keeps the normal delivery.
     */
    private final boolean abandonsTimeout;

    public BlockingAsyncProcedure(ReadGraphImpl callerGraph, AsyncReadEntry<Result> entry,
            AsyncProcedure<Result> procedure, Object key, boolean needsToBlock) {
        this(callerGraph, entry, procedure, key, needsToBlock, false);
    }

    public BlockingAsyncProcedure(ReadGraphImpl callerGraph, AsyncReadEntry<Result> entry,
            AsyncProcedure<Result> procedure, Object key, boolean needsToBlock, boolean abandonsTimeout) {
        // Requests run against this child graph, which is linked to the entry and to this
        // procedure; its barrier, not the caller's, is what get() waits on.
        queryGraph = callerGraph.withParent(entry, this, needsToBlock);
        // This count on the caller's barrier is held until run() releases it at its start.
        callerGraph.asyncBarrier.inc();
        this.entry = entry;
        this.procedure = procedure;
        this.key = key;
        // One count on queryGraph's barrier; the first delivered answer and the dec() call made by
        // performSync or performAsync each decrement it once.
        queryGraph.asyncBarrier.inc();

        this.callerGraph = callerGraph;
        this.needsToBlock = needsToBlock;
        this.abandonsTimeout = abandonsTimeout;

    }

    private Object result = NO_RESULT;
    private Throwable exception = null;

    @Override
    public void execute(AsyncReadGraph graph, Result result) {
        // compareAndSet lets only one caller win even when execute and exception race from
        // different threads, so the barrier is decremented once for answers.
        if (!delivered.compareAndSet(false, true)) {
            LOGGER.warn("{} delivered a value after its first answer; ignored", key);
            return;
        }
        // The value is stored before the decrement, because the decrement may release a thread
        // waiting in get() that then reads result.
        this.result = result;
        queryGraph.asyncBarrier.dec();
    }

    @Override
    public void exception(AsyncReadGraph graph, Throwable t) {
        if (!delivered.compareAndSet(false, true)) {
            LOGGER.warn("{} delivered a failure after its first answer; ignored", key, t);
            return;
        }
        exception = t;
        queryGraph.asyncBarrier.dec();
    }
    
    /**
     * Waits unconditionally, unlike get(), which waits only when needsToBlock is set.
     */
    public void waitBarrier() {
        queryGraph.asyncBarrier.waitBarrier(key, queryGraph);
    }
    
    public void dec() {
        queryGraph.asyncBarrier.dec();
    }
    
    /**
     * After the optional wait, a stored DatabaseException is rethrown as is, a VirtualMachineError
     * such as OutOfMemoryError is rethrown unwrapped, and anything else, for example an
     * IllegalStateException, is wrapped in a DatabaseException. Without a wait, and before any
     * delivery, the sentinel is returned.
     */
    public Result get() throws DatabaseException {
        if(needsToBlock)
            queryGraph.asyncBarrier.waitBarrier(key, queryGraph);
        if(exception != null) {
            if(exception instanceof DatabaseException)
                throw (DatabaseException)exception;
            else if (exception instanceof VirtualMachineError)
                throw (VirtualMachineError)exception;
            else
                throw new DatabaseException(exception);
        }
        return (Result)result;
    }
    
    public Result getResult() {
        return (Result)result;
    }
    
    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "." + procedure;
    }

    @Override
    public void run() {

        // The entry takes precedence, so with an entry present the outcome goes to the entry and
        // reaches the procedure later through performFromCache in the finally block.
        AsyncProcedure<Result> effectiveProcedure = entry != null ? entry : procedure; 
        // The graph handed to callbacks keeps the caller's parent but is linked to no procedure.
        ReadGraphImpl executeGraph = callerGraph.withParent(callerGraph.parent, null, needsToBlock);

        // Releases the caller barrier count taken in the constructor, before any callback runs.
        callerGraph.asyncBarrier.dec();

        // A timeout that fired on the awaited entry. It is kept until the finally
        // block so that the entry is abandoned first and the procedure is then
        // signalled exactly once.
        DatabaseException timeout = null;

        try {
            try {
                    // get() may block, and it throws any recorded failure, which the catch blocks
                    // below route to the procedure.
                    if(effectiveProcedure != null) effectiveProcedure.execute(executeGraph, get());
            } catch (DatabaseException e) {
                // Route the failure to the procedure, unless it is an abandoned
                // timeout, which is delivered once below.
                if (abandonsTimeout && entry != null && RequestTimeoutException.isTimeout(e)) {
                    timeout = e;
                } else if(effectiveProcedure != null) {
                    // Without an entry, effectiveProcedure is the procedure itself, so it gets the
                    // failure directly here.
                    effectiveProcedure.exception(executeGraph, e);
                }
                // Overwriting the field lets a later get() or getException() report the failure
                // seen here, including one raised by the callback itself.
                exception = e; // Ensure exception propagates
            } catch (Throwable t) {
                // This catches anything else, including a VirtualMachineError rethrown by get() or
                // an unchecked exception from the callback, and carries it on as a
                // DatabaseException.
                DatabaseException dbe = new DatabaseException(t);
                if (abandonsTimeout && entry != null && RequestTimeoutException.isTimeout(dbe)) {
                    timeout = dbe;
                } else if(effectiveProcedure != null) {
                    effectiveProcedure.exception(executeGraph, dbe);
                }
                exception = dbe; // Ensure exception propagates
            }
        } finally {
            Throwable failure = null;
            try {
                if (timeout != null) {
                    // Abandon the entry, then notify the procedure once.
                    entry.abandonTimedOut(executeGraph);
                    try {
                        // The timeout goes to the procedure, not the entry, exactly once; a
                        // failure in that callback is only logged, so the barrier step below still
                        // runs.
                        if (procedure != null) procedure.exception(executeGraph, timeout);
                    } catch (Throwable t) {
                        LOGGER.error("procedure.exception failed", t);
                    }
                } else if (entry != null) {
                    assert entry.isReady();
                    // The entry has now received the outcome in the try block, so replaying it
                    // from cache delivers the result or failure to procedure.
                    entry.performFromCache(executeGraph, procedure);
                }
            } catch (Throwable t) {
                // Captured so that decAndWait receives the failure before it propagates.
                failure = t;
                throw t;
            }
            finally {
                // Always runs, so the executeGraph barrier is decremented even when abandoning or
                // replaying throws; it waits there only when needsToBlock is set.
                executeGraph.asyncBarrier.decAndWait(needsToBlock, effectiveProcedure, executeGraph, failure);
            }
        }
    }

    /**
     * Dumps the fields to standard error for diagnosis.
     */
    public void print() {
        System.err.println("BlockingAsyncProcedure");
        System.err.println("-key: " + key);
        System.err.println("-queryGraph: " + queryGraph);
        System.err.println("-callerGraph: " + callerGraph);
        System.err.println("-procedure: " + procedure);
        System.err.println("-pendingTaskSupport: " + pendingTaskSupport);
        System.err.println("-result: " + result);
        System.err.println("-exception: " + exception);
    }

    /**
     * Run {@code request} against {@code queryGraph}, release this procedure's
     * barrier and return the result.
     */
    public Result performSync(AsyncRead<Result> request) throws DatabaseException {
        // The order is perform, release the count taken in the constructor, then get(), which
        // waits when needsToBlock and rethrows any failure delivered meanwhile.
        try {
            perform(request);
        } finally {
            dec();
        }
        try {
            return get();
        } catch (RuntimeDatabaseException e) {
            // A wait that timed out answers the request, so that run() abandons the entry or
            // tells the procedure; a later answer is ignored.
            if (RequestTimeoutException.isTimeout(e)) exception(queryGraph, e);
            throw e;
        }
    }

    /**
     * Run {@code request} against {@code queryGraph} and release this procedure's
     * barrier. The result or exception is delivered via
     * {@code execute}/{@code exception}.
     */
    public void performAsync(AsyncRead<Result> request) throws DatabaseException {
        try {
            perform(request);
        } finally {
            dec();
        }
    }

    /** Perform a request on {@code queryGraph}; a thrown error is delivered via
     * {@code exception}. VM errors are re-thrown. */
    private void perform(AsyncRead<Result> request) {
        // This object is the callback, so the query's answer arrives through execute or exception.
        try {
            QueryProcessor.perform(request, queryGraph, this);
        } catch (Throwable t) {
            // A thrown failure is routed like a delivered one and is ignored if an answer already
            // arrived; a VirtualMachineError is recorded first and then rethrown.
            exception(queryGraph, t);
            if (t instanceof VirtualMachineError)
                throw (VirtualMachineError) t;
        }
    }

}

/*
 * Gives a query cache entry its lifecycle. The entry has an identity-compared status object that
 * is read and written through a VarHandle with acquire/release ordering, a packed int that holds
 * reliance flags and a level, and a result slot that holds either a value or a wrapped failure. A
 * thread claims a computation with a CAS to PENDING (tryPend, pendFresh), fills it with setResult
 * and finishes it with setReady or except; refute, discard and retire move the entry out of that
 * cycle. Each status change made through setStatus tells TransientRetries about READY and wakes
 * threads waiting on the entry's striped monitor.
 */
package org.daldaren.db.impl.query;

import java.io.InterruptedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.IdentityHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.db.exception.CancelTransactionException;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusteringSupportImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.request.QueryFactoryKey;
import org.daldaren.db.service.ClusteringSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements essential functionality for a query cache entry: an atomically
 * updated status, a packed word holding reliance flags and the entry level,
 * and the cached result or failure.
 */
public abstract class CacheEntryBase<Procedure> extends CacheEntry<Procedure> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CacheEntryBase.class);
	
	/**
	 * This is the level a new entry starts with; levels range from 0 to 15 because they occupy the
	 * top four bits of word.
	 */
	public static final short UNDEFINED_LEVEL = 5;
	
	public static final CacheEntryBase[] NONE = new CacheEntryBase[0];

	// The status of a cache entry is one of:
	// READY:                result is available
	// PENDING:              a computation is in progress
	// REQUIRES_COMPUTATION: initial state, also reached by refutation
	// REFUTED_WALKED:       requires computation and has been walked
	// DISCARDED:            the entry was discarded
	// EXCEPTED:             the entry failed (the failure is saved in "result")
	// EXCEPTED_TRANSIENT:   the entry failed with a transient failure
	// REPLACED:             the entry was retired
	//
	// Absence of a result is denoted by setting "result" to NO_RESULT.

	protected static Object INVALID_RESULT = new Object() {
		@Override
		public String toString() {
			return "INVALID_RESULT";
		}
	};
	
	protected static Object READY = new Object() {
		@Override
		public String toString() {
			return "READY";
		}
	};
	
	protected static Object PENDING = new Object() {
		@Override
		public String toString() {
			return "PENDING";
		}
	};

	// Set when the entry is discarded.
	protected static Object DISCARDED = new Object() {
		@Override
		public String toString() {
			return "DISCARDED";
		}
	};

	// Initial state, also reached by refutation.
	protected static Object REQUIRES_COMPUTATION = new Object() {

		@Override
		public String toString() {
			return "REFUTED";
		}
	};
	protected static Object REFUTED_WALKED = new Object() {
		@Override
		public String toString() {
			return "REFUTED (walked)";
		}
	};
	
	protected static Object EXCEPTED = new Object() {
		@Override
		public String toString() {
			return "EXCEPTED";
		}
	};

	protected static Object EXCEPTED_TRANSIENT = new Object() {
		@Override
		public String toString() {
			return "EXCEPTED_TRANSIENT";
		}
	};

	protected static Object REPLACED = new Object() {
		@Override
		public String toString() {
			return "REPLACED";
		}
	};

	/**
	 * status() and setStatus access this field through STATUS; the assert helpers below read it
	 * plainly, and only to build their messages.
	 */
	public Object statusOrException = REQUIRES_COMPUTATION;

	private static final VarHandle STATUS;

	/**
	 * This acquire read pairs with the release write in setStatus, so a thread that sees READY
	 * also sees the result that was stored before it.
	 */
	final Object status() {
		return STATUS.getAcquire(this);
	}

	final void setStatus(Object status) {
		STATUS.setRelease(this, status);
		// Every transition to READY is reported to TransientRetries, the same class that except
		// hands RETRIED failures to.
		if (status == READY) {
			TransientRetries.ready(this);
		}
		// When no thread is waiting anywhere, no monitor is locked at all. Otherwise only this
		// entry's stripe is locked, and it is notified only if some thread registered for this
		// exact entry.
		if (PENDING_WAITERS.get() != 0) {
			PendingMonitor monitor = pendingMonitor(this);
			synchronized (monitor) {
				if (monitor.awaited.containsKey(this))
					monitor.notifyAll();
			}
		}
	}

	static {
		try {
			// Class initialization fails here if statusOrException is renamed or changes type.
			STATUS = MethodHandles.lookup().findVarHandle(CacheEntryBase.class, "statusOrException", Object.class);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * awaitPending raises this count and awaitedPending lowers it, so it is nonzero for as long as
	 * any waiter is registered.
	 */
	static final AtomicInteger PENDING_WAITERS = new AtomicInteger();

	/**
	 * Several entries can share a stripe, which is why awaited is keyed by entry. Because
	 * notifyAll wakes every waiter on the stripe, a waiter has to recheck its own entry's status
	 * after it wakes.
	 */
	static final class PendingMonitor {

		/** Waiter counts for entries this monitor's stripe guards. */
		final IdentityHashMap<Object, Integer> awaited = new IdentityHashMap<>();

	}

	/**
	 * The length must stay a power of two, because pendingMonitor masks the identity hash with
	 * length - 1.
	 */
	private static final PendingMonitor[] PENDING_MONITORS = new PendingMonitor[64];
	static {
		for (int i = 0; i < PENDING_MONITORS.length; i++)
			PENDING_MONITORS[i] = new PendingMonitor();
	}

	static PendingMonitor pendingMonitor(Object entry) {
		// For example, an identity hash of 4660 gives 4660 & 63 = 52. Identity hashes never
		// change, so that entry always uses stripe 52.
		return PENDING_MONITORS[System.identityHashCode(entry) & (PENDING_MONITORS.length - 1)];
	}

	/**
	 * Registers one waiter for the entry and returns the stripe to wait on. The caller must pass
	 * that same monitor to awaitedPending afterwards; otherwise both the global count and the
	 * entry's count stay raised.
	 */
	static PendingMonitor awaitPending(Object entry) {
		PendingMonitor monitor = pendingMonitor(entry);
		PENDING_WAITERS.incrementAndGet();
		synchronized (monitor) {
			// merge counts repeated waits on the same entry; for example, two waiters give a count
			// of 2.
			monitor.awaited.merge(entry, 1, Integer::sum);
		}
		return monitor;
	}

	static void awaitedPending(Object entry, PendingMonitor monitor) {
		synchronized (monitor) {
			// Lowers the entry's count and removes the key when the count would reach zero; an
			// entry that is not present is left untouched.
			monitor.awaited.computeIfPresent(entry, (e, n) -> n == 1 ? null : n - 1);
		}
		PENDING_WAITERS.decrementAndGet();
	}

	// The low 28 bits of the word hold reliance flags, the high 4 bits the level.
	private int word = UNDEFINED_LEVEL << LEVEL_SHIFT;
	/**
	 * These are reliance flag bits 0, 1 and 2, which addRelies ORs into the word.
	 */
	static final int SCHEMA = 1;
	static final int SCL = 2;
	static final int BASE = 4;

	static final int FIRST_SLOT = 3;
	static final int SLOTS = 22;

	// high order flags
	static final int LISTED = (1 << 25) - 1;
	/**
	 * SEALED, TAINT and NOPERSIST sit at bits 25 to 27, just above LISTED's mask of bits 0 to 24
	 * and just below the level in bits 28 to 31.
	 */
	static final int SEALED = 1 << 25;
	static final int TAINT = 1 << 26;
	static final int NOPERSIST = 1 << 27;
	private static final int LEVEL_SHIFT = 28;
	/**
	 * Shifting 0xfffffff left by 28 keeps only its lowest hex digit, so LEVEL is 0xF0000000 and
	 * MAX_LEVEL is 15.
	 */
	private static final int LEVEL = 0xfffffff << LEVEL_SHIFT;
	private static final int MAX_LEVEL = LEVEL >>> LEVEL_SHIFT;

	private static final VarHandle WORD;
	static {
		try {
			WORD = MethodHandles.lookup().findVarHandle(CacheEntryBase.class, "word", int.class);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * An acquire read of the flags with the level bits masked off; reliesVolatile differs only in
	 * using a volatile read.
	 */
	final int relies() {
		return (int) WORD.getAcquire(this) & ~LEVEL;
	}

	final int reliesVolatile() {
		return (int) WORD.getVolatile(this) & ~LEVEL;
	}

	/**
	 * Becomes true once seal sets SEALED. In this class only resetRelies clears it again, and only
	 * if resetBits does not return SEALED.
	 */
	final boolean isSealed() {
		if ((relies() & SEALED) != 0)
			return true;
		else
			return false;
	}

	final void seal() {
		// An atomic OR with release ordering; all other flags and the level are kept.
		WORD.getAndBitwiseOrRelease(this, SEALED);
	}

	final int addRelies(int flags) {
		// Masking with ~LEVEL stops a caller from altering the level. The method returns the flags
		// held before the OR, so a caller can tell which bits are new. For example, with 0b001
		// stored, adding 0b011 returns 0b001 and leaves 0b011.
		return (int) WORD.getAndBitwiseOr(this, flags & ~LEVEL) & ~LEVEL;
	}

	final void resetRelies() {
		var oldWord = (int) WORD.getOpaque(this);
		// This parses as (oldWord & LEVEL) | resetBits(): the level survives, and every flag,
		// SEALED included, is replaced by the subclass's reset value.
		WORD.setRelease(this, oldWord & LEVEL | resetBits());
	}

	/**
	 * These are the flags a subclass wants set right after a reset. The value must not contain
	 * level bits, because it is ORed straight into the level's position.
	 */
	int resetBits() {
		return 0;
	}

	int keyResource() {
		return 0;
	}

	private int hash = 0;

	@Override
	public final int hashCode() {
		// The hash is computed lazily and cached. A makeHash result of 0 looks the same as "not
		// yet computed", so it is recomputed on every call.
		if (hash == 0)
			hash = makeHash();
		return hash;
	}

	abstract int makeHash();

	/**
	 * Holds a computed value, NO_RESULT, or the Excepted wrapper that except stores.
	 */
	Object result = NO_RESULT;

	static Object NO_RESULT = new Object() {
		@Override
		public String toString() {
			return "NO_RESULT";
		}
	};

	private static final AtomicInteger LATE_READY_LOGGED = new AtomicInteger();

	/**
	 * Wrapping the Throwable separates a failure from a successful result that happens to be a
	 * Throwable, because isFailure tests only for this wrapper.
	 */
	private static final class Excepted {

		final Throwable throwable;

		Excepted(Throwable throwable) { this.throwable = throwable; }

		@Override
		public String toString() { return "EXCEPTED " + throwable; }

	}

	static Object excepted(Throwable throwable) { return new Excepted(throwable); }

	final Object outcome() { return result; }

	static boolean isFailure(Object outcome) { return outcome instanceof Excepted; }

	static Throwable failureOf(Object outcome) { return ((Excepted) outcome).throwable; }

	/**
	 * Unwraps a failure to its Throwable and returns any other outcome unchanged, so getResult on
	 * a failed entry yields the Throwable.
	 */
	static Object valueOf(Object outcome) {
		return outcome instanceof Excepted ? ((Excepted) outcome).throwable : outcome;
	}

	/**
	 * Hands the outcome to the read's procedure, the failure or the value, and returns it as
	 * stored, a failure still wrapped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	final Object performFromCacheOutcome(ReadGraphImpl graph, AsyncProcedure procedure) {
		Object outcome = outcome();
		if (procedure != null) {
			if (isFailure(outcome)) procedure.exception(graph, failureOf(outcome));
			else procedure.execute(graph, outcome);
		}
		return outcome;
	}

	/** Same check as {@link #isRefuted}. */
	@Override
	public final boolean isFresh() { return refuted(status()); }

	static boolean refuted(Object status) {
		return status == REQUIRES_COMPUTATION || status == REFUTED_WALKED;
	}

	final boolean markWalked() {
		// Only one caller can win this CAS, so a refuted entry is reported as newly walked exactly
		// once; the CAS fails for every other status.
		return STATUS.compareAndSet(this, REQUIRES_COMPUTATION, REFUTED_WALKED);
	}

	final boolean isWalked() { return status() == REFUTED_WALKED; }

	final void clearWalked() {
		// The pre-check avoids a CAS in the common case, and the CAS reverts only REFUTED_WALKED,
		// leaving any status set in the meantime alone.
		if (status() == REFUTED_WALKED)
			STATUS.compareAndSet(this, REFUTED_WALKED, REQUIRES_COMPUTATION);
	}

	@Override
	public void setReady() {
		// Under the same mutex as except and retire, so neither can be undone by this switch.
		synchronized (this) {
			if (!mayBecomeReady()) return;
			// setResult must be called before setReady.
			assert result != NO_RESULT;
			setStatus(READY);
		}
	}

	/**
	 * May this entry become ready? An entry that has been excepted, discarded or
	 * replaced may not; such late attempts are counted and the first few logged.
	 * 
	 * @return <code>true</code> iff we can go on
	 */
	final boolean mayBecomeReady() {
		Object status = status();
		if (status == EXCEPTED || status == DISCARDED || status == EXCEPTED_TRANSIENT || status == REPLACED) {
			QueryRelianceStats.Counter.LATE_READY.inc();
			QueryRelianceStats.LATE_READY_BY_CLASS.inc(QueryRelianceStats.classOf(this));
			// The plain get keeps the counter from growing once the cap is reached.
			// getAndIncrement returns 0 to 4 for the callers that log, so at most five warnings
			// are written.
			if (LATE_READY_LOGGED.get() < 5 && LATE_READY_LOGGED.getAndIncrement() < 5)
				LOGGER.warn("A late callback did not make a {} entry ready: {}",
						status == DISCARDED ? "discarded" : "failed", this, new Exception());
			return false;
		}
		return true;
	}

	/** The runner abandons this entry, which then requires computation again. */
	final void runnerAbandon() {
		QueryRelianceStats.Counter.RUNNER_ABANDON.inc();
		QueryRelianceStats.RUNNER_ABANDON_BY_CLASS.inc(QueryRelianceStats.classOf(this));
		// Unlike refute, this does not skip EXCEPTED_TRANSIENT or REPLACED entries; it overwrites
		// any status.
		setStatus(REQUIRES_COMPUTATION);
	}

	/**
	 * @deprecated true also for excepted and replaced entries; use one of the
	 *             more specific checks.
	 */
	@Override
	@Deprecated
	public final boolean isReady() { 
		Object status = status();
		return READY == status
				|| EXCEPTED == status
				|| EXCEPTED_TRANSIENT == status
				|| REPLACED == status;
	}

	/** Is this entry in {@link #READY} state? */
	final boolean hasReadyValue() { return READY == status(); }

	@Override
	public void discard() {
		// The status is set before the result is dropped. setResult still accepts values for a
		// discarded entry, but getResult asserts that the entry is not discarded.
		setStatus(DISCARDED);
		result = NO_RESULT;
	}

	@Override
	public final boolean isDiscarded() {
		Object status = status();
		// A replaced entry also counts as discarded.
		return DISCARDED == status || REPLACED == status;
	}

	public final boolean isExceptedTransient() { return EXCEPTED_TRANSIENT == status(); }

	/** Switch to {@link #REPLACED} under the same mutex as {@link #except}.
	 * 
	 * @see #setStatus
	 * @see #discard
	 * @see #isDiscarded
	 */
	final void retire() {
		// Locking this makes retire and except mutually exclusive: except either sees REPLACED and
		// stops, or it finishes before the entry is retired.
		synchronized (this) { setStatus(REPLACED); }
	}

	/**
	 * Set that {@link #result} may not be returned.
	 */
	@Override
	public void refute() {
		Object status = status();
		// Transient failures and replaced entries are left as they are; READY, PENDING, EXCEPTED
		// and DISCARDED entries all become REQUIRES_COMPUTATION.
		if (status == EXCEPTED_TRANSIENT || status == REPLACED) return;
		setStatus(REQUIRES_COMPUTATION);
	}
	
	@Override
	public final boolean isRefuted() { return refuted(status()); }

	@Override
	public void except(Throwable t) {
		int kind;
		synchronized(this) {
			Object status = status();
			if(status == REPLACED) return;
			// A discarded entry keeps its DISCARDED status; only the failure is stored, and no
			// retry is scheduled.
			if (status == DISCARDED) {
				LOGGER.warn("Cache entry got excepted status after being discarded: " + getClass().getSimpleName(), t);
				result = excepted(t);
				return;
			}
			result = excepted(t);
			kind = transientKind(t);
			// Both TRANSIENT and RETRIED map to EXCEPTED_TRANSIENT, which refute leaves alone and
			// tryPend will not claim.
			setStatus(kind == PERMANENT ? EXCEPTED : EXCEPTED_TRANSIENT);
		}
		// This call runs outside the lock, after the new status is already visible.
		if (kind == RETRIED)
			TransientRetries.failed(this);
	}

	/**
	 * Throws the stored failure, rethrowing a DatabaseException as it is and wrapping anything
	 * else. A value or NO_RESULT returns normally.
	 */
	public final void checkAndThrow() throws DatabaseException {
		Object outcome = outcome();
		if (isFailure(outcome)) {
			Throwable t = failureOf(outcome);
			if (t instanceof DatabaseException)
				throw (DatabaseException) t;
			throw new DatabaseException(t);
		}
	}

	@Override
	public final boolean isExcepted() {
		Object status = status();
		// REPLACED counts here too, so a retired entry reports both isExcepted and isDiscarded.
		return EXCEPTED == status
				|| EXCEPTED_TRANSIENT == status
				|| REPLACED == status;
	}

	static final int PERMANENT = 0;
	static final int TRANSIENT = 1;
	/** Transient, and handed to {@link TransientRetries} on failure. */
	static final int RETRIED = 2;

	/**
	 * Classifies a failure by walking its cause chain: timeouts are permanent,
	 * virtual machine errors transient, interruptions and cancellations retried,
	 * and anything else permanent.
	 */
	static int transientKind(Throwable t) {
		int kind = PERMANENT;
		// A timeout anywhere in the chain returns PERMANENT at once. A VirtualMachineError sets
		// TRANSIENT, which a later interruption cannot downgrade, while an interruption sets
		// RETRIED, which a deeper VirtualMachineError upgrades. For example, a
		// CancellationException caused by an OutOfMemoryError is RETRIED after one step and
		// TRANSIENT after two, and an InterruptedException caused by a SocketTimeoutException is
		// PERMANENT.
		for (int depth = 0; t != null && depth < MAX_CAUSE_DEPTH; t = t.getCause(), depth++) {
			if (t instanceof RequestTimeoutException || t instanceof SocketTimeoutException)
				return PERMANENT;
			if (t instanceof VirtualMachineError)
				kind = TRANSIENT;
			if (kind != TRANSIENT && (t instanceof InterruptedException
					|| t instanceof InterruptedIOException
					|| t instanceof ClosedByInterruptException
					|| t instanceof CancellationException
					|| t instanceof CancelTransactionException))
				kind = RETRIED;
			// A throwable whose getCause returns itself would repeat forever; the depth bound also
			// stops longer cycles.
			if (t.getCause() == t)
				break;
		}
		return kind;
	}

	// causes may be cyclic - bound how far we look
	private static final int MAX_CAUSE_DEPTH = 32;

	@Override
	public void setPending(QuerySupport support) {
		// The result is cleared only after the status is PENDING, because setResult ignores writes
		// while the entry is EXCEPTED, EXCEPTED_TRANSIENT or REPLACED.
		resetRelies();
		setStatus(PENDING);
		clearResult(support);
	}

	/**
	 * Try to claim this entry for a recomputation. Only a refuted, ready or
	 * excepted entry can be claimed, and only by the thread that wins the CAS to
	 * {@link #PENDING}.
	 * 
	 * @return {@code true} iff the entry was claimed
	 */
	final boolean tryPend(QuerySupport support) {
		Object status = status();
		// EXCEPTED_TRANSIENT, PENDING, DISCARDED and REPLACED entries cannot be claimed. A CAS
		// from the status just read lets only one of the racing threads win, and PEND_CAS_LOST
		// counts both refusals and lost races.
		if ((!refuted(status) && status != READY && status != EXCEPTED)
				|| !STATUS.compareAndSet(this, status, PENDING)) {
			QueryRelianceStats.Counter.PEND_CAS_LOST.inc();
			return false;
		}
		// The status is already PENDING here, so clearResult really does clear a failure stored by
		// an earlier EXCEPTED state.
		pended(support);
		return true;
	}

	/**
	 * Claim a fresh entry, which must still be in {@link #REQUIRES_COMPUTATION}
	 * state.
	 */
	final void pendFresh(QuerySupport support) {
		boolean won = STATUS.compareAndSet(this, REQUIRES_COMPUTATION, PENDING);
		// With assertions disabled, a lost CAS goes unnoticed and pended still runs.
		assert won : "a fresh entry's pend lost: " + this;
		pended(support);
	}

	/**
	 * Wipe relies and clear results after the entry was claimed.
	 */
	void pended(QuerySupport support) {
		resetRelies();
		clearResult(support);
	}

	/** Is this entry in {@link #PENDING} state? */
	@Override
	public final boolean isPending() {
		return PENDING == status();
	}

	public final boolean requiresComputation() { return refuted(status()); }

	public final boolean assertPending() {
		boolean result = isPending();
		if (!result) LOGGER.warn("Assertion failed, expected pending, got " + statusOrException);
		return result;
	}

	public final boolean assertNotPending() {
		boolean result = !isPending();
		if (!result) new Exception(this + ": Assertion failed, expected not pending, got " + statusOrException).printStackTrace();
		return result;
	}

	public final boolean assertNotDiscarded() {
		boolean result = !isDiscarded();
		if (!result) new Exception(this + ": Assertion failed, expected not discarded, got " + statusOrException).printStackTrace();
		return result;
	}
	
	@Override
	public void setResult(Object result) {
		// Late results on excepted or retired entries are counted and dropped, so they cannot
		// replace the stored failure; pending and discarded entries accept them. The check and the
		// write are under the mutex of except, so a concurrent failure is not overwritten.
		synchronized (this) {
			Object status = status();
			if (status == EXCEPTED || status == EXCEPTED_TRANSIENT || status == REPLACED) {
				// Late result after the entry was excepted or retired
				QueryRelianceStats.Counter.LATE_RESULT.inc();
				return;
			}
			this.result = result;
		}
	}

	@Override
	public final <T> T getResult() {
		assert(statusOrException != DISCARDED);
		// This is an unchecked cast, so the caller's T must match the stored value; for a failed
		// entry that value is the Throwable.
		return (T)valueOf(result);
	}

	@Override
	public void clearResult(QuerySupport support) {
		// Because this goes through setResult, it has no effect on excepted or replaced entries.
		setResult(NO_RESULT);
	}

	protected String internalError() {
		return toString()+" "+statusOrException+" "+result;
	}

	/**
	 * Reports a stored failure to the procedure and returns true, so the caller can stop before
	 * delivering a value; the overloads that take an outcome let a caller test a value it has
	 * already read once.
	 */
	protected boolean handleException(ReadGraphImpl graph, IntProcedure procedure) throws DatabaseException {
		return handleException(graph, procedure, outcome());
	}

	protected boolean handleException(ReadGraphImpl graph, IntProcedure procedure, Object outcome) throws DatabaseException {
		if (isFailure(outcome)) {
			procedure.exception(graph, failureOf(outcome));
			return true;
		}
		return false;
	}

	protected boolean handleException(ReadGraphImpl graph, TripleIntProcedure procedure) throws DatabaseException {
		return handleException(graph, procedure, outcome());
	}

	protected boolean handleException(ReadGraphImpl graph, TripleIntProcedure procedure, Object outcome) throws DatabaseException {
		if (isFailure(outcome)) {
			procedure.exception(graph, failureOf(outcome));
			return true;
		}
		return false;
	}

	protected <T> boolean handleException(ReadGraphImpl graph, InternalProcedure<T> procedure) throws DatabaseException {
		return handleException(graph, procedure, outcome());
	}

	protected <T> boolean handleException(ReadGraphImpl graph, InternalProcedure<T> procedure, Object outcome) throws DatabaseException {
		if (isFailure(outcome)) {
			procedure.exception(graph, failureOf(outcome));
			return true;
		} 
		return false;
	}

	@Override
	boolean isImmutable(ReadGraphImpl graph) throws DatabaseException {
		return false;
	}

	@Override
	boolean shouldBeCollected() {
		return true;
	}

	@Override
	short getLevel() {
		// The unsigned shift yields the top four bits, a value from 0 to 15.
		return (short) ((int) WORD.getOpaque(this) >>> LEVEL_SHIFT);
	}

	static short clampLevel(int level) {
		// For example, -3 becomes 0 and 20 becomes 15.
		return (short) Math.max(0, Math.min(MAX_LEVEL, level));
	}

	@Override
	short setLevel(short level) {
		// The CAS loop replaces only the level bits, so concurrent addRelies or seal calls are not
		// overwritten. The method returns the level held before, which is 5 for a fresh entry.
		int l = clampLevel(level), word, previous;
		do {
			word = (int) WORD.getVolatile(this);
			previous = word >>> LEVEL_SHIFT;
		} while (!WORD.compareAndSet(this, word, word & ~LEVEL | l << LEVEL_SHIFT));
		return (short) previous;
	}

	boolean prepareRecompute(QuerySupport support) {
		return tryPend(support);
	}

	// ------------------------------------------------------
	// INTERFACE FOR COLLECTION SUPPORT
	// ------------------------------------------------------

	public Object getOriginalRequest() {
		return getQuery();
	}

	public QueryFactoryKey classId() {
		// Identifies the entry for serialization by its runtime class name.
		return new QueryFactoryKey("org.daldaren.db.impl", getClass().getName());
	}

	public void serializeKey(QuerySerializerImpl serializer) {
		// Entries that are serialized must override serializeKey and serializeValue, because these
		// defaults throw.
		throw new IllegalStateException("Cannot serialize query key for "+this);
	}

	public void serializeValue(QuerySerializerImpl serializer) {
		throw new IllegalStateException("Cannot serialize query value for "+this);
	}

	public void serializeParents(QuerySerializerImpl serializer) {
		// Writes a placeholder for the size and then fills it with 0, so by default an entry
		// records no parents.
		int sizePos = serializer.writeUnknownSize();
		serializer.setUnknownSize(sizePos, 0);
	}

	public final long cacheId(ClusteringSupport support) {
		// The cast requires the ClusteringSupportImpl implementation; the default id is 0.
		return cacheIdImpl((ClusteringSupportImpl)support);
	}

	public long cacheIdImpl(ClusteringSupportImpl support) {
		return 0;
	}

	public void serialize(QuerySerializerImpl serializer) {
		// The order is fixed as class id, key, value, parents, and a reader must consume the parts
		// in the same order.
		serializer.serializeId(classId());
		serializeKey(serializer);
		serializeValue(serializer);
		serializeParents(serializer);
	}

}

package org.daldaren.db.impl.query;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide counters of barrier waits, pending waits, transient retries and
 * the write commit path, together with per-class counts and the distribution
 * of barrier waits by their longest stretch without a task of their own.
 *
 * <p>Counters are {@code LongAdder}s. The {@code qc.*} counters are shown by
 * {@link #dump()} only when {@link QueryCounters#ON} is set.</p>
 *
 * <p>A barrier wait over a second is also committed as a JFR
 * {@code org.daldaren.db.BarrierWait} event. If the event cannot be made
 * (a {@link LinkageError}), that is logged once and every later long wait is
 * counted in {@link Counter#JFR_UNAVAILABLE}.</p>
 */
public final class QueryStats {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryStats.class);

	private QueryStats() {}

	/** A barrier wait at least this long counts as long ({@code WAIT_LONG}). */
	private static final long LONG_WAIT_NS = 1_000_000_000L;
	/** A long barrier wait that went this long without progress counts as a stall ({@code WAIT_STALL}). */
	private static final long STALL_NS = 5_000_000_000L;
	/** A long barrier wait that did not throw and lasted at least this long ({@code WAIT_LONG_NO_THROW}). */
	private static final long LONG_NO_THROW_NS = 30_000_000_000L;

	/** Bucket bounds (ms) of the distribution of the longest stretch without a task of one's own. Last bucket open. */
	private static final long[] STRETCH_BOUNDS_MS = {10, 100, 1_000, 5_000, 30_000, 60_000, 600_000};
	/**
	 * One adder per bucket plus one open bucket above the last bound, so 7 bounds give 8 adders
	 * and index 7 counts stretches of 600000 ms or more.
	 */
	private static final LongAdder[] STRETCH = new LongAdder[STRETCH_BOUNDS_MS.length + 1];
	static {
		for (int i = 0; i < STRETCH.length; i++)
			STRETCH[i] = new LongAdder();
	}

	/** Records the end of a barrier wait. */
	public static void waitEnded(Object request, long startNs, long endNs, long longestOwnGapNs, long longestQuietNs, boolean threw, boolean timedOut) {
		// Every wait is bucketed by its longest stretch without a task of its own, however long it took.
		long ms = longestOwnGapNs / 1_000_000L;
		// Bounds are lower-inclusive and upper-exclusive, and integer division truncates. For
		// example, 250_000_000 ns gives 250 ms, which passes 10 and 100 but not 1000, so it lands
		// in bucket 2 (100-1000 ms).
		int bucket = 0;
		while (bucket < STRETCH_BOUNDS_MS.length && ms >= STRETCH_BOUNDS_MS[bucket])
			++bucket;
		STRETCH[bucket].increment();
		// A timeout is counted before the length check, so a wait that gave up in under a second
		// counts in WAIT_TIMEOUT but never in WAIT_STALL.
		if (timedOut)
			Counter.WAIT_TIMEOUT.inc();
		// Waits under a second stop here. They add nothing to WAIT_LONG, WAIT_STALL or
		// WAIT_LONG_NO_THROW, and they emit no JFR event.
		if (endNs - startNs < LONG_WAIT_NS)
			return;
		Counter.WAIT_LONG.inc();
		// A stall: gave up, or went the stall limit without progress.
		if (timedOut || longestQuietNs >= STALL_NS)
			Counter.WAIT_STALL.inc();
		// Thirty seconds already passed the one-second test, so every WAIT_LONG_NO_THROW wait is
		// also counted in WAIT_LONG.
		if (!threw && endNs - startNs >= LONG_NO_THROW_NS)
			Counter.WAIT_LONG_NO_THROW.inc();
		// Only long waits reach JFR, so JFR_UNAVAILABLE can never exceed WAIT_LONG.
		BarrierWaitJfr.emit(request, endNs - startNs, longestOwnGapNs, longestQuietNs, threw);
	}

	/**
	 * Commits the {@code org.daldaren.db.BarrierWait} JFR event, or counts
	 * {@link Counter#JFR_UNAVAILABLE} when the event cannot be made.
	 *
	 * <p>The first {@link LinkageError} turns the events off and is logged once.</p>
	 */
	static final class BarrierWaitJfr {
		/**
		 * Volatile so that a switch made on one query thread is seen by every other thread without
		 * a lock.
		 */
		private static volatile boolean off = false;
		static void emit(Object request, long waitedNs, long ownGapNs, long quietNs, boolean threw) {
			if (off) {
				Counter.JFR_UNAVAILABLE.inc();
				return;
			}
			try {
				// A LinkageError here, such as a missing jdk.jfr class, is the only failure
				// handled. Other throwables propagate to the waiter.
				BarrierWaitEvent.commit(request, waitedNs, ownGapNs, quietNs, threw);
			}
			catch (LinkageError e) {
				// Set first so later calls take the early return. The failing wait is itself
				// counted once as unavailable.
				off = true;
				Counter.JFR_UNAVAILABLE.inc();
				LOGGER.warn("JFR is not available to org.daldaren.db.impl: barrier waits over 1 s are counted (wait.long) but not recorded as events", e);
			}
		}
	}

	/** The counters, each with its key and a description shown by {@link #dump()}. */
	public static enum Counter {
		// Barrier and pending waits
		WAIT_LONG                    ("wait.long",              "barrier waits longer than 1 s (each one also a JFR org.daldaren.db.BarrierWait event)"),
		WAIT_STALL                   ("wait.stall",             "barrier waits that went 5 s or more without progress (the count, a completion under the root, a task of its own), or gave up"),
		WAIT_TIMEOUT                 ("wait.timeout",           "throwing barrier waits that gave up without progress (\"Request timed out.\")"),
		WAIT_LONG_NO_THROW           ("wait.longNoThrow",       "barrier waits longer than 30 s of wall clock that did not throw"),
		WAIT_CEILING                 ("wait.ceiling",           "barrier waits that gave up at the bound without a task of their own or a new low (org.daldaren.db.barrierCeilingMs)"),
		WAIT_LOST_COUNT              ("wait.lostCount",         "no-throw waits that threw as today: nothing under the barrier ran or was queued on three checks"),
		WAIT_THREAD_STATE            ("wait.threadState",       "no-throw waits that threw as today: no query thread under the barrier was RUNNABLE"),
		JFR_UNAVAILABLE              ("wait.jfrUnavailable",    "long waits whose JFR event could not be made (jdk.jfr is not visible): logged once, then counted"),
		PENDING_TIMEOUT              ("pending.timeout",        "waits for a PENDING entry that gave up at their limit (\"Timeout waiting for request to complete.\")"),
		RETRY_TRANSIENT              ("retry.transient",        "retries of entries left EXCEPTED_TRANSIENT by an interrupt or a cancel"),
		// Write cycle: all qc.*, shown only when QueryCounters.ON is set
		QC_WRITES                    ("qc.writes",              "write transactions ended (rows)"),
		QC_CLAIMS                    ("qc.claims",              "claims"),
		QC_DENIES                    ("qc.denies",              "denies"),
		QC_VALUES                    ("qc.values",              "values set or denied"),
		QC_NOOP_CLAIMS               ("qc.noopClaims",          "claims of a statement that exists, as the cluster reports it"),
		QC_NOOP_DENIES               ("qc.noopDenies",          "denies of an absent statement, by a raw pre-check"),
		QC_NOOP_VALUES               ("qc.noopValues",          "values equal to the current one, by a raw pre-check"),
		QC_PROP_BODY                 ("qc.propBody",            "propagations with something scheduled, in the write's body"),
		QC_PROP_COMMIT               ("qc.propCommit",          "propagations with something scheduled, the commit's own"),
		QC_LZ3                       ("qc.lz3",                 "propagations: flush points that met the dirty flag"),
		QC_PROP_NS                   ("qc.propNs",              "ns in counted propagations"),
		QC_COMMIT_NS                 ("qc.commitNs",            "ns from the commit's start to the write's end"),
		QC_SCHEDULED                 ("qc.scheduled",           "updates scheduled, summed over propagations"),
		QC_DISTINCT                  ("qc.distinct",            "distinct keys among them, per write (object, value and invalidate keys)"),
		QC_NESTED_REPLAYS            ("qc.nestedReplays",       "nested write-only requests (delayed replays)"),
		QC_NESTED_REPLAY_CLAIMS      ("qc.nestedReplayClaims",  "claims, denies and values inside them"),
		QC_WALKED                    ("qc.walked",              "entries the walk reached"),
		QC_WALKED_DISCARDED          ("qc.walkedDiscarded",     "discarded entries the walk took from its todo"),
		QC_REMOVED                   ("qc.removed",             "entries the walk removed (unlistened)"),
		QC_REFUTED                   ("qc.refuted",             "entries the walk refuted (listened)"),
		QC_IN_CONE                   ("qc.inCone",              "walked entries in a listened entry's dynamic cone"),
		QC_OUTSIDE                   ("qc.outside",             "walked entries outside every listened entry's dynamic cone"),
		QC_PUSHES                    ("qc.pushes",              "parents pushed by the walk"),
		QC_GET_PARENTS               ("qc.getParents",          "getParents calls"),
		QC_GET_PARENTS_COPIED        ("qc.getParentsCopied",    "parents getParents copied out of a set"),
		QC_DISCARDED_SKIPPED          ("qc.discardedSkipped",    "discarded parents met at a push and skipped"),
		QC_DISCARDED_PRUNED          ("qc.discardedPruned",     "discarded parents the walk's prune removed"),
		QC_REVISITS                   ("qc.revisits",            "visits of an entry still refuted that this write had walked, and that walked it again"),
		QC_WALK_ONCE_HITS             ("qc.walkOnceHits",        "visits of an entry this write had walked that ended at once"),
		QC_IMMEDIATES                ("qc.immediates",          "IMMEDIATE recomputes in the walk"),
		QC_IMMEDIATES_NC             ("qc.immediatesNC",        "of them NOT_CHANGED"),
		QC_IMMEDIATE_ELEMENTS        ("qc.immediateElements",   "elements read by IMMEDIATE Objects, DirectObjects, Statements recomputes"),
		QC_CHECKS                    ("qc.checks",              "listener checks"),
		QC_CHECKS_READY              ("qc.checksReady",         "checks on an entry already READY"),
		QC_CHECKS_NC                 ("qc.checksNC",            "checks that came out NOT_CHANGED"),
		QC_DELIVERIES                ("qc.deliveries",          "listener deliveries"),
		QC_SEED_EQ                   ("qc.seedEq",              "Objects/Statements(s,q) seeds of a claim (s,p,o) with q == p"),
		QC_SEED_EQ_NC                ("qc.seedEqNC",            "of them NOT_CHANGED at their compare"),
		QC_SEED_SUPER                ("qc.seedSuper",           "seeds with q in a cached SuperRelations(p)"),
		QC_SEED_SUPER_NC             ("qc.seedSuperNC",         "of them NOT_CHANGED at their compare"),
		QC_SEED_UNKNOWN              ("qc.seedUnknown",         "seeds whose p has no cached SuperRelations (or no p)"),
		QC_SEED_UNKNOWN_NC           ("qc.seedUnknownNC",       "of them NOT_CHANGED at their compare"),
		QC_SEED_OTHER                ("qc.seedOther",           "other seeds"),
		QC_SEED_OTHER_NC             ("qc.seedOtherNC",         "of them NOT_CHANGED at their compare"),
		QC_UNCACHED_OBJECTS_ELEMENTS  ("qc.uncachedObjectsElements",  "elements of uncached Objects computations"),
		QC_UNCACHED_CHILDMAP_ELEMENTS ("qc.uncachedChildMapElements", "entries of uncached ChildMap computations");

		final String key;
		/** What the counter counts, as shown by {@link QueryStats#dump()}. */
		final String description;
		/**
		 * A LongAdder takes increments from many threads with little contention. A sum read during
		 * concurrent updates is not an exact snapshot.
		 */
		final LongAdder adder = new LongAdder();

		Counter(String key, String description) {
			this.key = key;
			this.description = description;
		}

		public void inc() {
			adder.increment();
		}

		public long value() {
			return adder.sum();
		}

		/** Adds a batched total; zero is skipped. */
		void add(long n) {
			// Zero is a no-op. A negative n is added as is and lowers the count.
			if (n != 0) adder.add(n);
		}

		/** Whether this is one of the qc.* counters. */
		boolean counters() {
			// Visibility in dump() rests only on this key prefix. A new write-cycle counter must
			// use a "qc." key to stay hidden while QueryCounters is off.
			return key.startsWith("qc.");
		}
	}

	/** Sites of State's catch-all; each counts the class of the root cause of what it caught. */
	public enum CatchAll {
		COMMIT(CATCH_ALL_COMMIT), CANCEL(CATCH_ALL_CANCEL), STOP(CATCH_ALL_STOP);
		private final QueryRelianceStats.PerClass perClass;
		CatchAll(QueryRelianceStats.PerClass perClass) {
			this.perClass = perClass;
		}
	}

	static final QueryRelianceStats.PerClass  REPLACED_BY_CLASS =
		new QueryRelianceStats.PerClass("entries retired as REPLACED by the transient retry, per class");

	static final QueryRelianceStats.PerClass CATCH_ALL_COMMIT =
		new QueryRelianceStats.PerClass("write commits that State's catch-all caught (the session closed), per root cause");
	static final QueryRelianceStats.PerClass CATCH_ALL_CANCEL =
		new QueryRelianceStats.PerClass("write cancels that State's catch-all caught (the session closed), per root cause");
	static final QueryRelianceStats.PerClass CATCH_ALL_STOP =
		new QueryRelianceStats.PerClass("write stops that State's catch-all caught (the session closed), per root cause");

	static final QueryRelianceStats.PerClass IMMEDIATE_BY_CLASS =
		new QueryRelianceStats.PerClass("qc: IMMEDIATE recomputes in the walk, per class (the request's class for a read)");
	static final QueryRelianceStats.PerClass IMMEDIATE_NC_BY_CLASS =
		new QueryRelianceStats.PerClass("qc: of them NOT_CHANGED, per class");
	static final String[] BUCKET_NAMES = {"1", "2-3", "4-7", "8-15", "16+"};
	static final QueryRelianceStats.PerClass[] IMMEDIATE_BUCKETS;
	static {
		// Static fields initialise in textual order. This block must stay above PER_CLASS, which
		// reads the five buckets by index; moved below it, PER_CLASS would hold nulls. Adding a
		// bucket name also needs an entry in PER_CLASS, or that bucket is never dumped or reset.
		IMMEDIATE_BUCKETS = new QueryRelianceStats.PerClass[BUCKET_NAMES.length];
		for (int i = 0; i < IMMEDIATE_BUCKETS.length; i++)
			IMMEDIATE_BUCKETS[i] = new QueryRelianceStats.PerClass("qc: entries recomputed IMMEDIATE " + BUCKET_NAMES[i] + " times in one write, per class");
	}
	static final QueryRelianceStats.PerClass DELIVERIES_BY_LISTENER =
		new QueryRelianceStats.PerClass("qc: listener deliveries, per listener class");
	static final QueryRelianceStats.PerClass UNCACHED_BY_CLASS =
		new QueryRelianceStats.PerClass("qc: computations without a cache entry (no parent, no listener, not immutable), per class");

	/** All per-class counts, in the order {@link #dump()} shows them and {@link #reset()} clears them. */
	private static final QueryRelianceStats.PerClass[] PER_CLASS = {
		REPLACED_BY_CLASS,
		CATCH_ALL_COMMIT, CATCH_ALL_CANCEL, CATCH_ALL_STOP,
		IMMEDIATE_BY_CLASS, IMMEDIATE_NC_BY_CLASS, IMMEDIATE_BUCKETS[0], IMMEDIATE_BUCKETS[1], IMMEDIATE_BUCKETS[2], IMMEDIATE_BUCKETS[3], IMMEDIATE_BUCKETS[4],
		DELIVERIES_BY_LISTENER, UNCACHED_BY_CLASS
	};

	/** Counts, at the given site, the class of the root cause of {@code t}. */
	public static void caughtByCatchAll(CatchAll site, Throwable t) {
		// The innermost cause is counted, not the wrapper that reached the catch-all. t must not
		// be null.
		site.perClass.inc(rootCause(t).getClass());
	}

	/** Follows the cause chain at most 32 steps, stopping at a self-cause. */
	private static Throwable rootCause(Throwable t) {
		Throwable root = t;
		// The cap stops cycles longer than a self-cause, such as A to B and back to A. A chain
		// deeper than 32 yields the 33rd throwable, not the last one.
		for (int depth = 0; root.getCause() != null && root.getCause() != root && depth < 32; ++depth)
			root = root.getCause();
		return root;
	}

	/** Counts an entry retired as REPLACED by the transient retry. */
	public static void replaced(Class<?> entryClass) {
		REPLACED_BY_CLASS.inc(entryClass);
	}

	/** All counters, the stretch distribution, the per-class counts, the query cache partitions in memory and the
	 * latest processor's counters, as text. */
	public static String dump() {
		StringBuilder sb = new StringBuilder("Query wait and commit-path counters (queryStats)\n");
		// Rows appear in enum declaration order, so the "of them" rows must stay directly under
		// the counter they split.
		for (Counter c : Counter.values())
			// the qc.* counters only when QueryCounters is on
			if (QueryCounters.ON || !c.counters())
				sb.append(String.format("  %-22s %12d  %s%n", c.key, c.adder.sum(), c.description));
		sb.append("barrier waits by their longest stretch without a task of their own:\n");
		long lower = 0;
		for (int i = 0; i < STRETCH.length; i++) {
			// The labels run "0-10 ms", "10-100 ms" and so on up to ">= 600000 ms". Only the last
			// one has no upper bound.
			String range = i < STRETCH_BOUNDS_MS.length ? lower + "-" + STRETCH_BOUNDS_MS[i] + " ms" : ">= " + lower + " ms";
			sb.append(String.format("  %-22s %12d%n", range, STRETCH[i].sum()));
			if (i < STRETCH_BOUNDS_MS.length)
				lower = STRETCH_BOUNDS_MS[i];
		}
		// Classes at zero, for example after reset(), are dropped, and a section with no nonzero
		// class is left out entirely. The rest are shown largest first.
		for (QueryRelianceStats.PerClass s : PER_CLASS)
			s.dump(sb);
		// The processor is held weakly and may already be collected, in which case "-" is printed
		// and its counters are skipped.
		QueryProcessor proc = lastProcessor.get();
		sb.append(String.format("  %-22s %12s  %s%n", "partitions.inMemory", proc != null ? String.valueOf(proc.caches.partitionsInMemoryUnlocked()) : "-", "query cache partitions in memory now (read without the caches' monitor)"));
		if (proc != null && proc.counters != null)
			sb.append(proc.counters.dump());
		sb.append(QueryRelianceStats.dump());
		return sb.toString();
	}

	/** The latest processor made, held weakly. */
	private static volatile WeakReference<QueryProcessor> lastProcessor = new WeakReference<>(null);

	static void made(QueryProcessor processor) {
		// Only the most recent processor is kept. An earlier one drops out of dump() even while it
		// is still in use.
		lastProcessor = new WeakReference<>(processor);
	}

	/** Clears the counters, the stretch distribution and the per-class counts. */
	public static void reset() {
		// This does not touch the processor's own counters or the rest of QueryRelianceStats,
		// which dump() still prints. Increments racing with a reset may survive it.
		for (Counter c : Counter.values())
			c.adder.reset();
		for (LongAdder a : STRETCH)
			a.reset();
		for (QueryRelianceStats.PerClass s : PER_CLASS)
			s.reset();
	}

	/** The number of barrier waits in the stretch bucket that {@code ms} falls in. */
	public static long stretchCount(long ms) {
		// This uses the same bucket rule as waitEnded. For example, ms = 50 returns the 10-100 ms
		// count, and a negative ms falls in bucket 0.
		int bucket = 0;
		while (bucket < STRETCH_BOUNDS_MS.length && ms >= STRETCH_BOUNDS_MS[bucket])
			++bucket;
		return STRETCH[bucket].sum();
	}
}

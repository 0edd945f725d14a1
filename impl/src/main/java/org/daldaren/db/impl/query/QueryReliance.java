/*
 * Tracks which cached query results rely on which database clusters and code, and invalidates them
 * when those clusters are written or SCL code is reloaded. Reads record reliance bits per cluster
 * key through own, schema and restoredBits. Each cluster maps to a domain (base content, a set
 * owner, or a loose cluster) that holds one slot bit. Writes are collected by noteWrite and turned
 * into a mask by processReliance, which refutes matching entries either from per-bit striped lists
 * filled by append or by scanning the cache partitions, and publishes a drained state keyed by
 * eventSeq. A separate byte table classifies clusters as ontology content or tracked for isOnto.
 * The persisted part keeps domain epochs, pins and tombstones under the epochs lock, so a saved
 * INDEX can be seeded, checked and saved again.
 */
package org.daldaren.db.impl.query;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntByteHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ClusteringSupportImpl;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.request.CodeDependentRead;
import org.daldaren.db.request.Write;
import org.daldaren.layer0.Layer0;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class QueryReliance {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryReliance.class);

	/**
	 * Values of the classes table: UNKNOWN before any classification; ONTO and TRACKED are final;
	 * PROVISIONAL retries on the next call; any value above PROVISIONAL counts down to it before
	 * the next retry.
	 */
	private static final byte UNKNOWN = 0;
	private static final byte ONTO = 1;
	private static final byte TRACKED = 2;
	private static final byte PROVISIONAL = 3;

	/**
	 * A provisional cluster is stored as PROVISIONAL + 64 = 67, and each isOnto call lowers it by
	 * one until it reaches 3; the call after that classifies again.
	 */
	private static final int RETRY_INTERVAL = 64;

	/**
	 * Only classify returns it, and it is never stored: classifySlow stores plain PROVISIONAL
	 * instead, so the next call retries without the countdown.
	 */
	private static final byte DEFERRED = -1;

	/**
	 * Bound on the type closure that ownerClass walks; an owner with more than 256 types is taken
	 * as TRACKED.
	 */
	private static final int MAX_TYPES = 256;

	/**
	 * Gives atomic compareAndSet and volatile reads on single bytes of classes, which plain array
	 * access does not give.
	 */
	private static final VarHandle CLASSES = MethodHandles.arrayElementVarHandle(byte[].class);

	private final QueryProcessor processor;

	/**
	 * One class byte per cluster key, indexed directly; isOnto answers false for keys outside the
	 * array.
	 */
	private final byte[] classes = new byte[ClusterTraitsBase.getClusterArraySize()];

	/**
	 * Both start at 0 and are set once Layer0 resolves. ontology is written after sharedOntology,
	 * so a reader that sees a nonzero ontology also sees sharedOntology.
	 */
	private volatile int ontology;
	private volatile int sharedOntology;

	/**
	 * Owner classes cached by owner resource key, plus the owners whose synchronous load failed so
	 * that classify does not load them again. Both sets are guarded by the lock of ownerClasses.
	 */
	private final TIntByteHashMap ownerClasses = new TIntByteHashMap();
	private final TIntHashSet loadFailed = new TIntHashSet();
	/**
	 * The one BASE domain. Its bit is the BASE reliance bit from the start, so own and
	 * restoredBits never assign it a slot.
	 */
	private final Domain baseDomain = new Domain(Domain.BASE, 0, CacheEntryBase.BASE);

	// Reliance bits: 1 schema, 2 SCL code, 4 base content, 8 and up the domain slots
	private static final int SLOT_BITS = 0x1fffff8;
	/**
	 * Per-cluster tables are split into lazily made pages of 4096 entries. Cluster key 5000, for
	 * example, lives on page 5000 >>> 12 = 1 at index 5000 & 4095 = 904.
	 */
	private static final int PAGE_BITS = 12;
	private static final int PAGE_SIZE = 1 << PAGE_BITS;
	private static final int PAGE_MASK = PAGE_SIZE - 1;
	/**
	 * Rounded up so that the last, partial page exists.
	 */
	private static final int PAGES = (ClusterTraitsBase.getClusterArraySize() + PAGE_SIZE - 1) >>> PAGE_BITS;

	private static final VarHandle INTS = MethodHandles.arrayElementVarHandle(int[].class);
	private static final VarHandle DOMAINS = MethodHandles.arrayElementVarHandle(Domain[].class);

	/**
	 * given holds the reliance bits handed out per cluster key, and domains caches each key's
	 * classified domain. A page is installed by compareAndSet, so racing first writers end up
	 * sharing one page.
	 */
	private final AtomicReferenceArray<int[]> given = new AtomicReferenceArray<>(PAGES);
	private final AtomicReferenceArray<Domain[]> domains = new AtomicReferenceArray<>(PAGES);
	/**
	 * Domains by set owner resource key and by cluster id for loose clusters, each made once.
	 * These maps and nextSlot are guarded by the lock of setDomains.
	 */
	private final TIntObjectHashMap<Domain> setDomains = new TIntObjectHashMap<>();
	private final TLongObjectHashMap<Domain> looseDomains = new TLongObjectHashMap<>();
	private int nextSlot;

	/**
	 * Cluster ids of installed content, replaced as a whole by registerInstalled. While it is
	 * null, classifyDomain returns the base domain without caching it.
	 */
	private volatile TLongHashSet installed;

	/**
	 * Cluster keys written since the last successful processReliance. lastAdded lets repeated
	 * writes to one cluster skip the set lookup, and both are reset after a pass completes.
	 */
	private final TIntHashSet writtenKeys = new TIntHashSet();
	private int lastAdded;

	/**
	 * DRY_RUN only counts what a write would invalidate. INVALIDATE is on unless DRY_RUN is set or
	 * the property is exactly the string false.
	 */
	private static final boolean DRY_RUN = Boolean.getBoolean("org.daldaren.db.query.relianceDryRun");

	private static final boolean INVALIDATE = !DRY_RUN && !"false".equals(System.getProperty("org.daldaren.db.query.relianceInvalidate"));

	/**
	 * Set when a write reaches immutable base content, or in ALL_WRITES and FLUSH modes after any
	 * write; from then on skipsLoad answers true for every cluster.
	 */
	private volatile boolean allWritten;

	/**
	 * Modes of processReliance: PRECISE uses the given bits; ALL_BITS widens any nonempty mask to
	 * all listed bits; ALL_WRITES widens every written batch to all bits; FLUSH invalidates every
	 * derived entry on a write.
	 */
	enum Oracle {
		PRECISE,
		ALL_BITS,
		ALL_WRITES,
		FLUSH;

		/**
		 * Null, empty and unknown names fall back to PRECISE, with a warning for an unknown name;
		 * matching ignores case and surrounding spaces.
		 */
		static Oracle of(String name) {
			if (name == null || name.isEmpty()) return PRECISE;
			try {
				return valueOf(name.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				LOGGER.warn("Unknown -Dorg.daldaren.db.query.relianceOracle={}: PRECISE", name);
				return PRECISE;
			}
		}
	}

	/**
	 * Not final, so it can be changed at run time; processReliance reads it once per pass.
	 */
	static Oracle oracle = Oracle.of(System.getProperty("org.daldaren.db.query.relianceOracle"));

	/**
	 * deferred holds entries found pending during invalidation, for recheckDeferred to invalidate
	 * later. racedBits holds mask bits refuted while other query threads were awake, to be
	 * rescanned in the next quiet pass.
	 */
	private final ArrayList<CacheEntry<?>> deferred = new ArrayList<>();
	private int racedBits;

	/**
	 * Bumped by new written keys, deferrals, code changes, raced refutations and invalidated(). A
	 * pass publishes the value it started at, so a reader can tell whether later events are still
	 * unprocessed.
	 */
	private final AtomicLong eventSeq = new AtomicLong();

	/**
	 * The result of the last pass, replaced only when its sequence or pending reason changes.
	 */
	private volatile Drained drained = new Drained(0, null);

	/**
	 * Number of found entries handed to processor.update at a time by invalidate.
	 */
	static int chunk = 65536;

	QueryReliance(QueryProcessor processor) {
		this.processor = processor;
		// LISTED has 25 bits, so there is one row per reliance bit 0..24. Each row has one
		// stripe per query thread plus a last stripe shared by other threads.
		int rows = 32 - Integer.numberOfLeadingZeros(CacheEntryBase.LISTED);
		// A row's index is the position of its reliance bit, so append and takeLists pick the row
		// with numberOfTrailingZeros.
		stripes = new Stripe[rows][Math.max(0, processor.THREADS) + 1];
		for (Stripe[] row : stripes)
			for (int i = 0; i < row.length; i++)
				row[i] = new Stripe();
		QueryRelianceStats.made(this);
	}

	/**
	 * All four helpers take the lock of ownerClasses, because Trove collections are not
	 * synchronized and classify runs on many threads.
	 */
	private byte knownOwnerClass(int owner) { synchronized (ownerClasses) { return ownerClasses.containsKey(owner) ? ownerClasses.get(owner) : UNKNOWN; } }
	private void rememberOwnerClass(int owner, byte c) { synchronized (ownerClasses) { ownerClasses.put(owner, c); } }
	private boolean loadFailed(int owner) { synchronized (ownerClasses) { return loadFailed.contains(owner); } }
	private void rememberLoadFailed(int owner) { synchronized (ownerClasses) { loadFailed.add(owner); } }

	private boolean resolveOntologyTypes() {
		if (ontology != 0) return true;
		Layer0 L0 = processor.getSession().peekService(Layer0.class);
		// Returns false, leaving both keys 0, until the Layer0 service is available with Ontology;
		// classify then stays provisional.
		if (L0 == null || L0.Ontology == null) return false;
		sharedOntology = L0.SharedOntology != null ? ((ResourceImpl) L0.SharedOntology).id : 0;
		ontology = ((ResourceImpl) L0.Ontology).id;
		return true;
	}

	private static int clusterKeyOf(int resource) { return ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resource); }

	/**
	 * Returns BASE for a resource without a positive cluster key. Otherwise it returns the slot
	 * bit of the cluster's domain, assigned on first use, and records the bit as given for the
	 * cluster so that a write there raises it.
	 */
	int own(int resource) {
		int k = clusterKeyOf(resource);
		if (k <= 0) return CacheEntryBase.BASE;
		Domain d = domainOf(k);
		int b = d.bit();
		if (b == 0) b = assignSlot(d);
		give(k, b);
		return b;
	}

	/**
	 * Records SCHEMA as given for the resource's cluster, and returns SCHEMA even when there is no
	 * cluster key.
	 */
	int schema(int resource) {
		int k = clusterKeyOf(resource);
		if (k > 0) give(k, CacheEntryBase.SCHEMA);
		return CacheEntryBase.SCHEMA;
	}

	/**
	 * Bits for an entry restored from a save: BASE plus the domain bit of its own cluster.
	 * Immutable referenced clusters are given the same bit so that writes into them reach the
	 * entry; mutable references are only counted, and the entry's own cluster is skipped.
	 */
	int restoredBits(int clusterKey, int[] referencedClusterKeys) {
		if (clusterKey <= 0) return CacheEntryBase.BASE;
		Domain d = domainOf(clusterKey);
		int b = d.bit();
		if (b == 0) b = assignSlot(d);
		give(clusterKey, b);
		if (referencedClusterKeys != null) {
			ClusteringSupportImpl clustering = processor.caches.clusteringSupport;
			for (int k : referencedClusterKeys) {
				if (k <= 0 || k == clusterKey) continue;
				if (clustering.isImmutableClusterKey(k)) give(k, b);
				else QueryRelianceStats.Counter.RESTORE_REF_MUTABLE.inc();
			}
		}
		// Marking the bit as restored makes processReliance add it for a write into any cluster of
		// the domain, not only into clusters given the bit. The unlocked check avoids the lock
		// once the bit is set.
		if ((d.restoredBits & b) == 0) synchronized (setDomains) { d.restoredBits |= b; }
		QueryRelianceStats.Counter.RESTORE_OWN_BIT.inc();
		return CacheEntryBase.BASE | b;
	}

	/**
	 * Acquire read of the bits given for a cluster; it is 0 for nonpositive keys and for pages
	 * that were never made.
	 */
	int given(int clusterKey) {
		if (clusterKey <= 0) return 0;
		int[] page = given.get(clusterKey >>> PAGE_BITS);
		return page == null ? 0 : (int) INTS.getAcquire(page, clusterKey & PAGE_MASK);
	}

	private void give(int clusterKey, int bits) {
		int p = clusterKey >>> PAGE_BITS;
		int[] page = given.get(p);
		// The thread whose compareAndSet loses reads the winner's page, so every writer ORs into
		// the same array.
		if (page == null) { given.compareAndSet(p, null, new int[PAGE_SIZE]); page = given.get(p); }
		int i = clusterKey & PAGE_MASK;
		// The opaque read skips the atomic OR when every bit is already present, which is the
		// usual case for repeated reads of one cluster.
		if (((int) INTS.getOpaque(page, i) & bits) != bits) INTS.getAndBitwiseOr(page, i, bits);
	}

	/**
	 * Reads only the cached domain and never classifies. persistedWrite and pinFor compare it with
	 * domainOf, because a provisional base result is returned but not cached.
	 */
	Domain peekDomain(int clusterKey) {
		if (clusterKey <= 0) return null;
		Domain[] page = domains.get(clusterKey >>> PAGE_BITS);
		return page == null ? null : (Domain) DOMAINS.getAcquire(page, clusterKey & PAGE_MASK);
	}

	Domain domainOf(int clusterKey) {
		Domain[] page = domains.get(clusterKey >>> PAGE_BITS);
		if (page != null) {
			Domain d = (Domain) DOMAINS.getAcquire(page, clusterKey & PAGE_MASK);
			if (d != null) return d;
		}
		return classifyDomain(clusterKey);
	}

	/**
	 * Classifies a cluster key into a domain. Before installed content is registered, or while the
	 * cluster id is unknown, it returns the base domain uncached, so the key is classified again
	 * later. The root library's cluster and installed clusters are BASE. Other clusters take their
	 * set owner's domain, or BASE when that owner lies in installed content. Without a usable
	 * owner, a cluster joins a single set owner found in it, or else becomes LOOSE.
	 */
	private Domain classifyDomain(int k) {
		TLongHashSet inst = installed;
		if (inst == null) { QueryRelianceStats.Counter.DOMAIN_PROVISIONAL.inc(); return baseDomain; }
		ClusteringSupportImpl clustering = processor.caches.clusteringSupport;
		long clusterId = clustering.clusterIdByClusterKeyNoThrow(k);
		if (clusterId == 0) { QueryRelianceStats.Counter.DOMAIN_PROVISIONAL.inc(); return baseDomain; }
		int builtin = builtinClusterKey();
		Domain d;
		if (k == builtin || inst.contains(clusterId)) {
			d = baseDomain;
		} else {
			int owner = clustering.clusterSetOwnerKey(k);
			int ownerKey = owner > 0 ? clusterKeyOf(owner) : 0;
			// An owner counts as unusable when it is absent or lies in the root library's cluster.
			if (owner <= 0 || ownerKey == builtin) {
				int single = clustering.singleSetOwnerKeyIn(k);
				if (single > 0) { d = setDomain(single); QueryRelianceStats.Counter.DOMAIN_JOINED.inc(); }
				else d = looseDomain(clusterId);
			} else {
				long ownerCluster = clustering.clusterIdByClusterKeyNoThrow(ownerKey);
				d = ownerCluster != 0 && inst.contains(ownerCluster) ? baseDomain : setDomain(owner);
			}
		}
		(d == baseDomain ? QueryRelianceStats.Counter.DOMAIN_BASE
				: d.kind == Domain.SET ? QueryRelianceStats.Counter.DOMAIN_SET : QueryRelianceStats.Counter.DOMAIN_LOOSE).inc();
		int p = k >>> PAGE_BITS;
		Domain[] page = domains.get(p);
		if (page == null) { domains.compareAndSet(p, null, new Domain[PAGE_SIZE]); page = domains.get(p); }
		// The release store pairs with the acquire reads in domainOf and peekDomain. Two threads
		// classifying one key may both store here, and the later store wins.
		DOMAINS.setRelease(page, k & PAGE_MASK, d);
		return d;
	}

	/**
	 * Returns 0 while the root library is unknown, which matches no positive cluster key.
	 */
	private int builtinClusterKey() {
		int root = processor.getRootLibrary();
		return root > 0 ? clusterKeyOf(root) : 0;
	}

	private Domain setDomain(int owner) {
		synchronized (setDomains) {
			Domain d = setDomains.get(owner);
			if (d == null) { d = new Domain(Domain.SET, owner, 0); setDomains.put(owner, d); }
			return d;
		}
	}

	private Domain looseDomain(long clusterId) {
		synchronized (setDomains) {
			Domain d = looseDomains.get(clusterId);
			if (d == null) { d = new Domain(Domain.LOOSE, clusterId, 0); looseDomains.put(clusterId, d); }
			return d;
		}
	}

	/**
	 * Assigns a slot once per domain under the setDomains lock. The 23rd domain gets nextSlot 22,
	 * slot 22 % 22 = 0 and bit 1 << 3 = 8, the same bit as the first domain, so a write into
	 * either one invalidates holders of both.
	 */
	private int assignSlot(Domain d) {
		synchronized (setDomains) {
			if (d.bit == 0) {
				// 22 slots on bits 3..24; past that the slots are shared
				int slot = nextSlot++ % CacheEntryBase.SLOTS;
				d.bit = 1 << (CacheEntryBase.FIRST_SLOT + slot);
				QueryRelianceStats.Counter.SLOT_ASSIGNED.inc();
				if (nextSlot > CacheEntryBase.SLOTS) QueryRelianceStats.Counter.SLOT_SHARED.inc();
			}
			return d.bit;
		}
	}

	void registerInstalled(long[] resourceIds) {
		// Copy on write: the old set is copied and the copy is published whole, so readers never
		// see a half-filled set. Nonpositive ids are skipped, and null adds nothing.
		TLongHashSet next = new TLongHashSet();
		TLongHashSet old = installed;
		if (old != null) next.addAll(old);
		int ids = 0;
		if (resourceIds != null) {
			for (long id : resourceIds) {
				if (id <= 0) continue;
				next.add(ClusterTraitsBase.getClusterIdFromResourceId(id));
				ids++;
			}
		}
		synchronized (setDomains) {
			installed = next;
			// Clearing every domain page under the lock makes each key be classified again against
			// the new set; bits already given stay.
			for (int p = 0; p < PAGES; p++) domains.set(p, null);
		}
		QueryRelianceStats.Counter.REGISTRATIONS.inc();
		LOGGER.info("Installed content registered: {} resources in {} clusters", ids, next.size());
	}

	/**
	 * Records a written cluster key and ignores writes into the root library resource itself. In
	 * ALL_WRITES and FLUSH modes every key counts. Otherwise a key counts only when some read was
	 * given bits for it or its cluster is immutable. A key new to the set bumps eventSeq.
	 */
	void noteWrite(int resource) {
		if (resource <= 0) return;
		int k = clusterKeyOf(resource);
		if (k <= 0 || k == lastAdded) return;
		if (resource == processor.getRootLibrary()) return;
		Oracle o = oracle;
		if (o == Oracle.ALL_WRITES || o == Oracle.FLUSH) {
			if (writtenKeys.add(k)) eventSeq.incrementAndGet();
			lastAdded = k;
			return;
		}
		boolean watched = given(k) != 0;
		// In a dry run the immutable check runs even for watched keys, so that countWrite sees
		// them.
		boolean immutable = (!watched || DRY_RUN) && processor.caches.clusteringSupport.isImmutableClusterKey(k);
		if (DRY_RUN && immutable) countWrite(k);
		if (watched || immutable) {
			if (writtenKeys.add(k)) eventSeq.incrementAndGet();
			lastAdded = k;
		}
	}

	/**
	 * Dry-run statistics of writes by the kind of the cluster's domain.
	 */
	private void countWrite(int k) {
		Domain d = domainOf(k);
		(d.kind == Domain.BASE ? QueryRelianceStats.Counter.WRITE_BASE
				: d.kind == Domain.SET ? QueryRelianceStats.Counter.WRITE_SET : QueryRelianceStats.Counter.WRITE_LOOSE).inc();
	}

	/**
	 * One propagation pass. It builds a mask from the given and domain-restored bits of every
	 * written key, adding SCL when a code drain is due. It then refutes the entries that hold
	 * those bits and rechecks deferred ones. Written keys are cleared only when this succeeds; on
	 * failure they stay for the next pass. Every path ends by publishing eventSeq as it was at the
	 * start, with a pending reason or null.
	 */
	void processReliance(ReadGraphImpl graph, boolean quiescent) {
		long seqAtStart = eventSeq.get();
		// A pass is quiet when the caller says so or no query threads were made; only then can no
		// other thread make entries during the scan.
		boolean quiet = quiescent || processor.queryThreadsMade == 0;
		if (quiet) listingHeld = false;
		boolean sclWaiting = sclPending.get();
		// Nothing is waiting, so the pass publishes drained at the starting sequence.
		if (writtenKeys.isEmpty() && deferred.isEmpty() && racedBits == 0 && !sclWaiting) {
			publish(seqAtStart, null);
			return;
		}
		// The pass is skipped while the cluster table lock is held, keeping keys, deferred entries
		// and raced bits for a later pass.
		if (processor.caches.clusteringSupport.isClusterTableLockHeld()) {
			QueryRelianceStats.Counter.EVENT_POSTPONED.inc();
			publish(seqAtStart, "postponed");
			return;
		}
		Oracle o = oracle;
		int mask = 0;
		boolean scl = false;
		// SCL is taken only in a quiet pass. Otherwise a drain write is asked for, unless one is
		// already scheduled, and sclPending stays set.
		if (sclWaiting) {
			if (quiet) {
				drainScheduled.set(false);
				scl = sclPending.getAndSet(false);
				if (scl) sclModules.clear();
			} else if (!drainScheduled.get()) {
				QueryRelianceStats.Counter.SCL_DRAIN_REASKED.inc();
				processor.scheduleBarrier(this::ensureDrain);
			}
		}
		if (scl) { mask |= CacheEntryBase.SCL; QueryRelianceStats.Counter.EVENT_SCL.inc(); }
		if (!writtenKeys.isEmpty()) {
			boolean restored = false;
			// Runs under the caches lock. A key whose domain has restored bits beyond the bits
			// given for that key marks the event as restored, for the statistics.
			synchronized (processor.caches) {
				for (TIntIterator it = writtenKeys.iterator(); it.hasNext();) {
					int k = it.next();
					int g = given(k);
					mask |= g;
					Domain d = domainOf(k);
					int r = d.restoredBits();
					if ((r & ~g) != 0) restored = true;
					mask |= r;
					if (INVALIDATE) markWritten(d, k);
				}
				// In these modes any write marks everything written, so skipsLoad then refuses
				// every cluster.
				if (INVALIDATE && (o == Oracle.ALL_WRITES || o == Oracle.FLUSH)) allWritten = true;
			}
			// Keeps the 25 reliance bits. The TAINT mark set by defer lies above them and
			// never enters a mask.
			mask &= CacheEntryBase.LISTED;
			// Under ALL_BITS a write giving mask 0x10 becomes all 25 listed bits, while a mask of
			// 0 stays 0; ALL_WRITES widens even 0.
			if (o == Oracle.ALL_WRITES || (o == Oracle.ALL_BITS && mask != 0)) mask = CacheEntryBase.LISTED;
			// A mask that holds only SCL is not counted as a write event.
			if ((mask & ~(scl ? CacheEntryBase.SCL : 0)) == 0 && o != Oracle.FLUSH) {
				QueryRelianceStats.Counter.EVENT_NONE.inc();
			} else {
				QueryRelianceStats.Counter.EVENTS.inc();
				if ((mask & CacheEntryBase.BASE) != 0) QueryRelianceStats.Counter.EVENT_BASE.inc();
				if ((mask & CacheEntryBase.SCHEMA) != 0) QueryRelianceStats.Counter.EVENT_SCHEMA.inc();
				if ((mask & SLOT_BITS) != 0) QueryRelianceStats.Counter.EVENT_SLOT.inc();
				if (restored) QueryRelianceStats.Counter.EVENT_RESTORED.inc();
			}
		}
		// Without invalidation only the dry-run count runs, and the keys are dropped as if the
		// pass had succeeded.
		if (!INVALIDATE) {
			if (DRY_RUN && mask != 0) dryScan(mask);
			writtenKeys.clear();
			lastAdded = 0;
			publish(seqAtStart, pendingNow());
			return;
		}
		// FLUSH drops every derived entry instead of scanning by bits, but only when something was
		// written.
		boolean scrub = o == Oracle.FLUSH && !writtenKeys.isEmpty();
		try {
			// Raced bits are added only in a quiet pass, when no other thread can make holders
			// during the scan.
			int scan = mask | (quiet ? racedBits : 0);
			if (scrub) refuteAll(graph);
			else if (scan != 0) refuteBits(graph, scan);
			recheckDeferred(graph);
			if (quiet) {
				if (racedBits != 0) QueryRelianceStats.Counter.RACED_RESCANS.inc();
				racedBits = 0;
			} else if (mask != 0 && !processor.isOnlyAwakeThread()) {
				racedBits |= mask & ~CacheEntryBase.SCL;
				eventSeq.incrementAndGet();
			}
		} catch (Throwable t) {
			QueryRelianceStats.Counter.REFUTE_FAILED.inc();
			// Puts back the SCL flag taken earlier, so the next pass refutes code readers again.
			if (scl) sclPending.set(true);
			LOGGER.error("Invalidating what writes into the clusters {} concern failed; the next propagation tries again", writtenKeys, t);
			publish(seqAtStart, "refuteFailed");
			return;
		}
		writtenKeys.clear();
		lastAdded = 0;
		publish(seqAtStart, pendingNow());
	}

	/**
	 * Replaces drained only on a change. The pending values are string constants from this class,
	 * so comparing them by identity is enough here.
	 */
	private void publish(long seq, String pending) {
		Drained d = drained;
		if (d.seq != seq || d.pending != pending) drained = new Drained(seq, pending);
	}

	/**
	 * racedBits is reported before sclPending when both are waiting.
	 */
	private String pendingNow() {
		if (racedBits != 0) return "racedBits";
		if (sclPending.get()) return "sclPending";
		return null;
	}

	long eventSeq() { return eventSeq.get(); }

	void invalidated() { eventSeq.incrementAndGet(); }

	Drained drained() { return drained; }

	/**
	 * True when some reloaded unit lacks "://", that is, when it is not code held by the database.
	 */
	boolean reloadedSavedCode() {
		for (String unit : reloaded)
			if (!isDatabaseCode(unit)) return true;
		return false;
	}

	/**
	 * The write's perform only clears drainScheduled.
	 */
	Write saveDrain() { return new DrainWrite("Drain before the query save (QueryReliance)"); }

	/**
	 * Called by processReliance for each written key when invalidating. In the base domain, a
	 * write into an immutable cluster marks everything written. Any other domain is marked written
	 * once, and that write is counted.
	 */
	private void markWritten(Domain d, int k) {
		persistedWrite(d, k);
		if (d.kind == Domain.BASE) {
			if (!allWritten && processor.caches.clusteringSupport.isImmutableClusterKey(k)) {
				allWritten = true;
				anyWritten = true;
				QueryRelianceStats.Counter.DOMAINS_ALL_WRITTEN.inc();
			}
		} else if (!d.written) {
			d.written = true;
			anyWritten = true;
			QueryRelianceStats.Counter.DOMAINS_WRITTEN.inc();
		}
	}

	private volatile boolean anyWritten;

	boolean anyWritten() { return anyWritten || allWritten; }

	/**
	 * Answers true for every cluster once everything is written, and otherwise for a cluster whose
	 * non-base domain was written. Base domains answer false.
	 */
	boolean skipsLoad(int clusterKey) {
		if (allWritten) return true;
		if (clusterKey <= 0) return false;
		Domain d = domainOf(clusterKey);
		return d.kind != Domain.BASE && d.written;
	}

	/**
	 * The entry is invalidated by recheckDeferred in a later pass. eventSeq is bumped so that the
	 * state is not reported drained until then.
	 */
	void defer(CacheEntry<?> entry) {
		if (entry instanceof CacheEntryBase) {
			// Entries get bit TAINT when deferred; the counter counts the addRelies calls
			// whose result lacks that bit.
			if ((((CacheEntryBase<?>) entry).addRelies(CacheEntryBase.TAINT) & CacheEntryBase.TAINT) == 0) QueryRelianceStats.Counter.TAINT_DEFERRED.inc();
		}
		deferred.add(entry);
		eventSeq.incrementAndGet();
		QueryRelianceStats.Counter.REFUTE_DEFERRED.inc();
	}

	int listingBits() { return listing; }

	/**
	 * Lists the entry under each of its bits, in the current thread's stripe. Overflowed bits are
	 * dropped because their next event scans every partition anyway. Nothing is listed after
	 * closeListing, and external reads are never listed. Bits 0b1010, for example, list the entry
	 * in row 1 and then in row 3.
	 */
	void append(CacheEntryBase<?> entry, int bits) {
		bits &= ~overflow;
		if (bits == 0 || listingClosed || entry instanceof ExternalReadEntry) return;
		int s = stripeOf(Thread.currentThread());
		do {
			int bit = Integer.numberOfTrailingZeros(bits);
			bits &= bits - 1;
			Stripe stripe = stripes[bit][s];
			boolean added;
			synchronized (stripe) {
				ArrayList<CacheEntryBase<?>> list = stripe.list;
				if (list == null) stripe.list = list = new ArrayList<>();

				// A full stripe marks its bit as overflowed, so that bit's next event runs a full
				// scan instead of trusting the lists.
				added = list.size() < stripeCap;
				if (added) list.add(entry);
				else OVERFLOW.getAndBitwiseOr(this, 1 << bit);
			}
			(added ? QueryRelianceStats.Counter.LIST_APPENDS : QueryRelianceStats.Counter.LIST_OVERFLOWS).inc();
		} while (bits != 0);
	}

	/**
	 * A query thread serving this processor, with an index inside the range, gets its own stripe;
	 * every other thread shares the last one.
	 */
	private int stripeOf(Thread t) {
		int shared = stripes[0].length - 1;
		if (t instanceof QueryThread q) {
			int i = q.getIndex();
			if (i >= 0 && i < shared && q.serves(processor)) return i;
		}
		return shared;
	}

	/**
	 * Refutes through the lists when every mask bit is being listed and none has overflowed. The
	 * lists are taken, and if an append overflowed in the meantime the full scan runs instead.
	 * Otherwise listing starts for the non-SCL bits and the partitions are scanned.
	 */
	private void refuteBits(ReadGraphImpl graph, int mask) {
		// Lists are not used when they are turned off, when endListing holds them until a quiet
		// pass, or after closeListing.
		if (!lists || listingHeld || listingClosed) { refute(graph, mask); return; }
		try {
			int l = listing;
			if ((mask & ~l) == 0 && (overflow & mask) == 0) {
				ArrayList<CacheEntryBase<?>> taken = new ArrayList<>();
				takeLists(mask, taken);
				if ((overflow & mask) == 0) { walk(graph, mask, taken); return; }
			}
			if ((mask & l & overflow) != 0) QueryRelianceStats.Counter.LIST_OVERFLOW_SCANS.inc();
			startListing(mask & ~CacheEntryBase.SCL);
			refute(graph, mask);
		} catch (Throwable t) {
			// On failure the bits count as overflowed, so their lists are not trusted at the next
			// event.
			OVERFLOW.getAndBitwiseOr(this, mask & ~CacheEntryBase.SCL);
			throw t;
		}
	}

	/**
	 * Clears overflow for the bits and empties their lists before marking them as listed, so the
	 * lists start from this point.
	 */
	private void startListing(int bits) {
		if (bits == 0) return;
		
		OVERFLOW.getAndBitwiseAnd(this, ~bits);
		takeLists(bits, null);
		int fresh = bits & ~listing;
		if (fresh != 0) {
			listing |= fresh;
			QueryRelianceStats.Counter.LIST_STARTS.add(Integer.bitCount(fresh));
		}
	}

	/**
	 * Empties the stripes of each bit and hands their entries to into when it is not null; with
	 * null, the entries are dropped.
	 */
	private void takeLists(int bits, List<CacheEntryBase<?>> into) {
		for (int b = bits; b != 0; b &= b - 1) {
			for (Stripe stripe : stripes[Integer.numberOfTrailingZeros(b)]) {
				ArrayList<CacheEntryBase<?>> list;
				synchronized (stripe) { list = stripe.list; stripe.list = null; }
				if (list != null && into != null) into.addAll(list);
			}
		}
	}

	/**
	 * Invalidates the taken entries that still hold a mask bit and are not discarded. Each entry
	 * is taken once, even when it was listed under several bits or stripes.
	 */
	private void walk(ReadGraphImpl graph, int mask, List<CacheEntryBase<?>> taken) {
		long start = System.nanoTime();
		ArrayList<CacheEntryBase<?>> found = new ArrayList<>();
		IdentityHashMap<CacheEntryBase<?>, Boolean> seen = new IdentityHashMap<>();
		for (CacheEntryBase<?> e : taken) {
			if ((e.reliesVolatile() & mask) == 0 || e.isDiscarded() || seen.put(e, Boolean.TRUE) != null) continue;
			found.add(e);
		}
		int invalidated = invalidate(graph, found, mask);
		long ms = (System.nanoTime() - start) / 1_000_000;
		QueryRelianceStats.Counter.LIST_WALKS.inc();
		QueryRelianceStats.Counter.LIST_WALKED.add(taken.size());
		QueryRelianceStats.Counter.LIST_HOLDERS.add(found.size());
		QueryRelianceStats.Counter.LIST_MS.add(ms);
		LOGGER.debug("Reliance event: mask {} walked {} listed entries, reached {}, {} invalidated; {} ms",
				Integer.toHexString(mask), taken.size(), found.size(), invalidated, ms);
	}

	/**
	 * Stops listing every bit until a quiet processReliance clears listingHeld, and resets the
	 * lists and overflow.
	 */
	void endListing() {
		listingHeld = true;
		int was = listing;
		listing = 0;
		takeLists(CacheEntryBase.LISTED, null);
		OVERFLOW.setVolatile(this, 0);
		if (was != 0) QueryRelianceStats.Counter.LIST_ENDS.inc();
	}

	/**
	 * Permanent: after this, append lists nothing and refuteBits always scans.
	 */
	void closeListing() { listingClosed = true; takeLists(CacheEntryBase.LISTED, null); }

	/**
	 * Drops discarded, refuted and duplicate entries, as well as entries that no longer hold the
	 * row's bit, and releases lists that become empty.
	 */
	void compactLists() {
		long dropped = 0;
		for (int bit = 0; bit < stripes.length; bit++) {
			int b = 1 << bit;
			for (Stripe stripe : stripes[bit]) {
				synchronized (stripe) {
					ArrayList<CacheEntryBase<?>> list = stripe.list;
					if (list == null) continue;
					int before = list.size();
					IdentityHashMap<CacheEntryBase<?>, Boolean> seen = new IdentityHashMap<>(before);
					list.removeIf(e -> e.isDiscarded() || e.isRefuted() || (e.reliesVolatile() & b) == 0
							|| seen.put(e, Boolean.TRUE) != null);
					dropped += before - list.size();
					if (list.isEmpty()) stripe.list = null;
				}
			}
		}
		if (dropped > 0) QueryRelianceStats.Counter.LIST_COMPACTED.add(dropped);
	}

	/**
	 * Takes a bit value, not a position: listedCount(8) counts row 3.
	 */
	int listedCount(int bit) {
		int n = 0;
		for (Stripe stripe : stripes[Integer.numberOfTrailingZeros(bit)])
			synchronized (stripe) { if (stripe.list != null) n += stripe.list.size(); }
		return n;
	}

	int overflowBits() { return overflow; }

	/**
	 * Scans each cache partition for entries that hold a mask bit. A partition is walked under its
	 * lock up to three times; if every attempt fails, all of its derived entries are collected
	 * instead, which can be more than the mask needs.
	 */
	private void refute(ReadGraphImpl graph, int mask) {
		long start = System.nanoTime();
		ArrayList<CacheEntryBase<?>> found = new ArrayList<>();
		long visited = 0;
		for (QueryCacheBase cache : processor.caches.partitions()) {
			boolean walked = false;
			for (int attempt = 1; attempt <= 3 && !walked; attempt++) {
				ArrayList<CacheEntryBase<?>> some = new ArrayList<>();
				// A one-element array so that the lambda can count the entries it visits.
				long[] seen = new long[1];
				try {
					cache.collectEntriesLocked(e -> {
						seen[0]++;
						if (e instanceof ExternalReadEntry || (e.reliesVolatile() & mask) == 0 || e.isDiscarded()) return;
						some.add(e);
					});
					visited += seen[0];
					// Results are added only after a complete walk, so a failed attempt leaves
					// nothing partial behind.
					found.addAll(some);
					walked = true;
				} catch (RuntimeException e) {
					// tried again; after the last attempt the whole partition is collected
				}
			}
			if (!walked) {
				QueryRelianceStats.Counter.REFUTE_WHOLE_PARTITIONS.inc();
				ArrayList<CacheEntryBase<?>> all = new ArrayList<>();
				collectDerived(cache, all);
				found.addAll(all);
			}
		}
		int invalidated = invalidate(graph, found, mask);
		long ms = (System.nanoTime() - start) / 1_000_000;
		QueryRelianceStats.Counter.REFUTE_SCANS.inc();
		QueryRelianceStats.Counter.REFUTE_VISITED.add(visited);
		QueryRelianceStats.Counter.REFUTE_HOLDERS.add(found.size());
		QueryRelianceStats.Counter.REFUTE_MS.add(ms);
		LOGGER.info("Reliance event: mask {} reached {} of {} entries, {} invalidated; {} ms",
				Integer.toHexString(mask), found.size(), visited, invalidated, ms);
	}

	/**
	 * Collects every non-discarded derived entry without looking at bits. After three failed walks
	 * it throws the last failure, which reaches processReliance's catch.
	 */
	private static void collectDerived(QueryCacheBase cache, List<CacheEntryBase<?>> into) {
		RuntimeException failure = null;
		for (int attempt = 1; attempt <= 3; attempt++) {
			ArrayList<CacheEntryBase<?>> some = new ArrayList<>();
			try {
				cache.collectEntries(e -> {
					if (e instanceof ExternalReadEntry || e.isDiscarded()) return;
					if (isDerived(e)) some.add(e);
				});
				into.addAll(some);
				return;
			} catch (RuntimeException e) {
				// tried again
				failure = e;
			}
		}
		QueryRelianceStats.Counter.REFUTE_FAILED_WALKS.inc();
		// The partition's entries were not reached: processReliance keeps the written keys, and
		// the next propagation tries again.
		throw failure;
	}

	/**
	 * FLUSH mode: invalidates every derived entry in every partition.
	 */
	private void refuteAll(ReadGraphImpl graph) {
		ArrayList<CacheEntryBase<?>> found = new ArrayList<>();
		for (QueryCacheBase cache : processor.caches.partitions())
			collectDerived(cache, found);
		invalidate(graph, found, 0);
		QueryRelianceStats.Counter.REFUTE_FLUSHES.inc();
	}

	/**
	 * Derived means any entry other than the three direct read types.
	 */
	private static boolean isDerived(CacheEntryBase<?> e) {
		return !(e instanceof DirectObjects) && !(e instanceof DirectPredicates) && !(e instanceof ValueQuery);
	}

	/**
	 * Sends the found entries to processor.update, chunk entries at a time, skipping discarded or
	 * refuted ones and deferring pending ones. A change in processor.updateFailures means a walk
	 * failed; the exception makes processReliance keep its written keys. Returns the number of
	 * entries sent.
	 */
	private int invalidate(ReadGraphImpl graph, List<CacheEntryBase<?>> found, int skipMask) {
		int invalidated = 0;
		for (int from = 0; from < found.size(); from += chunk) {
			int to = Math.min(found.size(), from + chunk);
			ArrayDeque<UpdateEntry> todo = new ArrayDeque<>(to - from);
			for (int i = from; i < to; i++) {
				CacheEntryBase<?> e = found.get(i);
				if (e.isDiscarded() || e.isRefuted()) continue;
				if (e.isPending()) { defer(e); continue; }
				todo.add(new UpdateEntry(null, e, 0, skipMask));
				invalidated++;
			}
			if (todo.isEmpty()) continue;
			int failures = processor.updateFailures;
			processor.update(graph, todo);
			if (processor.updateFailures != failures) throw new IllegalStateException(
					"An invalidation walk failed; its bits are scanned at their next event");
		}
		QueryRelianceStats.Counter.REFUTE_INVALIDATED.add(invalidated);
		return invalidated;
	}

	/**
	 * Takes every deferred entry, puts back the ones still pending, drops discarded ones and
	 * invalidates the rest.
	 */
	private void recheckDeferred(ReadGraphImpl graph) {
		if (deferred.isEmpty()) return;
		ArrayList<CacheEntry<?>> waiting = new ArrayList<>(deferred);
		deferred.clear();
		ArrayDeque<UpdateEntry> todo = new ArrayDeque<>();
		for (CacheEntry<?> e : waiting) {
			if (e.isDiscarded()) continue;
			if (e.isPending()) { deferred.add(e); continue; }
			todo.add(new UpdateEntry(null, e, 0, 0));
		}
		if (todo.isEmpty()) return;
		QueryRelianceStats.Counter.DEFERRED_INVALIDATED.add(todo.size());
		int failures = processor.updateFailures;
		processor.update(graph, todo);
		// On failure every waiting entry that is not discarded goes back into deferred, each only
		// once.
		if (processor.updateFailures != failures) {
			for (CacheEntry<?> e : waiting)
				if (!e.isDiscarded() && !deferred.contains(e)) deferred.add(e);
			throw new IllegalStateException("Invalidating the deferred entries failed; they are looked at again");
		}
	}

	/**
	 * listing holds the bits whose entries are being listed; overflow holds the bits whose lists
	 * lost entries, and it is changed atomically through OVERFLOW.
	 */
	private volatile int listing;
	private volatile int overflow;

	private static final VarHandle OVERFLOW;
	static {
		try { OVERFLOW = MethodHandles.lookup().findVarHandle(QueryReliance.class, "overflow", int.class); }
		catch (ReflectiveOperationException e) { throw new ExceptionInInitializerError(e); }
	}

	/**
	 * One row per reliance bit and one stripe per query thread, plus a shared stripe. listingHeld
	 * is read and written only by processReliance and endListing.
	 */
	private final Stripe[][] stripes;
	private boolean listingHeld;
	private volatile boolean listingClosed;

	/**
	 * Listing is on unless the property is exactly the string false. stripeCap bounds each
	 * stripe's list before the bit overflows.
	 */
	static boolean lists = !"false".equals(System.getProperty("org.daldaren.db.query.relianceLists"));
	static int stripeCap = 65536;

	private volatile boolean anyWrittenUnused;

	/**
	 * sclModules holds code units read by cached queries, and reloaded holds units changed in this
	 * session. sclPending marks a code change waiting for a drain, and drainScheduled marks a
	 * drain write already asked for.
	 */
	private final Set<String> sclModules = ConcurrentHashMap.newKeySet();
	private final Set<String> reloaded = ConcurrentHashMap.newKeySet();
	private final AtomicBoolean sclPending = new AtomicBoolean();
	private final AtomicBoolean drainScheduled = new AtomicBoolean();

	/**
	 * Unit of a request that names none or fails to tell it. It matches any change in codeChanged
	 * and any reload in restoresCode.
	 */
	static final String UNKNOWN_CODE = "*";

	static String codeUnitOf(CodeDependentRead request) {
		try {
			// Any failure of codeUnit, including errors, yields the unknown unit.
			String unit = request.codeUnit();
			return unit != null ? unit : UNKNOWN_CODE;
		} catch (Throwable e) {
			return UNKNOWN_CODE;
		}
	}

	static boolean isDatabaseCode(CodeDependentRead request) { return isDatabaseCode(codeUnitOf(request)); }

	/**
	 * A unit containing "://" counts as code held by the database.
	 */
	static boolean isDatabaseCode(String unit) { return unit.contains("://"); }

	void noteCode(CodeDependentRead request) { sclModules.add(codeUnitOf(request)); }

	/**
	 * Whether a saved result of this code may be restored. Database code never is. The unknown
	 * unit is refused once anything was reloaded, and a named unit once it was reloaded itself.
	 * The unit is noted either way so that later changes reach it.
	 */
	boolean restoresCode(CodeDependentRead request) {
		String unit = codeUnitOf(request);
		if (isDatabaseCode(unit)) {
			QueryRelianceStats.Counter.SCL_RESTORE_DATABASE_CODE.inc();
			return false;
		}
		sclModules.add(unit);
		boolean skip = UNKNOWN_CODE.equals(unit) ? !reloaded.isEmpty() : reloaded.contains(unit);
		if (skip) QueryRelianceStats.Counter.SCL_RESTORE_SKIPPED.inc();
		return !skip;
	}

	/**
	 * Records the reload and bumps eventSeq. A drain is scheduled only when a cached read used
	 * this unit or an unknown one, and only by the caller that first sets sclPending.
	 */
	void codeChanged(String unit) {
		if (unit == null) return;
		reloaded.add(unit);
		eventSeq.incrementAndGet();
		QueryRelianceStats.Counter.SCL_CODE_CHANGED.inc();
		if (!sclModules.contains(unit) && !sclModules.contains(UNKNOWN_CODE)) return;
		QueryRelianceStats.Counter.SCL_CODE_EVENTS.inc();
		if (!sclPending.getAndSet(true)) processor.scheduleBarrier(this::ensureDrain);
	}

	/**
	 * Asks for a DrainWrite unless nothing is pending, requests are not accepted, or a drain is
	 * already scheduled. A failure clears drainScheduled so that a later pass can ask again; a
	 * quiet processReliance also clears it.
	 */
	private void ensureDrain() {
		if (!sclPending.get() || !processor.querySupport.acceptsRequests()) return;
		if (!drainScheduled.compareAndSet(false, true)) return;
		QueryRelianceStats.Counter.SCL_DRAINS.inc();
		try {
			processor.session.asyncRequest(new DrainWrite(), failure -> {
				if (failure == null) return;
				drainScheduled.set(false);
				QueryRelianceStats.Counter.SCL_DRAIN_FAILED.inc();
				LOGGER.warn("The write that drains SCL events failed; the next propagation asks again", failure);
			});
		} catch (Throwable t) {
			drainScheduled.set(false);
			QueryRelianceStats.Counter.SCL_DRAIN_FAILED.inc();
			LOGGER.warn("Could not ask for the write that drains SCL events; the next propagation asks again", t);
		}
	}

	boolean sclPending() { return sclPending.get(); }

	boolean drainScheduled() { return drainScheduled.get(); }

	int deferredCount() { return deferred.size(); }

	int racedBits() { return racedBits; }

	/**
	 * Counts, without invalidating, the entries holding mask bits: how many are pending, listened
	 * or have a live parent, and how many hold each bit group. A partition whose walk fails three
	 * times is skipped and counted.
	 */
	private void dryScan(int mask) {
		long start = System.nanoTime();
		List<CacheEntryBase<?>> holders = new ArrayList<>();
		long[] visited = new long[1];
		for (QueryCacheBase cache : processor.caches.partitions()) {
			for (int attempt = 1; ; attempt++) {
				List<CacheEntryBase<?>> some = new ArrayList<>();
				long[] seen = new long[1];
				try {
					cache.collectEntriesLocked(e -> {
						seen[0]++;
						if (e instanceof ExternalReadEntry || (e.reliesVolatile() & mask) == 0 || e.isDiscarded()) return;
						some.add(e);
					});
				} catch (RuntimeException e) {
					if (attempt == 3) {
						QueryRelianceStats.Counter.DRYRUN_FAILED_WALKS.inc();
						break;
					}
					continue;
				}
				visited[0] += seen[0];
				holders.addAll(some);
				break;
			}
		}
		long pending = 0;
		long listened = 0;
		long immediate = 0;
		long base = 0;
		long schema = 0;
		long slot = 0;
		for (CacheEntryBase<?> e : holders) {
			if (e.isPending()) pending++;
			if (processor.listening.hasListener(e)) listened++;
			else if ((e.getQuery().type() & 1) == 1 && processor.listening.firstParentNotDiscarded(e) != null) immediate++;
			int held = e.reliesVolatile() & mask;
			if ((held & CacheEntryBase.BASE) != 0) base++;
			if ((held & CacheEntryBase.SCHEMA) != 0) schema++;
			if ((held & SLOT_BITS) != 0) slot++;
			QueryRelianceStats.DRYRUN_HOLDERS_BY_CLASS.inc(QueryRelianceStats.classOf(e));
		}
		long ms = (System.nanoTime() - start) / 1_000_000;
		QueryRelianceStats.Counter.DRYRUN_SCANS.add(1L);
		QueryRelianceStats.Counter.DRYRUN_VISITED.add(visited[0]);
		QueryRelianceStats.Counter.DRYRUN_HOLDERS.add(holders.size());
		QueryRelianceStats.Counter.DRYRUN_PENDING.add(pending);
		QueryRelianceStats.Counter.DRYRUN_LISTENED.add(listened);
		QueryRelianceStats.Counter.DRYRUN_IMMEDIATE.add(immediate);
		QueryRelianceStats.Counter.DRYRUN_HOLDERS_BASE.add(base);
		QueryRelianceStats.Counter.DRYRUN_HOLDERS_SCHEMA.add(schema);
		QueryRelianceStats.Counter.DRYRUN_HOLDERS_SLOT.add(slot);
		QueryRelianceStats.Counter.DRYRUN_MS.add(ms);
		LOGGER.info("Reliance dry run: mask {} would invalidate {} of {} entries ({} listened, {} IMMEDIATE with a parent, {} PENDING; holding BASE {}, SCHEMA {}, a slot {}); scan {} ms",
				Integer.toHexString(mask), holders.size(), visited[0], listened, immediate, pending, base, schema, slot, ms);
	}

	/**
	 * Diagnostic dump of the installed count, the slot counter and every set and loose domain,
	 * taken under the setDomains lock.
	 */
	String dumpDomains() {
		StringBuilder sb = new StringBuilder();
		synchronized (setDomains) {
			TLongHashSet inst = installed;
			sb.append("installed clusters ").append(inst == null ? "(not registered)" : String.valueOf(inst.size())).append('\n');
			sb.append("slots assigned ").append(nextSlot).append(" of ").append(CacheEntryBase.SLOTS).append('\n');
			setDomains.forEachValue(d -> {
				sb.append(d).append(d.restoredBits != 0 ? " restored" : "").append('\n');
				return true;
			});
			looseDomains.forEachValue(d -> {
				sb.append(d).append(d.restoredBits != 0 ? " restored" : "").append('\n');
				return true;
			});
		}
		return sb.toString();
	}

	/**
	 * Whether the resource lies in ontology content. Final classes are answered from the table
	 * without locking, and anything else goes through classifySlow.
	 */
	boolean isOnto(ReadGraphImpl graph, int resource) {
		if (resource <= 0) return false;
		int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resource);
		if (clusterKey <= 0 || clusterKey >= classes.length) return false;
		byte c = classes[clusterKey];
		if (c == ONTO) return true;
		if (c == TRACKED) return false;
		return classifySlow(graph, clusterKey, c);
	}

	/**
	 * A counting-down value only decrements and answers false. Otherwise it classifies and stores
	 * the outcome, which is final, PROVISIONAL (retry now) or 67 (retry after the countdown).
	 */
	private boolean classifySlow(ReadGraphImpl graph, int clusterKey, byte current) {
		if (current > PROVISIONAL) {
			// a provisional class counts down to its next retry
			CLASSES.compareAndSet(classes, clusterKey, current, (byte) (current - 1));
			return false;
		}
		boolean retry = current == PROVISIONAL;
		if (retry) QueryRelianceStats.Counter.CLASSIFY_RETRY.inc();
		byte result = classify(graph, clusterKey);
		byte stored;
		// DEFERRED is stored as PROVISIONAL, so the next call retries without the countdown; any
		// other provisional result waits RETRY_INTERVAL calls.
		if (result == DEFERRED) {
			stored = PROVISIONAL;
			result = PROVISIONAL;
		} else {
			stored = result == PROVISIONAL ? (byte) (PROVISIONAL + RETRY_INTERVAL) : result;
		}
		byte now;
		// Retries the compareAndSet until the value is stored, but gives way to a final ONTO or
		// TRACKED stored by another thread, so a final class is never overwritten.
		do {
			now = (byte) CLASSES.getVolatile(classes, clusterKey);
			if (now == ONTO) return true;
			if (now == TRACKED) return false;
		} while (!CLASSES.compareAndSet(classes, clusterKey, now, stored));
		if (result == ONTO) {
			if (now == UNKNOWN) QueryRelianceStats.Counter.CLASSIFY_ONTO.inc();
			else QueryRelianceStats.Counter.CLASSIFY_UPGRADE.inc();
			try {
				QueryRelianceStats.ontoOwner(processor.caches.clusteringSupport.clusterSetOwnerKey(clusterKey));
			} catch (RuntimeException e) {
				// statistics only
			}
		} else if (result == TRACKED) {
			QueryRelianceStats.Counter.CLASSIFY_TRACKED.inc();
		} else if (now == UNKNOWN) {
			QueryRelianceStats.Counter.CLASSIFY_PROVISIONAL.inc();
		}
		return result == ONTO;
	}

	/**
	 * Owner 0 means no set owner, which is TRACKED; a negative owner is PROVISIONAL. An owner
	 * whose cluster is known but not installed is TRACKED. Without Layer0, or when types are not
	 * loaded, the result stays provisional unless a synchronous load is allowed.
	 */
	private byte classify(ReadGraphImpl graph, int clusterKey) {
		try {
			ClusteringSupportImpl clustering = processor.caches.clusteringSupport;
			int owner = clustering.clusterSetOwnerKey(clusterKey);
			if (owner == 0) return TRACKED;
			if (owner < 0) {
				QueryRelianceStats.Counter.CLASSIFY_NO_CLUSTER.inc();
				return PROVISIONAL;
			}
			TLongHashSet inst = installed;
			if (inst != null) {
				long ownerCluster = clustering.clusterIdByClusterKeyNoThrow(clusterKeyOf(owner));
				if (ownerCluster != 0 && !inst.contains(ownerCluster)) {
					QueryRelianceStats.Counter.CLASSIFY_NOT_INSTALLED.inc();
					return TRACKED;
				}
			}
			if (!resolveOntologyTypes()) {
				QueryRelianceStats.Counter.CLASSIFY_NO_LAYER0.inc();
				return PROVISIONAL;
			}
			byte known = knownOwnerClass(owner);
			if (known != UNKNOWN) return known;
			byte result = ownerClass(graph, clustering, owner, false);
			if (result == PROVISIONAL) {
				// While this thread holds the cluster table lock no load is started, and the
				// result is deferred.
				if (clustering.holdsClusterTableLock()) {
					QueryRelianceStats.Counter.CLASSIFY_DEFERRED.inc();
					return DEFERRED;
				}
				if (!loadFailed(owner)) {
					QueryRelianceStats.Counter.CLASSIFY_SYNC.inc();
					try {
						result = ownerClass(graph, clustering, owner, true);
					} catch (DatabaseException | RuntimeException e) {
						QueryRelianceStats.Counter.CLASSIFY_LOAD_FAILED.inc();
						rememberLoadFailed(owner);
						throw e;
					}
				}
			}
			// Only final classes are cached per owner, so provisional owners are looked at again.
			if (result != PROVISIONAL) rememberOwnerClass(owner, result);
			return result;
		} catch (VirtualMachineError e) {
			throw e;
		} catch (Throwable t) {
			QueryRelianceStats.Counter.CLASSIFY_ERROR.inc();
			LOGGER.debug("Could not classify cluster key {}", clusterKey, t);
			return PROVISIONAL;
		}
	}

	/**
	 * Collects the owner's types and, breadth first, their supertypes. Without load, any type in
	 * an unloaded cluster makes the result PROVISIONAL. The owner is ONTO when the closure holds
	 * the ontology type and not the shared ontology type.
	 */
	private byte ownerClass(ReadGraphImpl graph, ClusteringSupportImpl clustering, int owner, boolean load) throws DatabaseException {
		QuerySupport support = processor.querySupport;
		if (load) support.ensureLoaded(graph, owner);
		else if (!isLoaded(clustering, owner)) return PROVISIONAL;
		TIntHashSet types = new TIntHashSet();
		TIntArrayList todo = new TIntArrayList();
		IntProcedure collect = new IntProcedure() {
			@Override
			public void execute(ReadGraphImpl graph, int type) {
				if (types.add(type)) todo.add(type);
			}

			@Override
			public void finished(ReadGraphImpl graph) {
			}

			@Override
			public void exception(ReadGraphImpl graph, Throwable throwable) {
			}
		};
		support.getObjects(graph, owner, processor.getInstanceOf(), collect);
		int inherits = processor.getInherits();
		// walks the types of the owner and their supertypes
		for (int i = 0; i < todo.size(); i++) {
			if (types.size() > MAX_TYPES) return TRACKED;
			int type = todo.getQuick(i);
			if (type <= 0) continue;
			if (load) support.ensureLoaded(graph, type);
			else if (!isLoaded(clustering, type)) return PROVISIONAL;
			support.getObjects(graph, type, inherits, collect);
		}
		if (!types.contains(ontology)) return TRACKED;
		if (sharedOntology != 0 && types.contains(sharedOntology)) return TRACKED;
		return ONTO;
	}

	private static boolean isLoaded(ClusteringSupportImpl clustering, int resource) {
		int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resource);
		return clusterKey > 0 && clustering.isLoadedClusterKey(clusterKey);
	}

	/**
	 * The lock object of one stripe; its list is null while empty.
	 */
	private static final class Stripe {
		ArrayList<CacheEntryBase<?>> list;
	}

	/**
	 * A pass result: the event sequence it started at and why it is not drained, or null when it
	 * is.
	 */
	static final class Drained {
		final long seq;
		final String pending;

		Drained(long seq, String pending) {
			this.seq = seq;
			this.pending = pending;
		}

		@Override public String toString() { return pending == null ? "drained at " + seq : pending + " at " + seq; }
	}

	/**
	 * A write used only for its side effect of running a propagation; perform clears
	 * drainScheduled so a new drain can be asked for.
	 */
	private final class DrainWrite implements Write {
		private final String name;

		DrainWrite() { this("Drain of SCL events (QueryReliance)"); }

		DrainWrite(String name) { this.name = name; }

		public void perform(WriteGraph graph) { drainScheduled.set(false); }

		@Override public String toString() { return name; }
	}

	/**
	 * A domain's kind and id, where id is the owner resource key for SET, the cluster id for LOOSE
	 * and 0 for BASE. bit stays 0 until assignSlot sets it under the setDomains lock.
	 */
	static final class Domain {
		static final byte BASE = 1;
		static final byte SET = 2;
		static final byte LOOSE = 3;

		final byte kind;
		final long id;
		private volatile int bit;
		private volatile int restoredBits;
		volatile boolean written;

		Domain(byte kind, long id, int bit) {
			this.kind = kind;
			this.id = id;
			this.bit = bit;
		}

		int bit() { return bit; }

		int restoredBits() { return restoredBits; }

		@Override
		public String toString() {
			String k = kind == BASE ? "BASE" : kind == SET ? "SET " + id : "LOOSE " + id;
			int b = bit;
			// A slot is counted from FIRST_SLOT, so bit 8 prints as slot 0.
			return k + (b == 0 ? " (no slot)" : kind == BASE ? "" : " slot " + (Integer.numberOfTrailingZeros(b) - CacheEntryBase.FIRST_SLOT));
		}
	}

	// -------------------------------------------------------------------------
	// Persisted domains: the identity of the domains across sessions, their
	// epochs, and the INDEX the persistence saves and restores them with.
	// -------------------------------------------------------------------------

	/**
	 * The persistent identity of a domain: a kind in QueryIndex's numbers (KIND_BASE 0, KIND_ALL
	 * 1, KIND_SET 2, KIND_LOOSE 3) and an id that survives sessions (0 for BASE and ALL, the
	 * owner's id for SET, the cluster id for LOOSE). Ordered by kind, then id.
	 */
	static final class DomainKey implements Comparable<DomainKey> {
		final int kind;
		final long id;

		DomainKey(int kind, long id) {
			this.kind = kind;
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof DomainKey k && k.kind == kind && k.id == id;
		}

		@Override
		public int hashCode() {
			return 31 * kind + Long.hashCode(id);
		}

		@Override
		public int compareTo(DomainKey o) {
			// Compares by kind first, so every BASE key sorts before ALL, SET and LOOSE keys.
			int c = Integer.compare(kind, o.kind);
			return c != 0 ? c : Long.compare(id, o.id);
		}

		@Override
		public String toString() {
			return "DomainKey(" + kind + ", " + id + ")";
		}
	}

	/** The pin of a TRUE cluster that has no pin of its own. */
	static final DomainKey ALL_KEY = new DomainKey(QueryIndex.KIND_ALL, 0);

	/** The domains a saved entry's relies bits stand for, and whether it read SCL code. */
	static final class PersistedSet {
		final DomainKey[] domains;
		final boolean scl;

		PersistedSet(DomainKey[] domains, boolean scl) {
			this.domains = domains;
			this.scl = scl;
		}
	}

	/** Maps relies bits to the domains they stand for at the start of a save. */
	interface SetMapper {
		/** The set of the bits, or null when a domain of them has no persistent id. */
		PersistedSet map(int relies);
	}

	/**
	 * The identity of the one base domain.
	 */
	private static final DomainKey BASE_KEY = new DomainKey(QueryIndex.KIND_BASE, 0);

	/**
	 * index is published by seedFromIndex; filesRefused is set by clearFiles and never reset.
	 */
	private volatile QueryIndex index;
	private volatile boolean filesRefused;

	/*
	 * The state below is guarded by the lock of epochs. Epochs are unique in a lineage: a domain
	 * first met in a session takes freshEpoch, a write hands out nextEpoch, and the next INDEX
	 * starts past both.
	 */
	private final Map<DomainKey, Long> epochs = new HashMap<>();
	/**
	 * freshEpoch is shared by every domain first met in this session; nextEpoch is handed out one
	 * per advance, so it always stays above freshEpoch.
	 */
	private long freshEpoch, nextEpoch = 1;
	/** The event sequence of each domain's last advance, so that a propagation advances it once. */
	private final Map<DomainKey, Long> advancedAt = new HashMap<>();
	private volatile boolean allAdvanced;
	/** The pins of the seeded TRUE clusters, by cluster id. */
	private final TLongObjectHashMap<DomainKey> pins = new TLongObjectHashMap<>();
	/** The TRUE clusters seeded by id that no cluster took yet, with their pins. */
	private final Map<Long, DomainKey> unarrived = new HashMap<>();
	private final AtomicBoolean drainingArrivals = new AtomicBoolean();
	/** The owner classes taken from the INDEX, by owner id. */
	private final Map<Long, QueryIndex.OwnerClass> seededClasses = new HashMap<>();
	/** The ids of the clusters written in this session. */
	private final TLongHashSet writtenIds = new TLongHashSet();
	/** The cluster keys the last STAMP vouches for: a write into one tombstones its rows. */
	private final TIntHashSet savedKeys = new TIntHashSet();

	/** The live INDEX, null before the first seeding. */
	QueryIndex index() { return index; }

	/**
	 * Installs the INDEX: seeds its TRUE set into the clustering, pins domains, takes its owner
	 * classes, epochs and epoch base.
	 *
	 * @return the number of seeds the clustering contradicted
	 */
	int seedFromIndex(QueryIndex index) {
		// Under the epochs lock it drops all persisted state of a previous INDEX and takes the new
		// epochs. It then seeds each TRUE cluster: present clusters through seedImmutable, absent
		// ones by id into unarrived. Contradicted or refused seeds get no pin. Owner classes are
		// taken only when every cluster they were read from was seeded.
		ClusteringSupportImpl clustering = processor.caches.clusteringSupport;
		int contradictions = 0;
		synchronized (epochs) {
			this.index = index;
			epochs.clear();
			advancedAt.clear();
			pins.clear();
			unarrived.clear();
			seededClasses.clear();
			savedKeys.clear();
			allAdvanced = false;
			long highest = -1;
			for (QueryIndex.Domain d : index.domains) {
				epochs.put(new DomainKey(d.kind, d.id), d.epoch);
				highest = Math.max(highest, d.epoch);
			}
			// With an epoch base of 10 and a highest epoch of 12, freshEpoch is 13 and nextEpoch
			// is 14, so no new epoch equals a saved one.
			freshEpoch = Math.max(index.epochBase, highest + 1);
			nextEpoch = freshEpoch + 1;
			TLongHashSet seeded = new TLongHashSet();
			for (Map.Entry<Long, Integer> e : index.trueSet.entrySet()) {
				long id = e.getKey();
				QueryIndex.Domain d = index.domains.get(e.getValue());
				int k = keyIfPresent(clustering, id);
				if (k > 0) {
					int seed = clustering.seedImmutable(k);
					if (seed == ClusteringSupportImpl.SEED_CONTRADICTED) {
						QueryRelianceStats.Counter.CONTRADICTIONS.inc();
						contradictions++;
						continue;
					}
					if (seed == ClusteringSupportImpl.SEED_TRUE) QueryRelianceStats.Counter.SEEDED.inc();
				} else if (clustering.seedById(id, true)) {
					unarrived.put(id, new DomainKey(d.kind, d.id));
					QueryRelianceStats.Counter.SEED_BY_ID.inc();
				} else {
					QueryRelianceStats.Counter.SEED_SKIPPED.inc();
					continue;
				}
				pins.put(id, new DomainKey(d.kind, d.id));
				seeded.add(id);
				QueryRelianceStats.Counter.PINS.inc();
			}
			// A class is a fact only while every cluster it was read from is seeded TRUE.
			for (QueryIndex.OwnerClass oc : index.ownerClasses.values()) {
				int owner = resourceKeyOf(clustering, oc.owner);
				boolean taken = owner > 0;
				// A class read from any unseeded cluster is refused, and so is one whose owner is
				// not present.
				for (long c : oc.clusters) taken &= seeded.contains(c);
				if (!taken) {
					QueryRelianceStats.Counter.OWNER_CLASS_SEED_REFUSED.inc();
					continue;
				}
				rememberOwnerClass(owner, (byte) oc.cls);
				seededClasses.put(oc.owner, oc);
				QueryRelianceStats.Counter.OWNER_CLASS_SEEDED.inc();
			}
		}
		return contradictions;
	}

	/** Whether files may no longer be loaded or vouched for in this session. */
	boolean filesRefused() { return filesRefused; }

	/** Drops the listed files for the rest of the session. */
	void clearFiles() { filesRefused = true; }

	/** Whether saved readers of SCL code may be restored: not once a unit was reloaded. */
	boolean restoresSclReader() {
		if (reloaded.isEmpty()) return true;
		QueryRelianceStats.Counter.SCL_RESTORE_READER_SKIPPED.inc();
		return false;
	}

	/** The slots assigned so far. */
	int slotCounter() { synchronized (setDomains) { return nextSlot; } }

	/** The current epoch of the domain; a write advances it at most once per propagation. */
	long epochOf(DomainKey key) {
		// A domain without an epoch gets freshEpoch and keeps it until a write advances it.
		synchronized (epochs) {
			Long e = epochs.get(key);
			if (e != null) return e;
			// a domain first met in this session
			epochs.put(key, freshEpoch);
			return freshEpoch;
		}
	}

	/**
	 * One epoch per key, in order; each key is looked up under its own lock hold.
	 */
	long[] epochVector(DomainKey[] keys) {
		long[] epochs = new long[keys.length];
		for (int i = 0; i < keys.length; i++) epochs[i] = epochOf(keys[i]);
		return epochs;
	}

	/** Whether a file of these domains may be restored; false skips the whole file. */
	boolean restoredFileDomains(DomainKey[] keys) {
		// Once ALL has advanced, no file is restored.
		if (allAdvanced) return false;
		synchronized (epochs) {
			// The INDEX lists every domain of its files: one it does not know was never vouched for.
			for (DomainKey k : keys) if (!epochs.containsKey(k)) return false;
		}
		return true;
	}

	/**
	 * The relies bits of a restored set: the slot bits of its domains, assigned on demand, plus 2
	 * when it read SCL code; -1 refuses the set.
	 */
	int restoredSetBits(DomainKey[] keys, boolean scl) {
		// BASE keys add the BASE bit. Other keys add their domain's slot, assigned on demand, and
		// mark it restored. A key that cannot be turned into a domain (an ALL key, or a set owner
		// not present) returns -1.
		int bits = scl ? CacheEntryBase.SCL : 0;
		for (DomainKey key : keys) {
			if (key.kind == QueryIndex.KIND_BASE) { bits |= CacheEntryBase.BASE; continue; }
			Domain d = domainFor(key);
			if (d == null) return -1;
			int b = d.bit();
			if (b == 0) b = assignSlot(d);
			// a write into any cluster of the domain reaches the restored entries
			if ((d.restoredBits & b) == 0) synchronized (setDomains) { d.restoredBits |= b; }
			bits |= b;
		}
		return bits;
	}

	/** A snapshot of slot to domains at the start of a save. */
	SetMapper newSetMapper() {
		// Takes the domains holding a slot under the lock. In the lambdas, the || skips slotless
		// domains while still returning true, so the iteration goes on.
		List<Domain> held = new ArrayList<>();
		synchronized (setDomains) {
			setDomains.forEachValue(d -> d.bit() == 0 || held.add(d));
			looseDomains.forEachValue(d -> d.bit() == 0 || held.add(d));
		}
		// A shared slot stands for every domain holding it; a domain without a persistent id
		// leaves its slot unmapped.
		List<List<DomainKey>> bySlot = new ArrayList<>();
		for (int i = 0; i < CacheEntryBase.SLOTS; i++) bySlot.add(new ArrayList<>());
		int unmapped = 0;
		for (Domain d : held) {
			DomainKey key = keyOf(d);
			if (key == null) unmapped |= d.bit();
			else bySlot.get(Integer.numberOfTrailingZeros(d.bit()) - CacheEntryBase.FIRST_SLOT).add(key);
		}
		int unmappedBits = unmapped;
		// The mapper sees relies as BASE plus slot bit 16, for example, and returns BASE_KEY with
		// every domain key of slot 1. It returns null when a slot is unmapped or no domain holds
		// it.
		return relies -> {
			Set<DomainKey> keys = new LinkedHashSet<>();
			if ((relies & CacheEntryBase.BASE) != 0) keys.add(BASE_KEY);
			for (int b = relies & SLOT_BITS; b != 0; b &= b - 1) {
				int bit = Integer.lowestOneBit(b);
				List<DomainKey> ks = bySlot.get(Integer.numberOfTrailingZeros(bit) - CacheEntryBase.FIRST_SLOT);
				if ((unmappedBits & bit) != 0 || ks.isEmpty()) return null;
				keys.addAll(ks);
			}
			return new PersistedSet(keys.toArray(new DomainKey[0]), (relies & CacheEntryBase.SCL) != 0);
		};
	}

	/** Hands the seeds by id to the clusters that arrived since. */
	void drainArrivals() {
		// Only one thread drains at a time; a second caller returns at once instead of waiting.
		if (!drainingArrivals.compareAndSet(false, true)) {
			QueryRelianceStats.Counter.SEED_DRAIN_YIELDED.inc();
			return;
		}
		try {
			ClusteringSupportImpl clustering = processor.caches.clusteringSupport;
			List<Long> ids;
			// Ids are snapshotted under the lock, while seeding runs outside it; each id leaves
			// unarrived once its cluster is present, whether seeded or contradicted.
			synchronized (epochs) { ids = new ArrayList<>(unarrived.keySet()); }
			for (long id : ids) {
				int k = keyIfPresent(clustering, id);
				if (k <= 0) continue;
				if (clustering.seedImmutable(k) == ClusteringSupportImpl.SEED_CONTRADICTED) QueryRelianceStats.Counter.CONTRADICTIONS.inc();
				else QueryRelianceStats.Counter.SEED_ARRIVED.inc();
				synchronized (epochs) { unarrived.remove(id); }
			}
		} finally {
			drainingArrivals.set(false);
		}
	}

	/** Records the clusters the STAMP now vouches for; a later write tombstones their rows. */
	void markSaved(int[] trueSetClusterKeys, int[] fileClusterKeys) {
		// The previous set of vouched keys is replaced, not added to.
		synchronized (epochs) {
			savedKeys.clear();
			savedKeys.addAll(trueSetClusterKeys);
			savedKeys.addAll(fileClusterKeys);
		}
	}

	/**
	 * A write into cluster key k of domain d: the domain's epoch advances (ALL for a provisional
	 * key without a pin), and the rows of a cluster the STAMP vouches for are tombstoned.
	 */
	private void persistedWrite(Domain d, int k) {
		// The written cluster id is recorded, and an epoch advances: the classified domain's key
		// when it has one, else the seeded pin of the cluster, else ALL for a provisional key
		// without a pin. A classified domain without a persistent id advances nothing.
		long id = processor.caches.clusteringSupport.clusterIdByClusterKeyNoThrow(k);
		boolean classified = peekDomain(k) == d;
		synchronized (epochs) {
			if (id != 0) writtenIds.add(id);
			DomainKey key = classified ? keyOf(d) : id != 0 ? pins.get(id) : null;
			if (key != null) advance(key);
			else if (!classified) advanceAll();
			// remove returns false for keys the last STAMP does not vouch for, or that were
			// already tombstoned since it, so only the first such write tombstones.
			if (!savedKeys.remove(k)) return;
			// Without a cluster id the rows cannot be found, so every file is voided through ALL.
			if (id == 0) {
				QueryRelianceStats.Counter.TOMBSTONE_UNKNOWN.inc();
				advanceAll();
				return;
			}
			QueryIndex idx = index;
			// Each cluster id has up to two rows, keyed id << 1 and id << 1 | 1: for id 7 these
			// are 14 and 15.
			for (long p = 0; idx != null && p < 2; ++p) {
				QueryIndex.Row row = idx.files.get(id << 1 | p);
				if (row != null && !row.tombstoned) {
					row.tombstoned = true;
					QueryRelianceStats.Counter.TOMBSTONES.inc();
				}
			}
		}
	}

	/**
	 * Also makes restoredFileDomains refuse every file for the rest of the session.
	 */
	private void advanceAll() {
		allAdvanced = true;
		advance(ALL_KEY);
	}

	/**
	 * Records the current eventSeq and advances only if the previous advance of this key did not
	 * happen at that same sequence, so several writes in one propagation move an epoch once. Must
	 * be called under the epochs lock.
	 */
	private void advance(DomainKey key) {
		Long at = advancedAt.put(key, eventSeq.get());
		if (at != null && at == eventSeq.get()) return;
		epochs.put(key, nextEpoch++);
		(key.equals(ALL_KEY) ? QueryRelianceStats.Counter.ALL_ADVANCES : QueryRelianceStats.Counter.EPOCH_ADVANCES).inc();
	}

	/** The pinned or classified domain of a TRUE cluster, or null while it is provisional. */
	DomainKey pinFor(int clusterKey) {
		// A key that is classified and cached answers with its domain key; a provisional or
		// keyless one falls back to the seeded pin by cluster id, which may be null.
		Domain d = domainOf(clusterKey);
		DomainKey key = peekDomain(clusterKey) == d ? keyOf(d) : null;
		if (key != null) return key;
		long id = processor.caches.clusteringSupport.clusterIdByClusterKeyNoThrow(clusterKey);
		synchronized (epochs) { return pins.get(id); }
	}

	/** The seeded TRUE cluster ids that no cluster took yet, with their pins. */
	Map<Long, DomainKey> unarrivedTrue() {
		synchronized (epochs) { return new HashMap<>(unarrived); }
	}

	/** The domains that have an epoch. */
	List<DomainKey> epochKeys() {
		synchronized (epochs) { return new ArrayList<>(epochs.keySet()); }
	}

	/** The epoch base of the next INDEX, at most QueryIndex.MAX_U32. */
	long nextEpochBase() {
		synchronized (epochs) { return nextEpoch; }
	}

	/** The owner classes whose clusters lie in trueIds and were not written or flipped since read. */
	Iterable<QueryIndex.OwnerClass> ownerClassRows(TLongHashSet trueIds) {
		// Keeps a seeded owner class only while all its clusters are in trueIds and none was
		// written in this session.
		List<QueryIndex.OwnerClass> rows = new ArrayList<>();
		synchronized (epochs) {
			for (QueryIndex.OwnerClass oc : seededClasses.values()) {
				QueryRelianceStats.Counter refused = null;
				for (long c : oc.clusters) {
					if (!trueIds.contains(c)) { refused = QueryRelianceStats.Counter.OWNER_CLASS_ROW_OUTSIDE; break; }
					// A written cluster refuses the row, but the loop goes on, so a later cluster
					// outside trueIds still records the OUTSIDE reason.
					if (writtenIds.contains(c)) refused = QueryRelianceStats.Counter.OWNER_CLASS_ROW_VOID;
				}
				if (refused != null) refused.inc();
				else rows.add(oc);
			}
		}
		return rows;
	}

	/** Whether the ALL epoch moved, so that every file is tombstoned. */
	boolean allAdvanced() { return allAdvanced; }

	/** The persistent identity of a domain, or null when its set owner has no cluster id. */
	private DomainKey keyOf(Domain d) {
		// A SET key uses the owner's session-independent resource id, rebuilt from its cluster id
		// and its index within the cluster.
		if (d.kind == Domain.BASE) return BASE_KEY;
		if (d.kind == Domain.LOOSE) return new DomainKey(QueryIndex.KIND_LOOSE, d.id);
		int owner = (int) d.id;
		long cid = processor.caches.clusteringSupport.clusterIdByClusterKeyNoThrow(clusterKeyOf(owner));
		return cid != 0 ? new DomainKey(QueryIndex.KIND_SET, ClusterTraitsBase.createResourceId(cid, ClusterTraitsBase.getResourceIndexFromResourceKey(owner))) : null;
	}

	/** The domain of a persistent identity in this session, or null when it cannot be had. */
	private Domain domainFor(DomainKey key) {
		// Only LOOSE and SET keys have session domains; BASE and ALL yield null.
		if (key.kind == QueryIndex.KIND_LOOSE) return looseDomain(key.id);
		if (key.kind != QueryIndex.KIND_SET) return null;
		int owner = resourceKeyOf(processor.caches.clusteringSupport, key.id);
		return owner > 0 ? setDomain(owner) : null;
	}

	/**
	 * Any runtime failure of the lookup counts as not present.
	 */
	private static int keyIfPresent(ClusteringSupportImpl clustering, long clusterId) {
		try {
			return clustering.clusterKeyIfPresent(clusterId);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The resource key of a resource id, or 0 when its cluster is not present. */
	private static int resourceKeyOf(ClusteringSupportImpl clustering, long resourceId) {
		long cid = ClusterTraitsBase.getClusterIdFromResourceId(resourceId);
		int k = keyIfPresent(clustering, cid);
		// resourceId minus the id of the cluster's first resource is the resource's index within
		// the cluster, which is combined with the session cluster key.
		return k > 0 ? ClusterTraitsBase.createResourceKey(k, (int) (resourceId - ClusterTraitsBase.createResourceId(cid, 0))) : 0;
	}

	/** Why saving is diagnostic only, or null in normal running. */
	static String diagnosticMode() {
		// Checked in this order, so the dry run is reported before the other modes.
		if (DRY_RUN) return "relianceDryRun";
		if (!INVALIDATE) return "relianceNoInvalidate";
		if (oracle != Oracle.PRECISE) return "relianceOracle" + oracle;
		return null;
	}

	/** Whether the results of the code unit may persist: not of code the database holds. */
	static boolean persistsCode(String unit) {
		return !isDatabaseCode(unit);
	}
}

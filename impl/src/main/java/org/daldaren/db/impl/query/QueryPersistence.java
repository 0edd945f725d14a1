package org.daldaren.db.impl.query;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusteringSupportImpl;
import org.daldaren.db.request.QueryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persisted query files and how they are read and written.
 * The format is in {@link QueryData2}; the relations that validate a load
 * are in {@link QueryReliance}; where files live and how they move is in
 * {@link QueryDataDirs}.
 *
 * <p>At connect the STAMP and the INDEX are checked, and a valid store seeds
 * the INDEX's TRUE list; loads then read only the files the INDEX lists.
 * A save writes the partitions, then the INDEX and last the STAMP.
 *
 * <p>A file that fails its checks is tombstoned and its cache is replaced by
 * a fresh one: the database works on.
 */
final class QueryPersistence {

	/**
	 * Outcome of offering a cache partition for loading from a file.
	 */
	enum Load {
		/**
		 * Nothing was loaded.
		 */
		NONE,
		/**
		 * The file's queries were installed into the cache.
		 */
		LOADED,
		/**
		 * Nothing was installed, but the file was not refused: it may be
		 * offered again.
		 */
		KEEP_OUT,
		/**
		 * The file was refused and tombstoned: the cache is replaced by a
		 * fresh one.
		 */
		REPLACE
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryPersistence.class);

	/**
	 * Whether a save keeps the file of a clean partition that is still backed
	 * by the row it was loaded from. Setting
	 * {@code org.daldaren.db.queryData2.keepClean} to {@code false} rewrites
	 * every partition instead.
	 */
	private static final boolean KEEP_CLEAN = !"false".equals(System.getProperty("org.daldaren.db.queryData2.keepClean"));

	/**
	 * TEST ONLY. Lines of the file named by
	 * {@code org.daldaren.db.queryData2.testSkipLoads} hold a cache id and two
	 * longs: the loader skips the records of that cache whose key offset is in
	 * that range. A line with the cache id alone skips that whole cache.
	 */
	private static final String TEST_SKIP = System.getProperty("org.daldaren.db.queryData2.testSkipLoads");
	private static Map<Long, List<long[]>> testSkips;

	/**
	 * TEST ONLY: when {@code org.daldaren.db.queryData2.testLoadLog} is set,
	 * every loaded partition appends one line, {@code <cacheId> <records>
	 * <skipped>}, the cache id in unsigned decimal ({@code -1 -1} for a
	 * partition skipped whole).
	 */
	private static final String TEST_LOAD_LOG = System.getProperty("org.daldaren.db.queryData2.testLoadLog");

	private static synchronized Map<Long, List<long[]>> testSkips() {
		if (testSkips == null) {
			testSkips = new HashMap<>();
			try {
				for (String line : Files.readAllLines(new File(TEST_SKIP).toPath())) {
					String[] p = line.trim().split("\\s+");
					// Blank lines are ignored.
					if (p.length == 0 || p[0].isEmpty()) continue;
					List<long[]> l = testSkips.computeIfAbsent(Long.parseUnsignedLong(p[0]), k -> new ArrayList<>());
					long[] ls;
					// Three fields give a half-open key offset range. A line with the id alone
					// skips the whole cache, from 0 to Long.MAX_VALUE.
					if (p.length >= 3) ls = new long[] { Long.parseLong(p[1]), Long.parseLong(p[2]) };
					else { ls = new long[2]; ls[1] = Long.MAX_VALUE; }
					l.add(ls);
				}
			} catch (IOException e) {
				LOGGER.warn("TEST-ONLY skip list {} unreadable", TEST_SKIP, e);
			}
		}
		return testSkips;
	}

	private static boolean testSkipped(long cacheId, long keyOffset) {
		List<long[]> l = testSkips().get(cacheId);
		// A range covers keyOffset from r[0] up to, but not including, r[1].
		if (l != null) for (long[] r : l) if (keyOffset >= r[0] && keyOffset < r[1]) return true;
		return false;
	}

	private static synchronized void testLogLoad(long cacheId, int records, int skipped) {
		try {
			Files.write(new File(TEST_LOAD_LOG).toPath(),
					(Long.toUnsignedString(cacheId) + ' ' + records + ' ' + skipped + '\n').getBytes(),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			LOGGER.warn("TEST-ONLY load log {} unwritable", TEST_LOAD_LOG, e);
		}
	}

	/**
	 * How long a save or a join waits for the code fingerprint at most
	 * (milliseconds).
	 */
	static final long FINGERPRINT_WAIT_MS = Long.getLong("org.daldaren.db.query.fingerprintWaitMs", 15000);

	/** TEST ONLY: runs in {@link #writePartition} after the first partition of a save has been written. */
	static volatile Runnable afterFirstPartitionForTests;
	/** TEST ONLY: runs in {@link #save()} after the partitions are written, before the INDEX is written. */
	static volatile Runnable afterPartitionsForTests;
	/** TEST ONLY: runs in {@link #save()} right before the STAMP write. */
	static volatile Runnable beforeStampWriteForTests;
	/** TEST ONLY: runs in {@link #save()} after the STAMP write, before the purge recheck. */
	static volatile Runnable afterStampWriteForTests;
	/** TEST ONLY: runs in a purge's count right after its first STAMP deletion. */
	static volatile Runnable afterFirstStampDeleteForTests;
	/** TEST ONLY: runs in {@link #adopt} and {@link #copyPrevious} before the staging directory is renamed into place. */
	static volatile Runnable adoptBetweenRenamesForTests;
	/** The suffix of the staging directory, renamed into place only once complete. */
	static final String ADOPTING = ".adopting";
	/** TEST ONLY: never copy the store of the previous database UUID. */
	static volatile boolean noCopyForTests;

	private final AtomicLong purges = new AtomicLong();

	private final QueryProcessor processor;
	private final QueryCaches caches;

	private volatile boolean persistOn = "true".equals(System.getProperty("org.daldaren.db.persistQueries"));
	/**
	 * Until connect supplies a source, the head reads as unknown, and a save writes no STAMP.
	 */
	private volatile LongSupplier head = () -> Long.MIN_VALUE;

	/** The STAMP of the valid store read at connect. */
	private volatile QueryStamp connectStamp;
	private volatile boolean lease;
	private volatile boolean loadsOff;
	/**
	 * Whether the store was discarded or the lease cleared in this session:
	 * a save then need not match the fingerprint of the connect STAMP.
	 */
	private volatile boolean discardRan;
	private volatile boolean joined;
	private final Consumer<QueryFingerprint.Snapshot> fingerprintListener = this::fingerprintResolved;

	/** File cache ids currently being saved: concurrent loads keep them out. */
	private final TLongHashSet saving = new TLongHashSet();

	/** Domains named by the files this session wrote: listed in every INDEX it builds. */
	private final Set<QueryReliance.DomainKey> namedDomains = new HashSet<>();
	/** Partitions of this save that were kept unchanged. */
	private int keptNow;
	private int saveNumber;
	private QueryReliance.SetMapper mapper;
	/** File cache ids written by this save (under {@link #saveNumber}), in write order. */
	private final List<Long> writtenNow = new ArrayList<>();
	private boolean overflowNow;
	/** Whether the partition just written was the first one of this save. */
	private boolean firstPartitionNow;

	/** The writes count and event sequence when this session last wrote a STAMP, or -1: closing keeps the STAMP only if neither moved since. */
	private volatile long stampWrites = -1;
	private volatile long stampSeq = -1;

	QueryPersistence(QueryProcessor processor) {
		this.processor = processor;
		this.caches = processor.caches;
	}

	File dir() {
		return processor.getQueryData2Directory();
	}

	// -------------------------------------------------------------------------
	// Purge gate
	// -------------------------------------------------------------------------

	/** Ids of the clusters whose query data a purge removed, waiting to be tombstoned in the INDEX of the next save. */
	private final ConcurrentLinkedQueue<long[]> purgedPending = new ConcurrentLinkedQueue<>();

	/** TEST ONLY: makes every purge's removal from then on fail. */
	static volatile boolean purgeFailsForTests;

	private volatile boolean purgeFailed;

	/** The rest of this session saves no queries. */
	void purgeFailed() {
		purgeFailed = true;
	}

	/**
	 * Removes the query data of clusters a purge dropped and counts the purge.
	 * The STAMP is deleted first, so a crash leaves no STAMP naming removed
	 * files; the dropped ids are tombstoned in the INDEX of the next save. Any
	 * failure ends saving for this session.
	 */
	void purged(long[] clusterIds) {
		File dir;
		try {
			dir = dir();
		} catch (RuntimeException e) {
			return; // no database open: there are no files to remove
		}
		if (dir == null || clusterIds.length == 0) return;
		QueryRelianceStats.Counter.PURGED_CLUSTERS.add(clusterIds.length);
		try {
			// The STAMP goes before any file, so a crash part-way never leaves a STAMP that
			// vouches for partitions already removed.
			if (!QueryStamp.delete(dir))
				throw new IOException("the STAMP could not be deleted");
			var after = afterFirstStampDeleteForTests;
			if (after != null) after.run();
			// A copy is queued, so later changes to the caller's array cannot alter what the next
			// save tombstones.
			purgedPending.add(clusterIds.clone());
			// A save compares this count before and after its STAMP write. Bumping it after the
			// deletion is what makes a racing save give up its STAMP.
			purges.incrementAndGet();
			// a save finishing between the first deletion and the count may have written the STAMP again
			if (!QueryStamp.delete(dir))
				LOGGER.warn("The STAMP of {} could not be deleted again after a purge's count: a save racing it may leave one", dir);
			if (purgeFailsForTests) throw new IOException("purgeFailsForTests");
			// Each dropped cluster has two partition files, cache ids id << 1 and id << 1 | 1.
			// Cluster 5, for example, owns files 10 and 11.
			for (long id : clusterIds)
				for (long p = 0; p < 2; ++p) Files.deleteIfExists(new File(dir, QueryData2.fileName(id << 1 | p)).toPath());
		} catch (IOException | RuntimeException e) {
			QueryRelianceStats.Counter.PURGE_FAILED.inc();
			purgeFailed = true;
			LOGGER.warn("The query data of clusters a purge dropped could not be removed from {}: this session saves no queries", dir, e);
		}
	}

	/**
	 * A purge committed, but a holder of its dropped clusters failed to drop
	 * them: the STAMP is deleted and this session saves no queries.
	 */
	void purgeIncomplete() {
		File dir = null;
		try {
			dir = dir();
			if (dir != null && !QueryStamp.delete(dir)) LOGGER.warn("The STAMP of {} could not be deleted after a purge whose holders are stale", dir);
			var after = afterFirstStampDeleteForTests;
			if (after != null) after.run();
		} catch (RuntimeException e) {}
		// The count moves even when the directory is unavailable, so a save in progress still sees
		// that a purge happened.
		purges.incrementAndGet();
		// a save finishing between the deletion and the count may have written the STAMP again
		if (dir != null && !QueryStamp.delete(dir)) LOGGER.warn("The STAMP of {} could not be deleted again after a purge whose holders are stale", dir);
		QueryRelianceStats.Counter.PURGE_FAILED.inc();
		purgeFailed = true;
		LOGGER.warn("A purge committed, but a holder of its dropped clusters failed to drop them: this session saves no queries");
	}

	/**
	 * Tombstones the rows of the clusters queued by purges in the current
	 * INDEX, emptying the queue.
	 */
	private void tombstonePurged(QueryReliance r) {
		if (purgedPending.isEmpty()) return;
		synchronized (caches) {
			QueryIndex idx = r.index();
			long[] ids;
			while ((ids = purgedPending.poll()) != null) {
				// The queue is drained even without an INDEX, so stale ids never reach a later
				// save.
				if (idx == null) continue;
				for (long id : ids)
					for (long p = 0; p < 2; ++p) {
						QueryIndex.Row row = idx.files.get(id << 1 | p);
						if (row != null) row.tombstoned = true;
					}
			}
		}
	}

	// -------------------------------------------------------------------------
	// Connect and open
	// -------------------------------------------------------------------------

	boolean persistOn() {
		return persistOn;
	}

	boolean lease() {
		return lease;
	}

	/**
	 * Checks the persisted store at connect: it is kept when the STAMP, the
	 * database's identity, the session and the INDEX all allow it, and
	 * discarded otherwise.
	 *
	 * @param discardCaches what the session opened that discards the caches,
	 *            or {@code null}
	 * @param persist whether the session persists queries
	 * @param headSource the source of the database head, or {@code null} to
	 *            keep the current one
	 */
	void connect(String discardCaches, boolean persist, LongSupplier headSource) {
		persistOn = persist;
		if (headSource != null) head = headSource;
		QueryReliance r = processor.reliance;
		try { processor.removeLegacyQueryData(); }
		catch (Throwable t) { LOGGER.warn("Could not remove the legacy query data", t); }
		try { adoptFlatStore(discardCaches, persist); }
		catch (Throwable t) { LOGGER.warn("The flat query store could not be adopted or discarded", t); }
		File dir = dir();

		Checked checked = check(dir, discardCaches, persist);
		String reason = checked.reason;
		QueryStamp stamp = checked.stamp;
		QueryIndex index = checked.index;

		// the STAMP of a kept store is deleted: the next save writes a new one
		try {
			// A kept store loses its STAMP right away. Until this session saves again, a crash
			// leaves no STAMP for files it may change. If the deletion fails, the store is
			// discarded.
			if (reason == null && !QueryStamp.delete(dir)) reason = "the STAMP could not be deleted";
		} catch (Throwable t) {
			reason = "reading it failed (" + t + ")";
		}
		if (reason != null) {
			// The reliance is seeded with an empty INDEX before the discard, so no row of the
			// discarded files can be looked up.
			if (r != null) r.seedFromIndex(new QueryIndex());
			discard(reason);
			QueryRelianceStats.Counter.CONNECT_DISCARDS.inc();
		} else {
			connectStamp = stamp;
			int contradictions = r != null ? r.seedFromIndex(index) : 0;
			lease = true;
			QueryRelianceStats.Counter.CONNECT_VALID.inc();
			LOGGER.info("The persisted query caches of {} are valid: {} files listed, {} clusters seeded immutable{}.",
				dir, index.listed().size(), index.trueSet.size(),
				contradictions > 0 ? ", " + contradictions + " seeds contradicted (no file is used)" : "");
			// the lease depends on the code fingerprint, which may not be known yet
			QueryFingerprint.onResolved(fingerprintListener);
		}
		// a leftover .trash is purged again in the background
		if (QueryDataDirs.trash(processor.workspace()).isDirectory()) QueryDataDirs.purgeTrashInBackground(processor.workspace());
	}

	/** What the connect checks read off the disk. */
	private static final class Checked {
		String reason;
		QueryStamp stamp;
		QueryIndex index;
	}

	/**
	 * The connect checks with their reads: a {@code null} reason when the
	 * store is valid. The files are not touched.
	 */
	private Checked check(File dir, String discardCaches, boolean persist) {
		Checked c = new Checked();
		try {
			if (dir.exists()) try {
				c.stamp = QueryStamp.read(dir);
			} catch (IOException e) {
				c.reason = "the STAMP is damaged or unreadable (" + e.getMessage() + ")";
			}
			if (c.reason == null)
				c.reason = QueryStamp.connectCheck(c.stamp, processor.getLineage(), processor.getHeadAtConnect(), 4);
			if (c.reason == null && !processor.persistenceIdentityKnown())
				c.reason = "the database's identity is unknown";
			if (c.reason == null && discardCaches != null)
				c.reason = "the session opened " + discardCaches;
			if (c.reason == null && !persist)
				c.reason = "queries are not persisted in this session";
			if (c.reason == null) {
				// the STAMP names the INDEX by its checksum
				byte[] bytes = QueryIndex.readBytes(dir);
				if (bytes == null) c.reason = "no INDEX";
				else if (QueryData2.trailerCrc(bytes) != c.stamp.indexCrc) c.reason = "the INDEX is not the one the STAMP names";
				else c.index = QueryIndex.decode(bytes);
			}
		} catch (Throwable t) {
			// anything unexpected starts cold
			c.reason = "reading it failed (" + t + ")";
		}
		return c;
	}

	/**
	 * Copies the store of the database's previous UUID into this database's
	 * store when it has none, and adopts the flat store into it when that is
	 * valid, or discards the flat store otherwise.
	 */
	private void adoptFlatStore(String discardCaches, boolean persist) {
		String uuid = processor.getDatabaseUUID();
		if (uuid == null) return;
		File workspace = processor.workspace();
		File root = QueryDataDirs.queryData2(workspace);
		File store = dir();
		File staging = new File(root, uuid + ADOPTING);
		if (staging.exists()) {
			// an adoption or copy that stopped part-way
			if (QueryDataDirs.moveToTrash(workspace, staging)) LOGGER.info("Discarded {}: an adoption into {} stopped part-way", staging, uuid);
			else QueryStamp.delete(staging);
		}
		String previous = processor.getPreviousDatabaseUUID();
		// UUIDs are compared without regard to case. The copy happens only into a missing store,
		// and only for a session that persists and discards nothing.
		if (previous != null && !previous.equalsIgnoreCase(uuid) && !store.exists()
				&& persist && discardCaches == null && !noCopyForTests) {
			File old = QueryDataDirs.queryData2(workspace, previous);
			if (old.isDirectory()) copyPrevious(workspace, old, staging, store, previous, uuid);
		}
		if (QueryDataDirs.flatFiles(workspace).length > 0) {
			// The flat files sit in the root, so the root is checked as the store. A database that
			// already has its own store always discards them.
			String reason = store.exists()
				? "this database already has its store"
				: check(root, discardCaches, persist).reason;
			if (reason == null) adopt(workspace, root, staging, store, uuid);
			else {
				QueryDataDirs.discardFlat(workspace, reason);
				QueryRelianceStats.Counter.CONNECT_ADOPT_DISCARDS.inc();
				LOGGER.info("The flat query store was discarded, not adopted into {}: {}", uuid, reason);
			}
		}
		logOtherStores(workspace, uuid);
	}

	/**
	 * Copies the store of the previous UUID, STAMP last, into a staging
	 * directory that is renamed into place once complete.
	 */
	private void copyPrevious(File workspace, File old, File staging, File store, String previous, String uuid) {
		long start = System.nanoTime();
		int files = 0;
		long bytes = 0;
		try {
			if (!staging.mkdir()) throw new IOException("could not create " + staging);
			File[] all = old.listFiles(File::isFile);
			if (all == null) throw new IOException("could not list " + old);
			File stamp = null;
			for (File f : all) {
				// The STAMP is held back and copied last, so a staged copy that stops part-way has
				// no STAMP and cannot pass as a whole store.
				if (f.getName().equals("STAMP")) stamp = f; // last, for a whole store
				else {
					Files.copy(f.toPath(), new File(staging, f.getName()).toPath());
					files++;
					bytes += f.length();
				}
			}
			if (stamp != null) {
				Files.copy(stamp.toPath(), new File(staging, "STAMP").toPath());
				files++;
				bytes += stamp.length();
			}
			{ var between = adoptBetweenRenamesForTests; if (between != null) between.run(); }
			if (!QueryDataDirs.moveWithRetries(staging.toPath(), store.toPath()))
				throw new IOException("could not rename " + staging + " to " + store);
			QueryRelianceStats.Counter.CONNECT_ADOPT_COPIES.inc();
			LOGGER.info("Copied {} files ({} MB) of the query store of {} into {} in {} ms",
				files, bytes >> 20, previous, uuid, (System.nanoTime() - start) / 1000000);
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("The query store of {} could not be copied into {} ({} files copied): this start is cold", previous, uuid, files, e);
			// The STAMP is deleted before the staging directory is trashed, so whatever survives a
			// failed trash move is never read as valid.
			QueryStamp.delete(staging);
			if (staging.exists()) QueryDataDirs.moveToTrash(workspace, staging);
		}
	}

	/**
	 * Moves the files of the flat store into a staging directory and renames
	 * that into this database's store: a crash between the two leaves a
	 * directory only under the staged name, which the next connect discards.
	 */
	private void adopt(File workspace, File root, File staging, File store, String uuid) {
		int moved = 0;
		try {
			if (!staging.mkdir()) throw new IOException("could not create " + staging);
			File stamp = new File(root, "STAMP");
			// The STAMP leaves the flat store first. A crash after this point leaves flat files
			// without a STAMP, which the next connect's check refuses rather than adopts.
			if (!QueryDataDirs.moveWithRetries(stamp.toPath(), new File(staging, "STAMP").toPath()))
				throw new IOException("could not move " + stamp);
			moved++;
			for (File f : QueryDataDirs.flatFiles(workspace))
				if (!QueryDataDirs.moveWithRetries(f.toPath(), new File(staging, f.getName()).toPath()))
					throw new IOException("could not move " + f);
				else moved++;
			{ var between = adoptBetweenRenamesForTests; if (between != null) between.run(); }
			if (!QueryDataDirs.moveWithRetries(staging.toPath(), store.toPath()))
				throw new IOException("could not rename " + staging + " to " + store);
			QueryRelianceStats.Counter.CONNECT_ADOPTED.inc();
			LOGGER.info("Adopted {} files of the flat query store into {}", moved, uuid);
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("The flat query store could not be adopted into {} ({} files moved): this start is cold", uuid, moved, e);
			QueryStamp.delete(staging);
			// A failed adoption discards the flat store, so the next connect cannot try it again
			// on a half-moved store.
			QueryDataDirs.discardFlat(workspace, "an adoption failed");
			if (staging.exists()) QueryDataDirs.moveToTrash(workspace, staging);
			QueryRelianceStats.Counter.CONNECT_ADOPT_DISCARDS.inc();
		}
	}

	private static void logOtherStores(File workspace, String uuid) {
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (File s : QueryDataDirs.stores(workspace)) {
			if (s.getName().equalsIgnoreCase(uuid)) continue;
			long bytes = 0;
			File[] fs = s.listFiles(File::isFile);
			if (fs != null) for (File f : fs) bytes += f.length();
			File stamp = new File(s, "STAMP");
			// The size is in whole megabytes, truncated: 3 145 728 bytes gives 3 MB.
			b.append(n++ == 0 ? "" : ", ").append(s.getName()).append(' ').append(bytes >> 20).append(" MB, ")
				.append(stamp.isFile() ? "STAMP " + Instant.ofEpochMilli(stamp.lastModified()) : "no STAMP");
		}
		if (n > 0) LOGGER.info("The query stores of {} other databases are kept in {}: {}", n, QueryDataDirs.queryData2(workspace), b);
	}

	private void discard(String reason) {
		lease = false;
		discardRan = true;
		try {
			QueryDataDirs.Outcome outcome = processor.discardQueryData2(reason);
			if (outcome == QueryDataDirs.Outcome.NOTHING)
				LOGGER.info("No persisted query caches to load: {}.", reason);
		} catch (Throwable t) {
			// could not discard the files: nothing is loaded from them
			processor.queryData2LoadsOff = true;
			LOGGER.warn("Could not discard {} ({}): nothing is loaded from it this session", dir(), reason, t);
		}
	}

	/**
	 * Called when the code fingerprint is resolved. A known digest matching
	 * the connect STAMP keeps the lease; anything else ends it, stops loads
	 * and tombstones the files inherited from earlier sessions.
	 */
	void fingerprintResolved(QueryFingerprint.Snapshot s) {
		QueryStamp stamp = connectStamp;
		// This is a cheap check without the lock. The check below repeats it under the lock, so only
		// one caller ends the lease and counts it.
		if (!lease || stamp == null) return; // no load depends on the fingerprint
		if (s.isKnown() && stamp.fingerprintMatches(s.digest())) return;
		QueryReliance r = processor.reliance;
		synchronized (caches) {
			if (!lease) return;
			lease = false;
			loadsOff = true;
			discardRan = true;
			QueryIndex idx = r != null ? r.index() : null;
			// Rows with writtenBySave 0 came from earlier sessions. Rows this session wrote do not
			// depend on the connect STAMP and stay listed.
			if (idx != null) for (QueryIndex.Row row : idx.files.values()) if (row.writtenBySave == 0) row.tombstoned = true;
		}
		QueryRelianceStats.Counter.FINGERPRINT_LATE_CLEARS.inc();
		LOGGER.warn("The code fingerprint is {}, not the one the persisted query caches were saved with: none of them is loaded, and the next save lists only its own files.",
			s.isKnown() ? "another" : s.toString());
	}

	// -------------------------------------------------------------------------
	// Load
	// -------------------------------------------------------------------------

	/**
	 * Waits once per session for a still unknown fingerprint while the lease
	 * stands, unless the caller holds the lock of the caches.
	 */
	void joinFingerprint() {
		// A caller holding the lock of the caches never waits. It also leaves joined unset, so a
		// later call from outside the lock may still wait.
		if (Thread.holdsLock(caches)) return;
		if (!joined && lease && QueryFingerprint.state().state == QueryFingerprint.State.UNKNOWN) {
			QueryRelianceStats.Counter.FINGERPRINT_JOINS.inc();
			QueryFingerprint.Snapshot s = QueryFingerprint.await(caches, FINGERPRINT_WAIT_MS);
			// The flag is set even when the wait timed out, so a session waits at most once.
			joined = true;
			if (s.state != QueryFingerprint.State.UNKNOWN) fingerprintResolved(s);
		}
	}

	/** Offers a cache partition for loading from its persisted file. */
	Load load(QueryCacheBase cache, int cacheKey) {
		QueryReliance r = processor.reliance;
		if (r == null) return Load.NONE;
		if (r.filesRefused() || loadsOff || processor.queryData2LoadsOff) return Load.NONE;
		int clusterKey = cacheKey >> 1;
		ClusteringSupportImpl clustering = caches.clusteringSupport;
		long clusterId = clustering.clusterIdByClusterKeyNoThrow(clusterKey);
		// A non-positive id means the cluster key does not resolve. Nothing is loaded for it, and
		// nothing is tombstoned.
		if (clusterId <= 0) return Load.NONE;
		// The cache id packs the cluster id and the partition bit: cache key 7 gives cluster key 3
		// and bit 1, and cluster id 40 then gives cache id 81. Every cluster owns exactly two
		// partitions and two files.
		long cacheId = clusterId << 1 | (cacheKey & 1);
		if (saving.contains(cacheId)) {
			// the partition is recreated while this save writes it
			QueryRelianceStats.Counter.SAVE_PARTITIONS_RECREATED.inc();
			return Load.KEEP_OUT;
		}
		QueryIndex idx = r.index();
		QueryIndex.Row row = idx != null ? idx.files.get(cacheId) : null;
		if (row == null || row.tombstoned) return Load.NONE;
		// A listed cluster that the database no longer has is tombstoned, so later offers stop at
		// the row check.
		if (!clustering.clusterInDatabase(clusterId)) {
			row.tombstoned = true;
			QueryRelianceStats.Counter.FILE_REFUSED_CLUSTER_MISSING.inc();
			return Load.NONE;
		}
		// a file of this session loads only once its save committed; an
		// inherited file only under the lease and a matching fingerprint
		if (row.writtenBySave != 0) {
			if (!row.committed) return Load.NONE;
		} else {
			if (!lease) return Load.NONE;
			QueryStamp stamp = connectStamp;
			QueryFingerprint.Snapshot s = QueryFingerprint.state();
			if (stamp == null || !s.isKnown() || !stamp.fingerprintMatches(s.digest())) return Load.NONE;
		}
		if (allStale(r, idx, row)) {
			QueryRelianceStats.Counter.LOAD_ALL_STALE.inc();
			return Load.NONE;
		}
		if (clustering.clusterHasVirtualStatements(clusterKey)) return Load.NONE;
		if (r.skipsLoad(clusterKey)) {
			QueryRelianceStats.Counter.LAZY_LOAD_SKIPPED.inc();
			return Load.KEEP_OUT;
		}
		File f = new File(dir(), QueryData2.fileName(cacheId));
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(f.toPath());
		} catch (NoSuchFileException e) {
			row.tombstoned = true;
			QueryRelianceStats.Counter.FILE_REFUSED_VANISHED.inc();
			return Load.NONE;
		} catch (IOException e) {
			// a read failure does not refuse the file: the next offer tries again
			QueryRelianceStats.Counter.LOAD_IO_FAILED.inc();
			QueryLoadCounters.partitionRefused();
			LOGGER.warn("Could not read the persisted query cache {}; did not load it", f, e);
			return Load.KEEP_OUT;
		}
		try {
			// a file that is not the one the INDEX lists is refused before anything is installed
			if (bytes.length != row.length || QueryData2.trailerCrc(bytes) != row.crc)
				throw new QueryData2.FormatException("not as the INDEX lists it");
			QueryDataFile.Header h = QueryDataFile.readHeader(bytes);
			if (h.cacheId != cacheId)
				throw new QueryData2.FormatException("holds cache " + Long.toUnsignedString(h.cacheId));
			// TEST ONLY: a partition skipped whole
			if (TEST_SKIP != null) {
				List<long[]> l = testSkips().get(cacheId);
				// Only the single whole-cache entry, the range from 0 to Long.MAX_VALUE, skips a
				// partition entirely. Narrower ranges skip records inside restore.
				if (l != null && l.size() == 1 && l.get(0)[0] == 0 && l.get(0)[1] == Long.MAX_VALUE) {
					if (TEST_LOAD_LOG != null) testLogLoad(cacheId, -1, -1);
					return Load.NONE;
				}
			}
			// A partial install marks the cache dirty. keepsFile then refuses it, and the next
			// save rewrites the file instead of keeping one that does not match the cache.
			if (!restore(r, h, bytes, clusterKey)) cache.markDirty();
			// keepsFile compares this row by identity with the row the INDEX holds when the
			// partition is saved.
			cache.loadedRow = row;
			QueryLoadCounters.partitionLoaded(bytes.length);
			return Load.LOADED;
		} catch (VirtualMachineError e) {
			throw e;
		} catch (Throwable t) {
			row.tombstoned = true;
			QueryRelianceStats.Counter.LOAD_TOMBSTONED.inc();
			QueryLoadCounters.partitionRefused();
			LOGGER.warn("Did not load the persisted query cache {}: {}", f, t.toString());
			return Load.REPLACE;
		}
	}

	/**
	 * Whether no record of the file can load: it has none, or it has no empty
	 * domain set and a domain of its intersection has moved from the epoch
	 * the INDEX lists.
	 */
	private static boolean allStale(QueryReliance r, QueryIndex idx, QueryIndex.Row row) {
		// A row with no entries can load nothing.
		if (row.entries == 0) return true;
		// A record whose domain set is empty depends on no domain, so no epoch change can make the
		// whole file stale.
		if (row.emptySetCount > 0) return false;
		for (int i = 0; i < row.intersectionDomains.length; ++i) {
			QueryIndex.Domain d = idx.domains.get(row.intersectionDomains[i]);
			// The row stores domain indices into the INDEX. The epoch listed at save time must
			// equal the current one, or every record is stale.
			if (r.epochOf(new QueryReliance.DomainKey(d.kind, d.id)) != row.intersectionEpochs[i]) return true;
		}
		return false;
	}

	/** Installs the records whose domain sets are not stale; returns whether every record of the file was installed. */
	private boolean restore(QueryReliance r, QueryDataFile.Header h, byte[] bytes, int ownClusterKey) throws IOException {
		QueryDeserializerImpl qd = new QueryDeserializerImpl(processor, bytes);
		qd.setUp(h, ownClusterKey);

		QueryReliance.DomainKey[] fileDomains = new QueryReliance.DomainKey[h.domains.size()];
		for (int i = 0; i < fileDomains.length; ++i) {
			QueryDataFile.DomainRef d = h.domains.get(i);
			fileDomains[i] = new QueryReliance.DomainKey(d.kind, d.id);
		}
		if (!r.restoredFileDomains(fileDomains)) {
			QueryRelianceStats.Counter.LOAD_RECORDS_STALE.add(h.count);
			// A file whose domains are refused installs nothing. It still counts as fully
			// installed only when it held no records.
			return h.count == 0;
		}
		// The bits of the file as a whole are or-ed into every set's bits below.
		int fileBits = r.restoredBits(ownClusterKey, qd.referencedClusterKeys());
		// a set is stale when one of its domains moved from the epoch the file names
		int[] setBits = new int[h.sets.size()];
		QueryDataFile.StaleSets stale = (header, s) -> {
			QueryDataFile.DomainSet set = header.sets.get(s);
			QueryReliance.DomainKey[] keys = new QueryReliance.DomainKey[set.size()];
			for (int k = 0; k < keys.length; ++k) {
				QueryDataFile.DomainRef fileDomain = header.domains.get(set.domain(k));
				keys[k] = fileDomains[set.domain(k)];
				if (r.epochOf(keys[k]) != fileDomain.epoch) return true;
			}
			boolean scl = (set.flags & QueryDataFile.SET_SCL) != 0;
			if (scl && !r.restoresSclReader()) return true;
			int bits = r.restoredSetBits(keys, scl);
			// -1 means the reliance refuses this set, and its records are skipped as stale.
			if (bits == -1) return true;
			setBits[s] = bits | fileBits;
			return false;
		};
		final int[] installed = {0};
		// TEST ONLY: the number of records skipped by the skip list
		final int[] testSkippedCount = {0};
		QueryDataFile.Result result = QueryDataFile.readRecords(bytes, h, stale, (recHeader, set, factory, recordBytes, keyOffset, end) -> {
			QueryFactory qf = qd.factory(factory);
			// A record with an unknown factory is not installed. installed then falls short of
			// h.count, and the cache ends up dirty.
			if (qf == null) return;
			if (TEST_SKIP != null && testSkipped(h.cacheId, keyOffset)) { testSkippedCount[0]++; return; }
			qd.seek(keyOffset);
			qd.setRestoredBits(setBits[set]);
			try {
				qf.readEntry(qd);
			} catch (DatabaseException e) {
				LOGGER.error("Error while deserializing a persisted query", e);
				// A record that fails to deserialize is dropped alone. The file is kept and the
				// cache becomes dirty.
				return;
			}
			// a record read to other than its end fails the whole file
			if (qd.position() != end) throw new QueryData2.FormatException("qd2: a record read " + (qd.position() - keyOffset) + " bytes of " + (end - keyOffset));
			++installed[0];
		});
		QueryRelianceStats.Counter.LOAD_RECORDS_RESTORED.add(result.restored);
		QueryRelianceStats.Counter.LOAD_RECORDS_STALE.add(result.skipped);
		if (TEST_LOAD_LOG != null) testLogLoad(h.cacheId, result.restored, testSkippedCount[0]);

		return installed[0] == h.count;
	}

	// -------------------------------------------------------------------------
	// Save
	// -------------------------------------------------------------------------

	/**
	 * Marks the partition about to be written as being saved: loads of it are
	 * kept out until {@link #writePartition} returns. {@code -1} when its id
	 * cannot be resolved.
	 */
	long beginPartition(QueryCacheBase base) {
		long cacheId;
		try {
			cacheId = base.cacheId();
		} catch (Throwable e) {
			// An unresolvable id is never added to saving, so nothing has to be removed for it
			// later.
			return -1;
		}
		saving.add(cacheId);
		return cacheId;
	}

	/** Writes one partition file. @param cacheId from {@link #beginPartition} */
	int writePartition(QueryCacheBase base, long cacheId) throws IOException {
		try {
			return writePartitionFile(base, cacheId);
		} finally {
			// The id is removed in a finally, so a failed write does not keep loads out of the
			// partition for the rest of the session.
			synchronized (caches) { saving.remove(cacheId); }
			if (firstPartitionNow) { firstPartitionNow = false; Runnable hook = afterFirstPartitionForTests; if (hook != null) hook.run(); }
		}
	}

	private int writePartitionFile(QueryCacheBase base, long cacheId) throws IOException {
		QueryReliance r = processor.reliance;
		QueryReliance.SetMapper m = mapper;
		int clusterKey = base.cacheKey >> 1;
		// The mapper exists only while save() runs swap. Outside that, or for cluster key 0,
		// nothing is written.
		if (r == null || m == null || clusterKey == 0) return 0;
		// A partition that may no longer be saved also loses its old row, so the INDEX stops
		// listing the file it had.
		if (!caches.isImmutableForSave(clusterKey) || caches.clusteringSupport.clusterHasVirtualStatements(clusterKey)) {
			tombstone(r, cacheId);
			return 0;
		}
		if (keepsFile(r, base, cacheId)) return 0;
		int root = processor.rootLibraryForSave;
		// phase 1: decide every entry and collect the domain keys of the kept ones
		List<CacheEntryBase<?>> kept = new ArrayList<>();
		List<QueryReliance.PersistedSet> sets = new ArrayList<>();
		// Insertion order fixes each domain's index in the file, in the order first seen across
		// the kept entries.
		LinkedHashSet<QueryReliance.DomainKey> keys = new LinkedHashSet<>();
		for (CacheEntry<?> entry : base.getRootList()) {
			CacheEntryBase<?> e = (CacheEntryBase<?>) entry;
			int relies = e.relies();
			QueryRelianceStats.Counter skip = QueryCacheBase.saveSkip(e, e.hasReadyValue(), relies, root);
			if (skip != null) { QueryRelianceStats.saved(skip, e); continue; }
			QueryReliance.PersistedSet ps = m.map(relies);
			if (ps == null) {
				QueryRelianceStats.saved(QueryRelianceStats.Counter.SAVE_SKIP_UNMAPPED, e);
				continue;
			}
			kept.add(e);
			sets.add(ps);
			for (QueryReliance.DomainKey k : ps.domains) keys.add(k);
		}
		if (kept.isEmpty()) {
			tombstone(r, cacheId);
			return 0;
		}
		QueryReliance.DomainKey[] keyArray = keys.toArray(new QueryReliance.DomainKey[keys.size()]);

		// phase 2: each domain once, then every record naming its domains by index
		long[] epochs = r.epochVector(keyArray);
		QueryDataFile.Writer w = new QueryDataFile.Writer(cacheId);
		Map<QueryReliance.DomainKey, Integer> fileIndex = new HashMap<>();
		for (int i = 0; i < keyArray.length; ++i)
			fileIndex.put(keyArray[i], w.domain(keyArray[i].kind, keyArray[i].id, epochs[i]));
		QuerySerializerImpl serializer = new QuerySerializerImpl(processor, cacheId, true);
		int count = 0;
		// only the first query failing to serialize is logged
		int failed = 0;
		for (int i = 0; i < kept.size(); ++i) {
			CacheEntryBase<?> e = kept.get(i);
			QueryReliance.PersistedSet ps = sets.get(i);
			int[] indices = new int[ps.domains.length];
			for (int j = 0; j < indices.length; ++j) indices[j] = fileIndex.get(ps.domains[j]);
			int set = w.set(ps.scl ? QueryDataFile.SET_SCL : 0, indices);
			try {
				w.add(serializer, e, set);
				++count;
				if (e instanceof OrderedSet) w.flag(QueryIndex.FLAG_HAS_ORDEREDSET);
				QueryRelianceStats.saved(QueryRelianceStats.Counter.SAVE_KEPT, e);
			} catch (QueryData2.OverflowException x) {
				// past the format's limits: write nothing of the partition
				overflowNow = true;
				QueryRelianceStats.Counter.SAVE_OVERFLOWS.inc();
				tombstone(r, cacheId);
				return 0;
			} catch (RuntimeException rte) {
				QueryRelianceStats.saved(QueryRelianceStats.Counter.SAVE_SKIP_ERROR, e);
				if (failed++ == 0)
					LOGGER.warn("Did not save a query of cache {}: {}", cacheId, rte.toString());
			}
		}
		if (count == 0) {
			tombstone(r, cacheId);
			return 0;
		}

		w.tablesFrom(serializer);
		byte[] bytes;
		try {
			bytes = w.write(dir());
		} catch (QueryData2.OverflowException x) {
			// past the format's limits: write nothing of the partition
			overflowNow = true;
			QueryRelianceStats.Counter.SAVE_OVERFLOWS.inc();
			tombstone(r, cacheId);
			return 0;
		} catch (IOException io) {
			// The old row is tombstoned before rethrowing, so no load trusts it for a file whose
			// write failed.
			tombstone(r, cacheId);
			throw io;
		}

		QueryRelianceStats.Counter.SAVE_PARTITIONS_WRITTEN.inc();
		// This is true only for the first file written by this save. writePartition uses it to run
		// the test hook once.
		firstPartitionNow = writtenNow.isEmpty();
		writtenNow.add(cacheId);

		// the file's row, uncommitted until this save writes its STAMP
		int[] inter = w.intersection();
		List<QueryDataFile.DomainRef> fileDomains = w.domains();
		synchronized (caches) {
			QueryIndex idx = r.index();
			QueryIndex.Row row = new QueryIndex.Row(cacheId).describe(bytes);
			row.entries = count;
			row.flags = w.flags();
			row.emptySetCount = w.emptySetCount();
			int[] domains = new int[inter.length];
			long[] interEpochs = new long[inter.length];
			for (int i = 0; i < inter.length; ++i) {
				QueryDataFile.DomainRef d = fileDomains.get(inter[i]);
				domains[i] = idx.domain(d.kind, d.id, d.epoch);
				interEpochs[i] = d.epoch;
			}
			row.setIntersection(domains, interEpochs);
			// saveNumber is at least 1 here, since save() bumps it before swap. This keeps the row
			// apart from inherited ones.
			row.writtenBySave = saveNumber;
			row.committed = false;
			idx.files.put(cacheId, row);
			for (QueryReliance.DomainKey k : keyArray) namedDomains.add(k);
		}
		return count;
	}

	/** A clean partition still backed by the very row it was loaded from keeps its file. */
	private boolean keepsFile(QueryReliance r, QueryCacheBase base, long cacheId) {
		if (!KEEP_CLEAN) return false;
		if (base.dirty) return false;
		synchronized (caches) {
			QueryIndex.Row loaded = base.loadedRow;
			QueryIndex idx = r.index();
			QueryIndex.Row row = idx != null ? idx.files.get(cacheId) : null;
			// The partition keeps its file only while the INDEX still holds the very row object it
			// was loaded from, untombstoned.
			if (loaded == null || row != loaded || row.tombstoned) return false;
		}
		QueryRelianceStats.Counter.SAVE_PARTITIONS_UNCHANGED.inc();
		++keptNow;
		return true;
	}

	/** Tombstones the partition's row in the current INDEX, if it has one. */
	private void tombstone(QueryReliance r, long cacheId) {
		synchronized (caches) {
			QueryIndex idx = r.index();
			QueryIndex.Row row = idx != null ? idx.files.get(cacheId) : null;
			if (row != null) row.tombstoned = true;
		}
	}

	/**
	 * Saves the query caches: writes the partitions and the INDEX, and last
	 * the STAMP unless something vetoes it.
	 *
	 * @return why no STAMP was written, or {@code null}
	 */
	String save() throws IOException {
		long start = System.nanoTime();
		File dir = dir();
		QueryReliance r = processor.reliance;
		// no STAMP may stand while partitions are written
		if (!QueryStamp.delete(dir)) {
			QueryRelianceStats.Counter.STAMP_DELETE_FAILED.inc();
			LOGGER.warn("Could not delete the STAMP of {} before saving: did not save queries", dir);
			return skip("stampNotDeleted");
		}
		// Resetting this tells dispose to delete any STAMP unless this save writes a new one.
		stampWrites = -1;
		if (r.index() == null) r.seedFromIndex(new QueryIndex());
		// A purge that runs after this point makes the save give up its STAMP, at one of the two
		// comparisons with purgesAtStart below.
		long purgesAtStart = purges.get();
		tombstonePurged(r);
		if (purgeFailed) { LOGGER.warn("Did not save queries: a purge of this session could not remove the query data of the clusters it dropped."); return skip("purgeFailed"); }
		if (!persistOn) { LOGGER.info("Did not save queries: they are not persisted in this session."); return skip("persistOff"); }

		QueryProcessor.DrainPoint point = processor.drainForSave();
		long drained = System.nanoTime();
		QueryRelianceStats.Counter.SAVE_DRAIN_MS.add((drained - start) / 1_000_000);
		long headAfterDrain = readHead();
		int slots = r.slotCounter();
		// a save whose drain was skipped does not wait for the fingerprint
		QueryFingerprint.Snapshot fp = QueryFingerprint.await(null, point.skip == null ? FINGERPRINT_WAIT_MS : 0);
		if (fp.state != QueryFingerprint.State.UNKNOWN) fingerprintResolved(fp);

		// A fresh number gives this save's rows a writtenBySave that differs from every earlier
		// save and from inherited rows.
		saveNumber++;
		writtenNow.clear();
		keptNow = 0;
		overflowNow = false;
		firstPartitionNow = false;

		String veto = null;
		int written = 0;
		List<Long> listed = new ArrayList<>();
		int deleted = 0;
		String skip = null;
		boolean completed = false;
		try {
		veto = processor.saveVeto();
		// Checking isDirectory again covers another thread having created the directory between
		// the two calls.
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) LOGGER.warn("Could not create {}", dir);
		if (point.skip == null && veto == null) {
			processor.lastFilter = QueryRelianceStats.saveSnapshot();
			if (processor.rootLibraryForSave == 0) processor.rootLibraryForSave = processor.querySupport.getBuiltin("http:/");
			r.closeListing();
			synchronized (caches) { caches.applyReclassify(); }
			mapper = r.newSetMapper();
			try { written = caches.swap(0); } finally { mapper = null; }
			{ var after = afterPartitionsForTests; if (after != null) after.run(); }
		}
		r.drainArrivals();
		TIntArrayList contradicted = new TIntArrayList();
		// contradicted collects clusters that are immutable in the table but mutable when loaded.
		// They are left out of the TRUE set and veto the STAMP.
		int[] trueKeys = caches.clusteringSupport.immutableTrueKeys(contradicted);
		if (!contradicted.isEmpty()) {
			QueryRelianceStats.Counter.SAVE_CONTRADICTIONS.add(contradicted.size());
			LOGGER.warn("{} clusters read immutable in the table but mutable when loaded: left out of the saved TRUE set, and no STAMP is written", contradicted.size());
		}
		byte[] indexBytes = null;
		boolean overflow = overflowNow;
		TLongHashSet trueIds = new TLongHashSet();
		TIntArrayList trueSetKeys = new TIntArrayList();
		try {
			QueryIndex out = buildIndex(r, trueKeys, trueIds, trueSetKeys, listed);
			try {
				indexBytes = out.write(dir);
			} catch (QueryData2.OverflowException x) {
				overflow = true;
				QueryRelianceStats.Counter.SAVE_OVERFLOWS.inc();
				LOGGER.warn("The INDEX of {} is past its encoding: no STAMP ({})", dir, x.getMessage());
			}
		} catch (IOException io) {
			LOGGER.warn("Could not write the INDEX of {}: no STAMP", dir, io);
		}
		// Unlisted files are deleted even when no STAMP follows, since the INDEX just written no
		// longer lists them.
		deleted = deleteUnlisted(dir, listed);

		skip = point.skip;
		if (skip == null) skip = commitVeto(r, point, headAfterDrain, slots, overflow, !contradicted.isEmpty(), indexBytes);
		// A purge that ran while partitions were written makes the STAMP invalid.
		if (skip == null && purges.get() != purgesAtStart) skip = "purgeDuringSave";
		long headNow = readHead();
		// The STAMP records the head, so a head that moved after the drain would be vouched for
		// wrongly.
		if (skip == null && headNow != headAfterDrain) skip = "headMoved";
		if (skip == null) {
			QueryFingerprint.Snapshot s = QueryFingerprint.state();
			try {
				{ var before = beforeStampWriteForTests; if (before != null) before.run(); }
				// indexBytes is never null here: commitVeto returns indexFailed first.
				new QueryStamp(4, processor.getLineage().current(), headNow, s.digest(),
					QueryData2.trailerCrc(indexBytes)).write(dir);
				{ var after = afterStampWriteForTests; if (after != null) after.run(); }
			} catch (Throwable t) {
				LOGGER.warn("Could not write the STAMP of {}", dir, t);
				// A STAMP write that fails part-way may leave a damaged STAMP behind, so it is
				// deleted.
				QueryStamp.delete(dir);
				skip = "stampFailed";
			}
		}
		// a purge during the STAMP write outdates the STAMP
		if (skip == null && (purges.get() != purgesAtStart || purgeFailed)) {
			if (!QueryStamp.delete(dir)) LOGGER.warn("The STAMP of {} that a purge during the save outdated could not be deleted", dir);
			skip = "purgeDuringSave";
		}
		if (skip == null) {
			// the rows of this save's files commit with the STAMP
			int[] fileKeys = new int[writtenNow.size()];
			synchronized (caches) {
				QueryIndex idx = r.index();
				for (int i = 0; i < fileKeys.length; ++i) {
					long cacheId = writtenNow.get(i);
					// The unsigned shift undoes the cache id packing: 81 >>> 1 gives cluster 40,
					// and a high-bit id does not turn negative.
					fileKeys[i] = caches.clusteringSupport.clusterKeyByClusterId(cacheId >>> 1);
					QueryIndex.Row row = idx.files.get(cacheId);
					// Only rows of this save commit. A row replaced since by a later write keeps
					// its own number and is left alone.
					if (row != null && row.writtenBySave == saveNumber) row.committed = true;
				}
			}
			r.markSaved(trueSetKeys.toArray(), fileKeys);
			// dispose keeps the STAMP only if both of these values still match at close.
			stampWrites = processor.writesBegun();
			stampSeq = r.eventSeq();
			QueryRelianceStats.Counter.STAMP_WRITTEN.inc();
		} else skip(skip);
		completed = true;
		} finally {
			// Reaching here without completed means something threw. The reason is still counted
			// before the exception propagates.
			if (!completed) skip("saveFailed");
			// This always runs, so no row of a save without a STAMP stays loadable.
			tombstoneUncommitted(r);
		}

		long end = System.nanoTime();
		if (veto != null)
			LOGGER.warn("Did not save this session's queries: {}. A query that caught the failure may hold a wrong answer; the files of earlier sessions are kept as listed.", veto);
		LOGGER.info("Saved {} queries in {} files ({} unchanged files kept) in {} ms (drain {} ms, {}); INDEX lists {} files, {} unlisted files deleted; STAMP {}.",
			written, writtenNow.size(), keptNow,
			String.format("%.1f", 1e-6 * (end - start)),
			String.format("%.1f", 1e-6 * (drained - start)),
			point.skip == null ? "drained" : point.skip,
			listed.size(), deleted, skip == null ? "written" : "not written (" + skip + ")");
		// The list is cleared only after tombstoneUncommitted has read it.
		writtenNow.clear();
		return skip;
	}

	/**
	 * Tombstones the rows this save wrote that did not commit.
	 */
	private void tombstoneUncommitted(QueryReliance r) {
		try {
			int n = 0;
			synchronized (caches) {
				QueryIndex idx = r.index();
				if (idx != null) for (long cacheId : writtenNow) {
					QueryIndex.Row row = idx.files.get(cacheId);
					if (row != null && row.writtenBySave == saveNumber && !row.committed && !row.tombstoned) {
						row.tombstoned = true;
						++n;
					}
				}
			}
			QueryRelianceStats.Counter.SAVE_UNCOMMITTED_TOMBSTONED.add(n);
		} catch (RuntimeException e) {
			LOGGER.error("Tombstoning the uncommitted files of a save failed", e);
		}
	}

	private String skip(String reason) {
		QueryRelianceStats.stampSkipped(reason);
		return reason;
	}

	/**
	 * The head of the database, or {@link Long#MIN_VALUE} when it cannot be
	 * read.
	 */
	private long readHead() {
		try {
			return head.getAsLong();
		} catch (Throwable t) {
			// Long.MIN_VALUE is the marker commitVeto turns into headUnknown, and the default head
			// source returns it too.
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Builds the INDEX of this save: the TRUE set with its pins, the named
	 * domains, the owner classes and the files of the TRUE set's clusters.
	 * Every other row is tombstoned.
	 */
	private QueryIndex buildIndex(QueryReliance r, int[] trueKeys, TLongHashSet trueIds, TIntArrayList trueSetKeys, List<Long> listed) {
		ClusteringSupportImpl clustering = caches.clusteringSupport;
		Map<Long, QueryReliance.DomainKey> pins = new HashMap<>();
		for (int k : trueKeys) {
			long clusterId = clustering.clusterIdByClusterKeyNoThrow(k);
			if (clusterId > 0) {
				QueryReliance.DomainKey pin = r.pinFor(k);
				// A TRUE cluster with no pin is pinned to ALL_KEY.
				pins.put(clusterId, pin != null ? pin : QueryReliance.ALL_KEY);
				trueIds.add(clusterId);
				trueSetKeys.add(k);
			}
		}
		// seeded TRUE clusters that have not arrived in this session stay in the TRUE set
		Map<Long, QueryReliance.DomainKey> unarrived = r.unarrivedTrue();
		for (Map.Entry<Long, QueryReliance.DomainKey> e : unarrived.entrySet()) {
			// A cluster that arrived keeps the pin computed above, not the one from its seed.
			if (trueIds.contains(e.getKey())) continue;
			pins.put(e.getKey(), e.getValue());
			trueIds.add(e.getKey());
		}
		QueryRelianceStats.Counter.SEED_UNARRIVED_SAVED.add(unarrived.size());
		List<QueryReliance.DomainKey> epochKeys = r.epochKeys();
		long epochBase = r.nextEpochBase();
		synchronized (caches) {
			QueryIndex idx = r.index();
			QueryIndex out = new QueryIndex();
			out.epochBase = epochBase;
			// The sorted set and the sorted map fix the order in which domains are numbered and
			// TRUE ids are written.
			TreeSet<QueryReliance.DomainKey> named = new TreeSet<>(epochKeys);
			named.addAll(namedDomains);
			for (QueryReliance.DomainKey k : named) out.domain(k.kind, k.id, r.epochOf(k));
			for (Map.Entry<Long, QueryReliance.DomainKey> e : new TreeMap<>(pins).entrySet()) {
				QueryReliance.DomainKey k = e.getValue();
				out.trueSet.put(e.getKey(), out.domain(k.kind, k.id, r.epochOf(k)));
			}
			for (QueryIndex.OwnerClass oc : r.ownerClassRows(trueIds)) out.ownerClasses.put(oc.owner, oc);
			QueryRelianceStats.Counter.OWNER_CLASSES_SAVED.add(out.ownerClasses.size());
			boolean all = r.allAdvanced();
			for (QueryIndex.Row row : idx.files.values()) {
				if (row.tombstoned) continue;
				// A row is listed only if its cluster is in the TRUE set. When every domain has
				// advanced, every row is tombstoned.
				if (all || !trueIds.contains(row.cacheId >>> 1)) { row.tombstoned = true; continue; }
				// an uncommitted row of an earlier save is not listed
				if (row.writtenBySave != 0 && !row.committed && row.writtenBySave != saveNumber) { row.tombstoned = true; continue; }
				QueryIndex.Row copy = new QueryIndex.Row(row.cacheId);
				copy.length = row.length;
				copy.crc = row.crc;
				copy.entries = row.entries;
				copy.flags = row.flags;
				copy.emptySetCount = row.emptySetCount;
				int[] domains = new int[row.intersectionDomains.length];
				for (int i = 0; i < domains.length; ++i) {
					QueryIndex.Domain d = idx.domains.get(row.intersectionDomains[i]);
					// The domain is listed at its current epoch, but the row keeps the epoch it
					// was written at. allStale compares the two.
					domains[i] = out.domain(d.kind, d.id, r.epochOf(new QueryReliance.DomainKey(d.kind, d.id)));
				}
				copy.setIntersection(domains, row.intersectionEpochs);
				out.files.put(copy.cacheId, copy);
				listed.add(copy.cacheId);
			}
			return out;
		}
	}

	/** Deletes the temporary files and the .qd2 files the INDEX does not list; returns how many were deleted. */
	private int deleteUnlisted(File dir, List<Long> listed) {
		File[] files = dir.listFiles();
		if (files == null) return 0;
		TLongHashSet keep = new TLongHashSet();
		for (long id : listed) keep.add(id);
		int deleted = 0;
		for (File f : files) {
			String name = f.getName();
			boolean remove;
			// Temporary partition files are always deleted.
			if (name.endsWith(".tmp") && name.contains(".qd2")) remove = true;
			else if (name.endsWith(".qd2")) {
				try {
					// Names are unsigned decimal cache ids, so "81.qd2" is kept only if 81 is
					// listed. A name that does not parse is deleted.
					remove = !keep.contains(Long.parseUnsignedLong(name.substring(0, name.length() - ".qd2".length())));
				} catch (NumberFormatException e) {
					remove = true;
				}
			} else remove = false;
			if (remove) try { if (Files.deleteIfExists(f.toPath())) ++deleted; }
			catch (IOException e) { LOGGER.debug("Could not delete {}", f, e); }
		}
		QueryRelianceStats.Counter.SAVE_FILES_DELETED.add(deleted);
		return deleted;
	}

	/**
	 * Why the STAMP may not be written, or {@code null}.
	 */
	private String commitVeto(QueryReliance r, QueryProcessor.DrainPoint point, long headAfterDrain, int slots,
			boolean overflow, boolean contradiction, byte[] indexBytes) {
		String s = processor.commitVeto(point);
		if (s != null) return s;
		// A slot allocated during the save means the set mapping used for the files no longer
		// covers every slot.
		if (r.slotCounter() != slots) return "slotDuringSave";
		if (headAfterDrain == Long.MIN_VALUE) return "headUnknown";
		if (!processor.persistenceIdentityKnown()) return "identityUnknown";
		QueryFingerprint.Snapshot fp = QueryFingerprint.state();
		if (fp.state == QueryFingerprint.State.UNKNOWN) return "fingerprintUnknown";
		if (fp.state == QueryFingerprint.State.FAILED) return "fingerprintFailed";
		// files inherited at connect may only stand under the fingerprint they were saved with
		QueryStamp stamp = connectStamp;
		// Inherited files may stand only under the fingerprint they were saved with. After a
		// discard or a cleared lease, no inherited file is listed.
		if (!discardRan && (stamp == null || !stamp.fingerprintMatches(fp.digest()))) return "fingerprintDiffers";
		String mode = QueryReliance.diagnosticMode();
		if (mode != null) return mode;
		if (overflow) return "overflow";
		if (contradiction) return "saveContradiction";
		if (r.allAdvanced()) return "allAdvanced";
		if (r.filesRefused()) return "filesRefused";
		// the STAMP names the INDEX by its checksum
		if (indexBytes == null) return "indexFailed";
		if (!persistOn) return "persistOff";
		return null;
	}

	// -------------------------------------------------------------------------
	// Teardown
	// -------------------------------------------------------------------------

	/**
	 * Ends loading and the lease for the rest of the session and clears the
	 * files from the reliance.
	 */
	void invalidate() {
		QueryReliance r = processor.reliance;
		synchronized (caches) {
			loadsOff = true;
			lease = false;
			discardRan = true;
		}
		if (r != null) r.clearFiles();
	}

	/** Discards this database's persisted caches. */
	void discardDirectory(String reason) {
		discard(reason);
	}

	/** Deletes the STAMP at close unless this session wrote it and nothing was written or happened since. */
	void dispose() {
		QueryFingerprint.removeListener(fingerprintListener);
		try {
			QueryReliance r = processor.reliance;
			File dir = dir();
			if (!QueryStamp.file(dir).exists()) return;
			// -1 means this session has not written a STAMP since its last save started, so any
			// STAMP found is deleted.
			boolean current = stampWrites >= 0
				&& stampWrites == processor.writesBegun()
				&& r != null && stampSeq == r.eventSeq();
			if (!current) {
				if (QueryStamp.delete(dir)) QueryRelianceStats.Counter.STAMP_DELETED_AT_CLOSE.inc();
				else LOGGER.warn("Could not delete the STAMP of {} at the close", dir);
			}
		} catch (Throwable t) {
			LOGGER.warn("Could not check the STAMP at the close", t);
		}
	}
}

/*
 * Decides, for a newest committed revision, which revision directories stay: the K newest that
 * load as valid heads, plus pinned ones at or below it. It then gathers every head.state, cssi and
 * temporary head, and each unreferenced cluster, external-file and stream file, from the other
 * candidate directories. The newest head's version of each cluster whose file would go is decoded,
 * and only then is anything deleted, under the maintenance semaphore. pass() wraps run() and turns
 * failures into a session-wide suspension. State carried between passes lets later passes read
 * only heads down to the lowest kept one and look only at directories the last pass touched.
 */
package org.daldaren.acorn;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.daldaren.acorn.exception.InvalidHeadStateException;
import org.daldaren.acorn.lru.ClusterInfo;
import org.daldaren.db.service.ClusterUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the K newest valid history heads, plus the pinned ones, and deletes
 * the head.state, cssi and temporary head files, the cluster files, external
 * files and change set streams that no kept head references, and the
 * directories left empty.
 *
 * <p>Before a cluster file is deleted, the version of that cluster that the
 * newest head lists is read and decoded. Deletions run under the maintenance
 * lock, and only if no purge and no snapshot ran since the listing.</p>
 *
 * <p>A pass that gives up suspends retention for the session, and every head
 * stays; the next open retries.</p>
 */
final class Retention {

	private static final Logger LOGGER = LoggerFactory.getLogger(Retention.class);

	/**
	 * Names and suffixes matched exactly against directory listings in run(); any other file in a
	 * candidate directory counts as remaining and keeps its directory.
	 */
	static final String CLUSTER = ".cluster";
	static final String EXT_FILE = ".extFile";
	static final String STREAM = "clusterStream";
	static final String CSSI = "cssi";
	static final String HEAD_STATE_TMP = "head.state.tmp";

	private final Store store;
	private final int k;
	private final FileCache cache;
	private final Semaphore maintenance;
	/**
	 * Read under the lock and compared with the pass's newest, so a snapshot committed mid-pass
	 * cancels deletion.
	 */
	private final IntSupplier committed;
	/**
	 * Bumped by purged(); run() reads it at start and again under the lock.
	 */
	private final AtomicInteger purges = new AtomicInteger();

	// The heads kept by the last successful pass, and the pinned ones.
	private final Map<Integer, Refs> kept = new HashMap<>();
	/**
	 * True after a successful pass; false forces a full listing and lets pass() rerun for an
	 * unchanged newest.
	 */
	private boolean scanned;
	/**
	 * Newest head of the last successful pass; every revision above it up to the new newest must
	 * be a valid head for an incremental pass to stand.
	 */
	private int lastNewest = -1;
	/**
	 * The purge count that the cached kept map matches.
	 */
	private int purgesSeen;

	/** Clusters, as the newest head lists them, already found to decode. */
	private final Set<String> verified = new HashSet<>();

	/**
	 * Non-null once suspended, holding the reason shown by status(); nothing in this class sets it
	 * back to null.
	 */
	private volatile String suspended;

	// Pinned revisions with nothing left in the store. Reported, but never an error.
	private final Set<Integer> stale = new TreeSet<>();
	/**
	 * Immutable copy of stale for status(), republished each time a new stale pin is added.
	 */
	private volatile Set<Integer> stalePins = Set.of();
	private boolean warnedSync;
	private boolean warnedTransient;
	/**
	 * Reset to zero after any pass that returns without throwing, including early returns on stop
	 * or a held lock.
	 */
	private int transientFailures;

	/** The passes that failed transiently in a row, before retention is suspended. */
	static final int TRANSIENT_LIMIT = 3;

	// Reported by status(): what is kept, and whether retention stopped.
	private volatile List<Integer> keptHeads = List.of();
	private volatile Set<Integer> pins = Set.of();
	private volatile String lastPass;
	private volatile int passes;

	Retention(Store store, int k, FileCache cache, Semaphore maintenance, IntSupplier committed) {
		this.store = store;
		this.k = k;
		this.cache = cache;
		this.maintenance = maintenance;
		this.committed = committed;
	}

	/**
	 * The files a head refers to, as paths and directories, so that what it
	 * keeps can be subtracted from what may be deleted.
	 */
	static final class Refs {
		final int revision;
		final Set<String> paths = new HashSet<>();
		final Set<String> dirs = new HashSet<>();
		/** Cluster uid to the parts of its entry in the head, to verify. */
		final Map<String, String[]> clusters = new HashMap<>();
		final int stream;
		final int cs;

		/**
		 * Entries split on '#': part 0 names the file, part 1 is the revision directory holding
		 * it. For example, the cluster entry 'a.b#5#0#100' refers to 5/a.b.cluster, and parts 2
		 * and 3 are kept for the decode check. Stream and cs entries both point to that
		 * directory's clusterStream file.
		 */
		Refs(int revision, HeadState head) {
			this.revision = revision;
			for (String c : head.clusters) {
				String[] parts = c.split("#");
				add(parts[1], parts[0] + CLUSTER);
				clusters.put(parts[0], parts);
			}
			for (String f : head.files) {
				String[] parts = f.split("#");
				add(parts[1], parts[0] + EXT_FILE);
			}
			for (String s : head.stream) {
				add(s.split("#")[1], STREAM);
			}
			for (String s : head.cs) {
				add(s.split("#")[1], STREAM);
			}
			// These counts are only reported in the pass log line.
			this.stream = head.stream.size();
			this.cs = head.cs.size();
		}

		private void add(String dir, String name) {
			paths.add(dir + "/" + name);
			dirs.add(dir);
		}
	}

	/**
	 * Number of heads kept; 0 or less turns retention off.
	 */
	int k() {
		return k;
	}

	/**
	 * Runs one pass, unless retention is off or suspended, or this newest head
	 * was already handled.
	 *
	 * <p>A failure suspends retention for the session and is logged; I/O errors
	 * do so only after {@link #TRANSIENT_LIMIT} passes in a row.</p>
	 *
	 * @param newest the newest committed head
	 * @param stop checked between steps; the pass returns once it is true
	 */
	void pass(int newest, BooleanSupplier stop) {
		// An unchanged newest runs again only when scanned is false, as after a failure, a purge
		// or a cancelled deletion.
		if (k <= 0 || suspended != null || newest < 0 || scanned && newest == lastNewest)
			return;
		try {
			run(newest, stop);
			// Reached also when run() returns early, which still ends a failure streak.
			transientFailures = 0;
		} catch (Abort e) {
			suspend(e.getMessage(), e.getCause());
		} catch (StoreCorruptionException e) {
			suspend("the store reports damage: " + e.getMessage(), e);
		} catch (IOException e) {
			// Counted; the pass is retried at the next snapshot.
			scanned = false;
			kept.clear();
			transientFailures++;
			if (transientFailures >= TRANSIENT_LIMIT) {
				// With TRANSIENT_LIMIT 3, the third I/O failure in a row suspends; warnedTransient
				// is never reset, so only the first such failure in the session warns.
				suspend("" + TRANSIENT_LIMIT + " passes in a row failed to list or read: " + e, e);
			} else if (!warnedTransient) {
				warnedTransient = true;
				LOGGER.warn("History retention skips this pass, and retries at the next snapshot (" +
						TRANSIENT_LIMIT + " failures in a row suspend it): " + e, e);
			} else {
				LOGGER.debug("History retention skips this pass: " + e, e);
			}
		} catch (UnsupportedOperationException e) {
			// Raised when the store cannot list a directory; retrying would not help, so it
			// suspends at once.
			suspend(store + " cannot list a directory (" + e.getMessage() + ")", null);
		} catch (Throwable t) {
			suspend("a pass failed: " + t, t);
		}
	}

	private void suspend(String why, Throwable t) {
		suspended = why;
		kept.clear();
		scanned = false;
		LOGGER.warn("History retention is suspended for this session, and keeps every head from here on: " + why +
				". The next open retries.", t);
	}

	private void run(int newest, BooleanSupplier stop) throws IOException, Abort {
		long start = System.nanoTime();
		// Captured before any listing; compared again under the lock, so a purge in between
		// cancels deletion.
		int purgesAtStart = purges.get();
		if (purgesAtStart != purgesSeen) {
			// A purge invalidates the cached heads.
			kept.clear();
			scanned = false;
			purgesSeen = purgesAtStart;
		}
		Set<Integer> pinned = store.pinnedRevisions();

		// The whole store is listed only on the first pass or when the cached
		// heads are incomplete; otherwise only down to the lowest kept head.
		boolean full = !scanned || !kept.keySet().containsAll(keptHeads);
		// The incremental order is every integer from newest down to the lowest kept head: newest
		// 12 with lowest kept 8 gives 12, 11, 10, 9, 8, each tried whether or not its directory
		// exists.
		List<Integer> order = full ? revisionsAtOrBelow(newest) : descending(newest, lowestKept());
		// Reverse order, so firstEntry() is always the highest kept revision.
		TreeMap<Integer, Refs> keep = new TreeMap<>(Collections.reverseOrder());
		for (int d : order) {
			// Invalid revisions don't count toward K: with K=2 and revisions 10, 9, 8, where 9 is
			// invalid, 10 and 8 are kept.
			if (keep.size() == k)
				break;
			// Cached Refs are reused, so a head already loaded is not read again.
			Refs r = kept.get(d);
			if (r == null)
				r = load(d);
			if (r != null)
				keep.put(d, r);
		}
		if (!full) {
			// Fall back to a full listing if fewer than K heads were found, or a
			// revision committed since the last pass is not a valid head.
			if (keep.size() < k)
				full = true;
			// For example, lastNewest 10 and newest 12 require both 11 and 12 to be valid kept
			// heads.
			for (int d = lastNewest + 1; d <= newest && !full; d++) {
				if (!keep.containsKey(d))
					full = true;
			}
			// Same selection as above, over the full listing, still reusing cached Refs.
			if (full) {
				order = revisionsAtOrBelow(newest);
				keep.clear();
				for (int d : order) {
					if (keep.size() == k)
						break;
					Refs r = kept.get(d);
					if (r == null)
						r = load(d);
					if (r != null)
						keep.put(d, r);
				}
			}
		}
		// The newest committed head must be valid.
		if (!keep.containsKey(newest))
			throw new Abort("revision " + newest + ", the newest committed head, was not found valid", null);

		// Pinned revisions at or below the newest stay, with what they reference.
		Set<Integer> keptHere = new TreeSet<>(keep.keySet());
		Map<Integer, Refs> pins = new TreeMap<>();
		for (int p : pinned) {
			// Pins above the newest head are left for later passes; pins already among the kept
			// heads need no second entry.
			if (p > newest || keep.containsKey(p))
				continue;
			Refs r = kept.get(p);
			if (r == null)
				r = load(p);
			if (r == null) {
				// A pin with nothing left is ignored and reported once; one with a
				// directory but no valid head.state stops the pass.
				AcornKey dir = store.rootKey(Integer.toString(p));
				if (dir.exists() || dir.child("head.state").exists())
					throw new Abort("pinned revision " + p + " has a directory but no valid head.state, so what it " +
							"references is unknown", null);
				// stale.add returns false for a pin already reported, so each stale pin is logged
				// once per session.
				if (stale.add(p)) {
					stalePins = Set.copyOf(stale);
					LOGGER.warn("History retention ignores pinned revision " + p + ": nothing is left at that " +
							"revision (a purge?), so there is nothing to protect");
				}
				continue;
			}
			pins.put(p, r);
		}

		Set<String> referenced = new HashSet<>();
		// Directories of kept heads and pins are never candidates, so every file in them stays,
		// referenced or not.
		Set<Integer> protectedDirs = new HashSet<>(keptHere);
		protectedDirs.addAll(pins.keySet());
		for (Refs r : keep.values())
			referenced.addAll(r.paths);
		for (Refs r : pins.values())
			referenced.addAll(r.paths);

		Set<Integer> candidates = new TreeSet<>();
		if (!full) {
			// Only what the last pass kept, and the directories it referenced,
			// can have become obsolete since.
			for (Map.Entry<Integer, Refs> e : kept.entrySet()) {
				// A head still protected is skipped along with its referenced directories.
				if (protectedDirs.contains(e.getKey()))
					continue;
				candidates.add(e.getKey());
				for (String dir : e.getValue().dirs) {
					// revision() gives -1 for names that are not plain digit strings, so such
					// directories never become candidates.
					int r = revision(dir);
					if (r >= 0)
						candidates.add(r);
				}
			}
		} else {
			candidates.addAll(order);
		}
		// Applies to both the incremental and the full candidate sets.
		candidates.removeAll(protectedDirs);

		List<AcornKey> heads = new ArrayList<>();
		List<AcornKey> meta = new ArrayList<>();
		List<AcornKey> data = new ArrayList<>();
		List<AcornKey> dirs = new ArrayList<>();
		Set<String> superseded = new TreeSet<>();
		Set<Integer> retired = new TreeSet<>();

		for (int c : candidates) {
			if (stop.getAsBoolean())
				return;
			// Revisions above the newest committed head are left alone.
			if (c > newest)
				continue;
			AcornKey dir = store.rootKey(Integer.toString(c));
			List<String> names = store.children(dir);
			// Files that stay in this directory.
			int remaining = 0;
			for (String name : names) {
				// Every head.state in a candidate directory goes; its revision is recorded so the
				// directory can be synced after deletion.
				if (name.equals("head.state")) {
					heads.add(dir.child(name));
					retired.add(c);
				} else if (name.equals(CSSI) || name.equals(HEAD_STATE_TMP)) {
					meta.add(dir.child(name));
				} else if (name.endsWith(CLUSTER) || name.endsWith(EXT_FILE) || name.equals(STREAM)) {
					// Keys have the form 'revision/name', as Refs.add builds them:
					// '7/a.b.cluster', referenced by a kept head, stays in directory 7.
					if (referenced.contains(c + "/" + name)) {
						remaining++;
					} else {
						data.add(dir.child(name));
						if (name.endsWith(CLUSTER))
							superseded.add(name.substring(0, name.length() - CLUSTER.length()));
					}
				} else {
					// Unrecognised files are never deleted, and they keep their directory.
					remaining++;
				}
			}
			// A directory left empty is deleted too.
			if (remaining == 0 && dir.exists())
				dirs.add(dir);
		}

		// With reverse ordering this is the highest kept revision, which is newest.
		Refs newestHead = keep.isEmpty() ? null : keep.firstEntry().getValue();
		if (newestHead == null) {
			// Without a valid head nothing may be deleted.
			LOGGER.warn("History retention found no valid head.state at or below revision " + newest + ", and deletes nothing");
			return;
		}
		for (String uid : superseded) {
			if (stop.getAsBoolean())
				return;
			// A cluster the newest head doesn't list needs no check.
			String[] parts = newestHead.clusters.get(uid);
			if (parts == null)
				continue;
			// Each version the newest head lists is read and decoded only once.
			String id = parts[1] + "/" + uid + CLUSTER + "@" + parts[2];
			if (verified.contains(id))
				continue;
			AcornKey file = store.rootKey(parts[1]).child(uid + CLUSTER);
			byte[] bytes;
			try {
				// Reads the version the newest head points to, which may live in a different
				// directory from the file being deleted.
				bytes = file.getIO().readBytes(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			} catch (StoreCorruptionException e) {
				throw new Abort("cluster " + uid + " in revision " + parts[1] + ", as head " + newestHead.revision +
						" lists it, cannot be read: the store reports damage", e);
			}
			try {
				// Any decode failure aborts the whole pass before the lock is taken, so nothing at
				// all is deleted.
				ClusterInfo.verifyDecodes(clusterUID(uid), bytes);
				verified.add(id);
			} catch (IOException | RuntimeException e) {
				throw new Abort("cluster " + uid + " in revision " + parts[1] + ", as head " + newestHead.revision +
						" lists it, does not decode, and an older version may be what restores it", e);
			}
		}
		if (stop.getAsBoolean())
			return;

		// Used only for the log line; size() returns 0 for a file it cannot measure.
		long bytes = 0;
		for (AcornKey key : data)
			bytes += size(key);

		// Meta files, then data files, then directories, so the directories come last in the list.
		List<AcornKey> rest = new ArrayList<>(meta.size() + data.size() + dirs.size());
		rest.addAll(meta);
		rest.addAll(data);
		rest.addAll(dirs);

		if (!heads.isEmpty() || !rest.isEmpty()) {
			// tryAcquire doesn't block. Returning skips the bookkeeping below, so lastNewest is
			// unchanged and a later call with the same newest runs again.
			if (!maintenance.tryAcquire()) {
				// A backup or a purge holds the lock; this pass deletes nothing.
				LOGGER.debug("History retention deletes nothing in this pass: the maintenance lock is held (a backup or a purge)");
				return;
			}
			try {
				// Delete nothing if a purge or a snapshot ran since the listing.
				if (purges.get() != purgesAtStart || committed.getAsInt() != newest) {
					LOGGER.debug("History retention deletes nothing in this pass: a purge or a snapshot ran since its listing");
					// Forces a full listing next time.
					scanned = false;
					return;
				}
				if (stop.getAsBoolean())
					return;
				// Cached entries are dropped before their files disappear.
				cache.evict(heads);
				cache.evict(rest);
				// Once every doomed head.state is gone, no surviving head refers to the files
				// deleted next.
				store.delete(heads);
				for (int r : retired) {
					// The heads go first, and their directories are synced before
					// the rest is deleted.
					syncDirectory(store.rootKey(Integer.toString(r)));
				}
				if (stop.getAsBoolean())
					return;
				store.delete(rest);
			} finally {
				// Released in finally, so every early return above frees the lock.
				maintenance.release();
			}
		}

		// Remembered for the next pass.
		kept.clear();
		kept.putAll(keep);
		// Pins are cached too, so the next pass reuses their Refs.
		kept.putAll(pins);
		scanned = true;
		lastNewest = newest;
		// Holds only the K kept heads, not the pins, so lowestKept() ignores pins.
		keptHeads = List.copyOf(keptHere);
		this.pins = Set.copyOf(pins.keySet());
		long ms = (System.nanoTime() - start) / 1_000_000;
		String line = "History retention pass (K=" + k + ", " + (full ? "full listing" : "incremental") + ") in " + ms + " ms: "
				+ "kept heads " + keptHere + ", pins " + pins.keySet()
				+ "; retired " + retired.size() + " heads"
				+ ", deleted " + data.size() + " files (" + bytes + " bytes)"
				+ " and " + dirs.size() + " directories"
				+ ", verified " + superseded.size() + " clusters"
				+ "; head " + newestHead.revision
				+ " lists " + newestHead.stream + " stream chunks and " + newestHead.cs + " change sets";
		lastPass = line;
		passes++;
		// Logged at info only when the pass had something to delete.
		if (heads.isEmpty() && rest.isEmpty())
			LOGGER.debug(line);
		else
			LOGGER.info(line);
	}

	/**
	 * Null, with a debug log line, when the revision has no valid head.state.
	 * A head.state that passes its integrity check but does not load stops the
	 * pass.
	 */
	private Refs load(int revision) throws IOException, Abort {
		AcornKey dir = store.rootKey(Integer.toString(revision));
		// The integrity check runs before parsing, so a damaged head.state is simply not counted
		// instead of stopping the pass.
		if (!HeadState.validateHeadStateIntegrity(dir.child("head.state"))) {
			LOGGER.debug("History retention does not count revision " + revision + ": it has no valid head.state");
			return null;
		}
		try {
			return new Refs(revision, HeadState.load(dir));
		} catch (InvalidHeadStateException e) {
			throw new Abort("revision " + revision + "'s head.state passed its SHA-1 and did not load", e);
		}
	}

	/**
	 * Syncs a directory whose head.state was deleted. A failure is logged once
	 * and the pass goes on.
	 */
	private void syncDirectory(AcornKey dir) {
		try {
			store.syncDirectory(dir);
		} catch (IOException | RuntimeException e) {
			// Logged once per session; later failures are silent.
			if (!warnedSync) {
				warnedSync = true;
				LOGGER.debug("History retention cannot sync a directory in " + store + " (" + e + "), and goes on: the " +
						"head-first order holds against a kill, not proven against a power loss", e);
			}
		}
	}

	private int lowestKept() {
		int lowest = Integer.MAX_VALUE;
		for (int d : keptHeads)
			lowest = Math.min(lowest, d);
		// 0 when nothing was kept, so descending() then walks down to revision 0.
		return lowest == Integer.MAX_VALUE ? 0 : lowest;
	}

	/**
	 * Inclusive at both ends; empty when from is below to.
	 */
	private static List<Integer> descending(int from, int to) {
		List<Integer> r = new ArrayList<>();
		for (int d = from; d >= to; d--)
			r.add(d);
		return r;
	}

	/**
	 * The revision directories at or below newest, newest first.
	 */
	private List<Integer> revisionsAtOrBelow(int newest) throws IOException {
		// try-with-resources closes the directory stream.
		try (Stream<AcornKey> dirs = store.directories()) {
			return dirs.map(d -> revision(d.getName()))
					.filter(r -> r >= 0 && r <= newest)
					.sorted(Collections.reverseOrder())
					.collect(Collectors.toList());
		}
	}

	static int revision(String name) {
		// At most nine digits, so parseInt cannot overflow: '0012' gives 12, while '12a', '' and
		// '1234567890' give -1.
		if (name.isEmpty() || name.length() > 9)
			return -1;
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) < '0' || name.charAt(i) > '9')
				return -1;
		}
		return Integer.parseInt(name);
	}

	private static long size(AcornKey key) {
		try {
			// A failure counts as 0; the size only feeds the log line.
			return key.getIO().length();
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	private static ClusterUID clusterUID(String uid) {
		// Two hex halves split on '.': 'a.b' gives make(10, 11). longValue() keeps the low 64
		// bits, so a 16-digit half with the top bit set becomes negative.
		String[] parts = uid.split("\\.");
		return ClusterUID.make(new BigInteger(parts[0], 16).longValue(), new BigInteger(parts[1], 16).longValue());
	}

	/**
	 * Called after a purge, so that the next pass lists the whole store again.
	 */
	void purged() {
		// Only the counter changes here; run() notices the difference at its next start or under
		// the lock.
		purges.incrementAndGet();
	}

	/**
	 * Number of completed passes in this session.
	 */
	int passes() {
		return passes;
	}

	/**
	 * A readable summary: K, the kept heads and pins, whether retention is
	 * suspended, and the last pass.
	 */
	String status() {
		if (k <= 0)
			return "off (K=0), every head is kept";
		// Each volatile is read once, so the line uses one value for each.
		String last = lastPass;
		String why = suspended;
		Set<Integer> stale = stalePins;
		return "K=" + k
				+ ", " + passes + " passes"
				+ ", kept heads " + keptHeads
				+ ", pins " + pins
				+ (stale.isEmpty() ? "" : ", stale pins " + stale)
				+ (why != null ? "; SUSPENDED for this session: " + why : "")
				+ "; last pass: " + (last != null ? last : "none in this session");
	}

	/**
	 * Stops a pass without deleting anything, and suspends retention for the
	 * session.
	 */
	private static final class Abort extends Exception {
		private static final long serialVersionUID = 1L;

		Abort(String message, Throwable cause) {
			super(message, cause);
		}
	}
}

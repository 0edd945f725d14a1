package org.daldaren.db.impl.query;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.daldaren.databoard.binding.Binding;
import org.daldaren.db.Resource;
import org.daldaren.db.common.WriteBindings;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.service.SerialisationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inverse overlays of immutable objects. Each overlaid object has a shadow
 * resource that carries its structural inverses; the shadows are kept in an
 * index library under the root library, named by the object's resource id.
 * The committed map holds, per object, the overlay bits in the high half and
 * the shadow in the low half of a long.
 */
public final class InverseOverlays {

	private static final Logger LOGGER = LoggerFactory.getLogger(InverseOverlays.class);

	/** Name of the index library under the root library. */
	public static final String INDEX_NAME = "ImmutableInverseOverlay";

	public static final AtomicLong OVERLAID = new AtomicLong();
	public static final AtomicLong IMPORT_OVERLAID = new AtomicLong();
	public static final AtomicLong REMOVED = new AtomicLong();
	/**
	 * Writes in which an inverse overlay entry opened a RelationInfo and the
	 * persisted queries were discarded.
	 */
	public static final AtomicLong RELATION_VOID = new AtomicLong();

	/** Cached readers of opened relations marked for update by a commit. */
	public static final AtomicLong READERS_REFUTED = new AtomicLong();

	/** Refute events {@link QueryReliance#noteRefute noted} for the readers' subjects. */
	public static final AtomicLong PARENTS_NOTED = new AtomicLong();
	/** Of {@link #PARENTS_NOTED}, those taken before the install was registered. */
	public static final AtomicLong PARENTS_NOTED_PREINSTALL = new AtomicLong();
	/** Subjects skipped because they are BASE. */
	public static final AtomicLong PARENTS_SKIPPED_BASE = new AtomicLong();
	/** Subjects skipped because they have no key. */
	public static final AtomicLong PARENTS_SKIPPED_NO_KEY = new AtomicLong();

	/**
	 * Time spent in {@code processReliance} of commits that opened a relation, in
	 * total and the longest, in milliseconds.
	 */
	public static final AtomicLong OPEN_RELIANCE_MS = new AtomicLong();
	public static final AtomicLong OPEN_RELIANCE_MAX_MS = new AtomicLong();

	/** Whether some commit since the last {@linkplain #takeOpenedInCommit take} opened a relation. */
	private boolean openedInCommit;

	boolean takeOpenedInCommit() {
		// Reads and clears the flag, so each opening commit is reported to one take only.
		boolean o = openedInCommit;
		openedInCommit = false;
		return o;
	}

	void openReliance(long nanos) {
		// Integer division truncates, so 2_500_000 ns counts as 2 ms and any call under 1 ms adds
		// 0.
		long ms = nanos / 1_000_000;
		OPEN_RELIANCE_MS.addAndGet(ms);
		// Keeps the largest value seen even when commits report concurrently.
		OPEN_RELIANCE_MAX_MS.accumulateAndGet(ms, Math::max);
		LOGGER.info("Inverse overlay: the opening commit's processReliance took {} ms", ms);
	}

	public static final int SUPERRELATION_OF = 1;
	public static final int HAS_PREDICATE_INVERSE = 2;

	private final QueryProcessor processor;

	InverseOverlays(QueryProcessor processor) {
		this.processor = processor;
	}

	public boolean isOverlaid(int predicate) {
		// Zero is no predicate, and ConsistsOf is never overlaid even if it is a structural
		// inverse.
		if (predicate == 0) return false;
		if (predicate == processor.getConsistsOf()) return false;
		return processor.isStructuralInverse(predicate);
	}

	/**
	 * Only these two predicates have bits; any other gives 0, so it sets no pending bit and
	 * opens() is false for it.
	 */
	public int bitOf(int predicate) {
		if (predicate == processor.getSuperrelationOf())     return SUPERRELATION_OF;
		if (predicate == processor.getHasPredicateInverse()) return HAS_PREDICATE_INVERSE;
		return 0;
	}

	/**
	 * The overlay's word: the shadow in the low half and the bits in the high half,
	 * or zero.
	 */
	long overlayOf(ReadGraphImpl graph, int object) {
		// Before the index is loaded, a mutable object has no inverse overlay.
		TIntLongHashMap m = map;
		// A null map means the index is not loaded yet; only an immutable object triggers the
		// load.
		if (m == null) {
			if (!processor.querySupport.isImmutable(object, false)) return 0;
			m = load(graph);
		}
		// An object without an entry gives Trove's default of 0, meaning no shadow and no bits.
		return m.get(object);
	}

	/** The shadow that carries this object's inverses, or zero. */
	int shadowOf(ReadGraphImpl graph, int object) {
		// The cast keeps the low 32 bits, which hold the shadow.
		return (int) overlayOf(graph, object);
	}

	/** object -> bits in the high half, shadow in the low half */
	private volatile TIntLongHashMap map;

	private synchronized TIntLongHashMap load(ReadGraphImpl graph) {
		TIntLongHashMap m = map;
		// Another thread may have loaded the map while this one waited for the lock.
		if (m != null) return m;
		try {
			m = read(graph);
		} catch (DatabaseException e) {
			LOGGER.error("Could not read the inverse overlay index", e);
			// The empty map is not stored, so the next lookup tries the read again.
			return new TIntLongHashMap();
		}
		LOGGER.info("{} objects have an inverse overlay", m.size());
		map = m;
		return m;
	}

	private TIntLongHashMap read(ReadGraphImpl graph) throws DatabaseException {
		TIntLongHashMap m = new TIntLongHashMap();
		int index = child(graph, processor.getRootLibrary(), INDEX_NAME);
		// Without an index library there are no overlays, and the empty map is stored.
		if (index == 0) return m;
		SerialisationSupport ss = processor.querySupport.getSession().getService(SerialisationSupport.class);
		TIntArrayList shadows = objects(graph, index, processor.getConsistsOf());
		for (int i = 0; i < shadows.size(); i++) {
			int shadow = shadows.get(i);
			String name = name(graph, shadow);
			if (name == null) continue;
			try {
				// A shadow's name is the object's resource id in decimal; a name that does not
				// parse is logged and skipped.
				Resource x = ss.getResource(Long.parseLong(name));
				int object = processor.querySupport.getId(x);
				// Objects that cannot be resolved are skipped.
				if (object == 0) continue;
				long bits = 0;
				if (!objects(graph, shadow, processor.getSuperrelationOf()).isEmpty()) bits |= SUPERRELATION_OF;
				if (!objects(graph, shadow, processor.getHasPredicateInverse()).isEmpty()) bits |= HAS_PREDICATE_INVERSE;
				// Bits still pending in the current write are left out.
				bits &= ~pendingBits(object);
				// The mask stops a negative shadow from spilling into the bits; bits 3 and shadow
				// 0x80000001 pack to 0x0000000380000001.
				m.put(object, (bits << 32) | (shadow & 0xFFFFFFFFL));
			} catch (NumberFormatException | DatabaseException e) {
				LOGGER.warn("Skipped the inverse overlay {} named '{}'", shadow, name, e);
			}
		}
		return m;
	}

	/**
	 * Called after an undo. Rereads the index and records and commits the bits it
	 * gained compared to the committed map.
	 */
	public void undone(ReadGraphImpl graph) throws DatabaseException, IOException {
		TIntLongHashMap m = map;
		if (m == null) return;
		TIntLongHashMap now = read(graph);
		for (int object : now.keys()) {
			long entry = now.get(object);
			int shadow = (int) entry;
			// Bits in the reread index but not in the committed map; an object missing from the
			// map has 0, so all its bits count. Now 3 against committed 1 gives 2.
			int gained = (int) (entry >>> 32) & ~(int) (m.get(object) >>> 32);
			if ((gained & SUPERRELATION_OF) != 0) added(object, shadow, processor.getSuperrelationOf(),
					opens(graph, object, processor.getSuperrelationOf()));
			if ((gained & HAS_PREDICATE_INVERSE) != 0) added(object, shadow, processor.getHasPredicateInverse(),
					opens(graph, object, processor.getHasPredicateInverse()));
		}
		// Folds the gained bits into the map like any other write.
		commit(graph);
	}

	/**
	 * What the current write has recorded and not yet committed, four ints per
	 * object: object, shadow, bits and whether it opens a relation. Also guards the
	 * other write-local state.
	 */
	private final TIntArrayList pending      = new TIntArrayList();
	private final TIntIntHashMap pendingShadows = new TIntIntHashMap();

	private int pendingIndex;

	/** The bits pending for this object in the current write, or zero. */
	public long pendingBits(int object) {
		synchronized (pending) {
			// Records have a stride of 4: object at i, shadow at i+1, bits at i+2, opens flag at
			// i+3.
			for (int i = 0; i < pending.size(); i += 4)
				if (pending.get(i) == object) return pending.get(i + 2);
			return 0;
		}
	}

	/** The shadow pending for this object in the current write, or zero. */
	public int pendingShadow(int object) {
		synchronized (pending) {
			return pendingShadows.get(object);
		}
	}

	public int pendingIndex() {
		synchronized (pending) {
			return pendingIndex;
		}
	}

	public void indexMade(int index) {
		synchronized (pending) {
			pendingIndex = index;
		}
	}

	/**
	 * The entries made into each shadow created in the current write, each packed
	 * as {@code (predicate, subject)}.
	 */
	private final TIntObjectHashMap<TLongHashSet> madeEntries = new TIntObjectHashMap<>();

	/** Whether the persisted queries were already discarded in the current write. */
	private boolean discardedInWrite;

	public void shadowMade(int object) {
		synchronized (pending) {
			madeEntries.put(object, new TLongHashSet());
		}
	}

	public boolean madeShadow(int object) {
		synchronized (pending) {
			return madeEntries.containsKey(object);
		}
	}

	private static long entry(int predicate, int subject) {
		return (((long) predicate) << 32) | (subject & 0xFFFFFFFFL);
	}

	/** Records the pair for the object's shadow; true if it was not recorded yet. */
	public boolean madeEntry(int object, int predicate, int subject) {
		synchronized (pending) {
			// The set exists only for objects passed to shadowMade in this write; it is not
			// created here.
			return madeEntries.get(object).add(entry(predicate, subject));
		}
	}

	/**
	 * Removes what {@link #madeEntry} recorded and reports whether there was one.
	 * When no other entry with the same predicate is left, the predicate's bit is
	 * cleared from the pending bits of the object.
	 */
	public boolean madeEntryRemoved(int object, int predicate, int subject) {
		synchronized (pending) {
			TLongHashSet entries = madeEntries.get(object);
			if (!entries.remove(entry(predicate, subject))) return false;
			int bit = bitOf(predicate);
			// forEach stops and returns false at the first entry with this predicate, so another
			// is true when one is left.
			boolean another = !entries.forEach(e -> (int) (e >>> 32) != predicate);
			// Only the bit is cleared; the record's opens flag stays as it was.
			if (bit != 0 && !another)
				for (int i = 0; i < pending.size(); i += 4)
					if (pending.get(i) == object)
						pending.set(i + 2, pending.get(i + 2) & ~bit);
			return true;
		}
	}

	/** Whether the current write has recorded no shadows, index or entries. */
	public boolean writeLocalEmpty() {
		synchronized (pending) {
			// Every object added to pending also gets a key in pendingShadows, so this covers
			// pending as well.
			return pendingShadows.isEmpty() && pendingIndex == 0 && madeEntries.isEmpty();
		}
	}

	private void clearPending() {
		pending.clear();
		pendingShadows.clear();
		pendingIndex = 0;
		madeEntries.clear();
	}

	private TIntArrayList objects(ReadGraphImpl graph, int subject, int predicate) throws DatabaseException {
		TIntArrayList result = new TIntArrayList();
		processor.querySupport.getObjects(graph, subject, predicate, new IntProcedure() {
			@Override public void execute(ReadGraphImpl graph, int i)  { result.add(i); }
			@Override public void finished(ReadGraphImpl graph)        {}
			@Override public void exception(ReadGraphImpl graph, Throwable throwable) {
				LOGGER.warn("Reading the inverse overlay index", throwable);
			}
		});
		return result;
	}

	private String name(ReadGraphImpl graph, int resource) throws DatabaseException {
		TIntArrayList names = objects(graph, resource, processor.getHasName());
		if (names.isEmpty()) return null;
		// Only the first name statement is read.
		byte[] value = processor.querySupport.getValue(graph, names.get(0));
		if (value == null) return null;
		try {
			Binding b = WriteBindings.STRING;
			return (String) b.serializer().deserialize(value);
		} catch (Exception e) {
			// A value that does not deserialize as a string counts as no name.
			return null;
		}
	}

	private int child(ReadGraphImpl graph, int parent, String name) throws DatabaseException {
		TIntArrayList children = objects(graph, parent, processor.getConsistsOf());
		for (int i = 0; i < children.size(); i++) {
			int child = children.get(i);
			// Immutable children are never taken for the index library.
			if (processor.querySupport.isImmutable(child, false)) continue;
			if (name.equals(name(graph, child))) return child;
		}
		return 0;
	}

	/**
	 * Whether an entry of this overlaid predicate would be the object's first one
	 * and so open its RelationInfo.
	 */
	public boolean opens(ReadGraphImpl graph, int object, int predicate) throws DatabaseException {
		if (bitOf(predicate) == 0) return false;
		// True when the object has no statement of this predicate yet; predicates without a bit
		// never open.
		return objects(graph, object, predicate).isEmpty();
	}

	/**
	 * Records an overlay entry of the current write. The first entry that opens a
	 * RelationInfo in a write discards the persisted queries.
	 */
	public void added(int object, int shadow, int predicate, boolean opens) throws java.io.IOException {
		int bit = bitOf(predicate);
		synchronized (pending) {
			boolean found = false;
			// One record per object: later entries OR in their bit and may set the opens flag,
			// never clear it.
			for (int i = 0; i < pending.size(); i += 4) {
				if (pending.get(i) == object) {
					pending.set(i + 2, pending.get(i + 2) | bit);
					if (opens) pending.set(i + 3, 1);
					found = true;
					break;
				}
			}
			if (!found) {
				pending.add(object);
				// The first shadow recorded for an object is kept; the shadow given with later
				// entries is ignored.
				pendingShadows.put(object, shadow);
				pending.add(shadow);
				pending.add(bit);
				pending.add(opens ? 1 : 0);
			}
		}
		// The flag limits the discard to once per write; commit and cancel reset it.
		if (opens && !discardedInWrite) {
			processor.discardPersistedQueries(
					"the first inverse overlay entry of relation " + object + ", which opens its RelationInfo");
			discardedInWrite = true;
			RELATION_VOID.incrementAndGet();
			LOGGER.info("The first inverse overlay entry of relation {} opened its RelationInfo: discarded the persisted queries", object);
		}
	}

	public void cancel() {
		synchronized (pending) { clearPending(); }
		synchronized (imported) { imported.clear(); }
		discardedInWrite = false;
	}

	/** Statements dropped by an import, as {@code (object, inverse, subject)} triples. */
	private final TIntArrayList imported = new TIntArrayList();

	public void importDropped(int object, int inverse, int subject) {
		// Non-positive ids are ignored; until structuralInversesResolved() is true, triples are
		// kept whatever the inverse.
		if (object <= 0 || subject <= 0) return;
		if (!isOverlaid(inverse) && processor.structuralInversesResolved()) return;
		synchronized (imported) {
			imported.add(object);
			imported.add(inverse);
			imported.add(subject);
		}
	}

	public boolean hasImported() {
		synchronized (imported) {
			return !imported.isEmpty();
		}
	}

	public int[] takeImported() {
		synchronized (imported) {
			int[] result = imported.toArray();
			imported.clear();
			return result;
		}
	}

	/**
	 * Folds the pending entries into the committed map. For relations that were
	 * opened, marks their RelationInfo and the cached readers of them for update
	 * and notes refutes for the readers' immutable subjects.
	 */
	public void commit(ReadGraphImpl graph) {
		// Reset before the empty check, so a commit with nothing pending still ends the write's
		// discard.
		discardedInWrite = false;
		int[] added;
		synchronized (pending) {
			added = pending.toArray();
			clearPending();
			if (added.length == 0) return;
		}
		synchronized (this) {
			TIntLongHashMap m = map;
			// If the map is not loaded yet nothing is folded; a later load builds it from the
			// index.
			if (m != null) {
				// Readers use the map without locking, so it is replaced, not changed.
				TIntLongHashMap copy = new TIntLongHashMap(m);
				for (int i = 0; i < added.length; i += 4) {
					// Committed bits are ORed with the new ones and the shadow is replaced by the
					// pending one; bits are never cleared here.
					long bits = (copy.get(added[i]) >>> 32) | added[i + 2];
					copy.put(added[i], (bits << 32) | (added[i + 1] & 0xFFFFFFFFL));
				}
				map = copy;
			}
		}
		TIntHashSet opened = new TIntHashSet();
		for (int i = 0; i < added.length; i += 4) {
			if (added[i + 3] == 1) opened.add(added[i]);
		}
		if (opened.isEmpty()) return;

		long start = System.nanoTime();
		QueryProcessor p = processor;
		opened.forEach(object -> {
			RelationInfoQuery entry = p.caches.peekRelationInfoQuery(object);
			if (entry != null) p.markForUpdate(graph, entry);
			return true;
		});

		List<CacheEntryBase<?>> readers = new ArrayList<>();
		int walked = 0;
		for (QueryCache cache : p.caches.partitions())
			walked += cache.readersOfPredicates(opened, readers::add);
		for (CacheEntryBase<?> reader : readers)
			p.markForUpdate(graph, reader);
		READERS_REFUTED.addAndGet(readers.size());

		int events    = 0;
		int preinstall   = 0;
		int base      = 0;
		int noKey     = 0;
		QueryReliance reliance = p.reliance;
		if (reliance != null) {
			for (CacheEntryBase<?> reader : readers) {
				// The readers are used as BinaryQuery and r1() is their subject; only immutable
				// subjects are considered.
				int subject = ((BinaryQuery) reader).r1();
				if (!p.querySupport.isImmutable(subject, false)) continue;
				// Classes 0 and 3 are noted, 3 also counted as taken before the install; 1 is BASE
				// and anything else keyless.
				switch (reliance.refuteClass(subject)) {
					case 0:  reliance.noteRefute(subject); events++; break;
					case 3: preinstall++; reliance.noteRefute(subject); events++; break;
					case 1:        base++;        break;
					default:        noKey++;       break;
				}
			}
		}
		PARENTS_NOTED       .addAndGet(events);
		PARENTS_NOTED_PREINSTALL.addAndGet(preinstall);
		PARENTS_SKIPPED_BASE.addAndGet(base);
		PARENTS_SKIPPED_NO_KEY.addAndGet(noKey);
		
		// Set only when some relation was opened, after all refutes were noted.
		openedInCommit = true;
		LOGGER.info("Inverse overlay: {} relations opened; walked {} Objects and Statements entries,"
				+ " refuted {}; parents: {} refute events ({} before the install was registered),"
				+ " {} BASE and {} keyless subjects skipped; in {} ms",
				opened.size(), walked, readers.size(), events, preinstall, base, noKey,
				(System.nanoTime() - start) / 1_000_000);
	}

	public int committedBits(int object) {
		TIntLongHashMap m = map;
		return m != null ? (int) (m.get(object) >>> 32) : 0;
	}

	public int committedShadowOf(ReadGraphImpl graph, int object) {
		// May load the index, unlike committedShadow.
		return shadowOf(graph, object);
	}

	public int committedShadow(int object) {
		TIntLongHashMap m = map;
		// -1 tells an unloaded map apart from 0, a loaded map without the object.
		return m != null ? (int) m.get(object) : -1;
	}
}

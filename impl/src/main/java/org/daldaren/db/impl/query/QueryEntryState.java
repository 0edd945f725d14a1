package org.daldaren.db.impl.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.request.AsyncMultiRead;
import org.daldaren.db.request.AsyncRead;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.MultiRead;
import org.daldaren.db.request.Read;

/**
 * A snapshot of the state of a single query cache entry, looked up without computing it.
 * <p>
 * It tells whether the entry is:
 * <ul>
 *   <li>{@link QueryEntryState.Status#ABSENT ABSENT}: not cached at all</li>
 *   <li>{@link QueryEntryState.Status#REQUIRES_COMPUTATION REQUIRES_COMPUTATION}</li>
 *   <li>{@link QueryEntryState.Status#PENDING PENDING}: still being computed</li>
 *   <li>{@link QueryEntryState.Status#EXCEPTED EXCEPTED}: the computation threw</li>
 *   <li>{@link QueryEntryState.Status#READY READY}: completed and holding a value</li>
 *   <li>{@link QueryEntryState.Status#DISCARDED DISCARDED}</li>
 * </ul>
 * together with its flags, its low 25 reliance bits (see {@link QueryReliance}), whether the save
 * would take it, and the entry's textual form.
 * <p>
 * The state of an entry may change right after it has been read; a value of this class is a snapshot.
 */
public final class QueryEntryState {

	/** The classification of a query cache entry. */
	public enum Status {
		/** Not cached at all. */
		ABSENT,
		/** Has not been computed yet. */
		REQUIRES_COMPUTATION,
		/** Is being computed. */
		PENDING,
		/** Completed and holding a value. */
		READY,
		/** Completed by throwing. */
		EXCEPTED,
		/** Discarded. */
		DISCARDED,
	}

	/** The classification of the entry. */
	public final Status status;

	/** Whether the entry is sealed. */
	public final boolean sealed;

	/** Whether the entry is tainted. */
	public final boolean tainted;

	/** Whether the entry must not be persisted. */
	public final boolean noPersist;

	/** The low 25 reliance bits of the entry; see {@link QueryReliance}. */
	public final int reliance;

	/** Whether the entry's cache partition is immutable. */
	public final boolean partitionImmutable;

	/**
	 * Whether the save would take the entry: saving is on and not vetoed, the partition is immutable
	 * and immutable for saving, its cache id resolves, and no skip condition of
	 * {@link QueryCacheBase#saveSkip(CacheEntryBase, boolean, int, int)} bars it.
	 */
	public final boolean wouldSave;

	/** The textual form of the entry. */
	public final String entry;

	private QueryEntryState(Status status, boolean sealed, boolean tainted, boolean noPersist, int reliance, boolean partitionImmutable, boolean wouldSave, String entry) {
		this.status = status;
		this.sealed = sealed;
		this.tainted = tainted;
		this.noPersist = noPersist;
		this.reliance = reliance;
		this.partitionImmutable = partitionImmutable;
		this.wouldSave = wouldSave;
		this.entry = entry;
	}

	/**
	 * This is shared by every lookup that finds nothing. Its entry text is null and toString
	 * prints only ABSENT.
	 */
	private static final QueryEntryState ABSENT = new QueryEntryState(Status.ABSENT, false, false, false, 0, false, false, null);

	@Override
	public String toString() {
		if (status == Status.ABSENT) return "ABSENT";
		return status
			+ (sealed ? " sealed" : "")
			+ (tainted ? " TAINT" : "")
			+ (noPersist ? " NOPERSIST" : "")
			+ (reliance != 0 ? " relies 0x" + Integer.toHexString(reliance) : "")
			+ (partitionImmutable ? " immutable" : "")
			+ (wouldSave ? " saved" : "")
			+ " " + entry;
	}

	//------------------------------------------------------------------------------------
	// Reliance slots
	//------------------------------------------------------------------------------------

	public static final int BASE = 4;
	/** The slot of the schema. */
	public static final int SCHEMA = 1;
	/** The slot of SCL. */
	public static final int SCL = 2;
	/** The first slot per kind of entry. */
	public static final int FIRST_SLOT = BASE - 1;
	/** The number of slots per kind of entry. */
	public static final int SLOTS = 22;

	//------------------------------------------------------------------------------------
	// Of a request
	//------------------------------------------------------------------------------------

	/**
	 * The state of the cache entry of the request, not computing it if it is absent, or an absent
	 * state if the request has no cache.
	 */
	public static QueryEntryState of(QueryProcessor processor, Read<?> request) {
		// With no partition for the request there is no entry to report, so nothing is created.
		QueryCacheBase cache = processor.caches.peek(request);
		if (cache == null) return ABSENT;
		Object found;
		// The map is read under its own monitor, but the entry is examined after the lock is
		// released, which is why the result is only a snapshot.
		synchronized (cache.readEntryMap) {
			found = cache.readEntryMap.get(request);
		}
		return state(processor, cache, found);
	}

	/** The state of the (shared) cache entry of the request. */
	public static QueryEntryState of(QueryProcessor processor, AsyncRead<?> request) {
		// Every request of this kind is looked up in the shared partition.
		QueryCacheBase cache = processor.caches.peekShared();
		Object found;
		synchronized (cache.asyncReadEntryMap) {
			found = cache.asyncReadEntryMap.get(request);
		}
		return state(processor, cache, found);
	}

	/** The state of the (shared) cache entry of the request. */
	public static QueryEntryState of(QueryProcessor processor, MultiRead<?> request) {
		QueryCacheBase cache = processor.caches.peekShared();
		Object found;
		synchronized (cache.multiReadEntryMap) {
			found = cache.multiReadEntryMap.get(request);
		}
		return state(processor, cache, found);
	}

	/** The state of the (shared) cache entry of the request. */
	public static QueryEntryState of(QueryProcessor processor, AsyncMultiRead<?> request) {
		QueryCacheBase cache = processor.caches.peekShared();
		Object found;
		synchronized (cache.asyncMultiReadEntryMap) {
			found = cache.asyncMultiReadEntryMap.get(request);
		}
		return state(processor, cache, found);
	}

	/** The state of the (shared) cache entry of the request. */
	public static QueryEntryState of(QueryProcessor processor, ExternalRead<?> request) {
		QueryCacheBase cache = processor.caches.peekShared();
		Object found;
		synchronized (cache.externalReadEntryMap) {
			found = cache.externalReadEntryMap.get(request);
		}
		return state(processor, cache, found);
	}

	/** The state of the (shared) URI-to-resource cache entry of the URI. */
	public static QueryEntryState uriToResource(QueryProcessor processor, String uri) {
		QueryCacheBase cache = processor.caches.peekShared();
		Object found;
		synchronized (cache.uRIToResourceMap) {
			found = cache.uRIToResourceMap.get(uri);
		}
		return state(processor, cache, found);
	}

	//------------------------------------------------------------------------------------
	// Of a resource query
	//------------------------------------------------------------------------------------

	/** The state of the types cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState types(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.typesMap) {
			found = cache.typesMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the principal types cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState principalTypes(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.principalTypesMap) {
			found = cache.principalTypesMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the super types cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState superTypes(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.superTypesMap) {
			found = cache.superTypesMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the type hierarchy cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState typeHierarchy(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.typeHierarchyMap) {
			found = cache.typeHierarchyMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the super relations cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState superRelations(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.superRelationsMap) {
			found = cache.superRelationsMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the direct super relations cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState directSuperRelations(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.directSuperRelationsMap) {
			found = cache.directSuperRelationsMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the predicates cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState predicates(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.predicatesMap) {
			found = cache.predicatesMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the direct predicates cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState directPredicates(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.directPredicatesMap) {
			found = cache.directPredicatesMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the asserted predicates cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState assertedPredicates(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.assertedPredicatesMap) {
			found = cache.assertedPredicatesMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the relation info cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState relationInfo(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.relationInfoQueryMap) {
			found = cache.relationInfoQueryMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the value query cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState valueQuery(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.valueQueryMap) {
			found = cache.valueQueryMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the child map cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState childMap(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.childMapMap) {
			found = cache.childMapMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the ordered set cache entry of a resource, or an absent state if the resource has no cache. */
	public static QueryEntryState orderedSet(QueryProcessor processor, int resource) {
		QueryCacheBase cache = processor.caches.peek(resource);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.orderedSetMap) {
			found = cache.orderedSetMap.get(resource);
		}
		return state(processor, cache, found);
	}

	/** The state of the objects cache entry of the subject and the predicate, or an absent state if the subject has no cache. */
	public static QueryEntryState objects(QueryProcessor processor, int subject, int predicate) {
		QueryCacheBase cache = processor.caches.peek(subject);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.objectsMap) {
			found = cache.objectsMap.get(subject, predicate);
		}
		return state(processor, cache, found);
	}

	/** The state of the direct objects cache entry of the subject and the predicate, or an absent state if the subject has no cache. */
	public static QueryEntryState directObjects(QueryProcessor processor, int subject, int predicate) {
		QueryCacheBase cache = processor.caches.peek(subject);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.directObjectsMap) {
			found = cache.directObjectsMap.get(subject, predicate);
		}
		return state(processor, cache, found);
	}

	/** The state of the statements cache entry of the subject and the predicate, or an absent state if the subject has no cache. */
	public static QueryEntryState statements(QueryProcessor processor, int subject, int predicate) {
		QueryCacheBase cache = processor.caches.peek(subject);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.statementsMap) {
			found = cache.statementsMap.get(subject, predicate);
		}
		return state(processor, cache, found);
	}

	/** The state of the asserted statements cache entry of the subject and the predicate, or an absent state if the subject has no cache. */
	public static QueryEntryState assertedStatements(QueryProcessor processor, int subject, int predicate) {
		QueryCacheBase cache = processor.caches.peek(subject);
		if (cache == null) return ABSENT;
		Object found;
		synchronized (cache.assertedStatementsMap) {
			found = cache.assertedStatementsMap.get(subject, predicate);
		}
		return state(processor, cache, found);
	}

	//------------------------------------------------------------------------------------
	// Pending
	//------------------------------------------------------------------------------------

	/** The number of PENDING entries of the processor and the textual forms of the first of them. */
	public static final class Pending {

		/** The number of the pending entries. */
		public final int count;

		/** At most the requested number of them, as their textual forms. */
		public final List<String> first;

		Pending(int count, List<String> first) {
			this.count = count;
			this.first = Collections.unmodifiableList(first);
		}

		@Override
		public String toString() {
			return count + " PENDING" + (first.isEmpty() ? "" : ": " + first);
		}

	}

	/** The PENDING entries of the processor, all counted, at most {@code first} of them described. */
	public static Pending pending(QueryProcessor processor, int first) {
		int count = 0;
		List<CacheEntryBase<?>> found = new ArrayList<>();
		for (QueryCacheBase cache : processor.caches.partitions()) {
			// A failed scan of a partition is retried; the third failure is thrown.
			for (int attempt = 1; ; attempt++) {
				// room is how many more entries may still be described. Once first entries are
				// found, or if first is negative, it is 0 and the partition is only counted.
				int room = Math.max(0, first - found.size());
				// A one-element array lets the callback increment a count it cannot assign as a
				// local.
				int[] here = new int[1];
				List<CacheEntryBase<?>> some = new ArrayList<>();
				try {
					cache.collectEntriesLocked(candidate -> {
						// The post-increment counts every pending entry, even those beyond room
						// that are not kept. For example, room 2 with 5 pending keeps 2 and counts
						// 5.
						if (candidate.isPending() && here[0]++ < room)
							some.add(candidate);
					});
				} catch (RuntimeException e) {
					// Attempts 1 and 2 are retried and a third failure propagates. A failed
					// attempt's count and entries are dropped with it.
					if (attempt == 3) throw e;
					continue;
				}
				// These are added only after a complete scan, so no partition is counted twice
				// across attempts.
				count += here[0];
				found.addAll(some);
				break;
			}
		}
		List<String> described = new ArrayList<>(found.size());
		// Entries are turned into text after all scans, so the text may show a later state than
		// the one counted.
		for (CacheEntryBase<?> e : found)
			described.add(String.valueOf(e));
		return new Pending(count, described);
	}

	//------------------------------------------------------------------------------------
	// Reliance
	//------------------------------------------------------------------------------------

	/** The reliance bits given to the cluster of the resource, or 0 if the processor has no reliance. */
	public static int givenBits(QueryProcessor processor, int resourceKey) {
		QueryReliance reliance = processor.reliance;
		return reliance == null ? 0 : reliance.given(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resourceKey));
	}

	/** The reliance domain of the cluster of the resource, as text, or null if there is none. */
	public static String domain(QueryProcessor processor, int resourceKey) {
		QueryReliance reliance = processor.reliance;
		if (reliance == null) return null;
		Object d = reliance.peekDomain(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resourceKey));
		return d == null ? null : d.toString();
	}

	/** A dump of the reliance domains of the processor, or the empty String if the processor has no reliance. */
	public static String domains(QueryProcessor processor) {
		QueryReliance reliance = processor.reliance;
		return reliance == null ? "" : reliance.dumpDomains();
	}

	/** The reason that saving the query caches is vetoed, or <code>null</code> if it is not. */
	public static String saveVeto(QueryProcessor processor) {
		return processor.saveVeto();
	}

	private static QueryEntryState state(QueryProcessor processor, QueryCacheBase cache, Object found) {
		// No entry under the key is reported as absent, as is a missing partition.
		if (found == null) return ABSENT;
		CacheEntryBase<?> entry = (CacheEntryBase<?>) found;

		// relies packs the 25 reliance bits (mask 0x1ffffff, bits 0 to 24) with flag bits 25 to
		// 27. For example, 0x2000005 is sealed with reliance 0x5.
		int relies = entry.relies();
		Status status;
		Object s = entry.status();
		// The status is compared by identity with the constants. An unknown status throws rather
		// than being reported as another.
		if      (s == CacheEntryBase.READY)                 status = Status.READY;
		else if (s == CacheEntryBase.PENDING)               status = Status.PENDING;
		else if (s == CacheEntryBase.EXCEPTED || s == CacheEntryBase.EXCEPTED_TRANSIENT) status = Status.EXCEPTED;
		else if (CacheEntryBase.refuted(s))                 status = Status.REQUIRES_COMPUTATION;
		else if (s == CacheEntryBase.DISCARDED || s == CacheEntryBase.REPLACED) status = Status.DISCARDED;
		else throw new IllegalStateException("An entry status this hook does not know: " + s + " of " + entry);

		// Only a READY entry is passed to the skip rules as holding a value.
		boolean wouldSave = wouldSave(processor, cache, entry, status == Status.READY, relies);

		// Flag bits above the 25 reliance bits: sealed, tainted, no-persist.
		return new QueryEntryState(
			status,
			(relies & CacheEntryBase.SEALED) != 0,
			(relies & CacheEntryBase.TAINT) != 0,
			(relies & CacheEntryBase.NOPERSIST) != 0,
			relies & CacheEntryBase.LISTED,
			cache.isImmutable(),
			wouldSave,
			String.valueOf(entry));
	}

	/**
	 * Whether the save would take the entry: saving is on and not vetoed, the partition has a cache key
	 * and is immutable and immutable for saving, its cache id resolves, and no skip condition of
	 * {@link QueryCacheBase#saveSkip(CacheEntryBase, boolean, int, int)} applies.
	 */
	private static boolean wouldSave(QueryProcessor processor, QueryCacheBase cache, CacheEntryBase<?> entry, boolean readyValue, int relies) {
		// The global checks come first, so a disabled or vetoed save never resolves the cache id
		// below.
		if (!processor.persistence.persistOn()) return false;
		if (processor.saveVeto() != null)   return false;
		// A cache key of 0 means the partition has none, and nothing in it is saved.
		if (cache.cacheKey == 0) return false;
		// isImmutableForSave is asked with the key shifted right by one; for example, cache key 6
		// gives 3.
		if (!cache.isImmutable() || !processor.caches.isImmutableForSave(cache.cacheKey >> 1)) return false;
		// A partition whose cache id cannot be resolved is not saved.
		try {
			// Only whether resolving throws matters; the id itself is not used here.
			cache.cacheId();
		} catch (RuntimeException e) {
			return false;
		}
		// The configured root library, or the root "http:/" if none is configured.
		int root = processor.rootLibraryForSave;
		// A root of 0 means none is configured, so the built-in http:/ root is used.
		if (root == 0) root = processor.querySupport.getBuiltin("http:/");
		// saveSkip gives a reason to skip, or null when the entry would be saved.
		return QueryCacheBase.saveSkip(entry, readyValue, relies, root) == null;
	}

}

/*
 * Counts the query cache's reliance decisions for the whole process (links, TAINT and NOPERSIST
 * marks, cluster classification, invalidation events, saves, connects) and turns the counts into
 * text. Each Counter constant owns one LongAdder that callers bump with inc or add. PerClass
 * objects add breakdowns keyed by Class, and two concurrent maps count ONTO owners and the reasons
 * a save wrote no STAMP. saveSnapshot and saveLine are used as a pair around a save, reset clears
 * every store together, and dump, oneLine and value read the adders without locking, so a total
 * read during concurrent increments is not an atomic snapshot.
 */
package org.daldaren.db.impl.query;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counters of the query reliance decisions, with per-class breakdowns.
 *
 * <p>Set {@code -Dorg.daldaren.db.query.relianceStats=false} to turn link
 * counting off, and {@code -Dorg.daldaren.db.queryStats.verbose=true} to also
 * count save outcomes per class.
 */
public final class QueryRelianceStats {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private QueryRelianceStats() {}

    /**
     * Read once when the class initializes, so setting the property later changes nothing.
     * Anything but the exact lower-case string "false", including an absent property or "FALSE",
     * leaves counting on. In this class the flag is only reported, in the header of dump.
     */
    static final boolean COUNT_LINKS = !"false".equals(System.getProperty("org.daldaren.db.query.relianceStats"));
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case, so an absent
     * property means false. It decides whether saved also fills the per-class save maps.
     */
    static final boolean VERBOSE = Boolean.getBoolean("org.daldaren.db.queryStats.verbose");

    /**
     * Each constant pairs a dotted key, which value matches and which dump and oneLine print, with
     * a description that only dump prints. Declaration order is output order. value returns the
     * first constant whose key matches, so keys must stay unique. Constants whose description
     * begins "of those" or "of the holders" count a subset of the counter just before them, not an
     * extra amount.
     */
    enum Counter {
        SKIP_A("link.skip.a", "covered by rule (a), an immutable child: no edge"),
        SKIP_A1("link.skip.a'", "covered by rule (a'), an untainted request: no edge"),
        SKIP_B("link.skip.b", "covered by rule (b), keyed in a mutable installed ontology: no edge, SCHEMA"),
        KEPT_EDGE("link.keptEdge", "covered, but both ends mutable: today's edge kept"),
        UNCOVERED("link.uncovered", "not covered, both ends mutable: today's edge, plus TAINT"),
        I02("link.i02", "not covered where today recorded no edge: the new I-02 edge, plus TAINT"),
        UNSEALED("link.unsealed", "child not sealed yet: edge plus TAINT"),
        LINK_ERROR("link.error", "isImmutable threw: edge plus TAINT"),
        PRECOMPUTE_EDGE("precompute.edge", "pending child, both ends mutable: today's edge"),
        PRECOMPUTE_SKIP("precompute.skip", "pending child, an end immutable: no edge, as today"),
        INHERIT_CARRY("inherit.carry", "covered or mutable child: its mask inherited without an edge"),
        INHERIT_TAINT("inherit.taint", "tainted child: TAINT without an edge"),
        INHERIT_UNSEALED("inherit.unsealed", "unsealed child: edge plus TAINT"),
        INHERIT_NO_ENTRY("inherit.noEntry", "cut PrincipalTypes read computed uncached (mutable subject): nothing to inherit, the parent gets BASE"),

        /**
         * Counters of environmental failures, such as timeouts and unreadable exceptions, kept
         * apart from deterministic failures so that only the former lead to TAINT.
         */
        ENV_THROWN("env.thrown", "timeouts thrown inside query evaluation (waitBarrier, waitPending)"),
        ENV_NO_PARENT("env.noParent", "of those, waits whose graph computes for no entry: nothing to mark"),
        LINK_EXCEPTED("link.excepted", "links of an EXCEPTED child, whose failure is then classified (counted with the links)"),

        /** An EXCEPTED child whose failure is environmental. */
        LINK_ENV("link.envExcepted", "EXCEPTED child whose failure is environmental: edge plus TAINT"),
        /** The same, through inheritOnly. */
        INHERIT_ENV("inherit.envExcepted", "inheritOnly of an EXCEPTED child whose failure is environmental: TAINT without an edge"),
        /** An EXCEPTED child whose cause chain holds ClusterDoesNotExistException. */
        ENV_CLUSTER_MISSING("env.clusterMissing", "EXCEPTED children whose cause chain holds ClusterDoesNotExistException: deterministic, whatever else it holds"),
        /** An EXCEPTED child whose result the counter could not read. */
        ENV_UNCLASSIFIABLE("env.unclassifiable", "EXCEPTED children whose result is not a Throwable, or whose chain is too deep: taken as environmental"),
        /** A raw read whose environmental failure the caller may catch. */
        ENV_FAILED_READ("env.failedRead", "raw reads that failed with an environmental failure, which the caller may catch and go on"),
        /** A computation sealed. */
        SEAL("seal", "computations sealed"),
        /** ... while still PENDING. */
        SEAL_PENDING("seal.pending", "sealed while still PENDING: TAINT for this computation"),
        /** Entries restored from a persisted file, sealed as they are. */
        SEAL_RESTORED("seal.restored", "entries restored from a persisted file, sealed as they are"),
        /**
         * One TAINT counter per cause. Together they explain the save.skip.taint totals further
         * down.
         */
        TAINT_UNSEALED("taint.unsealedChild", "TAINT from a link to an unsealed child"),
        TAINT_UNCOVERED("taint.uncoveredChild", "TAINT from a link to a child that is not covered"),
        TAINT_PENDING("taint.pendingAtSeal", "TAINT on an entry sealed while PENDING"),
        TAINT_INHERIT("taint.inherit", "TAINT from inheritOnly of a tainted or unsealed child"),
        TAINT_RAW("taint.rawRead", "TAINT from a raw read of a mutable element (OrderedSet)"),
        TAINT_ERROR("taint.error", "TAINT because a link could not be decided"),
        /** TAINT on an entry whose wait timed out. */
        TAINT_ENV_THROWN("taint.envThrown", "TAINT on the entry whose wait timed out"),
        /** TAINT from a link or inheritOnly of an EXCEPTED child whose failure is environmental. */
        TAINT_ENV_CHILD("taint.envExceptedChild", "TAINT from a link or inheritOnly of an EXCEPTED child whose failure is environmental"),
        /** TAINT on an entry whose raw read failed with an environmental failure. */
        TAINT_ENV_READ("taint.envFailedRead", "TAINT on the entry whose raw read failed with an environmental failure"),
        /**
         * NOPERSIST counters, one per cause. The causes that depend on schema, virtual statements
         * and provisional ownership are counted separately further down.
         */
        NOPERSIST_CARRIED("nopersist.carried", "NOPERSIST inherited from a covered child"),
        NOPERSIST_RAW("nopersist.rawRead", "NOPERSIST from a raw read of a mutable subject"),
        NOPERSIST_INDEPENDENT("nopersist.independent", "NOPERSIST from an independent read"),
        NOPERSIST_ROOT("nopersist.root", "NOPERSIST on an entry keyed on the root library"),
        /** A CodeDependentRead of code the database holds. */
        NOPERSIST_DATABASE_CODE("nopersist.databaseCode", "NOPERSIST on a CodeDependentRead of code the database holds (a URI-named SCL module)"),
        SCHEMA_MARK("schema.mark", "SCHEMA newly set (rule b, or carried)"),

        /**
         * The three raw-read outcomes cover every raw read: an immutable subject, a subject in a
         * mutable installed ontology, or any other subject.
         */
        RAW_IMMUTABLE("raw.immutable", "raw reads of an immutable subject: its slot (none before S2)"),
        RAW_ONTO("raw.onto", "raw reads of a subject in a mutable installed ontology: SCHEMA"),
        RAW_MUTABLE("raw.mutable", "raw reads of any other subject: NOPERSIST (TAINT for OrderedSet's elements)"),

        /**
         * Counters for computes that fail or race. They are bumped where an entry's state change
         * is refused or abandoned.
         */
        RUNNER_ABANDON("fail.runnerAbandon", "computes that threw with their entry PENDING: the entry went back to REQUIRES_COMPUTATION"),
        RETRY("fail.retry", "look-ups that found the entry abandoned or dropped (while waiting for it, or just after finding it) and went back to the map"),
        /** Long waiters that gave up instead of taking the entry over. */
        GAVE_UP("fail.gaveUp", "look-ups that found the entry abandoned after waiting more than half the limit, and gave up instead of taking it over"),
        /** setReady calls refused. */
        LATE_READY("fail.lateReady", "setReady refused: the entry had failed or was discarded (a late callback)"),
        LATE_RESULT("fail.lateResult", "setResult refused: the entry had failed, and keeps its failure"),

        /** New bits into a sealed, untainted primitive. Must stay 0. */
        LATE_LINK("lateLink", "new bits into a sealed, untainted primitive: must stay 0"),
        /** The same into untainted requests and external reads. */
        LATE_LINK_DETACHED("lateLinkDetached", "new bits into a sealed, untainted request or external read"),

        /**
         * Classification outcomes for cluster keys. Provisional keys may later be counted again
         * under retry and upgrade.
         */
        CLASSIFY_ONTO("classify.onto", "cluster keys classified ONTO"),
        /** A key left TRACKED for good. */
        CLASSIFY_TRACKED("classify.tracked", "cluster keys classified TRACKED for good"),
        CLASSIFY_PROVISIONAL("classify.provisional", "cluster keys left TRACKED for now at their first classification"),
        /** Lookups that retried a provisional classification. */
        CLASSIFY_RETRY("classify.retry", "retries of a provisional classification"),
        CLASSIFY_UPGRADE("classify.upgrade", "provisional keys upgraded to ONTO"),
        /** A classification that threw: left provisional. */
        CLASSIFY_ERROR("classify.error", "classifications that threw: left provisional"),
        CLASSIFY_NO_CLUSTER("classify.noCluster", "classifications left provisional: the cluster is not in the cluster table"),
        CLASSIFY_NO_LAYER0("classify.noLayer0", "classifications left provisional: the session has no Layer0 yet"),
        CLASSIFY_SYNC("classify.syncLoad", "owners not loaded: loaded and classified at once, outside a cluster load"),
        /** Owner loads skipped because the cluster table's lock was held. */
        CLASSIFY_DEFERRED("classify.deferred", "owners not loaded while the cluster table's lock was held: retried at the key's next lookup"),
        /** Owners whose own load failed: not loaded again. */
        CLASSIFY_LOAD_FAILED("classify.loadFailed", "owners whose load failed: not loaded again in this session"),
        CLASSIFY_NOT_INSTALLED("classify.notInstalled", "keys TRACKED without reading the owner: it is outside every installed cluster"),

        /**
         * Counted only before the platform's first registration of installed content, and never
         * cached, so the same key can be counted more than once.
         */
        DOMAIN_PROVISIONAL("domain.provisional", "immutable keys answered BASE before the platform registered its installed content (not cached)"),

        /**
         * The three domain kinds a cluster key can be classified into. DOMAIN_JOINED is a subset
         * of DOMAIN_SET.
         */
        DOMAIN_BASE("domain.base", "cluster keys classified BASE: the builtin cluster, installed clusters, sets of installed owners"),
        DOMAIN_SET("domain.set", "cluster keys classified into a SET domain (a set whose owner is not installed)"),
        DOMAIN_LOOSE("domain.loose", "cluster keys classified LOOSE: a domain of their own"),
        DOMAIN_JOINED("domain.joined", "of the SET ones, clusters that joined the domain of the one set owner living in them"),
        /**
         * SLOT_SHARED is a subset of these: slots can be reused by more than one domain.
         */
        SLOT_ASSIGNED("slot.assigned", "domains given a slot at their first reliance"),
        SLOT_SHARED("slot.shared", "of those, domains given a slot that another domain already has"),
        REGISTRATIONS("installed.registrations", "registrations of installed content by the platform"),
        RESTORE_OWN_BIT("restore.ownBit", "lazily loaded partitions whose restored entries got their domain's bit"),
        /** Restored references to clusters that read mutable now (given no bit). */
        RESTORE_REF_MUTABLE("restore.refMutable", "clusters a restored file references that read mutable: given no bit"),

        /**
         * Counters for propagation events, sorted by the kind of bit the written clusters concern.
         */
        EVENTS("event.events", "propagations whose written clusters concern a bit"),
        EVENT_NONE("event.none", "propagations with written clusters that concern no bit"),
        EVENT_BASE("event.base", "events that concern BASE: every holder of it would be invalidated"),
        EVENT_SLOT("event.slot", "events that concern a slot"),
        EVENT_SCHEMA("event.schema", "events that concern SCHEMA"),
        EVENT_RESTORED("event.restored", "events that concern a bit only restored entries of the domain hold"),
        /** Funnel calls into immutable clusters of installed content (not the root library). */
        WRITE_BASE("write.base", "dry run: funnel calls into immutable clusters of installed content (not the root library)"),
        /** ... of a SET domain. */
        WRITE_SET("write.set", "dry run: funnel calls into immutable clusters of a SET domain"),
        /** ... of a LOOSE domain. */
        WRITE_LOOSE("write.loose", "dry run: funnel calls into immutable LOOSE clusters"),
        /**
         * Dry-run counters: the walk is counted and timed, but nothing is invalidated.
         */
        DRYRUN_SCANS("dryrun.scans", "dry-run scans (-Dorg.daldaren.db.query.relianceDryRun=true)"),

        DRYRUN_VISITED("dryrun.visited", "entries the dry-run scans walked"),
        DRYRUN_HOLDERS("dryrun.holders", "entries an invalidation would have reached"),
        DRYRUN_LISTENED("dryrun.listened", "of those, listened"),
        DRYRUN_IMMEDIATE("dryrun.immediate", "of those, unlistened IMMEDIATE entries with a parent"),
        DRYRUN_PENDING("dryrun.pending", "of those, PENDING"),
        DRYRUN_HOLDERS_BASE("dryrun.holders.base", "of the holders, entries holding BASE among the event's bits"),
        DRYRUN_HOLDERS_SCHEMA("dryrun.holders.schema", "of the holders, entries holding SCHEMA among the event's bits"),
        DRYRUN_HOLDERS_SLOT("dryrun.holders.slot", "of the holders, entries holding a slot among the event's bits"),
        /**
         * A time counter, summed through add with elapsed milliseconds rather than bumped with
         * inc.
         */
        DRYRUN_MS("dryrun.ms", "milliseconds the dry-run scans took"),
        DRYRUN_FAILED_WALKS("dryrun.failedWalks", "dry-run partition walks given up after three tries"),

        /**
         * Counters for the real invalidation scans, which act on the bits an event concerns.
         */
        REFUTE_SCANS("refute.scans", "scans of the cache for the holders of an event's bits"),
        REFUTE_VISITED("refute.visited", "entries the scans walked"),
        REFUTE_HOLDERS("refute.holders", "entries the scans found holding an event's bit"),
        /** Of the scanned holders, entries handed to an invalidate-only walk. */
        REFUTE_INVALIDATED("refute.invalidated", "found entries handed to an invalidate-only walk"),
        REFUTE_DEFERRED("refute.deferred", "entries an invalidation reached while PENDING: deferred"),
        DEFERRED_INVALIDATED("deferred.invalidated", "deferred entries invalidated once they had stopped computing"),
        /** Quiescent propagations that scanned the bits of earlier events again. */
        RACED_RESCANS("refute.racedRescans", "quiescent propagations that scanned the bits of earlier events again"),
        /**
         * Milliseconds, summed through add.
         */
        REFUTE_MS("refute.ms", "milliseconds the scans and their invalidations took"),
        REFUTE_WHOLE_PARTITIONS("refute.wholePartitions", "partitions whose derived entries were invalidated whole: a lazy load raced every locked walk"),
        REFUTE_FAILED_WALKS("refute.failedWalks", "partitions not walked at all: a lazy load raced every attempt"),
        REFUTE_FLUSHES("refute.flushes", "oracle FLUSH invalidations"),
        /** Invalidations that threw: the written clusters stay for the next propagation. */
        REFUTE_FAILED("refute.failed", "invalidations that threw: the written clusters stay for the next propagation"),
        /** Entries the invalidate-only walk removed. */
        INVALIDATED_REMOVED("invalidated.removed", "entries an invalidate-only walk removed (unlistened)"),
        INVALIDATED_REFUTED("invalidated.refuted", "entries an invalidate-only walk refuted in place (listened)"),
        /** Entries whose update threw: refuted, and their parents pushed. */
        UPDATE_ENTRY_FAILED("update.entryFailed", "entries whose update threw: refuted, and their parents pushed"),
        EVENT_POSTPONED("event.postponed", "propagations under the cluster table's lock: their events wait for the next one"),
        DOMAINS_WRITTEN("domains.written", "SET and LOOSE domains marked written: their partitions' lazy loads install nothing"),
        DOMAINS_ALL_WRITTEN("domains.allWritten", "writes into immutable installed content: every domain marked written"),

        /**
         * Counters for skipped lazy loads and for SCL code changes, vetoes and drains.
         */
        LAZY_LOAD_SKIPPED("lazyLoad.skipped", "lazy loads that installed nothing, their partitions kept out of the save, their files left as listed"),
        SCL_CODE_CHANGED("scl.codeChanged", "QueryControl.codeChanged calls: modules the repository invalidated, dependents included"),
        SCL_CODE_EVENTS("scl.codeEvents", "codeChanged calls whose unit may have a result in memory: an SCL event waits"),
        SCL_VETO_RULE_A("scl.vetoRuleA", "saves whose STAMP a reload vetoed by rule a: the text of a persisting unit had changed"),
        SCL_VETO_RULE_B("scl.vetoRuleB", "saves whose STAMP a reload vetoed by rule b: a unit that does not persist and a persisting unit were reloaded"),
        /** SCL events taken by a quiescent propagation: every holder of SCL scanned. */
        EVENT_SCL("event.scl", "SCL events taken by a quiescent propagation: every holder of SCL scanned"),
        SCL_DRAINS("scl.drains", "empty writes asked for to drain an SCL event"),
        SCL_DRAIN_FAILED("scl.drainFailed", "drain writes that failed to start or to be asked for"),
        /** Events found waiting by a propagation that asked for no drain. */
        SCL_DRAIN_REASKED("scl.drainReasked", "propagations that found an SCL event waiting and no drain asked for: asked again"),
        SCL_RESTORE_SKIPPED("scl.restoreSkipped", "saved CodeDependentRead results a lazy load did not restore: their unit was reloaded"),
        SCL_RESTORE_DATABASE_CODE("scl.restoreDatabaseCode", "saved CodeDependentRead results a lazy load did not restore: code the database holds"),

        /**
         * Counters for seeding the TRUE set from a saved INDEX at connect, and for what happens to
         * those seeds later in the session.
         */
        SEEDED("t3.seeded", "TRUE-set clusters seeded from the INDEX at connect"),
        SEED_SKIPPED("t3.seedSkipped", "TRUE-set clusters the seed could not find a cluster key for"),
        SEED_BY_ID("t3c.seedById", "TRUE-set clusters seeded by id at connect, with no proxy made"),
        SEED_ARRIVED("t3c.seedArrived", "seeds by id taken by a proxy made later in the session"),
        SEED_DRAIN_YIELDED("t3c.seedDrainYielded", "drains of seeds by id skipped under the cluster table's lock while another thread drained"),
        SEED_UNARRIVED_SAVED("t3c.seedUnarrivedSaved", "seeds by id no proxy took, kept in the saved TRUE set"),
        RECLASSIFIED("t3c.reclassified", "keys the applier took off the reclassify bits"),
        PROMOTED("t3c.promoted", "partitions promoted mutable to immutable at a reclassify"),
        DEMOTED("t3c.demoted", "partitions demoted immutable to mutable at a reclassify"),
        /** Collector prospects skipped because their partition became immutable since. */
        COLLECT_SKIPPED_PROMOTED("t3c.collectSkippedPromoted", "collector prospects skipped: their partition became immutable since"),

        /**
         * These three and SEEDS_WITH_ENTRY_AT_SAVE are expected to stay 0. oneLine prints only
         * nonzero counters, so any count here shows up there.
         */
        SEED_AT_MAKE_CLUSTER("t3c.seedAtMakeCluster", "seeds by id met where the database gave the id out fresh: dropped, never applied; expected 0"),
        TAKEOVER_REFUTED("t3c.takeOverRefuted", "stale proxies whose TRUE byte a new cluster's takeover reset: a refuting TRUE to FALSE; expected 0"),
        SEED_MISSING_AT_LOAD("t3c.seedMissingAtLoad", "seeded TRUE clusters the database lacked at their load: refuted, out of the TRUE set"),

        SEED_DROPPED_BY_PURGE("t3c.seedDroppedByPurge", "seeds by id a purge of this session dropped from the cluster table"),
        SEEDS_WITH_ENTRY_AT_SAVE("t3c.seedsWithEntryAtSave", "seeds by id still kept at a save for an id the table has an entry for (tripwire); expected 0"),

        /** Clusters a purge dropped (STAMP deleted, files deleted, rows tombstoned at the next save). */
        PURGED_CLUSTERS("t3c.purgedClusters", "clusters a purge of this session dropped: STAMP deleted, files deleted, rows tombstoned at the next save"),
        /** Purges whose query-data step failed partway; the session's save is vetoed (cold, never stale). */
        PURGE_FAILED("t3c.purgeFailed", "purges whose query-data step failed partway: this session's save is vetoed (cold, never stale)"),
        FILE_REFUSED_CLUSTER_MISSING("t3c.fileRefusedClusterMissing", "listed files not loaded: the database no longer has their cluster; rows tombstoned"),
        FILE_REFUSED_VANISHED("t3c.fileRefusedVanished", "listed files gone at their lazy load (a purge raced it): refused, rows tombstoned"),
        DB_LISTING_CLUSTERS("t3c.dbListingClusters", "clusters in the database's listing, read once at the first file load"),
        DB_LISTING_MS("t3c.dbListingMs", "ms the database's cluster listing took to read"),
        /**
         * The low-memory counters, like the seed and listing counters above, are bumped from
         * outside this package through TableEvent. LOW_MEMORY_TRIP_MS sums milliseconds through
         * add.
         */
        LOW_MEMORY_TRIPS("lowMemory.trips", "low-memory collections run: low, and the valve open"),
        LOW_MEMORY_TRIPS_DEFERRED("lowMemory.tripsDeferred", "low-memory collections the valve let through that were queued for a drain: their tripMs is the posting's"),
        LOW_MEMORY_HELD("lowMemory.held", "low-memory calls the valve held back: too soon after the last collection, or one running"),
        LOW_MEMORY_TRIP_MS("lowMemory.tripMs", "ms the low-memory collections took, in all"),

        /**
         * Counters for pins, owner classes and immutability flips read from or written to the
         * INDEX.
         */
        PINS("t3.pins", "domains pinned from the INDEX"),
        OWNER_CLASS_SEEDED("t3.ownerClassSeeded", "set owners classified from the INDEX's owner-class table without reading a cluster"),
        OWNER_CLASS_SEED_REFUSED("t3.ownerClassSeedRefused", "INDEX owner classes not taken: a cluster they were read from was written, flipped or is not seeded TRUE"),
        OWNER_CLASSES_SAVED("t3.ownerClassesSaved", "owner classes written into an INDEX"),
        OWNER_CLASS_UNVOUCHED("t3.ownerClassUnvouched", "owner classes read from a cluster that did not read immutable first: not facts, never saved"),
        OWNER_CLASS_READ_VOID("t3.ownerClassReadVoid", "owner classes whose clusters were recorded written or flipped while they were read: not facts"),
        OWNER_CLASS_ROW_VOID("t3.ownerClassRowVoid", "owner-class facts not saved: a cluster was recorded written or flipped since the read"),
        OWNER_CLASS_ROW_OUTSIDE("t3.ownerClassRowOutside", "owner-class facts not saved: a cluster they were read from is not in the TRUE set being written"),
        WRITE_CHECK_SEEDED("t3.writeCheckSeeded", "write checks (isImmutableForWriting) answered TRUE from a pinned seed without loading the cluster"),
        CONTRADICTIONS("t3.contradictions", "seed contradictions: a seed met FALSE, or a load found FALSE where the seed said TRUE"),
        CONTRADICTION_REFUTES("t3.contradictionRefutes", "quiescent propagations that refuted every derived entry for a contradiction"),
        FLIP_INTAKE("t3.flipIntake", "TRUE to FALSE transitions of the immutability table queued on the refuting intake"),
        FLIP_DRAINS_ASKED("t3.flipDrainsAsked", "barriers asked for to drain the refuting intake (merged by drainAsked)"),
        FLIPS_TAKEN("t3.flipsTaken", "refuting-intake keys a propagation took"),

        /**
         * Counters for epoch advances and tombstones, which decide which saved files later loads
         * and saves may trust.
         */
        EPOCH_ADVANCES("t3.epochAdvances", "domain epoch advances (at most one per domain per propagation)"),
        ALL_ADVANCES("t3.allAdvances", "ALL advances: a provisional, unpinned key was written; the save deletes every file"),
        TOMBSTONES("t3.tombstones", "listed files tombstoned in the in-memory INDEX by a write into their cluster (W_FILE)"),
        TOMBSTONE_UNKNOWN("t3.tombstoneUnknown", "W_FILE keys whose cluster id was not known at a write: ALL advanced instead"),

        /**
         * Further NOPERSIST causes, and a restore skipped because an SCL unit was reloaded.
         */
        NOPERSIST_SCHEMA("nopersist.schema", "NOPERSIST on an entry that holds SCHEMA"),
        NOPERSIST_VIRTUAL("nopersist.virtual", "NOPERSIST on a reader of a subject with virtual statements"),
        NOPERSIST_PROVISIONAL("nopersist.provisional", "NOPERSIST from a provisional own() before the first registration"),
        /** Saved SCL-flagged reader entries not restored because a unit was reloaded. */
        SCL_RESTORE_READER_SKIPPED("scl.restoreReaderSkipped", "saved SCL-flagged readers not restored: a unit was reloaded"),
        /**
         * Counters for listing bits, which replace a full scan with a walk of appended entries
         * until a stripe overflows.
         */
        LIST_STARTS("list.starts", "bits that started listing at a scan"),
        LIST_APPENDS("list.appends", "entries appended to a listing bit's stripe, one per bit"),
        LIST_OVERFLOWS("list.overflows", "appends a stripe at its cap dropped: the bit's next event scans"),
        LIST_WALKS("list.walks", "events whose bits were all listing: their lists walked instead of a scan"),
        LIST_WALKED("list.walked", "listed entries the walks looked at"),
        LIST_HOLDERS("list.holders", "listed entries the walks found holding an event's bit"),
        LIST_MS("list.ms", "milliseconds the walks and their invalidations took"),
        LIST_OVERFLOW_SCANS("list.overflowScans", "events on an overflowed bit: scanned, and the bit listed again"),
        LIST_ENDS("list.ends", "invalidateQueries with bits listing: every list dropped"),
        LIST_COMPACTED("list.compacted", "listed entries the collector dropped: discarded, refuted, no longer holding the bit, or twice listed"),
        /**
         * These eight save outcomes are also grouped in SAVE below. Together they sum to every
         * entry a save looked at.
         */
        SAVE_KEPT("save.kept", "entries of saved partitions written"),
        /**
         * No per-class map exists for this outcome, nor for the root and error outcomes, so saved
         * counts them only in total.
         */
        SAVE_SKIP_NO_FACTORY("save.skip.noFactory", "entries not written: no factory, never persistable (as before)"),
        SAVE_SKIP_NOT_READY("save.skip.notReady", "entries not written: no ready value (as before)"),
        SAVE_SKIP_UNSEALED("save.skip.unsealed", "entries not written: not sealed"),
        SAVE_SKIP_TAINT("save.skip.taint", "entries not written: TAINT"),
        SAVE_SKIP_NOPERSIST("save.skip.nopersist", "entries not written: NOPERSIST"),
        SAVE_SKIP_ROOT("save.skip.root", "entries not written: keyed on the root library, not marked (the session that created the database)"),
        SAVE_SKIP_ERROR("save.skip.error", "entries not written: serializing failed (as before)"),
        TAINT_DEFERRED("taint.deferred", "TAINT on an entry an invalidation reached while it was PENDING (deferred): never saved"),
        SAVE_DRAINS("save.drains", "empty writes a save ran before its files, to take every pending event"),
        SAVE_DRAIN_RETRIES("save.drainRetries", "second drains: the first left something pending, a write open, or an event came after it"),
        /**
         * The timeout comes from the named property, with 30 seconds used when it is unset.
         */
        SAVE_DRAIN_TIMEOUTS("save.drainTimeouts", "drains that did not complete within the bound (org.daldaren.db.query.saveDrainTimeoutMs, 30 s): no STAMP"),
        SAVE_DRAIN_MS("save.drainMs", "milliseconds the saves waited for their drains"),
        SAVE_SKIP_UNMAPPED("save.skip.unmapped", "entries not written: their word names a domain whose persistent id cannot be told"),
        /**
         * Counters for the STAMP's lifecycle. Saves that wrote no STAMP are counted by reason in
         * STAMP_SKIPS, not here.
         */
        STAMP_WRITTEN("stamp.written", "STAMPs written at a save's commit point"),
        STAMP_DELETE_FAILED("stamp.deleteFailed", "saves that could not delete the STAMP first: they wrote nothing"),
        STAMP_DELETED_AT_CLOSE("stamp.deletedAtClose", "STAMPs the close deleted: a write or an event came after the save that wrote it"),
        /**
         * Outcomes at connect: whether the saved query data was valid, adopted, copied or
         * discarded.
         */
        CONNECT_VALID("connect.valid", "sessions that found a valid STAMP and INDEX: seeded, and loads allowed"),
        CONNECT_DISCARDS("connect.discards", "sessions that discarded queryData2 at connect (no or another STAMP, identity unknown, persistence off)"),
        CONNECT_ADOPTED("connect.adopted", "flat stores whose valid STAMP made them this database's queryData2/<uuid>/ at connect"),
        CONNECT_ADOPT_COPIES("connect.adoptCopies", "stores of the UUID an open replaced (a copied or moved database) copied into its queryData2/<uuid>/ at connect"),
        CONNECT_ADOPT_DISCARDS("connect.adoptDiscards", "flat stores discarded at connect, not adopted (no or another STAMP, the database has its store, or a failure)"),
        FINGERPRINT_LATE_CLEARS("fingerprint.lateClears", "file tables cleared when the code fingerprint resolved unlike the STAMP's, or failed"),
        FINGERPRINT_JOINS("fingerprint.joins", "bounded waits for the code fingerprint before a lazy load, outside the QueryCaches monitor"),
        LOAD_ALL_STALE("lazyLoad.allStale", "lazy loads of a listed file whose every set is stale (INDEX intersection): nothing read"),
        LOAD_IO_FAILED("lazyLoad.ioFailed", "listed files that could not be read: the partition starts empty, kept out of this save"),
        LOAD_TOMBSTONED("lazyLoad.tombstoned", "listed files with a CRC or parse failure: tombstoned, deleted by the next save"),
        LOAD_RECORDS_RESTORED("lazyLoad.records", "records restored by lazy loads"),
        LOAD_RECORDS_STALE("lazyLoad.recordsStale", "records skipped by lazy loads: their set names a domain whose epoch moved"),
        SAVE_PARTITIONS_WRITTEN("save.partitions", "partition files written by saves"),
        /** A clean loaded partition's file and INDEX row kept as they were. */
        SAVE_PARTITIONS_UNCHANGED("save.unchanged", "clean loaded partitions whose file and INDEX row a save kept as they were"),
        SAVE_PARTITIONS_RECREATED("save.recreated", "partitions created again while their file was being saved: kept out of that save"),
        SAVE_CONTRADICTIONS("save.contradictions", "TRUE-set clusters a save found mutable when loaded: excluded, no STAMP"),
        SAVE_OVERFLOWS("save.overflows", "files or INDEXes past their encoding: no STAMP"),
        SAVE_UNCOMMITTED_TOMBSTONED("save.uncommittedTombstoned", "files a save wrote and then tombstoned, as it reached no commit point"),
        SAVE_FILES_DELETED("save.filesDeleted", "unlisted *.qd2 files saves deleted"),
        SAVES("save.completed", "saves completed (written, or given up), mid-session ones included"),
        /**
         * Counters for lost compare-and-set races on an entry's status.
         */
        PEND_CAS_LOST("a110.pendCasLost", "pends that lost the status CAS: another caller owned the compute (all sites)"),
        COMPARE_CAS_RACED("a110.compareCasRaced", "compareTo deferrals: a reader owned the compute; re-marked once it finished"),
        /**
         * Counters for IMMEDIATE entries whose outcome changed before their turn in the round.
         */
        IMMEDIATE_OUTCOME_MOVED("immediate.outcomeMovedBeforeLoop", "IMMEDIATE entries whose outcome moved between their put and their turn in the round (computed inline by an earlier recompute): compared with the snapshot"),
        IMMEDIATE_MOVED_PUSH("immediate.movedPush", "pushes only a moved outcome caused: the recompute equals the snapshot, but not the moved outcome, or that was a failure");

        /**
         * The stable name used by value, dump, oneLine and saveLine.
         */
        final String key;
        /**
         * Text shown only by dump, after the count.
         */
        final String description;
        /**
         * Each constant has its own LongAdder, which spreads concurrent increments across cells.
         * Its sum() adds the cells without locking.
         */
        final LongAdder adder = new LongAdder();

        /**
         * The adder is made per constant by its field initializer, not here.
         */
        Counter(String key, String description) {
            this.key = key;
            this.description = description;
        }

        /**
         * inc adds one event. add adds an amount, which is how the millisecond and size counters
         * are summed.
         */
        final void inc() { adder.increment(); }
        final void add(long d) { adder.add(d); }
    }

    /**
     * Per-class counting: a map of per-class adders, looked up through a
     * ClassValue. The map gives reset and dump the set to walk.
     */
    static final class PerClass {

        /**
         * The heading dump prints above this breakdown's class lines.
         */
        final String title;
        /**
         * The single store of adders, and the set reset and dump walk. Keys are the classes passed
         * to inc.
         */
        final Map<Class<?>, LongAdder> all = new ConcurrentHashMap<>();

        /**
         * The ClassValue caches the adder for each class, so after the first call inc finds its
         * adder without hashing into the map. If two threads compute the same class at once,
         * computeIfAbsent hands both of them the same adder from all, so no increment is lost.
         */
        private final ClassValue<LongAdder> adders = new ClassValue<LongAdder>() {
            @Override protected LongAdder computeValue(Class<?> type) {
                // Because reset only zeroes these adders and never removes them, the adder cached
                // in the ClassValue stays the one in all. Clearing the map would leave cached
                // adders that dump no longer sees.
                return all.computeIfAbsent(type, t -> new LongAdder());
            }
        };

        /**
         * The title is fixed at construction. Adders are made lazily, one for each class counted.
         */
        PerClass(String title) { this.title = title; }

        /**
         * Counts one event for the given class, creating its adder on the first call.
         */
        void inc(Class<?> type) {
            adders.get(type).increment();
        }

        /**
         * Zeroes each adder in place and keeps the keys, so classes counted before a reset still
         * have entries. dump hides them while their sum is 0.
         */
        void reset() {
            for (LongAdder a : all.values()) a.reset();
        }

        /**
         * Appends the title and a line for each class, largest count first, for this dump and
         * QueryStats.dump.
         */
        void dump(StringBuilder b) {
            // The counts are read once, so the sort sees fixed values while counting goes on.
            List<Map.Entry<Class<?>, Long>> entries = new ArrayList<>();
            for (Map.Entry<Class<?>, LongAdder> e : all.entrySet()) entries.add(Map.entry(e.getKey(), e.getValue().sum()));
            // Hides classes whose count is 0, for example those kept in the map after a reset. A
            // breakdown left with no classes is skipped entirely, title included.
            entries.removeIf(e -> e.getValue() == 0);
            if (entries.isEmpty()) return;
            // Sorts the classes by count, largest first, so the dominant classes head each
            // section.
            entries.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
            b.append(title).append(":\n");
            for (Map.Entry<Class<?>, Long> e : entries) {
                b.append(String.format("  %12d  %s%n", e.getValue(), e.getKey().getName()));
            }
        }

    }

    /**
     * The breakdowns below are filled by the same callers that bump the matching Counter. Each
     * breakdown is keyed by the class its title names: child, parent, reading class, thrown class
     * or cause.
     */
    static final PerClass UNSEALED_BY_CHILD = new PerClass("unsealed links, per child class");
    static final PerClass UNCOVERED_BY_CHILD = new PerClass("links to uncovered children (uncovered + i02), per child class");
    static final PerClass I02_BY_CHILD = new PerClass("new I-02 edges, per child class");
    static final PerClass PENDING_BY_CLASS = new PerClass("sealed while PENDING, per class");
    static final PerClass LATE_BY_PARENT = new PerClass("late links into primitives (must be empty), per parent class");
    static final PerClass DETACHED_BY_PARENT = new PerClass("late links into requests, per request class");
    static final PerClass RAW_BY_CLASS = new PerClass("NOPERSIST or TAINT newly set by raw reads, per reading class");
    static final PerClass INDEPENDENT_BY_CLASS = new PerClass("NOPERSIST newly set by independent reads, per reading class");
    /**
     * Keyed by the class of the thrown timeout. The title names the exception that each kind of
     * wait throws.
     */
    static final PerClass ENV_THROWN_BY_FAILURE = new PerClass("timeouts thrown inside query evaluation, per thrown class (RuntimeDatabaseException: waitBarrier, RequestTimeoutException: waitPending)");
    static final PerClass ENV_THROWN_BY_CLASS = new PerClass("TAINT newly set by a timed-out wait, per waiting class");
    /** EXCEPTED links and inheritOnly with an environmental failure, by cause class and by child class. */
    static final PerClass ENV_BY_CAUSE = new PerClass("links and inheritOnly of EXCEPTED children with an environmental failure, per cause class");
    static final PerClass ENV_BY_CHILD = new PerClass("links and inheritOnly of EXCEPTED children with an environmental failure, per child class");
    static final PerClass ENV_READ_BY_CAUSE = new PerClass("raw reads that failed with an environmental failure, per cause class");

    /**
     * Keyed by the class of the computation that threw while its entry was PENDING.
     */
    static final PerClass RUNNER_ABANDON_BY_CLASS = new PerClass("computes that threw with their entry PENDING, per class");

    /**
     * Keyed by the class of the entry whose setReady was refused.
     */
    static final PerClass LATE_READY_BY_CLASS = new PerClass("setReady refused by a failed or discarded entry, per class");

    /**
     * Filled during dry runs only, by the class of each entry that would have been reached.
     */
    static final PerClass DRYRUN_HOLDERS_BY_CLASS = new PerClass("dry run: entries an invalidation would have reached, per class");

    /** Save outcomes per class, counted in verbose mode only. */
    static final PerClass SAVE_KEPT_BY_CLASS = new PerClass("save: written, per class");
    /**
     * Like the other per-class save maps, this one is filled only through saved, and only when
     * VERBOSE is set.
     */
    static final PerClass SAVE_NOT_READY_BY_CLASS = new PerClass("save: not written, no ready value, per class");
    static final PerClass SAVE_UNSEALED_BY_CLASS = new PerClass("save: not written, not sealed, per class");
    static final PerClass SAVE_TAINT_BY_CLASS = new PerClass("save: not written, TAINT, per class");
    static final PerClass SAVE_NOPERSIST_BY_CLASS = new PerClass("save: not written, NOPERSIST, per class");

    /**
     * The only list that reset and dump walk, in dump's order. A PerClass left out of this list
     * would never be reset or printed.
     */
    private static final PerClass[] PER_CLASS = {
        UNSEALED_BY_CHILD, UNCOVERED_BY_CHILD, I02_BY_CHILD, PENDING_BY_CLASS, LATE_BY_PARENT,
        DETACHED_BY_PARENT, RAW_BY_CLASS, INDEPENDENT_BY_CLASS, ENV_THROWN_BY_FAILURE, ENV_THROWN_BY_CLASS,
        ENV_BY_CAUSE, ENV_BY_CHILD, ENV_READ_BY_CAUSE, RUNNER_ABANDON_BY_CLASS, LATE_READY_BY_CLASS,
        DRYRUN_HOLDERS_BY_CLASS, SAVE_KEPT_BY_CLASS, SAVE_NOT_READY_BY_CLASS, SAVE_UNSEALED_BY_CLASS,
        SAVE_TAINT_BY_CLASS, SAVE_NOPERSIST_BY_CLASS,
    };

    /**
     * Fixes the index order of the arrays that saveSnapshot returns and saveLine reads. saveLine
     * takes index 0 as the written count, so SAVE_KEPT must stay first. Adding an outcome here
     * changes the array length, so snapshots taken before the change no longer match.
     */
    private static final Counter[] SAVE = {
        Counter.SAVE_KEPT,
        Counter.SAVE_SKIP_NO_FACTORY,
        Counter.SAVE_SKIP_NOT_READY,
        Counter.SAVE_SKIP_UNSEALED,
        Counter.SAVE_SKIP_TAINT,
        Counter.SAVE_SKIP_NOPERSIST,
        Counter.SAVE_SKIP_ROOT,
        Counter.SAVE_SKIP_ERROR,
        Counter.SAVE_SKIP_UNMAPPED,
    };

    /** Owner resource key -> cluster keys classified ONTO. */
    static final Map<Integer, LongAdder> ONTO_OWNERS = new ConcurrentHashMap<>();

    /** Saves that wrote no STAMP, per reason. */
    static final Map<String, LongAdder> STAMP_SKIPS = new ConcurrentHashMap<>();


    /**
     * Always counts the outcome in total. In verbose mode it also counts it under the entry's
     * class, resolved by classOf, when the outcome has a per-class map. For example,
     * SAVE_SKIP_TAINT for a ReadEntry whose request has class X bumps save.skip.taint and X in
     * SAVE_TAINT_BY_CLASS. SAVE_SKIP_ROOT bumps only its total.
     */
    static void saved(Counter outcome, CacheEntry<?> entry) {
        outcome.inc();
        if (VERBOSE) {
            PerClass perClass = saveByClass(outcome);
            if (perClass != null) perClass.inc(classOf(entry));
        }
    }

    /**
     * Maps a save outcome to its per-class breakdown. It returns null for no factory, root, error
     * and every other counter, so saved skips the per-class step for them.
     */
    private static PerClass saveByClass(Counter outcome) {
        switch (outcome) {
        case SAVE_KEPT: return SAVE_KEPT_BY_CLASS;
        case SAVE_SKIP_NOT_READY: return SAVE_NOT_READY_BY_CLASS;
        case SAVE_SKIP_UNSEALED: return SAVE_UNSEALED_BY_CLASS;
        case SAVE_SKIP_TAINT: return SAVE_TAINT_BY_CLASS;
        case SAVE_SKIP_NOPERSIST: return SAVE_NOPERSIST_BY_CLASS;
        default: return null;
        }
    }

    /** A snapshot of the save counters, for {@link #saveLine}. */
    static long[] saveSnapshot() {
        // Each sum is read separately, so increments made while the loop runs may be caught in
        // some slots and not in others.
        long[] values = new long[SAVE.length];
        for (int i = 0; i < SAVE.length; i++) values[i] = SAVE[i].adder.sum();
        return values;
    }

    /**
     * What the saves since {@code before} wrote and refused, and why.
     */
    static String saveLine(long[] before) {
        // The caller must pass an array from saveSnapshot of the same length. For before =
        // [10,0,2,0,1,0,0,0,0] and current sums [15,0,3,0,1,2,0,0,0], delta is [5,0,1,0,0,2,0,0,0],
        // total is 8, written is 5 and notWritten is 3. A reset between the snapshot and this call
        // lowers the sums, so deltas come out negative.
        long[] delta = new long[SAVE.length];
        long total = 0;
        for (int i = 0; i < SAVE.length; i++) {
            delta[i] = SAVE[i].adder.sum() - before[i];
            total += delta[i];
        }
        // The not-written figure is derived as total minus delta[0]. It relies on SAVE_KEPT being
        // at index 0.
        StringBuilder b = new StringBuilder("query save: entries=").append(total)
            .append(" written=").append(delta[0])
            .append(" notWritten=").append(total - delta[0]).append(" (");
        // Lists every save outcome with its delta, zeros included, as key=value separated by
        // single spaces.
        for (int i = 0; i < SAVE.length; i++) {
            if (i > 0) b.append(' ');
            b.append(SAVE[i].key).append('=').append(delta[i]);
        }
        // Adds the cumulative counters since the last reset, so one log line shows both this save
        // and the whole session.
        b.append(") | since start, ").append(oneLine());
        return b.toString();
    }

    /**
     * Counts one ONTO classification under the owner's resource key, creating the adder on the
     * owner's first count.
     */
    static void ontoOwner(int owner) {
        ONTO_OWNERS.computeIfAbsent(owner, o -> new LongAdder()).increment();
    }

    /**
     * For read-like entries it returns the class of the original request, so breakdowns group by
     * request type rather than by the few generic entry classes. Any other entry, a null request,
     * or any Throwable raised while reading the request falls back to the entry's own class.
     */
    static Class<?> classOf(CacheEntry<?> entry) {
        try {
            if (entry instanceof ReadEntry || entry instanceof AsyncReadEntry
                    || entry instanceof MultiReadEntry || entry instanceof AsyncMultiReadEntry
                    || entry instanceof ExternalReadEntry) {
                Object request = entry.getOriginalRequest();
                if (request != null) return request.getClass();
            }
        } catch (Throwable t) {
            // The request could not be read: fall back to the entry's class.
        }
        return entry.getClass();
    }

    /**
     * Scans every Counter linearly for a matching key and returns its sum. A key of the form
     * stamp.skip.<reason> is looked up in STAMP_SKIPS, with 0 for a reason never seen. Any other
     * key returns -1, so callers can tell an unknown key from a zero count. For example, after
     * stampSkipped("foo: detail"), value("stamp.skip.foo") returns 1.
     */
    public static long value(String key) {
        for (Counter c : Counter.values()) if (c.key.equals(key)) return c.adder.sum();
        if (key.startsWith("stamp.skip.")) {
            LongAdder a = STAMP_SKIPS.get(key.substring("stamp.skip.".length()));
            return a != null ? a.sum() : 0;
        }
        return -1;
    }

    /** The sum of the STAMP skip counts. */
    public static long stampSkips() {
        // Sums every reason's adder one at a time, with no lock. Returns 0 when no save has
        // skipped its STAMP since the last reset.
        long n = 0;
        for (LongAdder a : STAMP_SKIPS.values()) n += a.sum();
        return n;
    }

    /** Counts a save that wrote no STAMP, under the part of the reason before any ':'. */
    static void stampSkipped(String reason) {
        // Only the text before the first colon becomes the key, so details after it do not split
        // the count. "foo: detail" and "foo: other" both count under "foo", and a reason with no
        // colon is used whole.
        int colon = reason.indexOf(':');
        STAMP_SKIPS.computeIfAbsent(colon < 0 ? reason : reason.substring(0, colon), r -> new LongAdder()).increment();
    }

    /**
     * Clears the two map stores and zeroes every Counter and PerClass adder in place. An increment
     * racing the reset may land before or after it. The weakly held reliance is not touched.
     */
    public static void reset() {
        STAMP_SKIPS.clear();
        for (Counter c : Counter.values()) c.adder.reset();
        for (PerClass p : PER_CLASS) p.reset();
        ONTO_OWNERS.clear();
    }

    /**
     * Builds the full multi-line report in this order: a header with both flags, every Counter
     * even at zero in declaration order, the STAMP skip reasons, each PerClass with a nonzero
     * class, and then the ONTO owners.
     */
    public static String dump() {
        StringBuilder b = new StringBuilder();
        b.append("Query reliance counters (links counted: ").append(COUNT_LINKS)
         .append(", save per class: ").append(VERBOSE).append(")\n");
        for (Counter c : Counter.values()) {
            // %-22s left-aligns the key in 22 columns, and a longer key pushes its count right.
            // %12d right-aligns the count, and %n ends the line with the platform separator.
            b.append(String.format("  %-22s %12d  %s%n", c.key, c.adder.sum(), c.description));
        }
        // Copying into a TreeMap prints the reasons in sorted order, because the concurrent map
        // has no iteration order.
        for (Map.Entry<String, LongAdder> e : new TreeMap<>(STAMP_SKIPS).entrySet()) {
            b.append(String.format("  %-22s %12d  %s%n", "stamp.skip." + e.getKey(), e.getValue().sum(),
                    "saves that wrote no STAMP for this reason"));
        }
        for (PerClass p : PER_CLASS) p.dump(b);
        // Printed only when some owner was counted. ConcurrentHashMap gives no order, so owners
        // appear unsorted.
        if (!ONTO_OWNERS.isEmpty()) {
            b.append("ONTO domain owners (resource key: cluster keys classified ONTO):\n");
            for (Map.Entry<Integer, LongAdder> e : ONTO_OWNERS.entrySet())
                b.append(String.format("  %12d: %d%n", e.getKey(), e.getValue().sum()));
        }
        return b.toString();
    }

    /**
     * The most recently made query reliance, held weakly so that it does not
     * keep its runtime alive.
     */
    private static volatile WeakReference<QueryReliance> lastReliance = new WeakReference<>(null);

    /**
     * Replaces the reference on every call, so only the latest reliance is reachable here. The
     * volatile field makes the new reference visible to domains on other threads.
     */
    static void made(QueryReliance reliance) { lastReliance = new WeakReference<>(reliance); }

    /**
     * Reads the reference once, so the null check and the call use the same object. Null, either
     * because none was ever made or because it has been collected, yields the placeholder text.
     */
    public static String domains() {
        QueryReliance reliance = lastReliance.get();
        return reliance != null ? reliance.dumpDomains() : "no query processor\n";
    }

    /**
     * The nonzero counters and the STAMP skips in one line. {@code lateLink}
     * is shown even at zero.
     */
    public static String oneLine() {
        // Prints counters in declaration order and skips zeros. LATE_LINK is printed even at zero,
        // so its expected 0 is visible. With only seal=4 counted, the line reads "query reliance:
        // seal=4 lateLink=0".
        StringBuilder b = new StringBuilder("query reliance:");
        for (Counter c : Counter.values()) {
            long v = c.adder.sum();
            if (v != 0 || c == Counter.LATE_LINK)
                b.append(' ').append(c.key).append('=').append(v);
        }
        // The STAMP skip reasons follow, sorted through the TreeMap copy, each under its
        // stamp.skip. prefix.
        for (Map.Entry<String, LongAdder> e : new TreeMap<>(STAMP_SKIPS).entrySet()) {
            b.append(" stamp.skip.").append(e.getKey()).append('=').append(e.getValue().sum());
        }
        return b.toString();
    }

    /**
     * Counters that code outside this package may increment.
     */
    public enum TableEvent {
        /**
         * Each public constant wraps a package-private Counter, so code in other packages can bump
         * a fixed set of counters without reaching Counter itself.
         */
        SEED_AT_MAKE_CLUSTER(Counter.SEED_AT_MAKE_CLUSTER),
        TAKEOVER_REFUTED(Counter.TAKEOVER_REFUTED),
        SEED_MISSING_AT_LOAD(Counter.SEED_MISSING_AT_LOAD),
        SEED_DROPPED_BY_PURGE(Counter.SEED_DROPPED_BY_PURGE),
        SEEDS_WITH_ENTRY_AT_SAVE(Counter.SEEDS_WITH_ENTRY_AT_SAVE),
        DB_LISTING_CLUSTERS(Counter.DB_LISTING_CLUSTERS),
        DB_LISTING_MS(Counter.DB_LISTING_MS),
        LOW_MEMORY_TRIPS(Counter.LOW_MEMORY_TRIPS),
        LOW_MEMORY_TRIPS_DEFERRED(Counter.LOW_MEMORY_TRIPS_DEFERRED),
        LOW_MEMORY_HELD(Counter.LOW_MEMORY_HELD),
        LOW_MEMORY_TRIP_MS(Counter.LOW_MEMORY_TRIP_MS);

        /**
         * The wrapped counter. Reads and resets go through the usual Counter paths, so these
         * counts appear in dump, oneLine and value under the Counter's key.
         */
        private final Counter counter;

        TableEvent(Counter counter) { this.counter = counter; }

        /**
         * inc adds one event. add sums amounts, which is how DB_LISTING_MS and LOW_MEMORY_TRIP_MS
         * take milliseconds and DB_LISTING_CLUSTERS takes a cluster count.
         */
        public void inc() { counter.inc(); }
        public void add(long delta) { counter.add(delta); }
    }

}

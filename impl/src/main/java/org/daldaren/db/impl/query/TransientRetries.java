package org.daldaren.db.impl.query;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules re-asks for cache entries that failed with a transient
 * exception.
 *
 * <p>Failures are remembered weakly in one queue shared by all
 * processors. A timer wakes the processors by dirtying their query
 * primitives, and each processor's {@link #drain(ReadGraphImpl)} then
 * marks its due entries for update. A request is re-asked at most
 * {@link #MAX_RETRIES} times, after the delays of {@link #DUE_MS}. Its
 * retry book is dropped once its latest entry has a ready value, its
 * key has been marked ready after the failure, or {@link #FORGET_MS}
 * has passed since its last failure.
 *
 * @see QueryProcessor#markForUpdate(ReadGraphImpl, CacheEntryBase)
 */
final class TransientRetries {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransientRetries.class);

    /** How many times one request is re-asked before it is given up. */
    static final int MAX_RETRIES = 2;

    /** Delay of each re-ask after the failure, by retry number. */

    static final long[] DUE_MS = { 1000L, 4000L };

    /** How long the retry book of a request is kept after its last failure. */
    static final long FORGET_MS = 60000L;

    /** One remembered failure, held weakly. */
    private static final class Failure extends WeakReference<CacheEntryBase<?>> {
        /** When this failure was remembered, in {@link System#nanoTime}. */
        final long atNs;
        Failure(CacheEntryBase<?> entry, long atNs) {
            super(entry);
            this.atNs = atNs;
        }
    }

    /** Failures awaiting the retry, in the order of arrival. */
    private static final ConcurrentLinkedQueue<Failure> FAILED = new ConcurrentLinkedQueue<>();
    /** Processors whose requests are listed for retry. A disposed
     * processor is removed. */
    private static final Set<QueryProcessor> PROCESSORS = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Runs the delayed wakeups. Created on demand. */
    private static volatile ScheduledExecutorService timer;

    /** Whether the key is a request instance rather than a class standing
     * for all requests of that class. Only such keys get a {@link Ready}
     * cell. */
    private static boolean ownKey(Object key) {
        return !(key instanceof Class);
    }
    /** Shared ready marks per request key, counted by their users. */
    private static final ConcurrentHashMap<Object, Ready> READY_CELLS = new ConcurrentHashMap<>();
    /** Number of cells in READY_CELLS, lets {@link #ready} skip the lookup
     * when there are none. */
    private static final AtomicInteger CELLS = new AtomicInteger();

    private static Ready acquire(Object key) {
        // Runs atomically per key, so concurrent acquires share one cell and CELLS is raised once
        // per cell.
        return READY_CELLS.compute(key, (k, r) -> {
            if (r == null) {
                r = new Ready();
                CELLS.incrementAndGet();
            }
            r.users++;
            return r;
        });
    }

    private static void release(Object key) {
        READY_CELLS.computeIfPresent(key, (k, r) -> {
            // The cell is removed when its last user releases it.
            if (--r.users > 0)
                return r;
            CELLS.decrementAndGet();
            return null;
        });
    }

    /**
     * Whether the key of this book has been marked ready after its last
     * failure.
     */
    private static boolean readySince(Count c) {
        if (c.ready == null)
            return false;
        long at = c.ready.atNs;
        // Compares nanoTime values by their difference, which stays correct across wraparound.
        // Long.MIN_VALUE means the key was never marked ready, so the book stays.
        return at != Long.MIN_VALUE && at - c.lastNs > 0;
    }

    /** Marks the key of the given entry ready, so that its retry book is
     * dropped at the next drain. */
    static void ready(CacheEntryBase<?> entry) {
        // Skips the key computation when no book holds a cell.
        if (CELLS.get() == 0)
            return;
        Object key = keyOf(entry);
        if (!ownKey(key))
            return;
        Ready r = READY_CELLS.get(key);
        if (r != null)
            r.atNs = System.nanoTime();
    }

    /** The key is the request itself when it defines equals, otherwise
     * its class. */
    private static Object keyOf(CacheEntry<?> entry) {
        Object request = entry.getOriginalRequest();
        if (request == null)
            return entry.getClass();
        // Requests that only inherit Object.equals cannot be matched across instances, so their
        // class is the key instead.
        return OWN_EQUALS.get(request.getClass()) ? request : request.getClass();
    }

    private static final ClassValue<Boolean> OWN_EQUALS = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod also finds an inherited public equals. Any class below Object that
                // declares it counts as its own.
                return type.getMethod("equals", Object.class).getDeclaringClass() != Object.class;
            } catch (NoSuchMethodException e) {
                return false;
            }
        }
    };

    private final QueryProcessor processor;

    private final Map<Object, Count> counts = new HashMap<>();
    /**
     * Holds entries strongly until they are due or dropped.
     */
    private final List<Due> due = new ArrayList<>();

    private boolean disposed;

    TransientRetries(QueryProcessor processor) {
        this.processor = processor;
        PROCESSORS.add(processor);
    }

    /**
     * Remembers a transient failure of the given entry and schedules a
     * wakeup after the first delay.
     */
    static void failed(CacheEntryBase<?> entry) {
        FAILED.add(new Failure(entry, System.nanoTime()));
        // Later delays are scheduled by drain once the entry is in a book.
        wake(DUE_MS[0]);
    }

    /** The processor is closing: drops its retry books and the
     * remembered failures of its entries. */
    static void disposed(QueryProcessor processor) {
        PROCESSORS.remove(processor);
        TransientRetries retries = processor.transientRetries;
        if (retries != null) {
            // Taken under the instance lock, so a concurrent drain or replaced sees the disposed
            // flag and no book is released twice.
            synchronized (retries) {
                retries.disposed = true;
                for (Map.Entry<Object, Count> e : retries.counts.entrySet())
                    if (e.getValue().ready != null)
                        release(e.getKey());
                retries.counts.clear();
                retries.due.clear();
            }
        }
        // Also drops failures that are gone or no longer transient, like dirtyAll does.
        FAILED.removeIf(f -> {
            CacheEntryBase<?> entry = f.get();
            return entry == null || !entry.isExceptedTransient()
                    || QueryCache.holdsEntry(processor, entry);
        });
    }

    /**
     * Whether the given request has a remembered failure waiting for a
     * retry.
     */
    static boolean onBoard(Object request) {
        for (Failure f : FAILED) {
            CacheEntryBase<?> entry = f.get();
            // Matches the request by identity, not by equals.
            if (entry != null && entry.getOriginalRequest() == request)
                return true;
        }
        return false;
    }

    private static void wake(long ms) {
        /* Created lazily with double-checked locking on the volatile field. */
        ScheduledExecutorService t = timer;
        if (t == null) {
            synchronized (TransientRetries.class) {
                t = timer;
                if (t == null) {
                    ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1, r -> {
                        Thread thread = new Thread(r, "Query transient retries");
                        thread.setDaemon(true);
                        thread.setContextClassLoader(null);
                        return thread;
                    });
                    e.setRemoveOnCancelPolicy(true);
                    t = e;
                    timer = e;
                }
            }
        }
        /* One wakeup dirties every registered processor. */
        t.schedule(TransientRetries::dirtyAll, ms, TimeUnit.MILLISECONDS);
    }

    private static void dirtyAll() {
        /* Forget failures whose entry is gone or no longer failed
        transiently. */
        FAILED.removeIf(f -> {
            CacheEntryBase<?> entry = f.get();
            return entry == null || !entry.isExceptedTransient();
        });

        List<QueryProcessor> processors;
        synchronized (PROCESSORS) {
            // Copies under the set's lock, because iterating a synchronized set needs it. The
            // processors are then woken without holding the lock.
            processors = new ArrayList<>(PROCESSORS);
        }
        for (QueryProcessor p : processors) {
            /* Processors with closed barriers are skipped. */
            if (p.barriersClosed())
                continue;
            try {
                p.querySupport.dirtyPrimitives();
            } catch (Throwable t) {
                LOGGER.warn("A transient retry could not wake a query processor", t);
            }
        }
    }

    /**
     * Marks for update the entries of this processor whose re-ask is due.
     *
     * @param graph the graph to mark the entries with
     */
    void drain(ReadGraphImpl graph) {
        List<CacheEntryBase<?>> marked;
        synchronized (this) {
            if (disposed)
                return;
            marked = takeDue(System.nanoTime());
        }
        for (CacheEntryBase<?> entry : marked) {
            // Marks outside the lock, so markForUpdate never runs while this instance is locked.
            QueryStats.Counter.RETRY_TRANSIENT.inc();
            processor.markForUpdate(graph, entry);
        }
    }

    // Called with this instance locked
    private List<CacheEntryBase<?>> takeDue(long now) {
        Iterator<Map.Entry<Object, Count>> it = counts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Count> e = it.next();
            Count c = e.getValue();
            CacheEntryBase<?> latest = c.latest.get();
            // FORGET_MS is 60,000 ms, or 60,000,000,000 ns, since the last failure. The ready cell
            // is released only together with its book, so every acquire has one release.
            if ((latest != null && latest.hasReadyValue())
                    || readySince(c)
                    || now - c.lastNs > FORGET_MS * 1000000L) {
                it.remove();
                if (c.ready != null)
                    release(e.getKey());
            }
        }

        /* Entries already scheduled, so that each is listed only once. */
        Set<CacheEntryBase<?>> taken = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Due d : due)
            taken.add(d.entry);
        Iterator<Failure> it2 = FAILED.iterator();
        while (it2.hasNext()) {
            Failure f = it2.next();
            CacheEntryBase<?> entry = f.get();
            if (entry == null || !entry.isExceptedTransient()) {
                /* Gone or no longer failed transiently. */
                it2.remove();
                continue;
            }
            if (!QueryCache.holdsEntry(processor, entry))
                continue;
            // Only failures of entries this processor holds are taken. Other processors' failures
            // stay in the shared queue for their own drain.
            it2.remove();
            // Skips an entry already waiting in due or already seen in this pass, so one entry
            // uses one retry per failure.
            if (!taken.add(entry))
                continue;
            Count c = counts.computeIfAbsent(keyOf(entry), k -> {
                Count fresh = new Count();
                // Only instance keys get a ready cell. Requests of a class without its own equals
                // share one book, so their retries are counted together.
                fresh.ready = ownKey(k) ? acquire(k) : null;
                return fresh;
            });
            c.lastNs = f.atNs;
            c.latest = new WeakReference<>(entry);
            int count = c.retries;
            // Retries are used up, but lastNs and latest were still refreshed above. The book
            // therefore lives until FORGET_MS after this latest failure, and later failures are
            // not re-asked.
            if (count >= MAX_RETRIES)
                continue;
            c.retries = count + 1;
            // Counts from the failure time, not from now. The first retry is due 1,000,000,000 ns
            // after the failure and the second 4,000,000,000 ns after it.
            long dueNs = f.atNs + DUE_MS[count] * 1000000L;
            due.add(new Due(entry, dueNs));
            // Rounds the wakeup up by one millisecond so the timer never fires before the entry is
            // due. For example, 1,500,000 ns left gives a delay of 1 + 1 = 2 ms.
            if (dueNs > now)
                wake((dueNs - now) / 1000000L + 1);
        }

        List<CacheEntryBase<?>> marked = new ArrayList<>();
        Iterator<Due> it3 = due.iterator();
        while (it3.hasNext()) {
            Due d = it3.next();
            if (d.dueNs > now)
                continue;
            it3.remove();
            // Drops without marking any entry that has since recovered or has left this
            // processor's cache.
            if (d.entry.isExceptedTransient() && QueryCache.holdsEntry(processor, d.entry))
                marked.add(d.entry);
        }
        return marked;
    }

    private static final class Due {
        final CacheEntryBase<?> entry;
        final long dueNs;
        Due(CacheEntryBase<?> entry, long dueNs) {
            this.entry = entry;
            this.dueNs = dueNs;
        }
    }

    private static final class Count {
        int retries;
        long lastNs;
        /* The latest entry of the request, followed through replacements. */
        WeakReference<CacheEntryBase<?>> latest;
        /** The shared ready mark of the key, null when the key is a class. */
        Ready ready;
    }

    private static final class Ready {
        /** When the key was last marked ready, {@link Long#MIN_VALUE} if never. */
        volatile long atNs = Long.MIN_VALUE;
        int users;
    }

    /** Follows the replacement of a retired entry by a fresh one in the
     * retry book of its request. For a class key the book is only moved
     * on when it follows the retired entry. */
    void replaced(CacheEntry<?> retired, CacheEntry<?> fresh) {
        Object key = keyOf(retired);
        synchronized (this) {
            if (disposed)
                return;
            Count c = counts.get(key);
            // A class key's book may follow another request of the class, so it moves only when it
            // follows the retired entry.
            if (c != null && (ownKey(key) || c.latest.get() == retired))
                c.latest = new WeakReference<>((CacheEntryBase<?>) fresh);
        }
    }

    /** Whether nothing is due and no failure is remembered. */
    boolean isEmpty() {
        // FAILED is shared, so this is false while any processor has a remembered failure. due is
        // read without the lock.
        return due.isEmpty() && FAILED.isEmpty();
    }

}

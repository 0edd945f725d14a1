/*
 * Keeps the cluster stream chunks in memory under the shared LRU eviction, and adds a second mode
 * for when the stream is not stored. In that mode each inserted chunk sits in the open set until
 * writeEnded moves it to the ended set. swap then drops the ended chunks that have become
 * droppable, spills the oldest applied open chunks into the scratch file while their resident
 * bytes exceed the cap, and only then runs the ordinary eviction. persist chooses for each chunk
 * between dropping it, a normal write and a spill. It records spilled chunks so that the scratch
 * file is deleted only once none of them is left. The peaks and counters are read only by the
 * getters, resetPeaks and statusDetail.
 */
package org.daldaren.acorn.lru;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.daldaren.acorn.AcornKey;
import org.daldaren.acorn.ClusterManager;
import org.daldaren.acorn.exception.AcornAccessVerificationException;
import org.daldaren.acorn.exception.IllegalAcornStateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory management for the cluster stream chunks.
 * <p>
 * When the stream is stored, this behaves like the shared {@link LRU}.
 * Otherwise inserted chunks are tracked as open; applied open chunks above
 * {@link #capBytes()} are spilled into the {@link StreamScratch scratch file}
 * when there is one, and chunks whose write has ended are dropped from memory
 * once they are droppable. The scratch file is deleted once no spilled chunk
 * is left, and at close.
 */
public class StreamLRU extends LRU<String, ClusterStreamChunk> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamLRU.class);

    /** Whether the stream is persisted in full, as by {@link LRU}. */
    private final boolean storeStream;

    /** How many bytes of applied open chunks are retained in RAM before swap spills. */
    private final long capBytes;

    /**
     * The spill file, or {@code null} when the stream is stored or no scratch
     * file was given.
     */
    private final StreamScratch scratch;

    /**
     * The set keeps insertion order, so spillOverCap tries the oldest chunk first. The
     * synchronized wrapper does not guard iteration, so every loop over it holds its lock.
     */
    private final Set<ClusterStreamChunk> open = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Chunks whose write has ended and that wait to be dropped. dropEnded iterates over a copy,
     * because drop removes entries from this set.
     */
    private final Set<ClusterStreamChunk> ended = ConcurrentHashMap.newKeySet();
    /**
     * Chunks written into the scratch file. A chunk leaves this set only in drop, and the scratch
     * file is deleted only while the set is empty.
     */
    private final Set<ClusterStreamChunk> spilled = ConcurrentHashMap.newKeySet();
    /**
     * Receives every inserted chunk in both modes. Entries are pruned lazily by backlogBytes.
     */
    private final Set<ClusterStreamChunk> backlog = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Largest retained open stream swap has seen after dropping and spilling. */
    private final AtomicLong retainedPeak = new AtomicLong();
    /** Largest retained open stream swap has seen before anything was dropped or spilled. */
    private final AtomicLong retainedBeforeSpillPeak = new AtomicLong();
    /** Largest backlog swap has seen on entry. */
    private final AtomicLong backlogPeak = new AtomicLong();
    /**
     * Counts the successful spill writes made in persist.
     */
    private final LongAdder spills = new LongAdder();
    /** Chunks dropped from memory after their write ended. */
    private final LongAdder drops = new LongAdder();
    /**
     * Counts the scratch deletions made both by deleteScratchIfEmpty and by closed.
     */
    private final LongAdder scratchDeletes = new LongAdder();

    public StreamLRU(ClusterManager manager, String identifier, AcornKey writeDir, Settings settings,
            boolean storeStream, long capBytes, StreamScratch scratch) {
        // Spilled chunks are written into the scratch file.
        super(manager, identifier, storeStream || scratch == null ? writeDir : scratch.directory(), settings);
        this.storeStream = storeStream;
        this.capBytes = capBytes;
        // A scratch file passed with a stored stream is ignored, so spillsToScratch is false
        // whenever the stream is stored.
        this.scratch = storeStream ? null : scratch;
    }

    public boolean storesStream() {
        return storeStream;
    }

    /** Whether dirty chunks are spilled into the scratch file. */
    private boolean spillsToScratch() {
        return scratch != null;
    }

    @Override
    public void setWriteDir(AcornKey dir) {
        // While spilling, the write directory stays pinned to the scratch key and the new
        // directory is ignored.
        if (!spillsToScratch())
            super.setWriteDir(dir);
    }

    @Override
    void insert(ClusterStreamChunk info, long accessTime) throws AcornAccessVerificationException {
        super.insert(info, accessTime);
        // The backlog is kept in both modes. The open set stays empty when the stream is stored,
        // which makes retainedBytes 0 in that mode.
        backlog.add(info);
        if (!storeStream)
            open.add(info);
    }

    private static boolean applied(ClusterStreamChunk chunk) {
        // A chunk that is not dirty counts as applied. Otherwise every operation in a snapshot of
        // its list must be present and finished.
        if (!chunk.dirtyForStatus()) return true;
        for (ClusterUpdateOperation op : chunk.operations.toArray(new ClusterUpdateOperation[0])) {
            if (op == null || !op.finished) return false;  // an operation is missing or not done yet
        }
        return true;
    }

    /** Resource bytes kept in RAM by the resident, applied open chunks. */
    long retainedBytes() {
        long bytes = 0;
        // The set's lock is held for the whole loop, because the synchronized wrapper does not
        // cover its iterator.
        synchronized (open) {
            for (ClusterStreamChunk chunk : open) {
                if (chunk.residentForStatus() && applied(chunk)) bytes += chunk.residentBytes();
            }
        }
        return bytes;
    }

    /**
     * Resource bytes kept in RAM by resident chunks whose operations are not all
     * applied yet; the other chunks leave the backlog.
     */
    long backlogBytes() {
        long bytes = 0;
        synchronized (backlog) {
            Iterator<ClusterStreamChunk> i = backlog.iterator();
            while (i.hasNext()) {
                ClusterStreamChunk chunk = i.next();
                // Removal is permanent. For example, with A resident holding unfinished operations
                // and 1000 bytes, B applied and C not resident, B and C leave the backlog and the
                // result is 1000.
                if (!chunk.residentForStatus() || applied(chunk)) {
                    i.remove();
                } else {
                    bytes += chunk.residentBytes();
                }
            }
        }
        return bytes;
    }

    /**
     * Whether pinned resident chunks may be persisted: always when the stream is
     * stored, otherwise only while spilling and the retained stream exceeds the cap.
     */
    boolean mayPersistPinned() {
        // && binds tighter than ||. With cap 1000, a retained 1500 gives true, a retained 800
        // gives false, and no scratch file gives false.
        return storeStream || spillsToScratch() && retainedBytes() > capBytes;
    }

    @Override
    protected boolean listedInHead(ClusterStreamChunk chunk) throws AcornAccessVerificationException {
        // A stored stream lists every chunk, as the base LRU does.
        if (storeStream)
            return true;
        // Only clean chunks that are no longer open, ended or spilled are listed.
        if (!chunk.isDirty() && !open.contains(chunk) && !ended.contains(chunk) && !spilled.contains(chunk))
            return true;
        return false;
    }

    @Override
    boolean persist(Object object_) throws AcornAccessVerificationException {
        if (storeStream)
            return super.persist(object_);

        ClusterStreamChunk chunk = (ClusterStreamChunk) object_;
        if (VERIFY)
            chunk.verifyAccess();

        // In this mode an ended chunk is never written, only released.
        if (chunk.ended) {
            // An ended chunk is dropped from memory instead of being written,
            // once it is droppable and no write of it is pending.
            if (!chunk.droppable() || isWritePending(chunk))
                return false;
            drop(chunk);
            return true;
        }

        // A clean chunk goes through the ordinary persist.
        if (!chunk.isDirty())
            return super.persist(chunk);

        if (spillsToScratch() && chunk.canBePersisted()) {
            boolean written = super.persist(chunk);
            if (written) {
                // A chunk is recorded as spilled only after a successful write, and that record
                // keeps the scratch file alive until the chunk is dropped.
                spilled.add(chunk);
                spills.increment();
            }
            return written;
        }
        // A dirty chunk that cannot be spilled stays in memory.
        return false;
    }

    /**
     * Releases the chunk's data and marks it non-resident and clean, so that no write of it
     * follows. forget removes it from the LRU, and it is taken out of all three tracking sets.
     * Leaving the spilled set lets the next deleteScratchIfEmpty remove the file.
     */
    private void drop(ClusterStreamChunk chunk) throws AcornAccessVerificationException {
        chunk.release();
        chunk.setResident(false);
        chunk.setDirty(false);
        forget(chunk);
        open.remove(chunk);
        ended.remove(chunk);
        spilled.remove(chunk);
        drops.increment();
    }

    @Override
    boolean swap(long lifeTime, int targetSize, String excluded) throws AcornAccessVerificationException, IllegalAcornStateException {
        // The backlog is sampled in both modes, before the stored-mode shortcut.
        backlogPeak.accumulateAndGet(backlogBytes(), Math::max);
        if (storeStream)
            return super.swap(lifeTime, targetSize, excluded);

        if (VERIFY)
            verifyAccess();
        // Drops first, spills second, then the ordinary eviction.
        retainedBeforeSpillPeak.accumulateAndGet(retainedBytes(), Math::max);
        boolean done = dropEnded(excluded);
        done |= spillOverCap(excluded);
        boolean swapped = super.swap(lifeTime, targetSize, excluded);
        retainedPeak.accumulateAndGet(retainedBytes(), Math::max);
        // Reports true if any of the three steps freed something.
        return swapped || done;
    }

    /**
     * Drops the ended chunks that are droppable and have no pending write, then
     * deletes the scratch file if no spilled chunk is left.
     */
    private boolean dropEnded(String excluded) throws AcornAccessVerificationException {
        boolean dropped = false;
        // Iterates over a copy, because drop removes entries from ended while the loop runs.
        for (ClusterStreamChunk chunk : new ArrayList<>(ended)) {  // the drops shrink the set
            // writeEnded passes null, and equals(null) is false, so every chunk is considered
            // then.
            if (chunk.getKey().equals(excluded)) continue;
            if (!chunk.tryAcquireMutex()) continue;  // busy: a later swap will do
            try {
                // Checked under the chunk's mutex, so the chunk's state cannot change between the
                // checks and the drop.
                if (!chunk.isPurged() && chunk.droppable() && !isWritePending(chunk)) {
                    drop(chunk);
                    dropped = true;
                }
            } finally {
                chunk.releaseMutex();
            }
        }
        // Runs even when nothing was dropped, so a scratch file whose spilled chunks all left
        // earlier is still removed.
        deleteScratchIfEmpty();
        return dropped;
    }

    /**
     * Spills resident dirty open chunks, oldest first, until the retained
     * stream fits the cap or nothing more can be spilled.
     */
    private boolean spillOverCap(String excluded) throws AcornAccessVerificationException {
        if (!spillsToScratch())
            return false;
        boolean any = false;
        // retainedBytes is recomputed for each pass, and each pass spills at most one chunk. With
        // cap 1000 and 1300 retained, the first pass spills the oldest eligible chunk, and the
        // loop repeats only if more than 1000 bytes are still retained.
        while (retainedBytes() > capBytes) {
            List<ClusterStreamChunk> candidates;
            synchronized (open) {
                // Snapshot taken under the set's lock, so the chunk mutexes below are taken
                // without holding that lock.
                candidates = new ArrayList<>(open);
            }
            boolean one = false;
            for (ClusterStreamChunk chunk : candidates) {
                if (chunk.getKey().equals(excluded)) continue;
                // Non-resident and busy chunks are skipped instead of being waited for.
                if (!chunk.residentForStatus() || !chunk.tryAcquireMutex()) continue;
                try {
                    // Short-circuit evaluation means persist is called only on a resident, dirty
                    // chunk that can be persisted.
                    one = chunk.isResident() && chunk.isDirty() && chunk.canBePersisted() && chunk.persist();
                } finally {
                    chunk.releaseMutex();
                }
                // After one success the pass restarts from the oldest chunk and the cap is checked
                // again.
                if (one)
                    break;
            }
            if (!one)  // no chunk could be spilled
                break;
            any = true;
        }
        return any;
    }

    /** Deletes the scratch file once no spilled chunk is left. */
    private void deleteScratchIfEmpty() {
        // The file is kept while any spilled chunk remains, and nothing is done when there is no
        // file.
        if (!spillsToScratch() || !spilled.isEmpty() || !scratch.exists())
            return;
        try {
            scratch.delete();
            scratchDeletes.increment();
        } catch (IOException e) {
            // A failed delete is only logged and is not counted. The file stays until a later call
            // or close tries again.
            LOGGER.warn("Could not delete the stream scratch file " + scratch + ": " + e);
        }
    }

    /** Deletes the scratch file at close. */
    public void closed() {
        // Unlike deleteScratchIfEmpty, this deletes the file even when spilled chunks remain.
        if (spillsToScratch() && scratch.exists()) {
            try {
                scratch.delete();
                scratchDeletes.increment();
            } catch (IOException e) {
                LOGGER.warn("Could not delete the stream scratch file " + scratch
                    + " at close; the next open deletes it: " + e);
            }
        }
    }

    /**
     * Marks a write's stream chunks as ended, waits for their pending writes
     * and then drops the ended chunks that have become droppable.
     *
     * @param chunkKeys the keys of the write's stream chunks
     */
    public void writeEnded(Collection<String> chunkKeys) throws IllegalAcornStateException, AcornAccessVerificationException {
        // A stored stream never tracks ended chunks.
        if (storeStream)
            return;
        // Every chunk is ended even when one of them fails; the first failure is logged.
        Throwable first = null;
        for (String key : chunkKeys) {
            ClusterStreamChunk chunk;
            try {
                // A failed lookup is recorded as a failure and the chunk is skipped.
                chunk = getWithoutMutex(key);
            } catch (Throwable t) {
                first = first != null ? first : t;
                continue;
            }
            if (chunk == null || chunk.isPurged()) continue;
            // The chunk is moved from open to ended before the wait, so persist treats it as a
            // drop candidate from here on.
            chunk.ended = true;
            ended.add(chunk);
            open.remove(chunk);
            try {
                // The wait runs under the chunk's mutex. An IOException from a failed spill is
                // only logged, and the chunk stays in ended to be dropped.
                chunk.acquireMutex();
                try {
                    waitPending(chunk, true);
                } finally {
                    chunk.releaseMutex();
                }
            } catch (IOException e) {
                LOGGER.warn("The spill of " + chunk + " to " + scratch + " failed; it is dropped from memory: " + e);
            } catch (Throwable t) {
                first = first != null ? first : t;
            }
        }
        if (first != null)
            LOGGER.error("Ending a write's stream chunks failed for one of " + chunkKeys + "; the others are ended", first);
        // The drops run under this LRU's mutex, with no key excluded.
        acquireMutex();
        try {
            dropEnded(null);
        } finally {
            releaseMutex();
        }
    }

    /**
     * @return the largest retained open stream, in resource bytes, which
     * {@link #swap(long, int, String) swap} has seen after dropping and
     * spilling; 0 when the stream is stored
     */
    public long retainedPeak() {
        return retainedPeak.get();
    }

    /**
     * @return the largest retained open stream, in resource bytes, which
     * {@link #swap(long, int, String) swap} saw before dropping and spilling;
     * 0 when the stream is stored
     */
    public long retainedBeforeSpillPeak() {
        return retainedBeforeSpillPeak.get();
    }

    /**
     * @return the largest backlog, in resource bytes, sampled by
     * {@link #swap(long, int, String) swap} on entry
     */
    public long backlogPeak() {
        return backlogPeak.get();
    }

    /** Re-bases the peaks to the current values. */
    public void resetPeaks() {
        // Both retained peaks restart from the same current value.
        long now = retainedBytes();
        retainedPeak.set(now);
        retainedBeforeSpillPeak.set(now);
        backlogPeak.set(backlogBytes());
    }

    public long capBytes() {
        return capBytes;
    }

    /**
     * @return the scratch file, or {@code null} when the stream is stored or
     * there is none
     */
    public StreamScratch scratch() {
        return scratch;
    }

    public int openChunks() {
        return open.size();
    }

    public int endedChunks() {
        return ended.size();
    }

    public int spilledChunks() {
        return spilled.size();
    }

    public long spills() {
        return spills.sum();
    }

    /** The chunks dropped from memory after their write ended. */
    public long drops() {
        return drops.sum();
    }

    @Override
    protected void statusDetail(StringBuilder sb) throws AcornAccessVerificationException {
        // backlogBytes also prunes the backlog as a side effect.
        sb.append(", backlog ").append(backlogBytes()).append(" bytes (peak ").append(backlogPeak.get()).append(")");
        if (storeStream) {
            sb.append(", the stream is stored");
            return;
        }
        sb.append(", the stream is not stored: ").append(open.size()).append(" open chunk(s), retained ")
          .append(retainedBytes()).append(" bytes (peak ").append(retainedPeak.get())
          .append(", before a spill ").append(retainedBeforeSpillPeak.get())
          .append(", cap ").append(capBytes).append("), ").append(ended.size()).append(" ended, ")
          .append(spilled.size()).append(" spilled to ")
          .append(scratch != null ? scratch.toString() : "nowhere (no database folder)")
          .append(" (spills ").append(spills.sum()).append(", drops ").append(drops.sum())
          .append(", scratch deletes ").append(scratchDeletes.sum()).append("))");
    }

}

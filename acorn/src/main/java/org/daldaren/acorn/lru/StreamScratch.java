/*
 * Keeps spilled stream records in one append-only file in the database folder, with an in-memory
 * index of where each record starts and how long it is. The inner Key is the AcornKey that
 * directory hands out: every child name resolves back to that same key, and its IO is the shared
 * ScratchIO. Each save therefore appends a record and returns its slot, which is later passed to
 * readBytes together with the length. delete clears the index, resets the append position and
 * removes the file, and the next save recreates the file. Slots handed out before a deletion no
 * longer match any record.
 */
package org.daldaren.acorn.lru;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.Set;

import org.daldaren.acorn.AcornKey;
import org.daldaren.db.IO;

/**
 * The append-only spill file {@value #FILE_NAME} in the database folder.
 * <p>
 * Each save appends one record; the records' positions and lengths are kept
 * in memory only and are read back by their slot. The file is not durable:
 * {@link #delete()} removes it together with the in-memory index, and
 * {@link #deleteAtOpen(Path)} removes a file left from an earlier run.
 */
public final class StreamScratch {

    public static final String FILE_NAME = "clusterStream.scratch";

    /**
     * CREATE_NEW fails if the file already exists, which is why saveBytes deletes any earlier file
     * first. SPARSE hints that the gap before a large test start position need not be allocated.
     */
    private static final Set<? extends OpenOption> CREATE_OPTIONS =
        EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, StandardOpenOption.SPARSE);
    private static final Set<? extends OpenOption> WRITE_OPTIONS =
        EnumSet.of(StandardOpenOption.WRITE);
    private static final Set<? extends OpenOption> READ_OPTIONS =
        EnumSet.of(StandardOpenOption.READ);

    /** Where a test starts writing; normal code leaves it at 0. */
    private static volatile long testStart = 0;

    private final Path file;
    /**
     * One key and one IO per instance, shared by every spilled chunk.
     */
    private final Key key = new Key();
    private final ScratchIO io = new ScratchIO();

    /**
     * @param dbFolder the database folder
     */
    public StreamScratch(Path dbFolder) {
        this.file = dbFolder.resolve(FILE_NAME);
    }

    /**
     * Makes the next file position deterministic for a test.
     */
    public static void startAtForTests(long position) {
        testStart = position;
    }

    /**
     * @return the next file position
     */
    public long writePosition() {
        // Locks on io, the same monitor that saveBytes and the index lookup in readBytes use.
        synchronized (io) {
            return io.position;
        }
    }

    public Path file() {
        return file;
    }

    /**
     * @return the key that spilled chunks are written under
     */
    public AcornKey directory() {
        return key;
    }

    public boolean exists() {
        return Files.exists(file);
    }

    /**
     * Deletes the file and empties the in-memory index.
     *
     * @throws IOException if the file could not be deleted
     */
    public void delete() throws IOException {
        synchronized (io) {
            // Slots restart at 0, so any index kept from before the deletion no longer resolves.
            io.positions.resetQuick();
            io.lengths.resetQuick();
            // Writing restarts at the test start position, which is 0 outside tests.
            io.position = testStart;
            // Clearing created makes the next save delete any stray file and open with CREATE_NEW
            // again.
            io.created = false;  // the next write recreates the file
            Files.deleteIfExists(file);
        }
    }

    /**
     * Deletes a scratch file left from an earlier run.
     *
     * @param dbFolder the database folder beside the scratch file
     * @return whether there was a scratch file to delete
     * @throws IOException if the file existed but could not be deleted
     */
    public static boolean deleteAtOpen(Path dbFolder) throws IOException {
        // Needs no instance and returns true only when a file was actually there.
        return Files.deleteIfExists(dbFolder.resolve(FILE_NAME));
    }

    @Override
    public String toString() {
        return file.toString();
    }

    /**
     * The positions and lengths of the appended records, indexed by slot.
     * Guarded by itself; only ever appended to until the file is deleted.
     */
    private final class ScratchIO implements IO {

        /**
         * positions and lengths are indexed by slot. For example, saves of 100 and then 40 bytes
         * starting at 0 give slot 0 at position 0 with length 100, slot 1 at 100 with length 40,
         * and a next position of 140.
         */
        private final TLongArrayList positions = new TLongArrayList();
        private final TLongArrayList lengths = new TLongArrayList();
        /** The append position. */
        private long position = testStart;
        /**
         * Whether the file has been opened since construction or the last delete.
         */
        private boolean created = false;

        @Override
        public synchronized int saveBytes(byte[] bytes, int length, boolean overwrite) throws IOException {
            // Records are never rewritten in place, so an overwrite request is refused.
            if (overwrite)
                throw new IOException("The stream scratch file " + file + " is only appended to");
            // Slots are returned as int, which caps the file at Integer.MAX_VALUE records.
            if (positions.size() == Integer.MAX_VALUE)
                throw new IOException("The stream scratch file " + file
                    + " holds " + Integer.MAX_VALUE + " writes");
            ByteBuffer bb = ByteBuffer.wrap(bytes, 0, length);
            // The interrupt flag is cleared before the write, because an interrupt would close the
            // FileChannel partway through. It is set again in finally.
            boolean interrupted = Thread.interrupted();  // restored once the write is done
            try {
                if (!created) {
                    // A file left from an earlier run is replaced.
                    Files.deleteIfExists(file);
                }
                Set<? extends OpenOption> options = created ? WRITE_OPTIONS : CREATE_OPTIONS;
                for (;;) {
                    // If an interrupt closes the channel, the loop reopens the file with plain
                    // WRITE and continues from the buffer's position.
                    try (FileChannel fc = FileChannel.open(file, options)) {
                        created = true;
                        // Only the first open creates the file.
                        options = WRITE_OPTIONS;
                        long at = position;
                        while (bb.hasRemaining()) {
                            // Positional writes leave the channel's own position unused. If a
                            // 60-byte record at position 140 is interrupted after 20 bytes, the
                            // next write starts at 160.
                            fc.write(bb, at + bb.position());
                        }
                        break;
                    } catch (ClosedByInterruptException e) {
                        interrupted = true;
                        // Clears the flag again so that the reopened channel is not closed at
                        // once.
                        Thread.interrupted();
                        if (!bb.hasRemaining())
                            break;  // the record is complete
                    }
                }
                // The index and the append position advance only after the whole record has been
                // written.
                int slot = positions.size();
                positions.add(position);
                lengths.add(length);
                position += length;
                return slot;
            } finally {
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }

        @Override
        public byte[] readBytes(long slot, int length) throws IOException {
            long at;
            synchronized (this) {
                // Both the slot and the length must match a recorded record exactly.
                if (slot < 0 || slot >= positions.size() || lengths.get((int) slot) != length)
                    throw new IOException("No write " + slot + " of " + length + " bytes in the stream scratch file "
                        + file + " (" + positions.size() + " writes)");
                // Only the position lookup holds the lock. The file itself is read outside it.
                at = positions.get((int) slot);
            }
            ByteBuffer buf = ByteBuffer.allocate(length);
            boolean interrupted = Thread.interrupted();  // restored once the read is done
            try {
                while (buf.hasRemaining()) {
                    // Each attempt opens a new channel. If an interrupt closes it, the outer loop
                    // reopens the file and continues at the buffer's position.
                    try (FileChannel fc = FileChannel.open(file, READ_OPTIONS)) {
                        while (buf.hasRemaining()) {
                            int n = fc.read(buf, at + buf.position());
                            // A -1 means the file is shorter than the index says.
                            if (n < 0)
                                throw new IOException("The stream scratch file " + file
                                    + " ends before write " + slot + " at " + at + " + " + length);
                        }
                    } catch (ClosedByInterruptException e) {
                        interrupted = true;
                        Thread.interrupted();
                    }
                }
                return buf.array();
            } finally {
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }

        @Override
        public long length() throws IOException {
            // Reports 0 when there is no file.
            return Files.exists(file) ? Files.size(file) : 0;
        }

    }

    /**
     * The key of the scratch file, shared by every spilled chunk: each child is
     * the key itself, and copying it is an error.
     */
    private final class Key implements AcornKey {

        @Override
        public String debugLocation() {
            return file.toAbsolutePath().toString();
        }

        /**
         * Nothing is created here. saveBytes creates the file on the first write.
         */
        @Override
        public void ensureExists() throws IOException {
            // The first write creates the file.
        }

        @Override
        public boolean sameName(String n) {
            return getName().equals(n);
        }

        @Override
        public void deleteIfExists() throws IOException {
            // Removes the whole file and the index, not a single record.
            delete();
        }

        @Override
        public int countChildren() throws IOException {
            // The single child is the file itself, counted as one when it exists.
            return exists() ? 1 : 0;
        }

        @Override
        public void sync() throws IOException {
            // The scratch file is not durable.
        }

        @Override
        public void syncChildren() throws IOException {
            // The scratch file is not durable.
        }

        @Override
        public void copyTo(AcornKey to) throws IOException {
            throw new IOException("The stream scratch file " + file + " is never copied");
        }

        @Override
        public void deleteAll() throws IOException {
            // Same effect as deleteIfExists, because the file is the only child.
            delete();
        }

        @Override
        public boolean exists() {
            return StreamScratch.this.exists();
        }

        @Override
        public IO getIO() {
            return io;
        }

        @Override
        public String getName() {
            return FILE_NAME;
        }

        /**
         * The name is ignored, so every spilled chunk is written through the same file.
         */
        @Override
        public AcornKey child(String name) {
            // Every spilled chunk shares the one key.
            return StreamScratch.this.key;
        }

    }

}

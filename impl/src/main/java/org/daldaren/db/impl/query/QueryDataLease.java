package org.daldaren.db.impl.query;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.zip.CRC32;

/**
 * The lease over a query cache directory: the files the directory owns, each with its length and
 * CRC32, written last and replaced in one step.
 *
 * <p><pre>
 * lease ::= "lease": version (i32le = VERSION);
 *           count (i32le);
 *           entries[count] (in the order of the map they were written from):
 *             name.length (u16le), name (UTF-8, no separator), length (i64le), crc (i32le, over the member);
 *           crc (i32le, over lease:version..last entry);
 * </pre>
 */
final class QueryDataLease {

	/** The lease file's name. */
	static final String NAME = "lease";
	/** The temporary the lease is written to before it replaces the lease. */
	static final String TEMP_NAME = "lease.tmp";
	/** The lease format version. */
	static final int VERSION = 1;

	/** How often a failed replace is retried. */
	private static final int MOVE_RETRIES = 5;
	/** The first retry's delay, in milliseconds; doubles for each retry after that. */
	private static final long FIRST_RETRY_MILLIS = 20;

	/** One member the lease attests to: its byte length and its CRC32 (as an int). */
	static final class Entry {

		final long length;
		final int crc;

		Entry(long length, int crc) {
			this.length = length;
			this.crc = crc;
		}

		/** Whether {@code length} and {@code crc} are what this entry attests to. */
		boolean matches(long length, int crc) {
			return this.length == length && this.crc == crc;
		}

		@Override
		public String toString() {
			return "length " + length + ", crc " + Integer.toHexString(crc);
		}

	}

	/** The members the lease lists, or null if the lease is invalid; unmodifiable. */
	final Map<String, Entry> files;

	/** The reason the lease is invalid, or null for a valid lease; then, and only then, {@link #files} is set. */
	final String invalid;

	private QueryDataLease(Map<String, Entry> files, String invalid) {
		this.files = files;
		this.invalid = invalid;
	}

	/** The CRC32 of the bytes, as an int. */
	static int crc(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, bytes.length);
		// CRC32 gives a value in 0..2^32-1 as a long. The cast keeps the low 32 bits, so a CRC
		// above 0x7fffffff becomes a negative int, which is how the lease stores and compares it.
		return (int) crc.getValue();
	}

	/** The entry over the bytes. */
	static Entry entryOf(byte[] bytes) {
		return new Entry(bytes.length, crc(bytes));
	}

	/** Why the member with these bytes does not match the {@code entry} the lease attests to, or null if it does. */
	static String mismatch(Entry entry, byte[] bytes) {
		if (entry == null)
			return "the lease does not list it";
		// The length is compared first, so a size change is reported without computing a CRC.
		if (entry.length != bytes.length)
			return "its length " + bytes.length + " is not the lease's " + entry.length;
		if (entry.crc != crc(bytes))
			return "its content is not what the lease lists (CRC32)";
		return null;
	}

	/**
	 * The lease of this directory: its entries, if the file reads and validates, or the reason why it
	 * does not. Never throws; a missing, unreadable or bad lease is reported as invalid.
	 */
	static QueryDataLease read(File dir) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(new File(dir, NAME).toPath());
		} catch (NoSuchFileException e) {
			return new QueryDataLease(null, "there is no lease");
		} catch (IOException e) {
			return new QueryDataLease(null, "the lease could not be read (" + e + ")");
		}
		try {
			if (bytes.length < 12) // version + count + crc, at the least
				return new QueryDataLease(null, "the lease is truncated (" + bytes.length + " bytes)");
			ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			CRC32 crc = new CRC32();
			// The trailing CRC covers every byte before it, so it is checked before any field is
			// trusted. For the smallest lease (12 bytes, no entries) it covers bytes 0 to 7.
			crc.update(bytes, 0, bytes.length - 4);
			if ((int) crc.getValue() != buf.getInt(bytes.length - 4))
				return new QueryDataLease(null, "the lease fails its own CRC");
			int version = buf.getInt();
			if (version != VERSION)
				return new QueryDataLease(null, "the lease is of version " + version + ", not " + VERSION);
			int n = buf.getInt();
			if (n < 0)
				return new QueryDataLease(null, "the lease is malformed");
			Map<String, Entry> files = new HashMap<>();
			for (int i = 0; i < n; i++) {
				// The name length is an unsigned 16-bit value. Masking turns a stored 0xffff back
				// into 65535 instead of -1.
				int nameLength = buf.getShort() & 0xffff;
				byte[] name = new byte[nameLength];
				// A count or name length that runs past the data makes the buffer throw
				// BufferUnderflowException. The catch below reports this as malformed, so a large
				// count cannot read beyond the lease.
				buf.get(name);
				long length = buf.getLong();
				int fileCrc = buf.getInt();
				// A name listed twice keeps its last entry.
				files.put(new String(name, StandardCharsets.UTF_8), new Entry(length, fileCrc));
			}
			// The entries must end exactly at the trailing CRC; any bytes left between them make
			// the lease malformed.
			if (buf.position() != bytes.length - 4)
				return new QueryDataLease(null, "the lease is malformed");
			return new QueryDataLease(Collections.unmodifiableMap(files), null);
		} catch (RuntimeException e) {
			return new QueryDataLease(null, "the lease is malformed (" + e + ")");
		}
	}

	/**
	 * Writes the lease for these members, in the map's order, to its temporary and then replaces the
	 * lease with it.
	 */
	static void write(File dir, SortedMap<String, Entry> files) throws IOException {
		// The size is exact, so the buffer is full once the CRC is put. With no members it is 12
		// bytes.
		int size = 4 + 4 + 4; // version, count, crc
		for (String name : files.keySet())
			size += 2 + name.getBytes(StandardCharsets.UTF_8).length + 8 + 4;
		ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(VERSION);
		buf.putInt(files.size());
		for (Map.Entry<String, Entry> e : files.entrySet()) {
			byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
			if (name.length > 0xffff)
				throw new IOException("A persisted query cache's name is too long for the lease: " + e.getKey());
			// Only the low 16 bits are stored and read masks them back, which the length check
			// above keeps lossless.
			buf.putShort((short) name.length);
			buf.put(name);
			buf.putLong(e.getValue().length);
			buf.putInt(e.getValue().crc);
		}
		CRC32 crc = new CRC32();
		// The CRC covers every byte but its own four.
		crc.update(buf.array(), 0, size - 4);
		buf.putInt((int) crc.getValue());

		// Never a partially written lease: write the whole under its temporary name and force it out
		// before the move-replace, which then replaces the previous lease in one step.
		File temp = new File(dir, TEMP_NAME);
		try (FileChannel channel = FileChannel.open(temp.toPath(),
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			// flip sets the limit to the bytes put and rewinds to 0, so the whole lease is
			// written.
			buf.flip();
			// A channel write may take fewer bytes than remain, hence the loop.
			while (buf.hasRemaining())
				channel.write(buf);
			// Content and metadata are forced to the device before the move makes them the lease.
			channel.force(true);
		}
		move(temp, new File(dir, NAME));
	}

	/**
	 * Replaces the lease with the temporary: atomically where the file system supports it, otherwise
	 * non-atomically. A file system error other than a missing temporary is retried a few times with a
	 * doubling delay before it is thrown.
	 */
	private static void move(File temp, File lease) throws IOException {
		// The delays are 20, 40, 80, 160 and 320 ms after retries 0 to 4, and the failure at retry
		// 5 is thrown. That gives at most 6 attempts and 620 ms of waiting.
		for (long wait = FIRST_RETRY_MILLIS, retry = 0; ; retry++, wait <<= 1) {
			try {
				try {
					Files.move(temp.toPath(), lease.toPath(),
						StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException e) {
					// This falls back to a plain replacing move of the already forced temporary.
					Files.move(temp.toPath(), lease.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				return;
			} catch (NoSuchFileException e) {
				// NoSuchFileException is a FileSystemException, so it must be caught before the
				// general case to skip the retries.
				throw e; // the temporary is gone; a retry cannot help
			} catch (FileSystemException e) {
				if (retry >= MOVE_RETRIES)
					throw e;
			}
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the failure is reported as an IOException.
				Thread.currentThread().interrupt();
				throw new IOException("interrupted while retrying the replace of " + lease, e);
			}
		}
	}

}

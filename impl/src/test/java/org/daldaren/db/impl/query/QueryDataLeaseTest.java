/*
 * Checks the lease file that QueryDataLease keeps in a directory. write stores a name-to-entry map
 * as one file called lease. read returns that map with invalid left null, and mismatch compares a
 * listed entry against actual bytes by length and CRC32. The second test damages the written file
 * and shows that read reports the damage through the invalid text rather than by throwing.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryDataLeaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A written lease reads back its members, which then match their bytes and only those. */
    @Test
    public void writeReadMismatch() throws Exception {
        File dir = tmp.getRoot();
        // Even with no lease file, read returns an object; its invalid text carries the reason.
        assertEquals("there is no lease", QueryDataLease.read(dir).invalid);
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        TreeMap<String, QueryDataLease.Entry> files = new TreeMap<>();
        // entryOf captures the length and the CRC of the given bytes; here that is 3 and
        // crc("abc").
        files.put("81.qd2", QueryDataLease.entryOf(abc));
        // An empty file is a valid entry too, with length 0.
        files.put("INDEX", QueryDataLease.entryOf(new byte[0]));
        QueryDataLease.write(dir, files);
        // The whole map goes into a single file named lease, and nothing else is left in the
        // directory.
        assertArrayEquals(new String[] {"lease"}, dir.list());

        QueryDataLease lease = QueryDataLease.read(dir);
        assertNull(lease.invalid);
        assertEquals(2, lease.files.size());
        QueryDataLease.Entry e = lease.files.get("81.qd2");
        // matches takes a length and a crc; both must agree with what entryOf captured.
        assertTrue(e.matches(3, QueryDataLease.crc(abc)));
        assertNull(QueryDataLease.mismatch(e, abc));
        // "abd" has the same length 3 as "abc", so only the CRC32 differs, and the message names
        // it.
        assertTrue(QueryDataLease.mismatch(e, "abd".getBytes(StandardCharsets.US_ASCII)).contains("(CRC32)"));
        // Four zero bytes differ from "abc" in length, and the message leads with that length.
        assertTrue(QueryDataLease.mismatch(e, new byte[4]).startsWith("its length 4"));
        // get returns null for a name the lease does not list, and mismatch turns that null into
        // its own message.
        assertEquals("the lease does not list it", QueryDataLease.mismatch(lease.files.get("x"), abc));
    }

    /** A lease changed after it was written fails its own crc; a truncated one is refused. */
    @Test
    public void damagedLeaseIsInvalid() throws Exception {
        File dir = tmp.getRoot();
        QueryDataLease.write(dir, new TreeMap<>(java.util.Map.of("1.qd2", QueryDataLease.entryOf(new byte[7]))));
        File f = new File(dir, QueryDataLease.NAME);
        byte[] bytes = Files.readAllBytes(f.toPath());
        // Flipping one bit at offset 10 keeps the file's length, so only the lease's own CRC can
        // notice.
        bytes[10] ^= 1;
        Files.write(f.toPath(), bytes);
        assertEquals("the lease fails its own CRC", QueryDataLease.read(dir).invalid);
        // Eleven zero bytes are reported as truncated rather than as a CRC failure.
        Files.write(f.toPath(), new byte[11]);
        assertTrue(QueryDataLease.read(dir).invalid.startsWith("the lease is truncated"));
    }

}

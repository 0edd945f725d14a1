/*
 * Tests QueryStamp, the fixed-size STAMP file that holds a format number, a lineage, a head, a
 * code fingerprint and the INDEX crc. The first test writes a stamp and reads it back. It checks
 * that connectCheck gives null for a match and a reason text for a changed head, lineage or
 * format. The second test changes or shortens the file and expects read to throw a FormatException
 * with an exact message.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.daldaren.db.Database;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryStampTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * n bytes, all equal to v, so lineages and fingerprints can be told apart by their fill value.
     */
    private static byte[] fill(int n, int v) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) v);
        return b;
    }

    /** The STAMP, written to its file and read back, holds what was stamped, and passes the connect check. */
    @Test
    public void roundTripThroughTheFile() throws Exception {
        File dir = tmp.getRoot();
        // With no STAMP file, read returns null.
        assertNull(QueryStamp.read(dir));
        // The arguments are format 4, lineage, head 42, fingerprint and INDEX crc -1.
        QueryStamp s = new QueryStamp(4, fill(16, 1), 42L, fill(32, 2), -1L);
        // Each stamp encodes to the same fixed SIZE.
        assertEquals(QueryStamp.SIZE, s.encode().length);
        s.write(dir);
        assertArrayEquals(new String[] {"STAMP"}, dir.list());
        QueryStamp back = QueryStamp.read(dir);
        assertArrayEquals(fill(16, 1), back.lineage());
        assertEquals(42L, back.head);
        assertTrue(back.fingerprintMatches(fill(32, 2)));
        // The -1 given as the INDEX crc reads back as the u32 0xFFFFFFFF.
        assertEquals(0xFFFFFFFFL, back.indexCrc);

        // The lineage's first array equals the stamped one; the failing case below changes only
        // that array.
        Database.Session.Lineage lineage = new Database.Session.Lineage(fill(16, 1), fill(16, 3));
        assertNull(QueryStamp.connectCheck(back, lineage, 42L, 4));
        // A head of 43 against the saved 42 is refused, and the message shows both.
        assertEquals("head 43 (saved at 42)", QueryStamp.connectCheck(back, lineage, 43L, 4));
        assertEquals("another lineage", QueryStamp.connectCheck(back,
                new Database.Session.Lineage(fill(16, 3), fill(16, 3)), 42L, 4));
        // A stamp in format 4 is refused by a reader that expects 5.
        assertEquals("format 4 (this build reads 5)", QueryStamp.connectCheck(back, lineage, 42L, 5));
        // delete returns true and removes the file, so read returns null again.
        assertTrue(QueryStamp.delete(dir));
        assertNull(QueryStamp.read(dir));
    }

    /** A damaged STAMP is refused: a changed byte fails the trailer crc, a short file its size. */
    @Test
    public void damagedStampIsRefused() throws Exception {
        File dir = tmp.getRoot();
        new QueryStamp(4, fill(16, 1), 42L, fill(32, 2), 7L).write(dir);
        File f = QueryStamp.file(dir);
        byte[] bytes = Files.readAllBytes(f.toPath());
        // One flipped bit at offset 30 fails the trailer crc.
        bytes[30] ^= 1;
        Files.write(f.toPath(), bytes);
        assertRefused(dir, "STAMP: the trailer crc does not match");
        // 71 of the 72 bytes are refused by the size check, with both numbers in the message.
        Files.write(f.toPath(), Arrays.copyOf(bytes, 71));
        assertRefused(dir, "STAMP: 71 bytes, expected 72");
    }

    private static void assertRefused(File dir, String message) throws Exception {
        try {
            QueryStamp.read(dir);
            fail("read a damaged STAMP");
        } catch (QueryData2.FormatException e) {
            assertEquals(message, e.getMessage());
        }
    }

}

/*
 * Tests QueryIndex, the INDEX file that holds domains, trueSet mappings, one row per partition
 * file and owner classes. The data goes through encode, write, readBytes and decode. The first
 * test builds an index and pushes one row's crc above Integer.MAX_VALUE. It then writes the index
 * and checks that each part it set survives the round trip, and finally shows that encode refuses
 * an owner of 0. The second test damages a small encoded index in three ways and expects decode to
 * throw a FormatException whose message starts with "INDEX: " and names the cause.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryIndexTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The INDEX, written to its file and read back, holds what was built, and its crc as a u32. */
    @Test
    public void roundTripThroughTheFile() throws Exception {
        File dir = tmp.getRoot();
        // With no INDEX file in the directory, readBytes returns null.
        assertNull(QueryIndex.readBytes(dir));
        QueryIndex i = new QueryIndex();
        i.epochBase = 7;
        // domain takes a kind, an id and an epoch, and returns an int handle; trueSet and the rows
        // refer to domains by this handle.
        int d = i.domain(QueryIndex.KIND_ALL, 0, 5);
        // The epoch 1L << 40 needs more than 32 bits, so the round trip checks that it is kept as
        // a long.
        int s = i.domain(QueryIndex.KIND_SET, -3, 1L << 40);
        i.trueSet.put(40L, d);
        i.trueSet.put(300L, s);
        // A tombstoned row is left out of listed(), which is why only row 81 counts there.
        i.row(82).tombstoned = true;
        i.ownerClasses.put(9L, new QueryIndex.OwnerClass(9, QueryIndex.CLASS_ONTO, new long[] {40}));
        // owners with the top bit set come after the others, as decode requires
        i.ownerClasses.put(-5L, new QueryIndex.OwnerClass(-5, QueryIndex.CLASS_TRACKED, new long[] {41, 42}));
        // a partition file's crc of 2^31 or more must survive the u32 round trip
        QueryIndex.Row row = i.row(81);
        // Each pass describes the row from the encoding of another index whose epochBase goes up
        // by one, which changes row.crc. The loop stops once the crc exceeds Integer.MAX_VALUE or
        // after 64 tries.
        for (QueryIndex other = new QueryIndex(); row.crc <= Integer.MAX_VALUE && other.epochBase < 64; other.epochBase++)
            row.describe(other.encode());
        // Fails if none of the 64 tries reached the range from 2^31 up to MAX_U32.
        assertTrue(row.crc > Integer.MAX_VALUE && row.crc <= QueryIndex.MAX_U32);
        // The domains and epochs are parallel arrays: s pairs with 1L << 40 and d with 5.
        row.setIntersection(new int[] {s, d}, new long[] {1L << 40, 5});

        byte[] written = i.write(dir);
        // write leaves exactly one file, named INDEX.
        assertArrayEquals(new String[] {"INDEX"}, dir.list());
        byte[] bytes = QueryIndex.readBytes(dir);
        // write returns the same bytes it put into the file.
        assertArrayEquals(written, bytes);
        QueryIndex back = QueryIndex.decode(bytes);

        assertEquals(7, back.epochBase);
        assertEquals(2, back.domains.size());
        assertEquals(QueryIndex.KIND_SET, back.domains.get(s).kind);
        assertEquals(-3, back.domains.get(s).id);
        assertEquals(1L << 40, back.domains.get(s).epoch);
        // trueSet maps the ids 40 and 300 to the handles d and s.
        assertEquals(i.trueSet, back.trueSet);
        assertEquals(1, back.listed().size());
        QueryIndex.Row r = back.files.get(81L);
        assertEquals(row.length, r.length);
        assertEquals(row.crc, r.crc);
        assertArrayEquals(new int[] {s, d}, r.intersectionDomains);
        assertArrayEquals(new long[] {1L << 40, 5}, r.intersectionEpochs);
        // The owners come back in the order 9 then -5, the order decode requires.
        assertEquals(java.util.List.of(9L, -5L), new java.util.ArrayList<>(back.ownerClasses.keySet()));
        assertArrayEquals(new long[] {41, 42}, back.ownerClasses.get(-5L).clusters);
        // an owner of 0, which decode refuses, is not written
        i.ownerClasses.put(0L, new QueryIndex.OwnerClass(0, QueryIndex.CLASS_ONTO, new long[] {43}));
        // encode throws OverflowException with the message "owner 0" rather than writing a file
        // that decode would refuse.
        try {
            i.encode();
            fail("encoded owner 0");
        } catch (QueryData2.OverflowException e) {
            assertEquals("owner 0", e.getMessage());
        }
    }

    /** A damaged INDEX is refused, whether its payload, its magic or its length changed. */
    @Test
    public void damagedIndexIsRefused() throws Exception {
        QueryIndex i = new QueryIndex();
        i.domain(QueryIndex.KIND_BASE, 0, 1);
        byte[] good = i.encode();
        // The undamaged encoding decodes, so each failure below comes from its own damage.
        QueryIndex.decode(good);
        byte[] flipped = good.clone();
        // One flipped bit at offset 9 is caught by the crc.
        flipped[9] ^= 1;
        assertRefused(flipped, "crc");
        QueryData2.Out stamp = QueryData2.begin(QueryData2.MAGIC_STAMP);
        // Bytes of good, from offset 8 to 12 short of its end, are rewrapped under MAGIC_STAMP;
        // decode refuses them as not an INDEX.
        assertRefused(stamp.bytes(good, 8, good.length - 12).finish(), "not a");
        // Eleven bytes are too few for decode to read.
        assertRefused(java.util.Arrays.copyOf(good, 11), "too few");
    }

    /**
     * Requires a FormatException whose message starts with "INDEX: " and contains the given
     * reason.
     */
    private static void assertRefused(byte[] bytes, String reason) {
        try {
            QueryIndex.decode(bytes);
            fail("decoded a damaged INDEX");
        } catch (QueryData2.FormatException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("INDEX: ") && e.getMessage().contains(reason));
        }
    }

}

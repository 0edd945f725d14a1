/*
 * Pins the arithmetic of DecodeBounds with worked numbers: the lowest and highest decoded size an
 * encoded length allows, the plausibility check built on those bounds, the working space that
 * guess picks and grow enlarges, and the length and range checks for tables.
 */
package org.daldaren.acorn.lru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DecodeBoundsTest {

    @Test
    public void boundsOfDecodedSize() {
        // maxDecoded is 255 times the encoded length, so 100 gives 25500, and a negative length
        // gives 0; minDecoded(10) is 0 because 10 - 16 is negative.
        assertEquals(25500, DecodeBounds.maxDecoded(100));
        assertEquals(0, DecodeBounds.maxDecoded(-5));
        // (100 - 16) * 255 / 256 = 83.67
        assertEquals(83, DecodeBounds.minDecoded(100));
        assertEquals(0, DecodeBounds.minDecoded(10));

        // 83 and 25501 mark the bounds for encoded length 100, inclusive at 83; 11 is refused for
        // encoded length 20 even though it lies within [3, 5100], because it is below the third
        // argument, 12.
        assertTrue(DecodeBounds.plausible(500, 100, 12));
        assertTrue(DecodeBounds.plausible(83, 100, 12));
        assertFalse(DecodeBounds.plausible(82, 100, 12));
        assertFalse(DecodeBounds.plausible(25501, 100, 12));
        assertFalse(DecodeBounds.plausible(11, 20, 12));
    }

    @Test
    public void workingSpaceGrowsToLimit() {
        // guess(1000) is 65536 even though maxDecoded(1000) is 255000, while guess(100) is 25500;
        // grow doubles 65536 to 131072 but then stops at 255000 and stays there.
        assertEquals(65536, DecodeBounds.guess(1000));
        assertEquals(25500, DecodeBounds.guess(100));
        assertEquals(40_000_000, DecodeBounds.guess(10_000_000));
        assertEquals(DecodeBounds.MAX_UNSIZED, DecodeBounds.guess(20_000_000));

        assertEquals(131072, DecodeBounds.grow(65536, 1000));
        assertEquals(255000, DecodeBounds.grow(131072, 1000));
        assertEquals(255000, DecodeBounds.grow(255000, 1000));
    }

    @Test
    public void tableLengthsAndRanges() {
        // tablesLength(10, 2, 1) is expected to be 38, and a negative count gives -1; within
        // returns the length when offset plus length fits (8 + 2 = 10), and throws for 8 + 3 or
        // for a negative length.
        assertEquals(38, DecodeBounds.tablesLength(10, 2, 1));
        assertEquals(-1, DecodeBounds.tablesLength(10, -1, 1));
        assertEquals(2, DecodeBounds.within(new byte[10], 8, 2));
        for (int[] range : new int[][] { { 8, 3 }, { 0, -1 } }) {
            try {
                DecodeBounds.within(new byte[10], range[0], range[1]);
                fail();
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }
}

/*
 * Checks TableCopy.store and storeBytes using a minimal Table backed by an int[]. IntTable appends
 * values through the Table's own allocation, and the test then copies the table's contents into an
 * int block and into a little-endian byte array. For each call it asserts the copied values, the
 * returned position and the header slots that were written.
 */
package org.daldaren.acorn.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.Modifier;
import org.daldaren.db.impl.Table;
import org.daldaren.db.impl.TableFactoryI;
import org.daldaren.db.service.Bytes;
import org.junit.Test;

public class TableCopyTest {

    /**
     * The factory allocates plain int arrays and compares ranges with Arrays.equals; foreach does
     * nothing, because only copying is exercised.
     */
    static final class IntTable extends Table<int[]> {
        IntTable(int[] header) {
            super(new TableFactoryI<int[]>() {
                @Override
                public int[] newTable(int capacity) {
                    return new int[capacity];
                }

                @Override
                public boolean isEqual(int[] table, int realIndex, int size, int[] to, int toIndex) {
                    return Arrays.equals(table, realIndex, realIndex + size, to, toIndex, toIndex + size);
                }
            }, () -> {}, header, 0);
        }

        /**
         * Reserves room for the values with createNewElement, then writes them at the real index
         * it returns, so after the test's two calls the table holds 7, 8, -1 in insertion order.
         */
        void add(int... values) {
            int base = checkIndexAndGetRealIndex(createNewElement(values.length), values.length);
            System.arraycopy(values, 0, getTable(), base, values.length);
        }

        @Override
        public <Context> boolean foreach(int clusterKey, ClusterI.Procedure procedure, Context context, ClusterSupport support, Modifier modifier) {
            return false;
        }
    }

    @Test
    public void copiesAnIntTableIntoABlockAndAsLittleEndianBytes() {
        IntTable table = new IntTable(new int[6]);
        table.add(7, 8);
        table.add(-1);

        int[] header = new int[8];
        int[] out = new int[10];
        // The three ints land in out at 5..7, and the returned 8 is 5 + 3, the position just past
        // the copied block; the assertions pin header[2] = 3 and header[5] = 4.
        assertEquals(8, TableCopy.store(table, header, 2, out, 5));
        assertArrayEquals(new int[] { 7, 8, -1 }, Arrays.copyOfRange(out, 5, 8));
        assertEquals(3, header[2]);
        assertEquals(4, header[5]);

        byte[] bytes = new byte[16];
        // Each int is written as 4 little-endian bytes starting at byte 2, so 7, 8 and -1 begin at
        // 2, 6 and 10, and the returned 14 is 2 + 3 * 4; here header[0] = 3 and header[3] = 8.
        assertEquals(14, TableCopy.storeBytes(table, header, 0, bytes, 9, 2));
        assertEquals(7, Bytes.readLE4(bytes, 2));
        assertEquals(8, Bytes.readLE4(bytes, 6));
        assertEquals(-1, Bytes.readLE4(bytes, 10));
        assertEquals(3, header[0]);
        assertEquals(8, header[3]);
    }
}

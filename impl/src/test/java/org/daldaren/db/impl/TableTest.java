/*
 * Checks how Table grows and stores, through IntTable, a subclass whose elements are runs of ints.
 * It adds runs, counts calls of the size listener and compares the header and the stored copy.
 */
package org.daldaren.db.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TableTest {

    /** An int table whose elements are runs of ints, as the cluster tables keep them. */
    static final class IntTable extends Table<int[]> {
        IntTable(TableSizeListener listener, int[] header) {
            super(new TableFactoryI<int[]>() {
                @Override
                public int[] newTable(int capacity) {
                    return new int[capacity];
                }

                @Override
                public boolean isEqual(int[] table, int realIndex, int size, int[] to, int toIndex) {
                    for (int i = 0; i < size; i++)
                        if (table[realIndex + i] != to[toIndex + i]) return false;
                    return true;
                }
            }, listener, header, 0);
        }

        /**
         * Reserves a run of values.length ints, turns the returned element index into its offset
         * in the backing array and copies the values there.
         */
        int add(int... values) {
            int index = createNewElement(values.length);
            int base = checkIndexAndGetRealIndex(index, values.length);
            System.arraycopy(values, 0, getTable(), base, values.length);
            return index;
        }

        boolean holds(int index, int... values) {
            return isEqual(index, values, 0, values.length);
        }

        /**
         * The test never iterates elements, so this reports false.
         */
        @Override
        public <Context> boolean foreach(int clusterKey, ClusterI.Procedure procedure, Context context, ClusterSupport support, Modifier modifier) {
            return false;
        }
    }

    @Test
    public void tableGrowsKeepingItsElementsAndStoresThemWithTheHeaderTableCopyReads() {
        int[] resized = new int[1];
        int[] header = new int[6];
        IntTable table = new IntTable(() -> resized[0]++, header);
        assertEquals(100, header[0]);
        assertEquals(-1, header[3]);

        assertEquals(1, table.add(7, 8, 9));
        // Element indices count ints from 1: the first run fills 1..3, so a 97-int run starts at 4
        // and exactly fills the initial capacity of 100 without a resize.
        assertEquals(4, table.add(new int[97]));
        assertEquals(0, resized[0]);
        // Two more ints do not fit, so the table grows once, the run gets index 101, and the size
        // becomes 102 over 3 elements.
        assertEquals(101, table.add(1, 2));
        assertEquals(1, resized[0]);
        assertEquals(Table.growCapacity(102, 0, 0), table.getTableCapacity());
        assertEquals(102, table.getTableSize());
        assertEquals(3, table.getTableCount());
        assertTrue(table.holds(1, 7, 8, 9));
        assertTrue(table.holds(101, 1, 2));

        int[] out = new int[200];
        // Storing at offset 40 copies the 102 used ints to 40..141 and returns 142, the next free
        // offset. The header then holds 102, 102 and 3, and offset 39, one before the copy because
        // indices start at 1.
        assertEquals(142, table.store(out, 40));
        assertArrayEquals(new int[] { 7, 8, 9 }, java.util.Arrays.copyOfRange(out, 40, 43));
        assertEquals(102, header[0]);
        assertEquals(102, header[1]);
        assertEquals(3, header[2]);
        assertEquals(39, header[3]);
    }

}

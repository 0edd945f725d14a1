/*
 * Copies the elements of a Table into a store block, starting one past table.offset and taking
 * getTableSize() elements, either into an array of the same element type or as little-endian
 * bytes. It then writes the element count and a start marker into header slots at headerBase. Both
 * methods return the next write position in out.
 */
package org.daldaren.acorn.cluster;

import org.daldaren.db.impl.Table;
import org.daldaren.db.service.Bytes;

/**
 * Copies the contents of a Table into a store block and records its offset and
 * size in the block header.
 */
final class TableCopy {

    /** index of table size in the Header of a store block */
    private static final int CAPACITY = 0;
    /** index of table offset in the Header of a store block */
    private static final int OFFSET = 3;
    /** index of the table's zero shift in a store block */
    private static final int ZERO_SHIFT = 1;

    private TableCopy() {}

    /**
     * One copy into a store block of the table's own element type
     */
    static int store(Table<?> table, int[] header, int headerBase, Object out, int outPos) {
        // Example: outPos 5 and a size of 3 fill out[5..7], record offset 4 and capacity 3, and
        // return 8. A source that is not a byte, int or long array copies nothing but still writes
        // the header.
        Object source = table.table;
        int base = table.offset + 1;
        int size = table.getTableSize();
        int pos = outPos;
        if (source instanceof byte[]) {
            System.arraycopy(source, base, out, pos, size);
            pos += size;
        } else if (source instanceof int[] ints) {
            int[] to = (int[]) out;
            for (int i = base; i < base + size; i++) {
                to[pos++] = ints[i];
            }
        } else if (source instanceof long[] longs) {
            long[] to = (long[]) out;
            for (int i = base; i < base + size; i++) {
                to[pos++] = longs[i];
            }
        }
        // The recorded offset is one before the first written element, mirroring how the source is
        // read from table.offset + 1.
        header[headerBase + OFFSET] = outPos - 1;
        header[headerBase + CAPACITY] = size;
        return pos;
    }

    /**
     * One copy into a byte store block, in Little Endian order
     */
    static int storeBytes(Table<?> table, int[] header, int headerBase, byte[] out, int index, int outPos) {
        Object source = table.table;
        int base = table.offset + 1;
        int size = table.getTableSize();
        int pos = outPos;
        if (source instanceof byte[]) {
            System.arraycopy(source, base, out, pos, size);
            pos += size;
        } else if (source instanceof int[] ints) {
            for (int i = base; i < base + size; i++) {
                Bytes.writeLE(out, pos, ints[i]);
                pos += 4;
            }
        } else if (source instanceof long[] longs) {
            for (int i = base; i < base + size; i++) {
                Bytes.writeLE8(out, pos, longs[i]);
                pos += 8;
            }
        }
        // Here the offset comes from index, not from the byte position, and CAPACITY holds
        // elements, not bytes. Example: three ints from outPos 0 fill bytes 0..11, return 12 and
        // record capacity 3.
        header[headerBase + OFFSET] = index - 1;
        header[headerBase + CAPACITY] = size;
        return pos;
    }

}

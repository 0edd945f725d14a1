/*
 * A view of one table's header inside a shared int array: capacity in slot 0, size in slot 1,
 * count in slot 2 and offset in slot 3, as acorn's TableCopy writes them; extras follow from
 * slot 4.
 */
package org.daldaren.db.impl;

public final class TableHeader {

    static final int CAPACITY = 0;
    static final int SIZE = 1;
    static final int COUNT = 2;
    static final int OFFSET = 3;
    static final int EXTRA = 4;

    private final int[] header;
    private final int base;

    public TableHeader(int[] header, int base) {
        this.header = header;
        this.base = base;
    }

    public int getCapacity() { return header[base + CAPACITY]; }
    public void setCapacity(int capacity) { header[base + CAPACITY] = capacity; }
    public int getSize() { return header[base + SIZE]; }
    public void setSize(int size) { header[base + SIZE] = size; }
    public int getCount() { return header[base + COUNT]; }
    public void setCount(int count) { header[base + COUNT] = count; }
    public int getOffset() { return header[base + OFFSET]; }
    public void setOffset(int offset) { header[base + OFFSET] = offset; }
    public int getExtra(int index) { return header[base + EXTRA + index]; }
    public void setExtra(int index, int extra) { header[base + EXTRA + index] = extra; }

}

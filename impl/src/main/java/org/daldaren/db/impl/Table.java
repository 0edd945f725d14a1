/*
 * Manages a growable array of byte, int or long elements created by a factory, with its size,
 * element count, capacity and offset kept in a shared int header through TableHeader. Elements are
 * addressed by 1-based indices, and adding offset turns an index into a real array position.
 * createNewElement reserves space and reallocates with growCapacity when capacity runs out,
 * notifying the size listener. store and storeBytes copy the used region into an external buffer
 * and rewrite the header to describe it there.
 */
package org.daldaren.db.impl;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.Bytes;

/**
 * This class is used by Backing implementation when they optimize database
 * storage size by grouping many relation statements together in large arrays.
 * <p>
 * Tables can contain different types of data (a mix of resource keys and string
 * offsets).
 * 
 */
public abstract class Table<TableType> {

    /**
     * Capacity of a freshly created table; after that, reallocation follows growCapacity.
     */
    private static final int INITIAL_SIZE = 100;
    private static final int INCREMENT_SIZE = 1000;
    /** Upper bound of a single geometric growth step. */
    private static final long MAX_GEOMETRIC_INCREMENT = 1 << 20;
    /**
     * Keeps a margin below Integer.MAX_VALUE, because JVMs may refuse arrays sized right at the
     * limit.
     */
    private static final int MAX_CAPACITY = Integer.MAX_VALUE - 8;

    /** Used by some impls to indicate that the value is zero. This way current 0 stored values will
     * not be confused with missing values
     */
    protected final static int ZERO_SHIFT = 1;

    private final TableHeader header;
    private final TableFactoryI<TableType> factory;
    private final TableSizeListener sizeListener;

    /**
     * Counts reallocations, saturating at Integer.MAX_VALUE; geometric growth only starts once
     * this is above zero.
     */
    private int reallocs;

    /**
     * Added to a 1-based index to give the real array position; it is -1 for a table allocated
     * here, so index 1 maps to position 0.
     */
    public int offset;
    public TableType table;

    protected Table(final TableFactoryI<TableType> factory, TableSizeListener sizeListener, int[] header, int headerBase) {
        this.factory = factory;
        this.sizeListener = sizeListener;
        this.header = new TableHeader(header, headerBase);
        offset = -1;
        newTable(INITIAL_SIZE);
        this.header.setSize(0);
        this.header.setCount(0);
        this.header.setOffset(offset);
    }

    /**
     * Wraps storage that already exists, taking the offset from the header and leaving size, count
     * and capacity as the header holds them.
     */
    protected Table(final TableFactoryI<TableType> factory, TableSizeListener sizeListener, int[] header, int headerBase, TableType bytes) {
        this.factory = factory;
        this.sizeListener = sizeListener;
        this.header = new TableHeader(header, headerBase);
        offset = this.header.getOffset();
        table = bytes;
    }

    /**
     * @param newCapacity
     *            capacity to reserve
     * @param newSize
     *            currently used
     * @param newCount
     *            existing elements within
     * @return the previous table entity
     */
    protected final TableType createNewTable(final int newCapacity, final int newSize, final int newCount) {
        // The previous array is returned so the caller can copy what it needs; size and count are
        // set from the arguments, not carried over.
        final TableType t = table;
        offset = -1;
        newTable(newCapacity);
        sizeListener.resized();
        header.setSize(newSize);
        header.setCount(newCount);
        header.setOffset(offset);
        return t;
    }

    /**
     * @return capacity of the table
     */
    public final int getTableCapacity() {
        return header.getCapacity();
    }

    public final int getTableSize() {
        return header.getSize();
    }

    /**
     * The elements within the table. At most {@link #getTableSize()}
     * 
     * @return number of elements
     */
    public final int getTableCount() {
        return header.getCount();
    }

    /**
     * Inverse of the mapping in checkIndexAndGetRealIndex; with offset -1, real position 0 becomes
     * index 1.
     */
    protected int convertRealIndexToTableIndex(final int realIndex) {
        return realIndex - offset;
    }

    /**
     * With a header size of 10, index 8 and size 3 pass, since 8-1+3 is 10, while index 9 and size
     * 3 throw. A size of zero or less skips the overflow check.
     */
    protected final int checkIndexAndGetRealIndex(final int index, final int size) {
        if (index < 1)
            throw new IllegalArgumentException("Underflow, index=" + index);
        if (size > 0 && index - 1 + size > header.getSize())
            throw new IllegalArgumentException("Overflow, index=" + index + " size=" + size);
        return index + offset;
    }

    // returns -1 if the element ends exactly at the end of the table
    protected final int checkIndexAndGetRealIndexEx(final int index, final int size) {
        if (index < 1 || size < 1)
            throw new IllegalArgumentException("Underflow, index=" + index + " size=" + size);
        if (index - 1 + size < header.getSize())
            return index + offset;
        if (index - 1 + size == header.getSize())
            return -1;
        throw new IllegalArgumentException("Underflow, index=" + index + " size=" + size);
    }

    protected final void getCopy(final int index, final byte[] to, final int start, final int size) {
        final int realIndex = checkIndexAndGetRealIndex(index, size);
        // This check comes after the index check, which skips the overflow test for a negative
        // size.
        if (size < 0)
            throw new IllegalArgumentException("Illgal table size " + size);
        System.arraycopy(table, realIndex, to, start, size);
    }

    /**
     * Requires a byte table; each byte is cast to a char and written into to starting at position
     * 0.
     */
    protected final void getCopy(final int index, final char[] to, final int start, final int size) {

        final byte[] bs = (byte[]) table;
        int srcIndex = start + index + offset + 1;

        for(int i=0;i<size;i++) {
            to[i] = (char)bs[srcIndex++];
        }

    }

    protected final void setCopy(final int index, final int size, final TableType from, final int fromStartIndex) {
        final int realIndex = checkIndexAndGetRealIndex(index, size);
        System.arraycopy(from, fromStartIndex, table, realIndex, size);
    }

    /**
     * Validates the range first, then leaves the element-wise comparison to the factory, which
     * knows the array type.
     */
    protected final boolean isEqual(final int index, final TableType to, final int toStartIndex, final int toSize) {
        final int realIndex = checkIndexAndGetRealIndex(index, toSize);
        return factory.isEqual(table, realIndex, toSize, to, toStartIndex);
    }

    /**
     * Updates size and count fields.
     * 
     * @param size
     * @return index of the new element
     */
    protected final int createNewElement(final int size) {
        // With size 10 and capacity 100, createNewElement(5) sets size to 15, increments count and
        // returns 11. A zero size returns 1 and leaves the header alone.
        if (size < 0)
            throw new IllegalArgumentException("Illegal table size " + size);
        if (size == 0)
            return 1; // index for first impl table element
        final int result = header.getSize(); // old size
        final int newSize = result + size;
        // Growth happens before the size is updated, so realloc copies only the elements that
        // already exist.
        if (newSize > getHeader().getCapacity())
            realloc(newSize);
        header.setSize(newSize);
        header.setCount(header.getCount() + 1);
        return 1 + result; // index for first table element
    }

    /**
     * Decreases count field.
     * 
     * @param index
     * @param size
     */
    protected final void deleteOldElement(final int index, final int size) {
        // Only the range is validated and count decremented; size stays the same, so the freed
        // space is not reused by createNewElement.
        checkIndexAndGetRealIndex(index, size);
        header.setCount(header.getCount() - 1);
    }

    protected final TableHeader getHeader() {
        return header;
    }

    /**
     * Points to the first index on table. Use together with {@link #getTable()}
     * <p>
     * FIXME: THIS IS NOT OK
     * </p>
     * 
     * @return index of the first table element
     */
    protected final int getTableBase() {
        // Real array position of index 1, for example 0 when offset is -1.
        return offset + 1;
    }

    /**
     * FIXME: THIS IS NOT OK
     * 
     * @return table
     */
    protected final TableType getTable() {
        return table;
    }

    /**
     * Extra header slots are stored next to size, count, capacity and offset and hold values
     * chosen by subclasses.
     */
    protected final int getExtra(final int index) {
        return header.getExtra(index);
    }

    protected final void setExtra(final int index, final int extra) {
        header.setExtra(index, extra);
    }

    /**
     * Computes the next buffer capacity for {@code neededCapacity} elements.
     * <p>
     * The capacity grows by at least {@link #INCREMENT_SIZE} elements or 10% of the needed capacity.
     * When {@code growthPercent > 0} and at least one prior reallocation has occurred, the capacity
     * grows by at least {@code neededCapacity * growthPercent / 100} elements, capped at
     * {@link #MAX_GEOMETRIC_INCREMENT}.
     * <p>
     * The result is clamped to {@link #MAX_CAPACITY} but is never smaller than {@code neededCapacity}.
     *
     * @param neededCapacity
     *            minimum capacity to reserve
     * @param reallocs
     *            number of reallocations done before this growth
     * @param growthPercent
     *            capacity increase % ({@code <= 0} disables geometric growth)
     * @return the new capacity in elements
     */
    static int growCapacity(final int neededCapacity, final int reallocs, final int growthPercent) {
        // With a percent of zero, a need of 5000 gives 5000+max(1000,500), which is 6000. With 50
        // percent after one reallocation, 50000 gives max(55000, 75000), which is 75000, and
        // 10,000,000 gives 10,000,000+1,048,576 because of the cap. Using long keeps
        // neededCapacity*growthPercent from overflowing int.
        long extra = Math.max(INCREMENT_SIZE, neededCapacity / 10);
        long capacity = neededCapacity + extra;
        if (growthPercent > 0 && reallocs > 0) {
            extra = Math.min((long) neededCapacity * growthPercent / 100, MAX_GEOMETRIC_INCREMENT);
            capacity = Math.max(capacity, neededCapacity + extra);
        }
        if (capacity > MAX_CAPACITY)
            capacity = MAX_CAPACITY;
        // Reached only when neededCapacity itself is above MAX_CAPACITY; the clamp never shrinks
        // below what was asked.
        if (capacity < neededCapacity)
            capacity = neededCapacity;
        return (int) capacity;
    }

    private final void realloc(final int newSize) {
        // The listener's percent is read at every reallocation, so the growth policy can change
        // while the table lives.
        final int realCapacity = growCapacity(newSize, reallocs, sizeListener.tableGrowthPercent());
        if (reallocs < Integer.MAX_VALUE)
            reallocs++;
        final TableType oldTable = table;

        newTable(realCapacity);
        // The listener is told after the new array exists and before the old contents are copied
        // into it.
        sizeListener.resized();

        // The old base must be read before offset is reset, because getTableBase derives it from
        // offset.
        final int oldBase = getTableBase();
        offset = -1;
        header.setOffset(offset);

        final int size = header.getSize() - 1;
        // Copies all header-size elements from the old base to position 0, which matches the new
        // offset of -1.
        if (size >= 0)
            System.arraycopy(oldTable, oldBase, table, 0, size + 1);
    }

    /**
     * Every allocation also records its capacity in the header.
     */
    private final void newTable(final int capacity) {
        table = factory.newTable(capacity);
        header.setCapacity(capacity);
    }

    /**
     * With retPos 100 and size 20, elements go to positions 100 to 119 and 120 is returned. The
     * header offset becomes off-1 and its capacity becomes the size, so index 1 maps to position
     * off. Array types other than byte, int and long copy nothing but still rewrite the header.
     */
    public <T> int store(T target, int retPos) {
        int off = retPos;
        if (table instanceof byte[]) {
            System.arraycopy(table, getTableBase(), target, retPos, getHeader().getSize());
            retPos += getHeader().getSize();
		} else if (table instanceof int[]) {
            final int[] t = (int[]) table;
            final int[] ret = (int[]) target;
            for (int i = getTableBase(); i < getTableBase() + getHeader().getSize(); i++) {
                final int v = t[i];
				ret[retPos++] = v;
            }
        } else if (table instanceof long[]) {
            final long[] t = (long[]) table;
            final long[] ret = (long[]) target;
            for (int i = getTableBase(); i < getTableBase() + getHeader().getSize(); i++) {
                final long v = t[i];
				ret[retPos++] = v;
            }
        }
        getHeader().setOffset(off - 1);
        getHeader().setCapacity(getHeader().getSize());
        return retPos;
    }

    /**
     * An int table with 3 elements and retPos 40 writes 12 little-endian bytes to 40 to 51 and
     * returns 52. The header offset comes from off, which is separate from the byte position
     * retPos.
     */
    public <T> int storeBytes(byte[] target, int off, int retPos) {
        if (table instanceof byte[]) {
            System.arraycopy(table, getTableBase(), target, retPos, getHeader().getSize());
            retPos += getHeader().getSize();
        } else if (table instanceof int[]) {
            final int[] t = (int[]) table;
            for (int i = getTableBase(); i < getTableBase() + getHeader().getSize(); i++) {
                final int v = t[i];
                Bytes.writeLE(target, retPos, v);
                retPos+=4;
            }
        } else if (table instanceof long[]) {
            final long[] t = (long[]) table;
            for (int i = getTableBase(); i < getTableBase() + getHeader().getSize(); i++) {
                final long v = t[i];
                Bytes.writeLE8(target, retPos, v);
                retPos+=8;
            }
        }
        getHeader().setOffset(off - 1);
        getHeader().setCapacity(getHeader().getSize());
        return retPos;
    }

    /**
     * Subclasses decode their own layout of keys and offsets when visiting the entries that belong
     * to clusterKey.
     */
    public abstract <Context> boolean foreach(int clusterKey, ClusterI.Procedure procedure, Context context, ClusterSupport support, Modifier modifier)
            throws DatabaseException;

}

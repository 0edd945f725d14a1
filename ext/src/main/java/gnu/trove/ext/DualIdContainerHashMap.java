package gnu.trove.ext;

/**
 * Open-addressing set of entries keyed by longId(), using double hashing and REMOVED tombstones.
 * Entries match by id only, never by equals().
 */
public class DualIdContainerHashMap<T extends DualIdContainer> extends HashBase<T>{

	public DualIdContainerHashMap(Class<T> clazz) throws Exception {
		// The sentinel comes from T's (int, int) constructor called with -1, -1, so T must declare
		// one. It is compared by identity, so a real entry with the same ids stays distinct.
		super(clazz,  clazz.getDeclaredConstructor(int.class,int.class).newInstance(-1,-1));
	}

	/**
	 * Locates the index at which <tt>val</tt> can be inserted. if
	 * there is already a value with that id in the set,
	 * returns its index as <tt>-index - 1</tt>.
	 *
	 * @return an <code>int</code> value
	 */
	private final int insertionIndex(long val) {
		T[] set = _set;
	    final int length = set.length;
	    // Folds both halves of the long id into a non-negative int. For id 0x0000000200000005 the
	    // hash is 31*2+5 = 67, and with length 17 the start slot is 67 % 17 = 16.
	    final int hash = (31 * (int) (val >>> 32) + (int) val) & 0x7fffffff;
	    int index = hash % length;
	    T cur = set[index];

	    if (cur == null) {
	        return index;       // empty, all done
	    } else if (cur != REMOVED && val == cur.longId()) 
	    	return -index -1;   // already stored
	    else {                // already FULL or REMOVED, must probe
	        // compute the double hash
	        final int probe = 1 + (hash % (length - 2));

	        // starting at the natural offset, probe until we find an
	        // offset that isn't full.
	        if (cur != REMOVED) {
	            // The step lies in 1..length-2, so length must be at least 3. For hash 67 and
	            // length 17 the step is 1 + 67 % 15 = 8, visiting 8, 0, 9. The loop ends only
	            // because THash keeps a null slot.
	            do {
	                index -= probe;
	                if (index < 0) {
	                    index += length;
	                }
	                cur = set[index];
	            } while (cur != null &&
	                    cur != REMOVED && 
	                    val != cur.longId());
	        }

	        // if the index we found was removed: continue probing until we
	        // locate a free location or an element with the same id.
	        if (cur == REMOVED) {
	            // A tombstone cannot end the search, because the id may sit further along the
	            // chain and inserting here would store it twice. The first tombstone is reused
	            // only when the id turns out absent.
	            final int firstRemoved = index;
	            while (cur != null &&
	                    (cur == REMOVED || val != cur.longId())) {
	                index -= probe;
	                if (index < 0) {
	                    index += length;
	                }
	                cur = set[index];
	            }
	            // NOTE: cur cannot == REMOVED in this block
	            return (cur != null) ? -index -1 : firstRemoved;
	        }
	        // if it's full, the key is already stored
	        return (cur != null) ? -index -1 : index;
	    }
	}
	
	/**
	 * Returns the slot holding val, or -1 once the chain reaches null. Tombstones are skipped,
	 * never matched.
	 */
	private final int removalIndex(long val) {
	    // See insertionIndex, above for a more detailed explanation of
	    // this method.
	    final T[] set = _set;
	    final int length = set.length;
	    final int hash = (31 * (int) (val >>> 32) + (int) val) & 0x7fffffff;
	    int index = hash % length;
	    T cur = set[index];

	    if (cur == null) {
	        return -1;
	    }
	    if (cur == REMOVED || val != cur.longId()) {
	        final int probe = 1 + (hash % (length - 2));

	        do {
	            index -= probe;
	            if (index < 0) {
	                index += length;
	            }
	            cur = set[index];
	        } while (cur != null && (cur == REMOVED || val != cur.longId()));
	    }

	    return cur == null ? -1 : index;
	}
	
	public T remove(long val) {
		T prev = null;
		final int index = removalIndex(val);
		if (index >= 0) {
		    prev = _set[index];
		    removeAt(index);
		}
		return prev;
	}
	
    /**
     * val must equal value.longId(), since probes compare against stored longId() and rehash uses
     * it. A duplicate id throws Error, so no entry is replaced and a normal return is always null.
     */
    public final T put(final long val, final T value) {
        T previous = null;
        int index = insertionIndex(val);
        boolean isNewMapping = true;
        if (index < 0) {
            index = -index -1;
            previous = _set[index];
            isNewMapping = false;
            throw new Error("Duplicate entry: " + value);
        }

        T oldKey = _set[index];
        _set[index] = value;

        if (isNewMapping) {
            // Passes true only when a null slot was used; reusing a tombstone leaves the free
            // count alone. THash may grow the table here.
            postInsertHook(oldKey == null);
        }

        return previous;
    }	
	
	public final T get(long val) {
	    // See insertionIndex, above for a more detailed explanation of
	    // this method.
	    final T[] set = _set;
	    final int length = set.length;
	    final int hash = (31 * (int) (val >>> 32) + (int) val) & 0x7fffffff;
	    int index = hash % length;
	    T cur = set[index];

	    if (cur == null) {
	        return null;
	    }

	    if (cur != REMOVED && val == cur.longId()) {
	        return cur;
	    }

	    final int probe = 1 + (hash % (length - 2));

	    // NOTE: here it has to be REMOVED or FULL (some user-given value)
	    do {
	        index -= probe;
	        if (index < 0) {
	            index += length;
	        }
	        cur = set[index];
	    } while (cur != null &&
	            (cur == REMOVED || val != cur.longId()));

	    return cur;
	}

    /**
     * Locates the insertion index of <tt>val</tt> in <tt>set</tt>. 
     *
     * @param set the array into which the object may be
     * inserted.
     * @return the index where the element may be inserted or <tt>-index - 1</tt>
     * if an element with that id is already stored in <tt>set</tt>
     */
    private final int rehashInsertionIndex(final long val, final T[] set) {
        final int length = set.length;
        final int hash = (31 * (int) (val >>> 32) + (int) val) & 0x7fffffff;
        int index = hash % length;
        T cur = set[index];

        if (cur == null) {
            return index;       // empty, all done
        } else if (cur != REMOVED && val == cur.longId()) {
            return -index -1;   // already stored
        } else {                // already FULL or REMOVED, must probe
            // compute the double hash
            final int probe = 1 + (hash % (length - 2));

            // if the slot we landed on is FULL (but not removed), probe
            // until we find an empty slot, a REMOVED slot, or an element
            // equal to the one we are trying to insert.
            // finding an empty slot means that the value is not present
            // and that we should use that slot as the insertion point;
            // finding a REMOVED slot means that we need to keep searching,
            // however we want to remember the offset of that REMOVED slot
            // so we can reuse it in case a "new" insertion (i.e. not an update)
            // is possible.
            // finding a matching value means that we've found that our desired
            // key is already in the table
            if (cur != REMOVED) {
                // starting at the natural offset, probe until we find an
                // offset that isn't full.
                do {
                    index -= probe;
                    if (index < 0) {
                        index += length;
                    }
                    cur = set[index];
                } while (cur != null && cur != REMOVED && val != cur.longId());
            }
            if (cur == REMOVED) {
                // continue probing until we find a free slot or a
                // matching element.
                final int firstRemoved = index;
                while (cur != null && (cur == REMOVED || val != cur.longId())) {
                    index -= probe;
                    if (index < 0) {
                        index += length;
                    }
                    cur = set[index];
                }
                return (cur != null) ? -index -1 :firstRemoved;
            } else {
                // if it's full, the key is already stored
                return (cur != null) ? -index -1 : index;
            }
        }
    }	
    
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({"unchecked"})
    protected final void rehash(int newCapacity) {
        int oldCapacity = _set.length;
        T oldKeys[] = _set;
        T newKeys[] = createArray(newCapacity);

        // Tombstones are dropped, so only live entries are placed on fresh chains. A negative
        // index means two live entries share a longId, and this aborts with
        // IllegalArgumentException.
        for (int i = oldCapacity; i-- > 0;) {
            if (oldKeys[i] != null && oldKeys[i] != REMOVED) {
                final T o = oldKeys[i];
                final int index = rehashInsertionIndex(o.longId(), newKeys);
                if (index < 0) {
                   throwObjectContractViolation(newKeys[(-index -1)], o);
                }
                newKeys[index] = o;
            }
        }
        _set = newKeys;
    }
}

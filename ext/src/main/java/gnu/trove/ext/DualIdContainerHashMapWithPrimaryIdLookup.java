package gnu.trove.ext;

import gnu.trove.impl.HashFunctions;
import gnu.trove.impl.hash.THash;

import java.util.function.Consumer;

/**
 * Two-level map. The high 32 bits of an entry's long id select an inner map by primaryId, and the
 * inner map holds entries keyed by the full long id. size() counts entries across all inner maps.
 */
public final class DualIdContainerHashMapWithPrimaryIdLookup<T extends DualIdContainer> extends THash{
	protected transient DualIdContainerHashMapWithPrimaryId<T>[] _set;
	protected final  DualIdContainerHashMapWithPrimaryId<T> REMOVED;
	
	protected final Class<T> clazz;
	
	public DualIdContainerHashMapWithPrimaryIdLookup(Class<T> clazz) throws Exception {
		super(DEFAULT_CAPACITY, 0.75F);
		this.clazz = clazz;
		// Sentinel for removed slots, compared by identity, so a real inner map with primaryId -1
		// stays distinct. Building it also calls T's (int, int) constructor, so construction fails
		// without one.
		this.REMOVED = new DualIdContainerHashMapWithPrimaryId<>(-1, clazz);
		
		// The setUp call made by the THash constructor returned early with clazz null. This call
		// allocates _set, so clazz must be assigned first.
		setUp(HashFunctions.fastCeil(DEFAULT_CAPACITY / 0.75F));
	}	
	
	public final int capacity() {
        return _set.length;
    }
	
	@Override
    protected final void removeAt(int index) {
        // A tombstone rather than null keeps later inner maps on the same probe chain reachable.
        _set[index] = REMOVED;
        super.removeAt(index);  // adjust size
    }
	
    /** {@inheritDoc} */
    @Override
    protected final int setUp(int initialCapacity) {
    	// called from the super constructor before clazz is assigned
    	if (clazz == null) return initialCapacity;
    	
        int capacity;

        capacity = super.setUp(initialCapacity);
        if (clazz != null)
        	_set = createArray(capacity);
        
        return capacity;
    }
	
    @SuppressWarnings({ "unchecked" })
    protected final DualIdContainerHashMapWithPrimaryId<T>[] createArray(int capacity) {
    	return (DualIdContainerHashMapWithPrimaryId<T>[]) new DualIdContainerHashMapWithPrimaryId[capacity];
    }	
    
    protected final void throwObjectContractViolation(Object o1, Object o2) throws IllegalArgumentException {
        throw new IllegalArgumentException("Equal objects must have equal hashcodes. " +
        		"During rehashing, Trove discovered that the following two objects claim " +
        		"to be equal (as in java.lang.Object.equals()) but their hashCodes (or those " +
        		"calculated by your TObjectHashingStrategy) are not equal." +
        		"This violates the general contract of java.lang.Object.hashCode().  See " +
        		"bullet point two in that method's documentation. " +
        		"object #1 =" + o1 +
        		" object #1 hash = " + o1.hashCode() +
        		" object #1 id = " + System.identityHashCode(o1) +
        		"; object #2 =" + o2 +
        		" object #2 hash = " + o2.hashCode() +
        		" object #2 id = " + System.identityHashCode(o2));
    }
	
    /**
     * put a value in the map.
     *
     * @param key the primary id
     * @param value the map for that primary id
     * @return the previous value associated with <tt>key</tt>,
     * or null if none was found.
     */
    private final DualIdContainerHashMapWithPrimaryId<T> putMap(int key, DualIdContainerHashMapWithPrimaryId<T> value) {
        DualIdContainerHashMapWithPrimaryId<T> previous = null;
        int index = insertionIndex(key);
        boolean isNewMapping = true;
        if (index < 0) {
            index = -index -1;
            previous = _set[index];
            isNewMapping = false;
        }

        Object oldKey = _set[index];
        _set[index] = value;

        if (isNewMapping) {
            postInsertHook(oldKey == null);
        }

        return previous;
    }	
	
	private final Object removeMap(int key) {
        DualIdContainerHashMapWithPrimaryId<T> prev = null;
        int index = removalIndex(key);
        if (index >= 0) {
            prev = _set[index];
            removeAt(index);    // clear key,state; adjust size
            
            // Keeps the entry count right if a non-empty map is dropped. From remove() the map is
            // already empty, so this subtracts 0.
            sizeInternal -= prev.size();
        }
        return prev;
    }	
	
    /**
     * Locates the index at which <tt>val</tt> can be inserted.  if
     * there is already a value with that id in the set,
     * returns its index as <tt>-index - 1</tt>.
     * 
     * @return an <code>int</code> value
     */
    private int insertionIndex(int val) {
        final DualIdContainerHashMapWithPrimaryId[] set = _set;
        final int length = set.length;
        // Overflow of 31 * val wraps, and the mask keeps the hash non-negative. For primary 3 and
        // length 17 the hash is 93, the start slot is 8, and the step is 1 + 93 % 15 = 4.
        final int hash = 31 * val & 0x7fffffff;
        int index = hash % length;
        DualIdContainerHashMapWithPrimaryId<T> cur = set[index];

        if (cur == null) {
            return index;       // empty, all done
        } else if (cur != REMOVED  && val == cur.primaryId) {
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
                } while (cur != null &&
                        cur != REMOVED &&  val != cur.primaryId);
            }
            // Probing must pass tombstones, because the same primary may sit further along the
            // chain. The first tombstone is reused only if no match turns up before a null slot.
            if (cur == REMOVED) {
                // if the index we found was removed: continue probing until we
                // locate a free location or an element with the same id.
                final int firstRemoved = index;
                while (cur != null && ( cur == REMOVED || val != cur.primaryId)) {
                    index -= probe;
                    if (index < 0) {
                        index += length;
                    }
                    cur = set[index];
                }

                return (cur!=null) ? -index -1 : firstRemoved;
            }
            // if it's full, the key is already stored
            return (cur!=null) ? -index -1 :index;
        }
    }	
	
	
	
    private final DualIdContainerHashMapWithPrimaryId<T> getMap(int primary) {
    	// See insertionIndex, above for a more detailed explanation of
        // this method.
        final DualIdContainerHashMapWithPrimaryId[] set = _set;
        final int length = set.length;
        final int hash = 31 * primary & 0x7fffffff;
        int index = hash % length;
        DualIdContainerHashMapWithPrimaryId<T> cur = set[index];
        
        if (cur == null)
            return null;

        if (cur != REMOVED && primary == cur.primaryId) {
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
                (cur == REMOVED ||  primary != cur.primaryId));

        return cur;
    }
    
	/**
	 * Returns the slot of the map for primary, or -1 once the chain reaches null. Tombstones are
	 * never matched.
	 */
	private final int removalIndex(int primary) {
	    // See insertionIndex, above for a more detailed explanation of
	    // this method.
	    final DualIdContainerHashMapWithPrimaryId<T>[] set = _set;
	    final int length = set.length;
	    final int hash = 31 * primary & 0x7fffffff;
	    int index = hash % length;
	    DualIdContainerHashMapWithPrimaryId<T> cur = set[index];

	    if (cur == null) {
	        return -1;
	    }
	    if (cur == REMOVED || primary != cur.primaryId) {
	        final int probe = 1 + (hash % (length - 2));

	        do {
	            index -= probe;
	            if (index < 0) {
	                index += length;
	            }
	            cur = set[index];
	        } while (cur != null && (cur == REMOVED || primary != cur.primaryId));
	    }

	    return cur == null ? -1 : index;
	}	
	
    /**
     * Locates the insertion index of <tt>val</tt> in <tt>set</tt>. 
     *
     * @param set the array into which the object may be
     * inserted.
     * @return the index where the element may be inserted or <tt>-index - 1</tt>
     * if an element with that id is already stored in <tt>set</tt>
     */
    private final int rehashInsertionIndex(final int val, final DualIdContainerHashMapWithPrimaryId<T>[] set) {
        final int length = set.length;
        final int hash = 31 * val & 0x7fffffff;
        int index = hash % length;
        DualIdContainerHashMapWithPrimaryId<T> cur = set[index];

        if (cur == null) {
            return index;       // empty, all done
        } else if (cur != REMOVED && val == cur.primaryId) {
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
                } while (cur != null && cur != REMOVED && val != cur.primaryId);
            }
            if (cur == REMOVED) {
                // continue probing until we find a free slot or a
                // matching element.
                final int firstRemoved = index;
                while (cur != null && (cur == REMOVED || val != cur.primaryId)) {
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
    protected void rehash(int newCapacity) {
        int oldCapacity = _set.length;
        DualIdContainerHashMapWithPrimaryId<T> oldKeys[] = _set;
        DualIdContainerHashMapWithPrimaryId<T> newKeys[] = createArray(newCapacity);
        
        for (int i = oldCapacity; i-- > 0;) {
            if (oldKeys[i] != null && oldKeys[i] != REMOVED) {
                DualIdContainerHashMapWithPrimaryId<T> o = oldKeys[i];
                // Inner maps are re-slotted by primaryId, and tombstones are dropped. A negative
                // index means two live maps share a primary.
                int index = rehashInsertionIndex(o.primaryId, newKeys);
                if (index < 0) {
                   throwObjectContractViolation(newKeys[(-index -1)], o);
                }
                newKeys[index] = o;
            }
        }
        _set = newKeys;
    }	
	
    public T put(long primaryIdSecondaryId, T obj) {
    	final int primaryId = primaryId(primaryIdSecondaryId);
    	DualIdContainerHashMapWithPrimaryId<T> map = getMap(primaryId);
    	if (map == null) {
    		try {
				// The inner map is stored before the entry goes in. A reflection failure in its
				// constructor is rethrown unchecked.
				map = new DualIdContainerHashMapWithPrimaryId<T>(primaryId,clazz);
				putMap(primaryId, map);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
    	}
    	
    	
    	// The key must equal obj.longId(). The inner put throws Error on a duplicate id, so old is
    	// null here and each return adds one entry.
    	final T old = map.put(primaryIdSecondaryId, obj);
    	
    	if (old == null) sizeInternal++;
    	return old;
    }
	
    protected final static long longId(long primaryId, long secondaryId) {
        // The mask stops a negative secondary from filling the high half with sign bits. longId(2,
        // -1) = 0x00000002FFFFFFFF, whose primaryId is 2.
        return ((primaryId << 32) | (secondaryId  & 0xffffffffL));
    }	
    
    public final int primaryId(long longId) {
        // Shifting with >>> and then casting returns the high half unchanged: longId(-1, 5) gives
        // back -1.
        return (int) (longId >>> 32 );
    }	
    
    
    public final T get(int primary, int secondary) {
    	DualIdContainerHashMapWithPrimaryId<T> map = getMap(primary);
    	if (map == null)
    		return null;
    	// Widening keeps a negative primary intact, and longId masks the secondary.
    	return map.get(longId(primary, secondary));
    }
	
    public final T remove(long primaryIdSecondaryId) {
    	final int primary = primaryId(primaryIdSecondaryId);
    	DualIdContainerHashMapWithPrimaryId<T> map = getMap(primary);
    	if (map == null) return null;
    	
    	final T removed = map.remove(primaryIdSecondaryId);
    	
    	if (removed != null) {
    		sizeInternal--;
    	}
    	
    	// An inner map left empty by this removal is dropped from the outer table.
    	if (map.isEmpty()) {
    		removeMap(primary);
    	}
    	
    	return removed;
    }

    /**
     * Total entries across inner maps. The inherited THash count tracks inner maps and drives
     * resizing.
     */
    private int sizeInternal = 0;
    @Override
    public final int size() {
    	return sizeInternal ;
    }
    
	
    public final void values(Consumer<? super T> result) {
        // Visits inner maps in slot order from last to first, with no ordering by id.
        for (int i = _set.length; i-- > 0;) {
            if (_set[i] != null && _set[i] != REMOVED) {
            	final DualIdContainerHashMapWithPrimaryId<T> map = _set[i];
            	map.values(result);
            }
        }
    }	

    public final void values(int primaryId, Consumer<? super T> result) {
    	// With no inner map for primaryId, result is never called.
    	final DualIdContainerHashMapWithPrimaryId<T> map = getMap(primaryId);
    	
    	if (map != null) {
    		map.values(result);
    	}
    }
}

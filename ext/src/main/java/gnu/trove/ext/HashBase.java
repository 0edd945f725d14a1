/*
 * Holds the shared storage for open-addressed THash tables: a typed element array built by
 * reflection from clazz, where empty slots are null and deleted slots hold the REMOVED sentinel.
 * Subclasses compute slot indexes themselves and call removeAt and THash's insert hooks to keep
 * the size right.
 */
package gnu.trove.ext;

import gnu.trove.impl.HashFunctions;
import gnu.trove.impl.hash.THash;

import java.util.function.Consumer;

public abstract class HashBase<T> extends THash {
    protected transient T[] _set;
    /**
     * Compared by reference only, so any slot holding this exact instance counts as deleted, not
     * live.
     */
    protected final T REMOVED;
    
	private final Class<T> clazz;	
	
	public HashBase(Class<T> clazz, T REMOVED) {
		super(DEFAULT_CAPACITY, 0.75F);
		this.clazz = clazz;
		this.REMOVED = REMOVED;
		
		// Builds the array here, since the setUp run by the super constructor returned early while
		// clazz was still null.
		setUp(HashFunctions.fastCeil(DEFAULT_CAPACITY / 0.75F));
	}	
	
	public HashBase(int initialCapacity, Class<T> clazz, T REMOVED) {
		super(initialCapacity, 0.75F);
		this.clazz = clazz;
		this.REMOVED = REMOVED;
		
		setUp(HashFunctions.fastCeil(initialCapacity / 0.75F));
	}
	
	public final int capacity() {
        return _set.length;
    }
	
	@Override
    protected final void removeAt(int index) {
        // Writing REMOVED rather than null keeps probe chains through this slot unbroken, because
        // subclass lookups stop at the first null.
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
	protected final T[] createArray(int capacity) {
    	// Reflective creation yields a real array of clazz, so the unchecked cast holds at run
    	// time.
    	return (T[]) java.lang.reflect.Array.newInstance(clazz, capacity);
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
	
	public final void values(Consumer<? super T> result) {
        // Visits slots from last to first, so order follows the hash layout, not insertion order.
        for (int i = _set.length; i-- > 0;) {
                final T entry = _set[i];
                if (entry != null && entry != REMOVED) {
                    result.accept(entry);
                }
        }
    }	
}

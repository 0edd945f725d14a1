package gnu.trove.ext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Open-addressing set of members hashed by System.identityHashCode and compared with ==, using
 * double hashing and REMOVED tombstones. Adding a member that is already present does nothing.
 */
public final class IdentityHashSet<T> extends HashBase<T> implements Iterable<T> {

	/** Free for the owner: a threshold the set itself never reads. */
	public int mark;

	public IdentityHashSet(int initialCapacity, Class<T> clazz, T REMOVED) {
		super(initialCapacity, clazz, REMOVED);
	}

	/**
	 * Returns the slot of o as <tt>-index - 1</tt> when it is stored, else the slot where it may be
	 * inserted: the first tombstone on its chain, or the null that ends the chain.
	 */
	private static <T> int insertionIndex(T o, T[] set, T removed) {
		final int length = set.length;
		final int hash = System.identityHashCode(o) & 0x7fffffff;
		final int probe = 1 + (hash % (length - 2));
		int index = hash % length;
		int firstRemoved = -1;
		T cur = set[index];
		while (cur != null) {
			if (cur == o) return -index - 1;
			if (cur == removed && firstRemoved < 0) firstRemoved = index;
			index -= probe;
			if (index < 0) {
				index += length;
			}
			cur = set[index];
		}
		return firstRemoved >= 0 ? firstRemoved : index;
	}

	/** Returns true when o was not yet a member. */
	public boolean add(T o) {
		int index = insertionIndex(o, _set, REMOVED);
		if (index < 0) return false;
		T oldKey = _set[index];
		_set[index] = o;
		// Reusing a tombstone leaves the free count alone. THash may grow the table here.
		postInsertHook(oldKey == null);
		return true;
	}

	/** Removes o by identity and returns whether it was a member. */
	public boolean remove(T o) {
		int index = insertionIndex(o, _set, REMOVED);
		if (index >= 0) return false;
		removeAt(-index - 1);
		return true;
	}

	/** Any live member, or null when the set is empty. */
	public T first() {
		final T[] set = _set;
		for (int i = set.length; i-- > 0;) {
			final T entry = set[i];
			if (entry != null && entry != REMOVED) return entry;
		}
		return null;
	}

	/** Removes every member that matches and returns the number of members left. */
	public int removeBy(Predicate<? super T> predicate) {
		// A removal must not compact the table in the middle of the scan.
		tempDisableAutoCompaction();
		try {
			final T[] set = _set;
			for (int i = set.length; i-- > 0;) {
				final T entry = set[i];
				if (entry != null && entry != REMOVED && predicate.test(entry)) removeAt(i);
			}
		} finally {
			reenableAutoCompaction(false);
		}
		return size();
	}

	/**
	 * Removes the members that match, scanning until one that does not match, and returns that
	 * one; null when no member is left.
	 */
	public T removeOrGetByPredicate(Predicate<? super T> predicate) {
		tempDisableAutoCompaction();
		try {
			final T[] set = _set;
			for (int i = set.length; i-- > 0;) {
				final T entry = set[i];
				if (entry == null || entry == REMOVED) continue;
				if (!predicate.test(entry)) return entry;
				removeAt(i);
			}
			return null;
		} finally {
			reenableAutoCompaction(false);
		}
	}

	/** Iterates over a snapshot of the members. */
	@Override
	public Iterator<T> iterator() {
		ArrayList<T> members = new ArrayList<>(size());
		values(members::add);
		return members.iterator();
	}

	@Override
	protected void rehash(int newCapacity) {
		final T[] oldKeys = _set;
		final T[] newKeys = createArray(newCapacity);
		for (int i = oldKeys.length; i-- > 0;) {
			final T o = oldKeys[i];
			if (o != null && o != REMOVED) newKeys[insertionIndex(o, newKeys, REMOVED)] = o;
		}
		_set = newKeys;
	}
}

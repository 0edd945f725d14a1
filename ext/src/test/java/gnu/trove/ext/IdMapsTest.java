/*
 * Tests IdContainerHashMap, DualIdContainerHashMapWithPrimaryIdLookup and IdentityHashSet through
 * replacement, lookup, removal and enumeration. The identity set is tested with members that are
 * all equal, so only identity tells them apart.
 */
package gnu.trove.ext;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class IdMapsTest {

	public static class Ent implements IdContainer {
		final int id;
		public Ent(int id) { this.id = id; }
		@Override public int primaryId() { return id; }
	}

	public static class Pair implements DualIdContainer {
		final int s, p;
		public Pair(int s, int p) { this.s = s; this.p = p; }
		@Override public int primaryId() { return s; }
		/**
		 * Packs s into the high 32 bits and p into the low 32. The mask stops a negative p from
		 * sign-extending over s, so s=7, p=-3 gives 0x00000007FFFFFFFD.
		 */
		@Override public long longId() { return ((long) s << 32) | (p & 0xffffffffL); }
	}

	/** All members are equal with one hash code, so only identity tells them apart. */
	static class Member {
		/**
		 * Marks members for the predicates given to removeBy and removeOrGetByPredicate.
		 */
		boolean dead;
		@Override public boolean equals(Object o) { return o instanceof Member; }
		@Override public int hashCode() { return 1; }
	}

	@Test
	public void intKeyedMapReplacesGetsRemovesAndEnumerates() throws Exception {
		IdContainerHashMap<Ent> map = new IdContainerHashMap<>(Ent.class);
		Ent e3 = new Ent(3), e3b = new Ent(3);
		assertNull(map.put(3, e3));
		assertSame(e3, map.put(3, e3b));
		assertSame(e3b, map.get(3));
		assertEquals(1, map.size());
		// Adds keys -500 to 499 besides 3, giving 1000 entries, negative keys included. Removing
		// the 500 even keys then leaves the 500 odd ones, 3 among them.
		for (int i = -500; i < 500; i++) if (i != 3) map.put(i, new Ent(i));
		for (int i = -500; i < 500; i += 2) assertEquals(i, map.remove(i).primaryId());
		assertNull(map.remove(2));
		assertNull(map.get(-2));
		assertEquals(3, map.get(3).primaryId());
		assertEquals(500, map.size());
		List<Ent> values = new ArrayList<>();
		map.values(values::add);
		assertEquals(500, values.size());
		for (Ent e : values) assertTrue(e.primaryId() % 2 != 0);
	}

	@Test
	public void pairKeyedLookupFindsBySubjectAndPredicate() throws Exception {
		DualIdContainerHashMapWithPrimaryIdLookup<Pair> map = new DualIdContainerHashMapWithPrimaryIdLookup<>(Pair.class);
		// 50 subjects times predicates -5 to 4 gives 500 pairs, ten for each subject.
		for (int s = 0; s < 50; s++)
			for (int p = -5; p < 5; p++) {
				Pair pair = new Pair(s, p);
				assertNull(map.put(pair.longId(), pair));
			}
		assertEquals(500, map.size());
		Pair found = map.get(7, -3);
		assertEquals(7, found.s);
		assertEquals(-3, found.p);
		assertNull(map.get(50, 0));
		Set<Integer> predicates = new HashSet<>();
		map.values(7, pair -> predicates.add(pair.p));
		assertEquals(10, predicates.size());
		List<Pair> all = new ArrayList<>();
		map.values(all::add);
		assertEquals(500, all.size());
		// Putting a second pair with an id already stored is expected to throw an Error whose
		// message starts with "Duplicate entry", not to replace the entry.
		try {
			map.put(found.longId(), new Pair(7, -3));
			fail("a duplicate pair was stored");
		} catch (Error expected) {
			assertTrue(expected.getMessage().startsWith("Duplicate entry"));
		}
		for (Pair pair : all) assertSame(pair, map.remove(pair.longId()));
		assertEquals(0, map.size());
		assertNull(map.get(7, -3));
		assertNull(map.remove(found.longId()));
	}

	@Test
	public void identitySetKeepsDistinctMembersAndPrunes() {
		// The tombstone is its own Member, told apart from stored ones only by ==. The small
		// initial capacity makes the 39 adds go through rehash.
		IdentityHashSet<Member> set = new IdentityHashSet<>(3, Member.class, new Member());
		Member first = new Member();
		assertTrue(set.add(first));
		assertFalse(set.add(first));
		List<Member> members = new ArrayList<>();
		members.add(first);
		// Members 1 to 38 are dead when i is a multiple of 3, which gives 12 dead. Of 39 members,
		// 27 remain after removeBy.
		for (int i = 1; i < 39; i++) {
			Member m = new Member();
			m.dead = i % 3 == 0;
			members.add(m);
			set.add(m);
		}
		assertEquals(39, set.size());
		assertEquals(27, set.removeBy(m -> m.dead));
		int seen = 0;
		for (Member m : set) {
			assertFalse(m.dead);
			assertTrue(members.contains(m));
			seen++;
		}
		assertEquals(27, seen);
		Member live = members.get(1);
		assertTrue(set.remove(live));
		assertFalse(set.remove(live));
		// Every member but first becomes dead. The scan removes dead members until it meets first
		// and returns it; the next call with an always-true predicate removes the rest.
		members.forEach(m -> m.dead = m != first);
		assertSame(first, set.removeOrGetByPredicate(m -> m.dead));
		assertNull(set.removeOrGetByPredicate(m -> true));
		assertNull(set.first());
		assertEquals(0, set.size());
	}
}

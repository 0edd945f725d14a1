/*
 * Builds one small graph and checks the typed query results read from it. The graph holds a type
 * hierarchy, a relation with a subrelation, an assertion on a type, an ordered set, and a named
 * library under the root. Each check runs through the read helper as a root request with a
 * listener, so the queries it touches are entered in the processor's cache. Two tests then commit
 * a change and confirm that a listened Read hears both its first result and the changed one
 * through its dependencies.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.RelationInfo;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.ListenerBase;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The graph queries of a small graph, read under a listened Read so that they are cached. */
public class GraphQueriesTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final MemoryDatabase db = new MemoryDatabase(true);
    private QueryProcessor processor;
    /**
     * Resource ids are set in graph() before each test and read by every test method.
     */
    private int thing, animal, dog, rex, owns, ownsPet, alice, car, legs, four, zoo, list, first, second, rexName;

    @Before
    public void graph() {
        int c = db.newCluster(false);
        // All 17 resources share one cluster. Indices 11 to 13 go to the assertion, the zoo's name
        // and rex's name, while 14 to 16 go to the list.
        int[] r = new int[17];
        for (int i = 0; i < r.length; i++) r[i] = db.newResource(c);
        thing = r[0]; animal = r[1]; dog = r[2]; rex = r[3]; owns = r[4]; ownsPet = r[5]; alice = r[6]; car = r[7];
        legs = r[8]; four = r[9]; zoo = r[10]; list = r[14]; first = r[15]; second = r[16];
        int assertion = r[11], zooName = r[12];
        rexName = r[13];
        // Builtins are looked up by name from the in-memory database instead of being created in
        // the cluster.
        int hasPredicate = db.builtin("HasPredicate"), hasObject = db.builtin("HasObject");
        int instanceOf = db.builtin("InstanceOf"), inherits = db.builtin("Inherits"), hasName = db.builtin("HasName");
        int consistsOf = db.builtin("ConsistsOf"), functional = db.builtin("FunctionalRelation");
        // Dog inherits animal, which inherits thing. Ownsfpet is a subrelation of the functional
        // relation owns, and dog asserts legs four. The list uses itself as the link relation, so
        // list, first and second form a ring. Under the root, zoo named "Zoo" holds rex named "Rex
        // 1".
        db.begin().claim(animal, inherits, thing).claim(dog, inherits, animal)
                .claim(rex, instanceOf, dog).claim(rex, instanceOf, animal)
                .claim(ownsPet, db.builtin("SubrelationOf"), owns)
                .claim(owns, instanceOf, functional).claim(owns, db.builtin("SuperrelationOf"), ownsPet)
                .claim(list, list, first).claim(first, list, second).claim(second, list, list)
                .claim(alice, owns, car).claim(alice, ownsPet, rex)
                .claim(dog, db.builtin("Asserts"), assertion).claim(assertion, hasPredicate, legs).claim(assertion, hasObject, four)
                .claim(db.getBuiltin(MemoryDatabase.ROOT), consistsOf, zoo).claim(zoo, hasName, zooName).value(zooName, "Zoo")
                .claim(zoo, consistsOf, rex).claim(rex, hasName, rexName).value(rexName, "Rex 1").commit();
        // Connecting after the commit means the processor starts with the whole graph already
        // present.
        processor = db.connect(0, workspace.getRoot());
    }

    @After
    public void dispose() {
        processor.dispose();
        db.close();
    }

    /**
     * Runs the Read with a never-disposed listener and no procedure, and returns the value
     * runnerReadEntry yields directly.
     */
    private <T> T read(Read<T> read) throws Exception {
        // Returning false means this listener never reports itself disposed, so the entries it
        // reaches stay listened.
        ListenerBase listener = () -> false;
        @SuppressWarnings("unchecked")
        T result = (T) QueryCacheBase.runnerReadEntry(ReadGraphImpl.create(processor), read, null, listener, null, true);
        return result;
    }

    /**
     * The IntSet order is not relied on; the ids are sorted so they can be compared with creation
     * order.
     */
    private static int[] sorted(IntSet set) {
        int[] a = set.toArray();
        java.util.Arrays.sort(a);
        return a;
    }

    /**
     * Unlike sorted, this keeps the order in which the runner delivered the ids, so tests that use
     * it also check order.
     */
    private static int[] ints(QueryCache.IntRunner runner) throws DatabaseException {
        return QueryCache.collect(runner).toArray();
    }

    /** Types, SuperTypes, PrincipalTypes of an instance of a type and of its supertype; cached under the Read. */
    @Test(timeout = 20000)
    public void types() throws Exception {
        // Sorted ids follow creation order, so thing, animal, dog is the order in which r[0], r[1]
        // and r[2] were made.
        int[] types = read(g -> sorted(QueryCache.resultTypes((ReadGraphImpl) g, rex, ((ReadGraphImpl) g).parent, null)));
        assertArrayEquals(new int[] { thing, animal, dog }, types);
        assertArrayEquals(new int[] { thing, animal, dog }, read(g -> sorted(QueryCache.resultSuperTypes((ReadGraphImpl) g, dog, ((ReadGraphImpl) g).parent, null))));
        // Rex is also claimed an instance of animal, but only dog comes back, because animal is
        // already a supertype of dog.
        assertArrayEquals(new int[] { dog }, read(g -> ints(p -> QueryCache.runnerPrincipalTypes((ReadGraphImpl) g, rex, ((ReadGraphImpl) g).parent, null, p))));
        // The Types entry for rex is ready after the read, showing it was kept in the cache.
        assertTrue(QueryCacheBase.entryTypes(processor, rex).hasReadyValue());
        // A new type of the instance reaches a listener of its types through the dependencies.
        List<Object> heard = new ArrayList<>();
        Read<int[]> typesOf = g -> sorted(QueryCache.resultTypes((ReadGraphImpl) g, rex, ((ReadGraphImpl) g).parent, null));
        QueryCacheBase.runnerReadEntry(ReadGraphImpl.create(processor), typesOf, null, () -> false, new AsyncProcedure<int[]>() {
            @Override public void execute(AsyncReadGraph g, int[] result) { heard.add(result.length); }
            @Override public void exception(AsyncReadGraph g, Throwable t) { heard.add(t); }
        }, true);
        // Owns has no supertypes in this graph, so rex gains exactly one type: 3 then 4 are heard,
        // with one delivery each.
        db.begin().claim(rex, db.builtin("InstanceOf"), owns).commit();
        assertEquals(List.of(3, 4), heard);
    }

    /** Objects through a subrelation, the predicate's own first; SuperRelations; Predicates with the asserted ones; RelationInfo; OrderedSet. */
    @Test(timeout = 20000)
    public void objectsAndRelations() throws Exception {
        // Car comes first, from owns itself, then rex through the subrelation ownsPet.
        assertArrayEquals(new int[] { car, rex }, read(g -> ints(p -> QueryCache.runnerObjects((ReadGraphImpl) g, alice, owns, ((ReadGraphImpl) g).parent, null, p))));
        assertArrayEquals(new int[] { owns }, read(g -> QueryCache.resultSuperRelations((ReadGraphImpl) g, ownsPet, ((ReadGraphImpl) g).parent, null).toArray()));
        int[] predicates = read(g -> sorted(QueryCache.resultPredicates((ReadGraphImpl) g, rex, ((ReadGraphImpl) g).parent, null)));
        // Legs appears although rex has no legs statement of its own; it comes from dog's
        // assertion.
        assertArrayEquals(new int[] { db.builtin("InstanceOf"), db.builtin("HasName"), legs }, predicates);
        RelationInfo info = read(g -> QueryCache.resultRelationInfoQuery((ReadGraphImpl) g, owns, ((ReadGraphImpl) g).parent, null));
        // Owns was claimed an instance of FunctionalRelation, which makes isFunctional true.
        assertTrue(info.isFunctional && !info.isFinal && !info.isAsserted);
        // The walk follows list, then first, then second, and stops when the ring returns to list,
        // so list itself is not included.
        assertArrayEquals(new int[] { first, second }, read(g -> ints(p -> QueryCache.runnerOrderedSet((ReadGraphImpl) g, list, ((ReadGraphImpl) g).parent, null, p))));
    }

    /** The asserted statements of a type, and the objects an instance gets from them. */
    @Test(timeout = 20000)
    public void assertions() throws Exception {
        // The asserted statement comes back as subject, predicate, object: the asserting type,
        // legs and four.
        assertArrayEquals(new int[] { dog, legs, four }, read(g -> QueryCache.resultAssertedStatements((ReadGraphImpl) g, dog, legs, ((ReadGraphImpl) g).parent, null).toArray()));
        // Four reaches rex only through its type's assertion.
        assertArrayEquals(new int[] { four }, read(g -> ints(p -> QueryCache.runnerObjects((ReadGraphImpl) g, rex, legs, ((ReadGraphImpl) g).parent, null, p))));
    }

    /** ChildMap of a library and URIToResource through the root, an escaped segment and an absent one; a rename reaches both. */
    @Test(timeout = 20000)
    public void namesAndUris() throws Exception {
        // The child map is keyed by the HasName value of each ConsistsOf child, so rex appears as
        // "Rex 1".
        ObjectResourceIdMap<String> children = read(g -> QueryCache.resultChildMap((ReadGraphImpl) g, zoo, ((ReadGraphImpl) g).parent, null));
        assertEquals(1, children.size());
        assertEquals(rex, children.getId("Rex 1"));
        // The path goes from the root through "Zoo", and "Rex%201" is matched after
        // percent-decoding to "Rex 1".
        assertEquals(Integer.valueOf(rex), read(g -> QueryCache.resultURIToResource((ReadGraphImpl) g, "http://Zoo/Rex%201", ((ReadGraphImpl) g).parent, null)));
        // A segment with no matching child gives 0, not null or an exception.
        assertEquals(Integer.valueOf(0), read(g -> QueryCache.resultURIToResource((ReadGraphImpl) g, "http://Zoo/Nobody", ((ReadGraphImpl) g).parent, null)));

        List<Object> heard = new ArrayList<>();
        Read<Object> names = g -> new ArrayList<>(QueryCache.resultChildMap((ReadGraphImpl) g, zoo, ((ReadGraphImpl) g).parent, null).keySet());
        QueryCacheBase.runnerReadEntry(ReadGraphImpl.create(processor), names, null, () -> false, new AsyncProcedure<Object>() {
            @Override public void execute(AsyncReadGraph g, Object result) { heard.add(result); }
            @Override public void exception(AsyncReadGraph g, Throwable t) { heard.add(t); }
        }, true);
        // Only the name value changes, yet the child map's listener is told, and its key list goes
        // from "Rex 1" to "Rex 2".
        db.begin().value(rexName, "Rex 2").commit();
        assertEquals(List.of(List.of("Rex 1"), List.of("Rex 2")), heard);
        assertEquals(Integer.valueOf(rex), read(g -> QueryCache.resultURIToResource((ReadGraphImpl) g, "http://Zoo/Rex%202", ((ReadGraphImpl) g).parent, null)));
        // After the rename the old name no longer resolves, which shows the cached URI lookup was
        // updated as well.
        assertEquals(Integer.valueOf(0), read(g -> QueryCache.resultURIToResource((ReadGraphImpl) g, "http://Zoo/Rex%201", ((ReadGraphImpl) g).parent, null)));
    }

}

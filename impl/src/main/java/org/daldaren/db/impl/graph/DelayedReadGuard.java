/*
 * Records the statements and values a delayed write has written and rejects later reads in the
 * same body that could depend on them. Write-side calls (wrote, statement, value) switch the guard
 * on and fill a set of packed subject–predicate pairs plus subject, predicate and value sets.
 * Read-side calls (check, checkValue, checkStatement) answer from these sets, resolving
 * subrelations through the graph without the guard and caching each answer. Until the first write,
 * every read passes through unchanged.
 */
package org.daldaren.db.impl.graph;

import gnu.trove.map.hash.TLongByteHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.DelayedReadOfOwnWrite;
import org.daldaren.db.exception.ServiceException;
import org.daldaren.db.impl.query.IntSet;
import org.daldaren.db.impl.query.QueryCache;
import org.daldaren.db.impl.query.QueryProcessor;

/**
 * Guards a delayed write body against reading back what it already wrote.
 * The body reads the graph as it was before its own writes, so such a read
 * would answer from the old state. The guard records the statements and
 * values the write touched and fails reads that depend on them with a
 * {@link DelayedReadOfOwnWrite}. The check is turned off with
 * {@code -Dorg.daldaren.db.delayedWrite.readGuard=false}.
 */
public final class DelayedReadGuard {

    /**
     * The guard is on unless the property is exactly "false"; an absent property or any other
     * value keeps it on.
     */
    public static final boolean ENABLED = !"false".equals(
            System.getProperty("org.daldaren.db.delayedWrite.readGuard"));

    /**
     * The read kinds check tells apart; each one picks which set, or which fixed relation under
     * the subject, is consulted.
     */
    public enum Kind {
        Objects, Statements, DirectObjects, RelationInfoQuery,
        ValueQuery, OrderedSet, PrincipalTypes, DirectPredicates,
        Predicates, Types, ChildMap, TypeHierarchy, SuperTypes,
        SuperRelations, AssertedPredicates, AssertedStatements,
        DirectSuperRelations
    }

    private final QueryProcessor processor;

    /**
     * False until the first write-side call; no code here sets it back.
     */
    private boolean active = false;

    /// engine ids, pairs packed (subject << 32) | predicate, with negative
    /// placeholders for resources the write creates.
    private final TLongHashSet statements = new TLongHashSet();
    /**
     * Subjects and predicates of recorded pairs, used as cheap prefilters before any pair or
     * subrelation lookup.
     */
    private final TIntHashSet subjects = new TIntHashSet();
    private final TIntHashSet predicates = new TIntHashSet();
    private final TIntHashSet values = new TIntHashSet();
    /**
     * Caches subrelation answers by packed (sub, super) pair: 1 for yes, 2 for no, and 0 (the
     * map's value for a missing key) for unknown.
     */
    private final TLongByteHashMap subrelation = new TLongByteHashMap();

    DelayedReadGuard(QueryProcessor processor) {
        this.processor = processor;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The predicate is masked so a negative placeholder does not sign-extend into the subject's
     * half: s = -1, p = 5 gives 0xFFFFFFFF00000005.
     */
    private static long pair(int s, int p) {
        return ((long) s << 32) | (((long) p) & 0xffffffffL);
    }

    void wrote() {
        active = true;
    }

    void statement(int s, int p, int inverse, int object) {
        active = true;
        touch(s, p);
        // The inverse direction is recorded as (object, inverse), so reads from the object's side
        // are caught too.
        if (inverse != 0)
            touch(object, inverse);
    }

    private void touch(int s, int p) {
        // Pairs with no subject or with a zero or negative predicate are not recorded.
        if (s == 0 || p <= 0)
            return;
        statements.add(pair(s, p));
        subjects.add(s);
        predicates.add(p);
    }

    void value(int r) {
        active = true;
        if (r != 0)
            values.add(r);
    }

    /**
     * Checks a read against what the write touched and throws if the read
     * depends on it. Returns the graph without the guard, in which the read
     * continues.
     */
    public ReadGraphImpl check(ReadGraphImpl graph, Kind kind, int r1, int r2)
            throws DatabaseException {
        // When nothing has been written, the same graph is returned without stripping the guard.
        if (!active)
            return graph;
        // Lookups here and the read itself continue on the unguarded graph, so they are not
        // checked again.
        ReadGraphImpl plain = graph.withoutReadGuard();
        int p;
        switch (kind) {
        case Objects:
        case Statements:
            // Objects and Statements also match written subrelations of the read predicate, while
            // DirectObjects further down only matches the exact pair.
            if ((p = writtenUnder(plain, r1, r2)) != 0)
                throw fail(kind, r1, r2, statement(r1, p));
            break;
        case DirectObjects:
            if (statements.contains(pair(r1, r2)))
                throw fail(kind, r1, r2, statement(r1, r2));
            break;
        case RelationInfoQuery:
        case DirectPredicates:
        case Predicates:
            if (subjects.contains(r1))
                throw fail(kind, r1, 0, "a statement of " + describe(r1));
            break;
        case ValueQuery:
            if (values.contains(r1))
                throw fail(kind, r1, 0, "the value of " + describe(r1));
            break;
        case OrderedSet:
            // For an ordered set, r1 is checked both as a written predicate and as a written
            // subject.
            if (predicates.contains(r1))
                throw fail(kind, r1, 0, "a statement with predicate " + describe(r1));
            if (subjects.contains(r1))
                throw fail(kind, r1, 0, "a statement of " + describe(r1));
            break;
        case PrincipalTypes:
        case Types:
            // The type, child, inheritance, subrelation and assertion reads are checked against
            // the fixed relation each depends on, including its subrelations.
            if ((p = writtenUnder(plain, r1, processor.getInstanceOf())) != 0)
                throw fail(kind, r1, 0, statement(r1, p));
            break;
        case ChildMap:
            if ((p = writtenUnder(plain, r1, processor.getConsistsOf())) != 0)
                throw fail(kind, r1, 0, statement(r1, p));
            break;
        case TypeHierarchy:
        case SuperTypes:
            if ((p = writtenUnder(plain, r1, processor.getInherits())) != 0)
                throw fail(kind, r1, 0, statement(r1, p));
            break;
        case SuperRelations:
        case DirectSuperRelations:
            if ((p = writtenUnder(plain, r1, processor.getSubrelationOf())) != 0)
                throw fail(kind, r1, 0, statement(r1, p));
            break;
        case AssertedPredicates:
            if ((p = writtenUnder(plain, r1, processor.getAsserts())) != 0)
                throw fail(kind, r1, 0, statement(r1, p));
            break;
        case AssertedStatements:
            // r2 only goes into the message; the check itself concerns r1's assertions.
            if ((p = writtenUnder(plain, r1, processor.getAsserts())) != 0)
                throw fail(kind, r1, r2, statement(r1, p));
            break;
        default:
            break;
        }
        return plain;
    }

    void checkValue(int r) throws DatabaseException {
        if (active && values.contains(r))
            throw fail(Kind.ValueQuery, r, 0, "the value of " + describe(r));
    }

    void checkStatement(ReadGraphImpl graph, Resource subject, int s, int relation)
            throws ServiceException {
        // No unguarded graph is returned here; the caller continues with the graph it already has.
        if (!active)
            return;
        int p;
        try {
            p = writtenUnder(graph.withoutReadGuard(), s, relation);
        } catch (ServiceException e) {
            throw e;
        } catch (DatabaseException e) {
            throw new ServiceException(e);
        }
        if (p != 0)
            throw new DelayedReadOfOwnWrite("A delayed write read (" + subject + ", "
                    + describe(relation) + ") of a resource it made, after it wrote ("
                    + subject + ", " + describe(p) + "). The body reads the graph as it was"
                    + " before the write, so the read would answer from the old state. Write it as a"
                    + " plain write (WriteRequest), or read before the first write;"
                    + " -Dorg.daldaren.db.delayedWrite.readGuard=false turns this check off.");
    }

    /// the predicate of a written statement of s that is q or a subrelation
    /// of q, or 0 if there is none.
    private int writtenUnder(ReadGraphImpl plain, int s, int q) throws DatabaseException {
        // The subject prefilter skips everything for untouched subjects; otherwise an exact pair
        // wins before the scan over every written predicate.
        if (!subjects.contains(s))
            return 0;
        if (statements.contains(pair(s, q)))
            return q;
        // The scan's cost grows with the number of distinct written predicates, and each candidate
        // pair is tested before the cached subrelation lookup.
        for (int p : predicates.toArray()) {
            if (p == q)
                continue;
            if (statements.contains(pair(s, p)) && isSubrelation(plain, p, q))
                return p;
        }
        return 0;
    }

    private boolean isSubrelation(ReadGraphImpl plain, int p, int q) throws DatabaseException {
        long k = pair(p, q);
        byte known = subrelation.get(k);
        if (known != 0)
            return known == 1;
        IntSet supers = QueryCache.resultSuperRelations(plain, p, null, null);
        // A null superrelation set counts as not a subrelation, and that answer is cached like any
        // other.
        boolean result = supers != null && supers.contains(q);
        subrelation.put(k, result ? (byte) 1 : (byte) 2);
        return result;
    }

    private String statement(int s, int p) {
        return "(" + describe(s) + ", " + describe(p) + ")";
    }

    private DelayedReadOfOwnWrite fail(Kind kind, int r1, int r2, String written) {
        String key = r2 != 0 ? describe(r1) + ", " + describe(r2) : describe(r1);
        return new DelayedReadOfOwnWrite("A delayed write read " + kind + "(" + key
                + ") after it wrote " + written + ". The body reads the graph as it was"
                + " before the write, so the read would answer from the old state. Write it as a"
                + " plain write (WriteRequest), or read before the first write;"
                + " -Dorg.daldaren.db.delayedWrite.readGuard=false turns this check off.");
    }

    private String describe(int r) {
        // Negative ids are placeholders for resources this write created and have no resource to
        // look up.
        if (r < 0)
            return "a resource of this write";
        try {
            return String.valueOf(processor.querySupport.getResource(r));
        } catch (Throwable t) {
            // Any failure of the lookup falls back to "$" followed by the raw id, so building a
            // message never throws.
            return "$" + r;
        }
    }
}

/*
 * The graph a write request runs against: it reads as a ReadGraphImpl does, with the guard that
 * refuses reads of what this write made (while DelayedReadGuard.ENABLED). The statements it claims
 * and denies and the values it sets are recorded, in order, and written to the database when the
 * write commits; until then the write reads the graph as it was.
 */
package org.daldaren.db.impl.graph;

import gnu.trove.list.array.TIntArrayList;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.daldaren.databoard.Bindings;
import org.daldaren.databoard.binding.Binding;
import org.daldaren.db.Resource;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.query.QueryProcessor;

public class WriteGraphImpl extends ReadGraphImpl implements WriteGraph {

    /** The kinds of the recorded statements. */
    public static final int CLAIM = 1, DENY = 2;

    /** (kind, subject, predicate, object) of each claim and deny, in the order made. */
    private final TIntArrayList statements = new TIntArrayList();
    /** The values set, by resource; null removes a value. */
    private final Map<Integer, byte[]> values = new LinkedHashMap<>();

    public WriteGraphImpl(QueryProcessor processor) {
        super(null, processor, new AsyncBarrierImpl(null, null, null, true), DelayedReadGuard.ENABLED ? new DelayedReadGuard(processor) : null);
    }

    /** Claims (subject, predicate, object) and, with an inverse, (object, inverse, subject). */
    public void claim(Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException {
        record(CLAIM, subject, predicate, inverse, object);
    }

    /** Denies (subject, predicate, object) and, with an inverse, (object, inverse, subject). */
    public void deny(Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException {
        record(DENY, subject, predicate, inverse, object);
    }

    private void record(int kind, Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException {
        int s = id(subject), p = id(predicate), i = inverse != null ? id(inverse) : 0, o = id(object);
        if (readGuard != null) readGuard.statement(s, p, i, o);
        statements.add(new int[] { kind, s, p, o });
        if (i != 0)
            statements.add(new int[] { kind, o, i, s });
    }

    /** Sets the value of the resource; a null value removes it. Values of {@link Bindings#STRING} are held as UTF-8. */
    public void claimValue(Resource resource, Object value, Binding binding) throws DatabaseException {
        if (value != null && binding != Bindings.STRING)
            throw new DatabaseException("No encoding of values with " + binding);
        int r = id(resource);
        if (readGuard != null) readGuard.value(r);
        values.put(r, value != null ? ((String) value).getBytes(StandardCharsets.UTF_8) : null);
    }

    private int id(Resource resource) throws DatabaseException {
        return processor.querySupport.getId(resource);
    }

    /** The recorded claims and denies, four ints each: kind, subject, predicate, object. */
    public int[] statements() {
        return statements.toArray();
    }

    /** The recorded values, by resource. */
    public Map<Integer, byte[]> values() {
        return values;
    }

}

/*
 * The resource a URI names: the root library for "http:/", else the child of the resource of the
 * URI's parent named by its last segment; 0 when there is none.
 */
package org.daldaren.db.impl.query;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

/**
 * The entry is itself the InternalProcedure its computation fills: execute stores the resource and
 * makes the entry ready, and exception excepts it. The URI string is both the key and the hash.
 */
public final class URIToResource extends CacheEntryBase<InternalProcedure<Integer>> implements InternalProcedure<Integer>, Query {

    public final String id;

    public URIToResource(String id) {
        this.id = id;
    }

    @Override
    int makeHash() {
        return id.hashCode();
    }

    @Override
    Query getQuery() {
        return this;
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public void removeEntry(QueryProcessor processor) {
        QueryCache.remove(processor, this);
    }

    @Override
    public void recompute(ReadGraphImpl graph) throws DatabaseException {
        computeForEach(graph, id, this, null);
    }

    @Override
    public void serializeKey(QuerySerializerImpl serializer) {
        serializer.addString(id);
    }

    @Override
    public void execute(ReadGraphImpl graph, Integer result) {
        setResult(result);
        setReady();
    }

    @Override
    public void exception(ReadGraphImpl graph, Throwable throwable) {
        except(throwable);
    }

    /**
     * Resolves the URI by recursion on its prefix before the last slash, each prefix being its own
     * cached URIToResource read as a dependency of entry. For "x/y", the prefix "x" has no slash
     * and resolves to 0, so "x/y" resolves to 0 too.
     */
    public static void computeForEach(ReadGraphImpl graph, String id, URIToResource entry, InternalProcedure<Integer> procedure) throws DatabaseException {
        QueryCache.deliverValue(graph, entry, procedure, () -> {
            if (QueryProcessor.ROOT_LIBRARY.equals(id)) return graph.processor.getRootLibrary();
            int slash = id.lastIndexOf('/');
            // A lastIndexOf of -1 (no slash) or 0 (only a leading slash) leaves no parent to walk
            // to.
            if (slash <= 0) return 0;
            int parent = QueryCache.resultURIToResource(graph, id.substring(0, slash), entry, null);
            // An unknown parent ends the walk with 0 before any ChildMap is read.
            if (parent == 0) return 0;
            ObjectResourceIdMap<String> children = QueryCache.resultChildMap(graph, parent, entry, null);
            // The segment is URL-decoded as UTF-8. '+' is escaped to %2B first, so a literal plus
            // stays a plus instead of turning into a space: "a+b%20c" names "a+b c".
            String name = URLDecoder.decode(id.substring(slash + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
            return children != null ? children.getId(name) : 0;
        });
    }

    @Override
    Object performFromCache(ReadGraphImpl graph, InternalProcedure<Integer> procedure) throws DatabaseException {
        Object outcome = outcome();
        // The procedure gets the value only when handleException has not taken the outcome as a
        // failure.
        if (procedure != null && !handleException(graph, procedure, outcome)) procedure.execute(graph, (Integer) outcome);
        return valueOf(outcome);
    }

    @Override
    public String toString() {
        return "URIToResource[" + id + "]";
    }

    /** The resource, as {@link URIToResourceFactory} reads it. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        // A single resource, with no count before it.
        serializer.addResource((Integer) getResult());
    }

}

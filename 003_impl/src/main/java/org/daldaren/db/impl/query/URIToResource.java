/*
 * The resource a URI names: the root library for "http:/", else the child of the resource of the
 * URI's parent named by its last segment; 0 when there is none.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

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

    public static void computeForEach(ReadGraphImpl graph, String id, URIToResource entry, InternalProcedure<Integer> procedure) throws DatabaseException {
        throw new UnsupportedOperationException("TODO: \"http:/\" gives the root library; otherwise split off the last segment, resolve the parent URI through QueryCache.runnerURIToResource and look the (unescaped) segment up in the parent's ChildMap; 0 when absent; through the entry when given, then to the procedure");
    }

    @Override
    Object performFromCache(ReadGraphImpl graph, InternalProcedure<Integer> procedure) throws DatabaseException {
        Object outcome = outcome();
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
        serializer.addResource((Integer) getResult());
    }

}

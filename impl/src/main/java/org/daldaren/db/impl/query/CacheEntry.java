/*
 * Declares what every query cache entry offers: checks and transitions for its lifecycle (fresh,
 * pending, ready, refuted, excepted, discarded), storage of its result, delivery of a cached
 * result to a procedure, and a level value. Most members are package-private, so only classes in
 * this package can change an entry's state.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

public abstract class CacheEntry<Procedure> {

    abstract boolean isFresh();
    abstract boolean isReady();
    abstract boolean isRefuted();
    abstract boolean isPending();
    abstract boolean isDiscarded();
    abstract boolean isExcepted();
    abstract void setReady();
    abstract void refute();
    abstract void setPending(QuerySupport support);
    abstract void discard();
    abstract void except(Throwable t);
    abstract void clearResult(QuerySupport support);
    abstract boolean prepareRecompute(QuerySupport support);

    public abstract Object getOriginalRequest();

    abstract Query getQuery();
    
    // ----------------------
    // INTERNAL
    // ----------------------
    
    public static final int HAS_BEEN_BOUND = 1;

    abstract <T> T getResult();
    abstract void setResult(Object result);
    
    /**
     * Used after a computation has filled the entry, to pass the stored result on to the caller's
     * procedure; ChildMap.computeForEach calls it this way.
     */
    abstract Object performFromCache(ReadGraphImpl graph, Procedure procedure) throws DatabaseException;
    
    abstract boolean isImmutable(ReadGraphImpl graph) throws DatabaseException;
    
    abstract boolean shouldBeCollected();  
    
    abstract short getLevel();
    abstract short setLevel(short level);    
    
}

/*
 * A cache entry keyed by one resource whose single result of type R is delivered to an
 * InternalProcedure. The entry is itself the procedure its computation fills: execute stores the
 * result and makes the entry ready, exception stores the failure.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

public abstract class UnaryQueryP<R> extends UnaryQuery<InternalProcedure<R>> implements InternalProcedure<R> {

    public UnaryQueryP(int id) {
        super(id);
    }

    /** Computes the result into this entry and then hands it to the procedure. */
    public abstract void compute(ReadGraphImpl graph, InternalProcedure<R> procedure) throws DatabaseException;

    @Override
    public void recompute(ReadGraphImpl graph) throws DatabaseException {
        compute(graph, null);
    }

    @Override
    public void execute(ReadGraphImpl graph, R result) {
        setResult(result);
        setReady();
    }

    @Override
    public void exception(ReadGraphImpl graph, Throwable throwable) {
        except(throwable);
    }

    @Override
    Object performFromCache(ReadGraphImpl graph, InternalProcedure<R> procedure) throws DatabaseException {
        Object outcome = outcome();
        if (procedure == null) return valueOf(outcome);
        if (handleException(graph, procedure, outcome)) return valueOf(outcome);
        @SuppressWarnings("unchecked")
        R result = (R) outcome;
        procedure.execute(graph, result);
        return result;
    }

}

package org.daldaren.db.impl.query;

/**
 * The tasks pending for a blocking procedure. BlockingAsyncProcedure names it as the type of a
 * field it only prints; the processor's task queue does the work (QueryProcessor.performPending).
 */
public final class PendingTaskSupport {
}

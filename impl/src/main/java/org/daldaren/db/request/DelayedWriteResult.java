package org.daldaren.db.request;

/**
 * A delayed write request that has a result of type T; see {@link DelayedWrite}.
 */
public interface DelayedWriteResult<T> {
}

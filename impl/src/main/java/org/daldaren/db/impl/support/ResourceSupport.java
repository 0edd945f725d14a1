package org.daldaren.db.impl.support;

/**
 * Turns the resource keys of a session into the database's persistent resource ids.
 */
public interface ResourceSupport {

    long getResourceId(int resourceKey);

}

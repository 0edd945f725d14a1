package org.daldaren.db.testing.common;

/**
 * A test client.
 */
public interface Client {

    /**
     * @return a new instance name on every call
     */
    String getInstanceName();

}

/*
 * Hands out instance names built from a prefix, which includes the inherited random value,
 * followed by a per-object counter.
 */
package org.daldaren.db.testing.impl;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.testing.common.Client;

public class ClientImpl extends BaseClient implements Client  {

    private final String instanceNamePrefix = "RefreshTestInstanceName" + random + "#";
    private int instanceNumber = 0;

    public ClientImpl(String serverPath) throws DatabaseException {
        super(serverPath);
    }
    
    @Override
    public String getInstanceName() {
        // Pre-increment makes the first name end in 1, the second in 2.
        return instanceNamePrefix + (++instanceNumber);
    }
}

/*
 * Checks that ClientImpl gives instance names built from a fixed prefix, a number and a per-client
 * counter starting at 1. For example, "RefreshTestInstanceName42#1" must be followed by
 * "RefreshTestInstanceName42#2".
 */
package org.daldaren.db.testing.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void everyCallGivesTheNextName() throws Exception {
        ClientImpl client = new ClientImpl(tmp.getRoot().getPath());
        String first = client.getInstanceName();
        String second = client.getInstanceName();
        assertTrue(first, first.matches("RefreshTestInstanceName\\d+#1"));
        assertEquals(first.substring(0, first.length() - 1) + "2", second);
    }

}

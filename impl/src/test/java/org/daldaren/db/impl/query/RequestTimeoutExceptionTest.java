package org.daldaren.db.impl.query;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.daldaren.db.exception.DatabaseException;
import org.junit.Test;

public class RequestTimeoutExceptionTest {

    /** A timeout is found anywhere in the cause chain; a cyclic chain without one ends false. */
    @Test
    public void isTimeoutWalksTheChain() {
        assertTrue(RequestTimeoutException.isTimeout(
                new RuntimeException(new DatabaseException(new RequestTimeoutException("waited")))));
        assertFalse(RequestTimeoutException.isTimeout(null));
        Exception a = new Exception("a");
        Exception b = new Exception("b", a);
        a.initCause(b);
        assertFalse(RequestTimeoutException.isTimeout(b));
    }

}

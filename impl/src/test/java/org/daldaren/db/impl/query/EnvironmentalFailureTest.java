/*
 * Checks how EnvironmentalFailure sorts a failure by walking its cause chain. The outcomes are
 * environmental, deterministic, cluster missing or unclassifiable, and causeClass reports which
 * class decided the outcome. The second test covers the edges: non-throwables, null, a chain
 * exactly at the depth limit and one link past it, and a chain whose causes loop back on
 * themselves.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.daldaren.databoard.serialization.SerializationException;
import org.daldaren.db.exception.ClusterDoesNotExistException;
import org.daldaren.db.exception.DatabaseException;
import org.junit.Test;

/**
 * Only static methods and constants of EnvironmentalFailure are used, so the tests share no state.
 */
public class EnvironmentalFailureTest {

    /** A failure is environmental by a cause in its chain; decoding failures and plain errors are not. */
    @Test
    public void classifyByTheCauseChain() {
        DatabaseException timedOut = new DatabaseException(new RequestTimeoutException("waited"));
        assertEquals(EnvironmentalFailure.ENVIRONMENTAL, EnvironmentalFailure.classify(timedOut));
        assertTrue(EnvironmentalFailure.isEnvironmental(timedOut));
        // causeClass names the link that decided the outcome, here the inner timeout rather than
        // the wrapping DatabaseException.
        assertEquals(RequestTimeoutException.class, EnvironmentalFailure.causeClass(timedOut));

        DatabaseException plain = new DatabaseException("bad request");
        assertEquals(EnvironmentalFailure.DETERMINISTIC, EnvironmentalFailure.classify(plain));
        // With no cause at all, the exception's own class is the one reported.
        assertEquals(DatabaseException.class, EnvironmentalFailure.causeClass(plain));
        assertTrue(EnvironmentalFailure.isEnvironmental(new DatabaseException(new FileNotFoundException("f"))));
        assertFalse(EnvironmentalFailure.isEnvironmental(new DatabaseException(new SerializationException("s"))));
        // An IOException at the head is not enough by itself: with an IndexOutOfBoundsException
        // below it the result is not environmental, unlike the FileNotFoundException case above.
        assertFalse(EnvironmentalFailure.isEnvironmental(new IOException(new IndexOutOfBoundsException())));

        // a missing cluster wins over an earlier environmental link
        DatabaseException missing = new DatabaseException(new IOException(new ClusterDoesNotExistException("c")));
        assertEquals(EnvironmentalFailure.CLUSTER_MISSING, EnvironmentalFailure.classify(missing));
        assertFalse(EnvironmentalFailure.isEnvironmental(missing));
    }

    /** Non-throwables and over-long chains are unclassifiable; a cyclic chain ends. */
    @Test
    public void unclassifiableAndCyclicChains() {
        assertEquals(EnvironmentalFailure.UNCLASSIFIABLE, EnvironmentalFailure.classify("failed"));
        // A null failure counts as environmental, while the String below is unclassifiable.
        assertTrue(EnvironmentalFailure.isEnvironmental(null));
        assertEquals(String.class, EnvironmentalFailure.causeClass("failed"));
        // For null there is no class to report, so Void.class comes back.
        assertEquals(Void.class, EnvironmentalFailure.causeClass(null));

        Throwable chain = new DatabaseException("root");
        // The root plus MAX_DEPTH - 1 wrappers makes a chain of exactly MAX_DEPTH links; for
        // example a limit of 8 gives the root and 7 wrappers.
        for (int i = 1; i < EnvironmentalFailure.MAX_DEPTH; i++)
            chain = new DatabaseException(chain);
        assertEquals(EnvironmentalFailure.DETERMINISTIC, EnvironmentalFailure.classify(chain));
        // One more wrapper puts the chain one link past the limit, and it is no longer classified.
        assertEquals(EnvironmentalFailure.UNCLASSIFIABLE, EnvironmentalFailure.classify(new DatabaseException(chain)));

        // the cycle closes on the fifth link, past the four kept in locals
        Exception[] links = new Exception[6];
        // Links are built from the last to the first so each one can take the next as its
        // constructor cause; links[5] is given no cause.
        for (int i = 5; i >= 0; i--)
            links[i] = i == 5 ? new Exception("last") : new Exception("link", links[i + 1]);
        // initCause works here only because links[5] was built without a cause; it closes the loop
        // 4 to 5 to 4.
        links[5].initCause(links[4]);
        // Ending with DETERMINISTIC shows the walk stops on the loop instead of running forever.
        assertEquals(EnvironmentalFailure.DETERMINISTIC, EnvironmentalFailure.classify(links[0]));
    }

}

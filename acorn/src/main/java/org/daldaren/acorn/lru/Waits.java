/*
 * The waits of the retry loops: an interrupt ends the wait with an InterruptedIOException and
 * leaves the thread's interrupt flag set.
 */
package org.daldaren.acorn.lru;

import java.io.InterruptedIOException;

final class Waits {

    private Waits() {
    }

    /**
     * Sleeps for {@code millis} milliseconds.
     *
     * @throws InterruptedIOException when the thread is interrupted; the flag stays set
     */
    static void sleep(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            InterruptedIOException ie = new InterruptedIOException("Interrupted while waiting " + millis + " ms");
            ie.initCause(e);
            throw ie;
        }
    }
}

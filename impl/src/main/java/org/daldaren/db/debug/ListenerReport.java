package org.daldaren.db.debug;

import java.io.PrintStream;

/**
 * A report of the listeners that a session holds.
 */
public interface ListenerReport {

    void print(PrintStream out);

}

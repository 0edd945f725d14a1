package org.daldaren.db.impl.query;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.Timespan;

/**
 * JFR event for a query barrier wait: how long it waited, the longest stretch
 * without an own task, the longest stretch without progress and whether the
 * wait threw.
 */
@Name("org.daldaren.db.BarrierWait")
@Label("Query Barrier Wait")
@Category({"Daldaren", "Database"})
@Description("A query barrier wait that took over 1 s")
final class BarrierWaitEvent extends Event {

    @Label("Request")
    String request;
    @Label("Waited")
    @Timespan(Timespan.NANOSECONDS)
    long waited;
    @Label("Longest Stretch Without An Own Task")
    @Timespan(Timespan.NANOSECONDS)
    long longestOwnGap;
    @Label("Longest Stretch Without Progress")
    @Timespan(Timespan.NANOSECONDS)
    long longestQuiet;
    @Label("Threw")
    boolean threw;

    static void commit(Object request, long waitedNs, long ownGapNs, long quietNs, boolean threw) {
        // The event is created and its enabled check done first, so a disabled event never calls
        // toString() on the request.
        BarrierWaitEvent event = new BarrierWaitEvent();
        if (!event.isEnabled())
            return;
        String name;
        try {
            // A request whose toString() fails must not break the event.
            name = String.valueOf(request);
        } catch (RuntimeException e) {
            // The class name stands in for a request whose toString() threw.
            name = request != null ? request.getClass().getName() : "null";
        }
        event.request = name;
        // All three durations are in nanoseconds, matching the Timespan of the fields.
        event.waited = waitedNs;
        event.longestOwnGap = ownGapNs;
        event.longestQuiet = quietNs;
        event.threw = threw;
        event.commit();
    }

}

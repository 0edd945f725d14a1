package org.daldaren.db.impl.query;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A clock of cache use: each call gives a time later than every earlier one, so that two
 * partitions never share a swap priority.
 */
final class AccessTime {

    private static final AccessTime INSTANCE = new AccessTime();

    private final AtomicLong last = new AtomicLong();

    static AccessTime getInstance() {
        return INSTANCE;
    }

    long getAccessTime() {
        long now = System.nanoTime();
        return last.accumulateAndGet(now, (prev, t) -> Math.max(prev + 1, t));
    }

}

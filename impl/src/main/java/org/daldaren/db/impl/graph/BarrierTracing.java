package org.daldaren.db.impl.graph;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What is known of live barriers for diagnostics: the request each one runs, and the barriers
 * made under each one. Barriers that were not traced have no entry.
 */
public final class BarrierTracing {

    public static final Map<AsyncBarrierImpl, Debugger> debuggerMap = new ConcurrentHashMap<>();

    public static final Map<AsyncBarrierImpl, Collection<AsyncBarrierImpl>> reverseLookup = new ConcurrentHashMap<>();

    private BarrierTracing() {
    }

    public static final class Debugger {
        public final Object entry;

        public Debugger(Object entry) {
            this.entry = entry;
        }
    }

}

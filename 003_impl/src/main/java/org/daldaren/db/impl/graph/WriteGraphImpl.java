/*
 * The graph a write request runs against: it reads as a ReadGraphImpl does, with the guard that
 * refuses reads of what this write made.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.WriteGraph;
import org.daldaren.db.impl.query.QueryProcessor;

public class WriteGraphImpl extends ReadGraphImpl implements WriteGraph {

    public WriteGraphImpl(QueryProcessor processor) {
        super(null, processor, new AsyncBarrierImpl(null, null, null, true), new DelayedReadGuard(processor));
    }

}

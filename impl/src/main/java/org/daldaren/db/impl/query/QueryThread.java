/*
 * A worker of one query processor: it runs the processor's queued session tasks until the
 * processor is disposed. A thread that waits on a barrier or a pending entry marks itself as
 * spinning, so that the processor can tell whether any other worker is still awake.
 */
package org.daldaren.db.impl.query;

public final class QueryThread extends Thread {

    private final QueryProcessor processor;
    private final int index;
    private final Object lock = new Object();
    private volatile boolean spinning;
    private volatile boolean busy;

    QueryThread(QueryProcessor processor, int index) {
        super("Query Thread " + index);
        setDaemon(true);
        this.processor = processor;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean serves(QueryProcessor processor) {
        return this.processor == processor;
    }

    /** Whether this thread runs a task and is not waiting inside it. */
    boolean isAwake() {
        return busy && !spinning;
    }

    void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (processor.isAlive()) {
            busy = true;
            boolean ran;
            try {
                ran = processor.runTask(index);
            } finally {
                busy = false;
            }
            if (!ran) {
                synchronized (lock) {
                    try {
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Marks the current thread as spinning if it is a query thread that is not spinning yet.
     *
     * @return whether the mark was set here, to be handed to {@link #endSpin(boolean)}
     */
    public static boolean beginSpin() {
        if (Thread.currentThread() instanceof QueryThread t && !t.spinning) {
            t.spinning = true;
            return true;
        }
        return false;
    }

    /** Clears the mark that the paired {@link #beginSpin()} set. */
    public static void endSpin(boolean began) {
        if (began) ((QueryThread) Thread.currentThread()).spinning = false;
    }

}

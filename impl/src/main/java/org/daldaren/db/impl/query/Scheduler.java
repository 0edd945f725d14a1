/*
 * Runs the registrations of QueryListening (parent edges, listeners, first known values). Once
 * started, the tasks run in the order given on one worker, the only writer of the maps they
 * change. Before start, after stop, and while a caller has asked for single-threaded running,
 * a task runs at once on the calling thread.
 */
package org.daldaren.db.impl.query;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Scheduler implements Consumer<Runnable> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Scheduler.class);

    /** Above zero, tasks run inline on the calling thread. */
    final AtomicInteger singleThreadRequested = new AtomicInteger();

    private final QueryProcessor processor;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private volatile Thread worker;

    Scheduler(QueryProcessor processor) {
        this.processor = processor;
    }

    synchronized void start() {
        if (worker != null) return;
        Thread t = new Thread(this::work, "Query dependencies");
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    void stop() {
        Thread t;
        synchronized (this) {
            t = worker;
            worker = null;
        }
        if (t == null) return;
        // The worker runs what was accepted before, then ends.
        queue.add(STOP);
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until every task accepted so far has run. */
    void sync() throws InterruptedException {
        if (worker == null || Thread.currentThread() == worker) return;
        CountDownLatch done = new CountDownLatch(1);
        queue.add(done::countDown);
        done.await();
    }

    @Override
    public void accept(Runnable task) {
        if (worker == null || singleThreadRequested.get() > 0 || Thread.currentThread() == worker) {
            run(task);
            return;
        }
        queue.add(task);
    }

    private static final Runnable STOP = () -> {};

    private void work() {
        while (true) {
            Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (task == STOP) return;
            run(task);
        }
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LOGGER.error("A query dependency registration failed ({})", processor, t);
        }
    }

}

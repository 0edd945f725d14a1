/*
 * An example of the query engine, run over the database stand-in of stubs/database (the database
 * lies outside this project); only impl's test classpath compiles it. It adds nothing to the
 * library: it makes the classes as a program does and prints, step by step, a read answered and
 * then served from the cache, a listener told of a write, the query results saved, and a second
 * session answering from them. Run it with the README's command.
 */
package org.daldaren.db.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.query.QueryCacheBase;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.impl.query.QueryRelianceStats;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.ListenerBase;
import org.daldaren.db.request.Read;
import org.daldaren.db.stub.MemoryDatabase;

public final class QueryEngineExample {

    private static int step;

    private static void step(String text) {
        System.out.println(++step + ". " + text);
    }

    private static void say(String text) {
        System.out.println("   " + text);
    }

    /** A listener of a read: prints each result it is given. */
    private static final class Printer implements ListenerBase, AsyncProcedure<String> {
        @Override public boolean safeIsDisposed() { return false; }
        @Override public void execute(AsyncReadGraph graph, String result) { say("listener called: \"" + result + "\""); }
        @Override public void exception(AsyncReadGraph graph, Throwable t) { say("listener failed: " + t); }
    }

    public static void main(String[] args) throws Exception {
        File workspace = Files.createTempDirectory("query-example").toFile();
        MemoryDatabase db = new MemoryDatabase(true);
        try {
            run(db, workspace);
        } finally {
            db.close();
            try (Stream<Path> files = Files.walk(workspace.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static void run(MemoryDatabase db, File workspace) throws Exception {
        step("A small graph: two resources named Ada and Bob, in one cluster of the database");
        int cluster = db.newCluster(true);
        int ada = db.newResource(cluster), bob = db.newResource(cluster);
        db.begin().value(ada, "Ada").value(bob, "Bob").commit();
        // The read of the two names counts how often it is computed.
        AtomicInteger computed = new AtomicInteger();
        Read<String> names = graph -> {
            computed.incrementAndGet();
            return graph.getPossibleValue(db.getResource(ada), Bindings.STRING) + " and "
                    + graph.getPossibleValue(db.getResource(bob), Bindings.STRING);
        };

        step("A session connects: a query processor, its saved query results kept under " + workspace);
        QueryProcessor first = db.connect(0, workspace);
        first.connect(null, true);

        step("A read of the names, with a listener");
        listen(first, names, new Printer());
        say("computed " + computed.get() + " time");

        step("The same read again");
        say("\"" + first.syncRequest(names) + "\", served from the cache: computed " + computed.get() + " time");

        step("A write renames Bob to Bea");
        first.getSession().asyncRequest(graph -> ((WriteGraphImpl) graph).claimValue(db.getResource(bob), "Bea", Bindings.STRING),
                failure -> say(failure == null ? "committed" : "failed: " + failure));
        say("the read was computed again: " + computed.get() + " times");

        step("The query results are saved, and the session closes");
        String notSaved = first.save();
        say(notSaved == null ? "files: " + files(workspace) : "not saved: " + notSaved);
        first.dispose();

        step("A second session on the same database reads the names");
        long restored = QueryRelianceStats.value("lazyLoad.records");
        QueryProcessor second = db.connect(0, workspace);
        second.connect(null, true);
        say("\"" + second.syncRequest(names) + "\", with " + (QueryRelianceStats.value("lazyLoad.records") - restored)
                + " query results restored from the saved ones");
        second.dispose();
    }

    /** Runs the read as a root request with a listener, as a program that listens does. */
    private static void listen(QueryProcessor processor, Read<String> read, Printer listener) throws DatabaseException {
        ReadGraphImpl graph = ReadGraphImpl.create(processor);
        try {
            QueryCacheBase.runnerReadEntry(graph, read, null, listener, listener, true);
        } finally {
            graph.asyncBarrier.decAndWait(true, read, graph, null);
        }
    }

    /** The names of the files the save wrote. */
    private static String files(File workspace) throws IOException {
        try (Stream<Path> files = Files.walk(workspace.toPath())) {
            return String.join(", ", files.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

}

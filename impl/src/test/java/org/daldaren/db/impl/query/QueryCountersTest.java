/*
 * Runs with QueryCounters on and checks the CSV rows it writes per write. The file path is set as
 * a system property before connecting, and the file is read only after the processor is disposed
 * and the database closed. Between those points the test makes a commit, starts a listener, makes
 * a commit from another client, and runs a session write and then a failing one. It then checks
 * selected columns by looking up their names in HEADER.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.request.Write;
import org.daldaren.db.stub.MemoryDatabase;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs with QueryCounters on (see the query-counters execution in the pom). */
public class QueryCountersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each write of the session writes its row under HEADER, and so does each commit of another
     * client, whose counts stay out of the next write's row; a failed write is a cancel.
     */
    @Test(timeout = 20000)
    public void writesARowPerWrite() throws Exception {
        // ON is fixed for the run, so the test fails at once if counters are off.
        assertTrue(QueryCounters.ON);
        File csv = new File(folder.getRoot(), "counters/rows.csv");
        // Set before connect so the processor writes its rows to this file.
        System.setProperty(QueryCounters.FILE_PROPERTY, csv.getPath());
        MemoryDatabase db = new MemoryDatabase(true);
        QueryProcessor processor = db.connect(0, folder.getRoot());
        try {
            int c = db.newCluster(false);
            int s = db.newResource(c), p = db.newResource(c), o = db.newResource(c);
            db.begin().claim(s, p, o).commit();
            ListeningTest.Recorder<String> listener = new ListeningTest.Recorder<>("value");
            ListeningTest.listen(processor, ListeningTest.value(processor, s), listener);
            // This commit is made by another client, not by the session, and its row is at index
            // 2.
            db.begin().value(s, "u").commit();
            Write write = graph -> {
                WriteGraphImpl g = (WriteGraphImpl) graph;
                // S, p, o was already claimed, so this single claim is counted in both claims and
                // noopClaims.
                g.claim(g.processor.querySupport.getResource(s), g.processor.querySupport.getResource(p), null, g.processor.querySupport.getResource(o));
                g.claimValue(g.processor.querySupport.getResource(s), "v", Bindings.STRING);
            };
            Object[] failures = new Object[2];
            processor.getSession().asyncRequest(write, f -> failures[0] = f);
            // This write throws before doing anything, so it ends as a cancel with no claims.
            processor.getSession().asyncRequest(graph -> { throw new IllegalStateException("no"); }, f -> failures[1] = f);
            assertNull(failures[0]);
            assertNotNull(failures[1]);
            // Null is the first result, from before any value was set; "u" and "v" come from the
            // two later commits.
            assertEquals(Arrays.asList(null, "u", "v"), listener.results);
        } finally {
            processor.dispose();
            db.close();
            System.clearProperty(QueryCounters.FILE_PROPERTY);
        }
        List<String> lines = Files.readAllLines(csv.toPath());
        // Header plus four rows: the first commit, the other client's "u", the session write and
        // the cancelled one.
        assertEquals(5, lines.size());
        assertEquals(QueryCounters.HEADER, lines.get(0));
        List<String> columns = Arrays.asList(QueryCounters.HEADER.split(","));
        String[] other = lines.get(2).split(",");
        // A row from another client has no request, shown as "-", and its one delivery is the
        // listener hearing "u".
        assertEquals("-", other[columns.indexOf("request")]);
        assertEquals("1", other[columns.indexOf("deliveries")]);
        String[] row = lines.get(3).split(",");
        // The session write is the third counted row, after the two commits before it.
        assertEquals("3", row[columns.indexOf("seq")]);
        assertEquals(QueryCounters.COMMIT, row[columns.indexOf("outcome")]);
        assertEquals("1", row[columns.indexOf("claims")]);
        assertEquals("1", row[columns.indexOf("noopClaims")]);
        assertEquals("1", row[columns.indexOf("values")]);
        assertEquals("1", row[columns.indexOf("distinctValueKeys")]);
        // Only the listener's update to "v" is counted here; the earlier "u" delivery stays in the
        // other client's row.
        assertEquals("1", row[columns.indexOf("deliveries")]);
        String[] cancelled = lines.get(4).split(",");
        assertEquals(QueryCounters.CANCEL, cancelled[columns.indexOf("outcome")]);
        assertEquals("0", cancelled[columns.indexOf("claims")]);
    }

}

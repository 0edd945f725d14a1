/*
 * Records one committed BarrierWaitEvent with JFR into a temporary file and reads it back,
 * checking the request name, the three durations and the flag.
 */
package org.daldaren.db.impl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

public class BarrierWaitEventTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A committed wait is recorded with its figures; a request whose toString throws is named by its class. */
    @Test
    public void waitIsRecorded() throws Exception {
        Path file = tmp.getRoot().toPath().resolve("wait.jfr");
        try (Recording recording = new Recording()) {
            // The event is enabled by its name; a new Recording has no events enabled, so without
            // this nothing would be written.
            recording.enable("org.daldaren.db.BarrierWait");
            recording.start();
            // The request's toString throws, so the recorded name is one beginning
            // BarrierWaitEventTest$, the anonymous class name.
            BarrierWaitEvent.commit(new Object() {
                @Override
                public String toString() {
                    throw new IllegalStateException();
                }
            }, 3_000_000_000L, 5L, 7L, true);
            recording.stop();
            recording.dump(file);
        }
        List<RecordedEvent> events = RecordingFile.readAllEvents(file);
        assertEquals(1, events.size());
        RecordedEvent e = events.get(0);
        assertTrue(e.getString("request").startsWith(BarrierWaitEventTest.class.getName() + "$"));
        // The long arguments are nanoseconds: 3_000_000_000 reads back as a three-second waited
        // duration, and 5 and 7 as longestOwnGap and longestQuiet.
        assertEquals(3_000_000_000L, e.getDuration("waited").toNanos());
        assertEquals(5L, e.getDuration("longestOwnGap").toNanos());
        assertEquals(7L, e.getDuration("longestQuiet").toNanos());
        assertTrue(e.getBoolean("threw"));
    }

}

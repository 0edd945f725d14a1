/*
 * Checks StreamScratch, whose keys all write into one shared file in the database folder.
 * According to the assertions, each save appends a record and returns its slot number, the IO's
 * offset argument is that slot, and a read must ask for the record's exact length. delete and
 * deleteAtOpen remove the file, and a new instance replaces a leftover file on its first save.
 */
package org.daldaren.acorn.lru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daldaren.db.IO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamScratchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Bytes count up from first and wrap within the byte range, so the records can be told apart.
     */
    private static byte[] bytes(int length, int first) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    @Test
    public void savesRecordsAndReadsEachBack() throws IOException {
        StreamScratch scratch = new StreamScratch(tmp.getRoot().toPath());
        // Saves through chunk1 and chunk2 get slots 0 and 1 of the same file, and chunk1's IO
        // reads chunk2's record back by its slot.
        IO io = scratch.directory().child("chunk1").getIO();
        byte[] a = bytes(100, 1);
        byte[] b = bytes(5, 50);
        // Only the given length of the array is saved.
        byte[] bPadded = new byte[8];
        System.arraycopy(b, 0, bPadded, 0, 5);

        assertEquals(0, io.saveBytes(a, a.length, false));
        assertEquals(1, scratch.directory().child("chunk2").getIO().saveBytes(bPadded, 5, false));
        // 105 is 100 + 5: only the given lengths are counted, not the 8 bytes of bPadded.
        assertEquals(105, scratch.writePosition());
        assertTrue(scratch.exists());

        assertArrayEquals(b, io.readBytes(1, 5));
        assertArrayEquals(a, io.readBytes(0, 100));
        // length reports the whole file, not a single record.
        assertEquals(105, io.length());
    }

    @Test
    public void refusesWrongLengthOverwriteAndStaleSlots() throws IOException {
        Path db = tmp.getRoot().toPath();
        StreamScratch scratch = new StreamScratch(db);
        IO io = scratch.directory().getIO();
        io.saveBytes(bytes(10, 0), 10, false);

        // Reading 11 bytes from a 10-byte record fails, as do reading the unused slot 1 and saving
        // with overwrite set.
        expectIOException(() -> io.readBytes(0, 11));
        expectIOException(() -> io.readBytes(1, 10));
        expectIOException(() -> io.saveBytes(bytes(10, 0), 10, true));

        // After delete the file is gone, the write position is back to 0, and the old slot can no
        // longer be read.
        scratch.delete();
        assertFalse(Files.exists(db.resolve(StreamScratch.FILE_NAME)));
        assertEquals(0, scratch.writePosition());
        expectIOException(() -> io.readBytes(0, 10));

        // A file left from an earlier run is replaced by the first save, and deleted at open.
        Files.write(db.resolve(StreamScratch.FILE_NAME), bytes(30, 0));
        StreamScratch next = new StreamScratch(db);
        // The new instance's first save gets slot 0, and the file holds only those 4 bytes instead
        // of the 30 left behind.
        assertEquals(0, next.directory().getIO().saveBytes(bytes(4, 9), 4, false));
        assertEquals(4, Files.size(next.file()));
        // deleteAtOpen returns true when it removed a file and false when there was none.
        assertTrue(StreamScratch.deleteAtOpen(db));
        assertFalse(StreamScratch.deleteAtOpen(db));
    }

    /**
     * Like Callable, but it may throw only IOException, so lambdas that call IO need no wrapping.
     */
    private interface Call {
        Object run() throws IOException;
    }

    private static void expectIOException(Call call) {
        try {
            call.run();
            fail();
        } catch (IOException expected) {
        }
    }
}

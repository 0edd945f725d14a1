/*
 * Checks how StoreSelection classifies a project folder and which store open returns, given the
 * two system properties and a lookup that maps a name to an IStoreProvider or to null. Each test
 * starts with both properties cleared and restores the values found before it, so the global
 * property state does not leak between tests. The folder helper builds throwaway layouts in a
 * temporary folder, and provider turns a lambda into a provider whose id is
 * StoreSelection.ROCKSDB.
 */
package org.daldaren.acorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daldaren.acorn.StoreSelection.Content;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreSelectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Values the two properties had before the test, null when unset; restoreProperties puts them
     * back.
     */
    private String backend;
    private String fallback;

    @Before
    public void clearProperties() {
        // clearProperty returns the previous value, so one call both clears the property and
        // remembers it.
        backend = System.clearProperty(StoreSelection.PROPERTY);
        fallback = System.clearProperty(StoreSelection.FALLBACK_PROPERTY);
    }

    @After
    public void restoreProperties() {
        restore(StoreSelection.PROPERTY, backend);
        restore(StoreSelection.FALLBACK_PROPERTY, fallback);
    }

    private static void restore(String key, String value) {
        // A property that was unset before the test is cleared again, because System.setProperty
        // rejects a null value with a NullPointerException.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Creates a fresh folder and resolves each entry against it, creating parents first;
     * "rocks/CURRENT" becomes an empty file and any other entry a directory, so
     * folder("rocks/CURRENT") yields db/rocks/ holding the file CURRENT.
     */
    private Path folder(String... entries) throws IOException {
        Path db = tmp.newFolder().toPath();
        for (String entry : entries) {
            Path p = db.resolve(entry);
            Files.createDirectories(p.getParent());
            if (entry.equals("rocks/CURRENT")) {
                Files.createFile(p);
            } else {
                Files.createDirectory(p);
            }
        }
        return db;
    }

    @Test
    public void classifiesFolders() throws IOException {
        // Both an empty folder and a path that does not exist are expected to count as NONE.
        assertEquals(Content.NONE, StoreSelection.content(folder()));
        assertEquals(Content.NONE, StoreSelection.content(tmp.getRoot().toPath().resolve("missing")));
        assertEquals(Content.ROCKSDB, StoreSelection.content(folder("rocks/CURRENT")));
        assertEquals(Content.FILE_STORE, StoreSelection.content(folder("42")));
        assertEquals(Content.FILE_STORE, StoreSelection.content(folder("7_baseline")));
        assertEquals(Content.FILE_STORE, StoreSelection.content(folder("recovery")));
        // A main.state folder is the RocksDB guard; without rocks/ the layout is broken.
        try {
            StoreSelection.content(folder("main.state"));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("main.state is a directory"));
        }
    }

    @Test
    public void fileStoreFolderNames() {
        assertTrue(StoreSelection.isFileStoreFolder("42"));
        assertTrue(StoreSelection.isFileStoreFolder("42_baseline"));
        assertTrue(StoreSelection.isFileStoreFolder("recovery"));
        // The expected names are digits, digits followed by "_baseline", or "recovery"; a bare
        // suffix, the eleven-digit number and "recovery" with the suffix are refused.
        assertFalse(StoreSelection.isFileStoreFolder("_baseline"));
        assertFalse(StoreSelection.isFileStoreFolder("12345678901"));
        assertFalse(StoreSelection.isFileStoreFolder("recovery_baseline"));
    }

    @Test
    public void newDatabaseWithoutProviderFallsBackUnlessForbidden() throws IOException {
        Path db = folder();
        // A lookup that returns null means no provider is registered; for an empty folder, open is
        // expected to fall back to a FileStore.
        assertTrue(StoreSelection.open(db, name -> null) instanceof FileStore);

        // With the fallback property set to "false", the same empty folder must instead fail with
        // an IOException whose message names the folder.
        System.setProperty(StoreSelection.FALLBACK_PROPERTY, "false");
        try {
            StoreSelection.open(db, name -> null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot create a RocksDB database in " + db));
        }
    }

    @Test
    public void failingProviderFallsBackOnlyWithoutRocksFolder() throws IOException {
        Path db = folder();
        IOException failure = new IOException("no native library");
        // A provider that throws on an empty folder still leads to a FileStore.
        assertTrue(StoreSelection.open(db, name -> provider(folder -> { throw failure; })) instanceof FileStore);

        // Once the provider left rocks/ behind, its failure propagates.
        try {
            // This provider creates the ROCKS_FOLDER subfolder before throwing, and the test
            // expects that same exception instance to be rethrown instead of a fallback.
            StoreSelection.open(db, name -> provider(folder -> {
                Files.createDirectory(folder.resolve(StoreSelection.ROCKS_FOLDER));
                throw failure;
            }));
            fail();
        } catch (IOException e) {
            assertSame(failure, e);
        }
    }

    @Test
    public void existingDatabaseOpensWithItsOwnStore() throws IOException {
        // Even with the property naming FS, a folder that holds rocks/CURRENT is expected to open
        // through the RocksDB provider, and to fail when none is registered.
        System.setProperty(StoreSelection.PROPERTY, StoreSelection.FS);
        // An empty anonymous Store is enough because only its identity is checked with assertSame.
        Store rocks = new Store() {};
        assertSame(rocks, StoreSelection.open(folder("rocks/CURRENT"), name -> provider(folder -> rocks)));
        try {
            StoreSelection.open(folder("rocks/CURRENT"), name -> null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no RocksDB store provider is registered"));
        }

        // With the property naming ROCKSDB, a folder holding the revision folder "3" is expected
        // to open as a FileStore even though a provider is available.
        System.setProperty(StoreSelection.PROPERTY, StoreSelection.ROCKSDB);
        assertTrue(StoreSelection.open(folder("3"), name -> provider(folder -> rocks)) instanceof FileStore);
    }

    /**
     * The shape of a provider body, declared here because it throws IOException, which the
     * java.util.function types cannot do.
     */
    private interface Provide {
        Store provide(Path folder) throws IOException;
    }

    /**
     * Wraps a Provide lambda in an IStoreProvider that passes the folder through and reports the
     * ROCKSDB id.
     */
    private static IStoreProvider provider(Provide provide) {
        return new IStoreProvider() {
            @Override
            public Store provide(Path dbFolder) throws IOException {
                return provide.provide(dbFolder);
            }

            @Override
            public String getId() {
                return StoreSelection.ROCKSDB;
            }
        };
    }
}

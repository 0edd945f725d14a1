/*
 * Decides which store opens a project folder and builds it. open() first classifies the folder
 * with content(), which looks at a rocks/ folder, a main.state entry and the numbered or recovery
 * file-store folders, and throws IOException on layouts that mix databases or hold only part of
 * one. An existing RocksDB database always needs the registered provider and never falls back, and
 * an existing file-store database always opens as a FileStore. An empty folder follows
 * requested(), and createRocksOrFallBack() decides whether a failed RocksDB creation may end in a
 * FileStore. All members are static and keep no state besides the logger.
 */
package org.daldaren.acorn;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.daldaren.db.procore.DatabaseBackend;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses the store of an Acorn project folder: RocksDB or the {@linkplain FileStore file store}.
 * <p>
 * A folder that already holds a database opens with the store of that database. A new
 * database uses the store requested with {@value #PROPERTY}; when RocksDB is requested
 * but cannot be used, the file store is the fallback unless {@value #FALLBACK_PROPERTY}
 * is {@code false}.
 */
@SuppressWarnings("restriction")
public final class StoreSelection {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoreSelection.class);

    public static final String PROPERTY = "org.daldaren.db.backend";

    /**
     * Read by createRocksOrFallBack(). Only the exact value "false" disables fallback; an unset
     * property or any other value, even "FALSE", allows it.
     */
    public static final String FALLBACK_PROPERTY = "org.daldaren.db.backend.fallback";

    /**
     * Store names are compared with equals, so case matters: a request of "RocksDB" is not ROCKSDB
     * and gives a new database the file store.
     */
    public static final String FS = "fs";
    public static final String ROCKSDB = "rocksdb";

    /** Folder that holds a RocksDB database */
    public static final String ROCKS_FOLDER = "rocks";

    public static final String GUARD_README = "README.txt";

    /** RocksDB database's CURRENT file */
    public static final String ROCKS_CURRENT = "CURRENT";

    /** Folders a file-store database keeps: numbered folders, optionally with "_baseline", and recovery/. */
    private static final String BASELINE = "_baseline";
    private static final String RECOVERY = "recovery";

    /**
     * Conversion command quoted in the log messages of open() when a file-store database opens
     * while RocksDB is requested.
     */
    private static final String CONVERT = "java -jar org.daldaren.acorn.rocks_<version>.jar <db folder> convert-to-rocksdb";

    /** What a project folder holds. */
    public enum Content { ROCKSDB, FILE_STORE, NONE }

    /**
     * Looks up the registered {@link IStoreProvider}s.
     */
    public interface Providers {
        /**
         * @return provider registered under given name,
         *         or <code>null</code> when it is not registered
         */
        IStoreProvider find(String name) throws IOException;
    }

    private StoreSelection() {}

    /**
     * Opens the Store of a project folder, or creates a new one.
     * <p>
     * If the folder already holds a database, it is opened with its own store whatever
     * the {@value #PROPERTY} property names.
     *
     * @param dbFolder project folder containing store's data
     * @return file or RocksDB Store
     * @throws IOException
     */
    public static Store open(Path dbFolder, Providers providers) throws IOException {

        // The folder is classified before the request matters, because content() may throw on a
        // broken layout and an existing database overrides requested().
        Content content = content(dbFolder);
        String requested = requested();

        switch (content) {
        case ROCKSDB:
            {
                // An existing RocksDB database has no file-store fallback: without the provider it
                // cannot be opened at all.
                IStoreProvider provider = providers.find(ROCKSDB);
                if (provider == null) {
                    throw new IOException(dbFolder + " holds a RocksDB database (" + ROCKS_FOLDER + "/), and " + noProvider());
                }
                return provider.provide(dbFolder);
            }
        case FILE_STORE:
            // Only a RocksDB request is logged; an fs request or any other value opens quietly.
            // When DatabaseBackend.explicit() is true the message is a warning, otherwise it is
            // logged at info level.
            if (ROCKSDB.equals(requested)) {
                // The existing file-store database wins over the requested store
                if (DatabaseBackend.explicit()) {
                    LOGGER.warn("{} holds a file-store database, so it opens with the file store: {}={} chooses the store of new databases only. "
                            + "Stopped, it can be converted with {}",
                            dbFolder, PROPERTY, requested, CONVERT);
                } else {
                    LOGGER.info("{} holds a file-store database, so it opens with the file store; new databases use RocksDB. "
                            + "Stopped, it can be converted with {}",
                            dbFolder, CONVERT);
                }
            }
            return new FileStore(dbFolder);
        // NONE does nothing inside the switch and falls out to the code below, since every other
        // case returns or throws.
        case NONE:
        }

        // For a folder with no database, any request other than exactly "rocksdb", null included,
        // gives a file store.
        if (!ROCKSDB.equals(requested)) {
            return new FileStore(dbFolder);
        }

        return createRocksOrFallBack(dbFolder, providers);
    }

    /**
     * Creates a RocksDB store in a folder that holds no database, or a file store
     * when RocksDB cannot be used and fallback is allowed.
     *
     * @throws IOException when providing a store fails and there is no fallback
     */
    private static Store createRocksOrFallBack(Path dbFolder, Providers providers) throws IOException {

        // Example: with the property unset, getProperty returns null, which is not "false", so
        // fallback is true.
        boolean fallback = !"false".equals(System.getProperty(FALLBACK_PROPERTY));

        IStoreProvider provider = providers.find(ROCKSDB);
        if (provider == null) {
            String reason = noProvider();
            if (!fallback) {
                throw new IOException("Cannot create a RocksDB database in " + dbFolder + ": " + reason);
            }
            if (DatabaseBackend.explicit()) {
                LOGGER.warn("{}={}, but {}: the new database in {} uses the file store",
                        PROPERTY, ROCKSDB, reason, dbFolder);
            } else {
                LOGGER.info("RocksDB, the default store of new databases, cannot be used: {}. The new database in {} uses the file store",
                        reason, dbFolder);
            }
            return new FileStore(dbFolder);
        }

        // LinkageError is caught as well, so class or library linking errors raised inside
        // provide() are handled like other provider failures.
        try {
            return provider.provide(dbFolder);
        } catch (IOException | RuntimeException | LinkageError e) {
            if (fallback && !Files.exists(dbFolder.resolve(ROCKS_FOLDER), LinkOption.NOFOLLOW_LINKS)) {
                // Fall back only while no RocksDB folder was created; once it exists, the failure propagates
                LOGGER.warn("Could not create a RocksDB database in {}: {}. The new database uses the file store", dbFolder, e.toString(), e);
                return new FileStore(dbFolder);
            }
            // An IOException propagates unchanged; runtime exceptions and linkage errors are
            // wrapped with the original as cause, so callers only ever see IOException.
            throw e instanceof IOException
                    ? (IOException) e
                    : new IOException("Cannot create a RocksDB database in " + dbFolder + ": " + e, e);
        }
    }

    /** Why RocksDB cannot be used in Acorn running here. */
    private static String noProvider() {
        // Adds os.name and os.arch from the system properties so the message shows the platform
        // that lacks the bundle.
        return "no RocksDB store provider is registered: the bundle org.daldaren.acorn.rocks, "
                + "which exists for Windows x86_64 only, is not installed or did not start "
                + "(this is " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ")";
    }

    /**
     * What the store of given project folder holds.
     * <p>
     * RocksDB is looked for first: a {@value #ROCKS_FOLDER} folder with a
     * {@value #ROCKS_CURRENT} file means a RocksDB database.
     */
    public static Content content(Path dbFolder) throws IOException {

        // A missing path and a plain file both count as holding no database; Files.isDirectory
        // follows links here.
        if (!Files.isDirectory(dbFolder)) {
            return Content.NONE;
        }

        Path rocks = dbFolder.resolve(ROCKS_FOLDER);
        // With NOFOLLOW_LINKS a dangling link still counts as existing, so it reaches the folder
        // check below instead of being ignored.
        if (Files.exists(rocks, LinkOption.NOFOLLOW_LINKS)) {
            // It exists, but may be a link that cannot be followed
            if (!Files.isDirectory(rocks)) {
                throw new IOException(rocks + " exists, but is not a folder that can be read "
                        + "(a link to a drive or folder that is missing?). "
                        + "Make it available, or move it out of " + dbFolder + " to start a new database there");
            }
            // RocksDB wins without looking at the rest of the folder, so a main.state directory or
            // file-store folders beside a whole RocksDB database are not checked.
            if (Files.isRegularFile(rocks.resolve(ROCKS_CURRENT))) {
                return Content.ROCKSDB;
            }
            // An empty folder is fine; anything else is an incomplete database
            if (!isEmpty(rocks)) {
                throw new IOException(rocks + " holds files but no " + ROCKS_CURRENT + ", "
                        + "so it is not a whole RocksDB database (an interrupted copy?). "
                        + "Put back a copy taken while the application was stopped, "
                        + "or move it out of " + dbFolder + " to start a new database there");
            }
        }

        Path mainState = dbFolder.resolve("main.state");
        // Listed before the main.state check because both error messages and the final decision
        // use the list; listing may itself throw IOException.
        List<String> fileStoreFolders = fileStoreFolders(dbFolder);

        // This point is reached only when rocks/ is absent or empty, so a main.state directory
        // here always ends in an IOException. The message depends on whether file-store folders
        // sit beside it.
        if (Files.isDirectory(mainState)) {
            // A main.state folder is the RocksDB guard, but there is no RocksDB database beside it
            String guard = mainState + " is a directory, the guard that a RocksDB database "
                    + "keeps against builds that cannot read it, and " + dbFolder + " has no " + ROCKS_FOLDER + "/ with the database";
            if (!fileStoreFolders.isEmpty()) {
                throw new IOException(guard + ", but file-store folders (" + String.join(", ", fileStoreFolders)
                        + "), which cannot open beside it. Keep one database: move the folders, or " + mainState
                        + ", out of " + dbFolder);
            }
            throw new IOException(guard
                    + ". If the database was moved, put " + ROCKS_FOLDER + " back; "
                    + "to start a new database there, delete " + mainState);
        }

        // A main.state regular file alone, or any file-store folder alone, is enough for
        // FILE_STORE. A main.state that is neither a regular file nor a directory counts as
        // absent.
        if (!Files.isRegularFile(mainState) && fileStoreFolders.isEmpty()) {
            return Content.NONE;
        }

        return Content.FILE_STORE;
    }

    /**
     * Reads at most one entry and returns true when the stream yields none; try-with-resources
     * closes the stream.
     */
    private static boolean isEmpty(Path folder) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder)) {
            return !ds.iterator().hasNext();
        }
    }

    /**
     * The names of the file-store folders of given project folder; empty when there are none.
     */
    private static List<String> fileStoreFolders(Path dbFolder) throws IOException {
        List<String> found = new ArrayList<>();
        // The filter keeps directories only, following links, so a plain file named like a number
        // is ignored. Names come in directory-stream order.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dbFolder, path -> Files.isDirectory(path))) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                if (isFileStoreFolder(name)) {
                    found.add(name);
                }
            }
        }
        return found;
    }

    /** @param name a directory name that is not {@link #ROCKS_FOLDER} */
    static boolean isFileStoreFolder(String name) {
        // "recovery" must match exactly and is never stripped of a suffix, so "recovery_baseline"
        // fails the digit check below.
        if (RECOVERY.equals(name)) {
            return true;
        }
        // Examples: "42" and "42_baseline" pass, "_baseline" strips to empty and fails,
        // "12345678901" has 11 digits and fails, and "4a" fails on a non-digit.
        String n = name.endsWith(BASELINE) ? name.substring(0, name.length() - BASELINE.length()) : name;
        if (n.isEmpty() || n.length() > 10) {
            return false;
        }
        // Only ASCII '0' to '9' count, so other Unicode digits fail.
        for (int i = 0; i < n.length(); i++) {
            if (n.charAt(i) < '0' || n.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** @return the store requested for new databases */
    public static String requested() {
        // Delegates to DatabaseBackend. open() compares the result with ROCKSDB using equals, so a
        // null result is taken as a non-RocksDB request.
        return DatabaseBackend.requested();
    }
}

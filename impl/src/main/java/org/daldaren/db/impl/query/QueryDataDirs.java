/*
 * The folders of the persisted query data under a workspace: one root, "queryData2", with a store
 * folder per database id, the flat files of the format before stores (an INDEX, a STAMP and the
 * partition files in the root itself), and a ".trash" folder that discarded folders are moved to
 * and that is emptied in the background.
 */
package org.daldaren.db.impl.query;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class QueryDataDirs {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryDataDirs.class);

    static final String ROOT = "queryData2";
    static final String TRASH = ".trash";
    private static final int MOVE_RETRIES = 5;
    private static final long FIRST_RETRY_MILLIS = 20;

    /** What a discard of a store did. */
    enum Outcome {
        /** There was no store to discard. */
        NOTHING,
        /** The store was moved to the trash. */
        TRASHED
    }

    private QueryDataDirs() {
    }

    /** The root of all stores, which also holds the flat files. */
    static File queryData2(File workspace) {
        return new File(workspace, ROOT);
    }

    /** The store of one database. */
    static File queryData2(File workspace, String uuid) {
        return new File(queryData2(workspace), uuid);
    }

    static File trash(File workspace) {
        return new File(queryData2(workspace), TRASH);
    }

    /** The store folders of the databases: the folders of the root but the trash and staging ones. */
    static File[] stores(File workspace) {
        File[] dirs = queryData2(workspace).listFiles(f -> f.isDirectory() && !f.getName().startsWith(".")
                && !f.getName().endsWith(QueryPersistence.ADOPTING));
        return dirs != null ? dirs : new File[0];
    }

    /** The flat files of the root: the INDEX and the partition files; never null. */
    static File[] flatFiles(File workspace) {
        File[] files = queryData2(workspace).listFiles(f -> f.isFile()
                && (f.getName().equals("INDEX") || f.getName().endsWith(".qd2")));
        return files != null ? files : new File[0];
    }

    /** Deletes the flat store, STAMP first, so that what a failure leaves is never vouched for. */
    static void discardFlat(File workspace, String reason) {
        File root = queryData2(workspace);
        LOGGER.info("Discarding the flat query store of {}: {}", root, reason);
        if (!QueryStamp.delete(root)) LOGGER.warn("Could not delete the STAMP of the flat store in {}", root);
        for (File f : flatFiles(workspace)) {
            try {
                Files.deleteIfExists(f.toPath());
            } catch (IOException e) {
                LOGGER.warn("Could not delete {}", f, e);
            }
        }
    }

    /** Moves the folder into the trash under a name no other has; false when it could not. */
    static boolean moveToTrash(File workspace, File dir) {
        File trash = trash(workspace);
        if (!trash.isDirectory() && !trash.mkdirs() && !trash.isDirectory()) return false;
        File to = new File(trash, dir.getName() + "." + System.nanoTime());
        return moveWithRetries(dir.toPath(), to.toPath());
    }

    /**
     * Moves a file or folder, atomically where the file system can, retrying a file system
     * failure a few times with a doubling delay; false when it could not.
     */
    static boolean moveWithRetries(Path from, Path to) {
        for (long wait = FIRST_RETRY_MILLIS, retry = 0; ; retry++, wait <<= 1) {
            try {
                try {
                    Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(from, to);
                }
                return true;
            } catch (NoSuchFileException e) {
                return false;
            } catch (FileSystemException e) {
                if (retry >= MOVE_RETRIES) {
                    LOGGER.warn("Could not move {} to {}", from, to, e);
                    return false;
                }
            } catch (IOException e) {
                LOGGER.warn("Could not move {} to {}", from, to, e);
                return false;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Empties the trash on a background thread. */
    static void purgeTrashInBackground(File workspace) {
        File trash = trash(workspace);
        Thread t = new Thread(() -> {
            try (Stream<Path> walk = Files.walk(trash.toPath())) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException e) {
                        LOGGER.debug("Could not delete {}", p, e);
                    }
                });
            } catch (IOException e) {
                LOGGER.debug("Could not empty {}", trash, e);
            }
        }, "Query data trash purge");
        t.setDaemon(true);
        t.start();
    }

}

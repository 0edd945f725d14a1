/*
 * Keeps adapter definitions in a binary file on disk, next to a properties file that records the
 * modification time and MD5 digest of each bundle's adapters.xml. saveCache writes the definitions
 * through CacheData, which gathers every string into a StringTable and then writes each definition
 * as fixed fields plus table indices; only after that does it record the current checksums.
 * isCacheValid recomputes the checksums and compares them with the stored ones, and it also
 * rejects the cache when the ontology marker file is newer than the cache file. loadCache reads
 * the binary file back and rejects any other format version. All three files live in one
 * directory, taken from the platform state location or from the temp directory.
 */
package org.daldaren.db.services.adaption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.daldaren.db.services.internal.Activator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the persistent cache for adapter definitions.
 * Validates cache based on file timestamps and checksums of adapters.xml files and stores cache in platform state location.
 */
public class AdapterCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterCacheManager.class);

    /**
     * These names are resolved inside the cache directory. The marker file is written by the
     * static markOntologyChange and read only by isCacheValid.
     */
    private static final String CACHE_FILE_NAME = "adapter-cache.bin";
    private static final String TIMESTAMPS_FILE_NAME = "adapter-timestamps.properties";
    private static final String ONTOLOGY_MARKER_FILE_NAME = "ontology-version.txt";
    /**
     * Written as the first int of the cache file and checked by loadCache. Raise it whenever the
     * fields, their order or the enum constants written by CacheData change, or older files will
     * be misread.
     */
    private static final int CACHE_FORMAT_VERSION = 2;

    /**
     * Used only to list the installed bundles when checksums are computed.
     */
    private final BundleContext context;
    /**
     * Fixed at construction. markOntologyChange is static, so it resolves the same location on its
     * own.
     */
    private final Path cacheDir;

    /**
     * Cache format with string interning for efficient serialization.
     * All strings are stored in a string table and referenced by index.
     */
    private static class CacheData implements Externalizable {
        private static final long serialVersionUID = 2L;

        private int formatVersion;
        private long timestamp;
        private List<CachedAdapterDefinition> definitions;

        /**
         * Needed by loadCache, which creates an empty instance and fills it through readExternal.
         */
        public CacheData() {}

        public CacheData(int formatVersion, long timestamp, List<CachedAdapterDefinition> definitions) {
            this.formatVersion = formatVersion;
            this.timestamp = timestamp;
            this.definitions = definitions;
        }

        /**
         * The layout is an int version, a long timestamp, the string table, an int definition
         * count, then each definition. readExternal must read in exactly this order. saveCache
         * calls this method directly rather than through writeObject.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(formatVersion);
            out.writeLong(timestamp);

            // Build string table
            StringTable stringTable = new StringTable();
            // Every string is collected before any definition is written, so that each index is
            // fixed. add ignores nulls and repeats, so a bundle name shared by ten definitions is
            // stored once and referenced ten times by the same index.
            for (CachedAdapterDefinition def : definitions) {
                stringTable.add(def.targetInterface);
                stringTable.add(def.adapterClass);
                stringTable.add(def.contextClass);
                stringTable.add(def.constructor);
                stringTable.add(def.installerClassName);
                stringTable.add(def.bundleSymbolicName);
                stringTable.add(def.sourceFile);

                // A null parameter list is tolerated here and is written as a count of 0. On
                // reading it comes back as an empty list, not as null.
                if (def.parameters != null) {
                    for (CachedParameterDefinition param : def.parameters) {
                        stringTable.add(param.constantValue);
                        stringTable.add(param.bundleId);
                        stringTable.add(param.adaptTo);
                    }
                }
            }

            // Write string table
            stringTable.write(out);

            // Write definitions using indices
            out.writeInt(definitions.size());
            for (CachedAdapterDefinition def : definitions) {
                writeDefinitionWithStringTable(out, def, stringTable);
            }
        }

        private void writeDefinitionWithStringTable(ObjectOutput out, CachedAdapterDefinition def, StringTable stringTable) throws IOException {
            // The enum is stored as its ordinal in one byte. Reordering or inserting AdapterType
            // constants changes what existing files decode to.
            out.writeByte(def.type.ordinal());
            out.writeLong(def.typeResourceId);
            // A null string is written as -1, which getString turns back into null.
            out.writeInt(stringTable.getIndex(def.targetInterface));
            out.writeInt(stringTable.getIndex(def.adapterClass));
            out.writeInt(stringTable.getIndex(def.contextClass));
            out.writeInt(stringTable.getIndex(def.constructor));
            out.writeInt(stringTable.getIndex(def.installerClassName));
            out.writeInt(stringTable.getIndex(def.bundleSymbolicName));
            out.writeInt(stringTable.getIndex(def.sourceFile));

            int paramCount = def.parameters != null ? def.parameters.size() : 0;
            out.writeInt(paramCount);
            for (int i = 0; i < paramCount; i++) {
                writeParameterWithStringTable(out, def.parameters.get(i), stringTable);
            }
        }

        private void writeParameterWithStringTable(ObjectOutput out, CachedParameterDefinition param, StringTable stringTable) throws IOException {
            // ParameterType uses the same ordinal-in-a-byte scheme, with the same sensitivity to
            // reordering.
            out.writeByte(param.type.ordinal());
            out.writeLong(param.relationResourceId);
            out.writeInt(stringTable.getIndex(param.constantValue));
            out.writeInt(stringTable.getIndex(param.bundleId));
            out.writeInt(stringTable.getIndex(param.adaptTo));
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // The format version is only read here. Comparing it with the expected value is left
            // to loadCache.
            formatVersion = in.readInt();
            timestamp = in.readLong();

            // Read string table
            StringTable stringTable = new StringTable();
            // The table has to be read before the definitions, because the definitions hold only
            // indices into it.
            stringTable.read(in);

            // Read definitions
            int defCount = in.readInt();
            // A negative count from a damaged file makes this constructor throw
            // IllegalArgumentException, which loadCache turns into CacheInvalidException.
            List<CachedAdapterDefinition> defs = new ArrayList<>(defCount);
            for (int i = 0; i < defCount; i++) {
                defs.add(readDefinitionWithStringTable(in, stringTable));
            }
            definitions = defs;
        }

        private CachedAdapterDefinition readDefinitionWithStringTable(ObjectInput in, StringTable stringTable) throws IOException {
            CachedAdapterDefinition def = new CachedAdapterDefinition();
            // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, which
            // loadCache also reports as an invalid cache.
            def.type = AdapterType.values()[in.readByte()];
            def.typeResourceId = in.readLong();
            def.targetInterface = stringTable.getString(in.readInt());
            def.adapterClass = stringTable.getString(in.readInt());
            def.contextClass = stringTable.getString(in.readInt());
            def.constructor = stringTable.getString(in.readInt());
            def.installerClassName = stringTable.getString(in.readInt());
            def.bundleSymbolicName = stringTable.getString(in.readInt());
            def.sourceFile = stringTable.getString(in.readInt());

            int paramCount = in.readInt();
            // After reading, the parameter list is never null, even for a definition that was
            // saved with null.
            def.parameters = new ArrayList<>(paramCount);
            for (int i = 0; i < paramCount; i++) {
                def.parameters.add(readParameterWithStringTable(in, stringTable));
            }
            return def;
        }

        private CachedParameterDefinition readParameterWithStringTable(ObjectInput in, StringTable stringTable) throws IOException {
            CachedParameterDefinition param = new CachedParameterDefinition();
            param.type = ParameterType.values()[in.readByte()];
            param.relationResourceId = in.readLong();
            param.constantValue = stringTable.getString(in.readInt());
            param.bundleId = stringTable.getString(in.readInt());
            param.adaptTo = stringTable.getString(in.readInt());
            return param;
        }
    }

    /**
     * String table for efficient string serialization.
     */
    private static class StringTable {
        /**
         * The two structures are kept in step: the string at list position i maps to i in the map.
         */
        private final Map<String, Integer> stringToIndex = new HashMap<>();
        private final List<String> indexToString = new ArrayList<>();

        /**
         * The new index is the list size before appending, so the first distinct string gets 0 and
         * the second gets 1. Null is never stored.
         */
        void add(String str) {
            if (str != null && !stringToIndex.containsKey(str)) {
                int index = indexToString.size();
                stringToIndex.put(str, index);
                indexToString.add(str);
            }
        }

        /**
         * Returns -1 both for null and for a string that was never added. The writer therefore has
         * to add every string before asking for indices.
         */
        int getIndex(String str) {
            if (str == null) return -1;
            Integer index = stringToIndex.get(str);
            return index != null ? index : -1;
        }

        /**
         * Any negative index gives null. An index beyond the table throws
         * IndexOutOfBoundsException.
         */
        String getString(int index) {
            return index >= 0 ? indexToString.get(index) : null;
        }

        /**
         * Writes the count, then each string with writeUTF, which uses modified UTF-8 with a
         * two-byte length. A string longer than 65535 encoded bytes makes writeUTF throw
         * UTFDataFormatException.
         */
        void write(ObjectOutput out) throws IOException {
            out.writeInt(indexToString.size());
            for (String str : indexToString) {
                out.writeUTF(str);
            }
        }

        /**
         * Both structures are cleared first, so a reused table holds only what this stream
         * contains. Position i in the stream becomes index i.
         */
        void read(ObjectInput in) throws IOException {
            int size = in.readInt();
            indexToString.clear();
            stringToIndex.clear();
            for (int i = 0; i < size; i++) {
                String str = in.readUTF();
                indexToString.add(str);
                stringToIndex.put(str, i);
            }
        }
    }

    /**
     * Holds the file's modification time in milliseconds and its MD5 as lowercase hex.
     */
    private record FileChecksum(long lastModified, String md5) {
    }

    /**
     * A failure to create the directory is only logged. saveCache tries to create it again before
     * writing.
     */
    public AdapterCacheManager(BundleContext context) {
        this.context = context;
        this.cacheDir = getCacheDirectory();

        // Ensure cache directory exists
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create cache directory", e);
        }
    }

    /**
     * Gets the cache directory in the platform state location, falling back to the temp directory.
     */
    private static Path getCacheDirectory() {
        // Any exception while resolving the bundle's state location falls back to a fixed folder
        // under java.io.tmpdir.
        try {
            Bundle bundle = Activator.getDefault().getBundle();
            Path stateLocation = Platform.getStateLocation(bundle).toFile().toPath();
            return stateLocation.resolve("adapter-cache");
        } catch (Exception e) {
            LOGGER.warn("Could not get platform state location, using temp directory", e);
            return Paths.get(System.getProperty("java.io.tmpdir"), "daldaren-adapter-cache");
        }
    }

    private Path getCacheFile() {
        return cacheDir.resolve(CACHE_FILE_NAME);
    }

    private Path getTimestampsFile() {
        return cacheDir.resolve(TIMESTAMPS_FILE_NAME);
    }

    private Path getOntologyMarkerFile() {
        return cacheDir.resolve(ONTOLOGY_MARKER_FILE_NAME);
    }

    /**
     * Checks if the cache is valid by comparing file timestamps and checksums with the cached ones.
     *
     * @return true if cache is valid, false otherwise
     */
    public boolean isCacheValid() {
        // Check for system property override
        if ("false".equals(System.getProperty("daldaren.adapters.cache.enabled"))) {
            // Only the exact string "false" disables the cache. An unset property or any other
            // value leaves the checks below in force.
            LOGGER.info("Adapter cache disabled via system property");
            return false;
        }

        Path cacheFile = getCacheFile();
        Path timestampsFile = getTimestampsFile();

        // Both files are required. A cache file without its timestamps file counts as missing.
        if (!Files.exists(cacheFile)) {
            LOGGER.debug("Cache file does not exist");
            return false;
        }

        if (!Files.exists(timestampsFile)) {
            LOGGER.debug("Timestamps file does not exist");
            return false;
        }

        // Check if ontology marker file is newer than cache
        try {
            Path ontologyMarkerFile = getOntologyMarkerFile();
            // Only the marker's modification time is compared, not its content. For example, a
            // marker touched at 1000 ms against a cache file from 900 ms makes the cache invalid.
            // The next saveCache rewrites the cache file so that it is newer, which clears the
            // condition.
            if (Files.exists(ontologyMarkerFile)) {
                long markerLastModified = Files.getLastModifiedTime(ontologyMarkerFile).toMillis();
                long cacheLastModified = Files.getLastModifiedTime(cacheFile).toMillis();

                if (markerLastModified > cacheLastModified) {
                    LOGGER.info("Cache invalid: ontology changes detected");
                    return false;
                }
            }
        } catch (IOException e) {
            // If either modification time cannot be read, the cache is treated as invalid.
            LOGGER.warn("Failed to check ontology marker file", e);
            return false;
        }

        try {
            // The current map reuses the stored MD5 for any bundle whose modification time is
            // unchanged, because computeAdapterFileChecksums reads the same timestamps file.
            Map<String, FileChecksum> currentChecksums = computeAdapterFileChecksums();
            Map<String, FileChecksum> cachedChecksums = loadTimestamps();

            // Equal sizes, together with the loop's check that every current key exists in the
            // stored map, make the two key sets identical. A removed bundle is caught by this size
            // test.
            if (currentChecksums.size() != cachedChecksums.size()) {
                LOGGER.info("Cache invalid: number of bundles with adapters.xml changed ({} -> {})",
                    cachedChecksums.size(), currentChecksums.size());
                return false;
            }

            for (Map.Entry<String, FileChecksum> entry : currentChecksums.entrySet()) {
                String bundleId = entry.getKey();
                FileChecksum current = entry.getValue();
                FileChecksum cached = cachedChecksums.get(bundleId);

                if (cached == null) {
                    LOGGER.info("Cache invalid: new bundle with adapters.xml: {}", bundleId);
                    return false;
                }

                // Check if file modification time has changed
                if (current.lastModified > cached.lastModified) {
                    LOGGER.info("Cache invalid: adapters.xml modified in bundle: {}", bundleId);
                    return false;
                }

                // Compare MD5 checksums
                if (current.md5.equals(cached.md5))
                    continue;

                LOGGER.info("Cache invalid: adapters.xml checksum changed in bundle: {}", bundleId);
                return false;
            }

            LOGGER.info("Cache is valid");
            return true;

        } catch (Exception e) {
            // Any error during validation, including a runtime one, is reported as an invalid
            // cache.
            LOGGER.warn("Error validating cache", e);
            return false;
        }
    }

    /**
     * Loads the adapter definitions from the cache file.
     *
     * @return List of cached adapter definitions
     * @throws CacheInvalidException if the cache cannot be loaded
     */
    public List<CachedAdapterDefinition> loadCache() throws CacheInvalidException {
        Path cacheFile = getCacheFile();

        if (!Files.exists(cacheFile)) {
            throw new CacheInvalidException("Cache file does not exist");
        }

        // The ObjectInputStream constructor reads the stream header that saveCache's
        // ObjectOutputStream wrote. A file without that header fails here.
        try (InputStream is = Files.newInputStream(cacheFile);
             BufferedInputStream bis = new BufferedInputStream(is, 128*1024);
             ObjectInputStream ois = new ObjectInputStream(bis)) {

            CacheData data = new CacheData();
            // Called directly, to match saveCache, which calls writeExternal without writeObject.
            data.readExternal(ois);

            // The version is checked only after the whole file has been parsed. A file in an older
            // layout therefore usually fails inside readExternal first.
            if (data.formatVersion != CACHE_FORMAT_VERSION) {
                throw new CacheInvalidException("Cache format version mismatch: expected " + CACHE_FORMAT_VERSION + ", got " + data.formatVersion);
            }

            LOGGER.info("Loaded {} adapter definitions from cache", data.definitions.size());
            // Returns the list built by readExternal, which holds no reference to the manager.
            return data.definitions;

        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            // A damaged or older file that fails to parse, on a bad index or count, is invalid too.
            throw new CacheInvalidException("Failed to load cache file", e);
        }
    }

    /**
     * Saves the adapter definitions to the cache file.
     *
     * @param definitions List of cached adapter definitions to save
     */
    public void saveCache(List<CachedAdapterDefinition> definitions) {
        Path cacheFile = getCacheFile();

        try {
            // Created again in case the directory was removed after construction.
            Files.createDirectories(cacheDir);

            CacheData data = new CacheData(CACHE_FORMAT_VERSION, System.currentTimeMillis(), definitions);

            // newOutputStream truncates any existing file. Closing the streams flushes the buffer
            // before the timestamps are written. The cache file's new modification time is also
            // what makes an older ontology marker stop invalidating it.
            try (OutputStream os = Files.newOutputStream(cacheFile);
                 BufferedOutputStream bos = new BufferedOutputStream(os, 128*1024);
                 ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                data.writeExternal(oos);
            }

            // Save timestamps after successful cache save
            Map<String, FileChecksum> checksums = computeAdapterFileChecksums();
            saveTimestamps(checksums);

            LOGGER.info("Saved {} adapter definitions to cache", definitions.size());

        } catch (IOException e) {
            LOGGER.error("Failed to save cache", e);
        }
    }

    /**
     * Invalidates the cache by deleting the cache and timestamps files.
     */
    public void invalidateCache() {
        Path cacheFile = getCacheFile();
        Path timestampsFile = getTimestampsFile();

        // Removing either file is enough for isCacheValid to fail. The ontology marker file is
        // left in place.
        try {
            if (Files.deleteIfExists(cacheFile)) {
                LOGGER.info("Deleted cache file");
            }
            if (Files.deleteIfExists(timestampsFile)) {
                LOGGER.info("Deleted timestamps file");
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to delete cache files", e);
        }
    }

    /**
     * Marks that ontology changes have occurred, invalidating the adapter cache.
     * This should be called when ontology model changes are detected.
     */
    public static void markOntologyChange() {
        // Static, so it can be called without a manager instance. It creates the directory itself,
        // because no constructor has necessarily run.
        try {
            Path cacheDir = getCacheDirectory();
            Files.createDirectories(cacheDir);

            Path markerFile = cacheDir.resolve(ONTOLOGY_MARKER_FILE_NAME);
            // The content is the current time in milliseconds. isCacheValid uses only the
            // modification time that this write sets.
            String marker = String.valueOf(System.currentTimeMillis());
            Files.write(markerFile, marker.getBytes());

            LOGGER.info("Marked ontology change, adapter cache will be invalidated on next startup");
        } catch (Exception e) {
            LOGGER.warn("Failed to mark ontology change", e);
        }
    }

    /**
     * Computes file checksums for all bundles that provide adapters.xml files.
     *
     * @return Map from bundle symbolic name to file checksum
     */
    private Map<String, FileChecksum> computeAdapterFileChecksums() {
        // Concurrent, because the checksummer below runs on a parallel stream. Bundles that share
        // a symbolic name end up under one key, and which bundle's entry remains depends on thread
        // timing.
        Map<String, FileChecksum> checksums = new ConcurrentHashMap<>();
        // The stored checksums let an unchanged file skip the MD5 computation.
        Map<String, FileChecksum> prevChecksums = loadTimestamps();

        // Emits zero or one BundleURL per bundle. Bundles without a root adapters.xml, or whose
        // entry does not resolve to a file URL, are silently left out, so they take no part in
        // validation.
        BiConsumer<Bundle,Consumer<BundleURL>> adapterResolver = (b,c) -> {
            URL entry = b.getEntry("adapters.xml");
            if (entry != null) {
                try {
                    URL fileUrl = FileLocator.toFileURL(entry);
                    if (fileUrl.getProtocol().equals("file")) {
                        String path = fileUrl.getPath();
                        File f = new File(path).getAbsoluteFile();
                        // File.lastModified returns 0 when the file is missing or cannot be read.
                        long lastModifiedMillis = f.lastModified();
                        c.accept(new BundleURL(b, fileUrl, f, lastModifiedMillis));
                    }
                } catch (IOException e) {
                    LOGGER.warn("Cannot read last modification time for {}" , entry, e);
                }
            }
        };

        // A bundle whose checksum fails is left out of the map. isCacheValid then sees a different
        // bundle count and rejects the cache.
        Consumer<BundleURL> checksummer = bv -> {
            String bundleId = bv.bundle.getSymbolicName();
            try {
                long currentModTime = bv.lastModified;

                // If timestamp hasn't changed, use cached md5
                FileChecksum prev = prevChecksums.get(bundleId);
                // Only an exactly equal time reuses the stored digest. Any other time, newer or
                // older, computes a fresh MD5.
                if (prev != null && prev.lastModified == currentModTime) {
                    checksums.put(bundleId, prev);
                } else {
                    // Compute new md5
                    String md5 = computeMD5(bv.path);
                    checksums.put(bundleId, new FileChecksum(currentModTime, md5));
                }

            } catch (Exception e) {
                LOGGER.warn("Failed to compute checksum for " + bundleId, e);
            }
        };

        // forEach finishes before this method returns, so every checksum has been added to the
        // returned map.
        Arrays.stream(context.getBundles())
             .parallel()
             .mapMulti(adapterResolver)
             .forEach(checksummer);

        return checksums;
    }

    private record BundleURL(Bundle bundle, URL file, File path, long lastModified) {}

    /**
     * Reads the file in 64 KiB chunks until read returns -1. With a non-empty buffer, read never
     * returns 0.
     */
    private byte [] hash(File f, String algorithm) throws IOException, NoSuchAlgorithmException {
        try (InputStream stream = new FileInputStream(f)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            int count;
            byte[] buffer = new byte[65536];
            while ((count = stream.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            return digest.digest();
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned. For
     * example, -1 becomes "ff", so a 16-byte MD5 digest gives 32 characters.
     */
    private String toHexString(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Computes an MD5 hash of the given file.
     *
     * @param file The file to compute the hash for
     * @return Hex string representation of MD5 hash
     * @throws IOException if file cannot be read
     */
    private String computeMD5(File file) throws IOException {
        // Every Java platform is required to support MD5, so NoSuchAlgorithmException is turned
        // into an Error instead of being declared.
        try {
            byte [] digest = hash(file, "MD5");
            return toHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new Error("MD5 should be supported", e);
        }
    }

    /**
     * Loads file checksums from the timestamps properties file.
     *
     * @return Map from bundle symbolic name to file checksum
     */
    private Map<String, FileChecksum> loadTimestamps() {
        Map<String, FileChecksum> checksums = new HashMap<>();
        Path timestampsFile = getTimestampsFile();

        // A missing file gives an empty map, which makes computeAdapterFileChecksums compute every
        // digest afresh.
        if (!Files.exists(timestampsFile)) {
            return checksums;
        }

        try (InputStream is = Files.newInputStream(timestampsFile)) {
            Properties props = new Properties();
            props.load(is);

            // Each property has format: bundleId.modtime=value and bundleId.md5=value
            for (String key : props.stringPropertyNames()) {
                if (key.endsWith(".modtime")) {
                    String bundleId = key.substring(0, key.length() - ".modtime".length());
                    // A value that is not a number throws NumberFormatException. The catch below
                    // then returns only the pairs parsed before it, in unspecified key order.
                    long modTime = Long.parseLong(props.getProperty(key));
                    String md5 = props.getProperty(bundleId + ".md5");
                    if (md5 != null) {
                        checksums.put(bundleId, new FileChecksum(modTime, md5));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load timestamps", e);
        }

        return checksums;
    }

    /**
     * Saves file checksums to the timestamps properties file.
     *
     * @param checksums Map from bundle symbolic name to file checksum
     */
    private void saveTimestamps(Map<String, FileChecksum> checksums) throws IOException {
        // Stores two keys per bundle, in the same format that loadTimestamps parses.
        Properties props = new Properties();

        for (Map.Entry<String, FileChecksum> entry : checksums.entrySet()) {
            String bundleId = entry.getKey();
            FileChecksum checksum = entry.getValue();
            props.setProperty(bundleId + ".modtime", String.valueOf(checksum.lastModified));
            props.setProperty(bundleId + ".md5", checksum.md5);
        }

        Path timestampsFile = getTimestampsFile();
        try (OutputStream os = Files.newOutputStream(timestampsFile)) {
            // Properties.store escapes keys and values and adds a comment line and a date line,
            // which load ignores. The file is overwritten on each save.
            props.store(os, "Adapter file checksums");
        }
    }

}

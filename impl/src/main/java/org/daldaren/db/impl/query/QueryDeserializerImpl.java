/*
 * Rebuilds cached query entries from serialized record bytes. setUp takes a QueryDataFile.Header,
 * resolves its factory keys to QueryFactory instances and maps the file's local cluster keys to
 * this process's cluster keys. The read methods then decode values at a moving cursor over the
 * byte array, translating each resource key through that cluster map. store puts a restored result
 * into the caches and seals it, and parent adds dependency edges to the entry store last set. The
 * expected call order is construct, setUp, seek to a record, read, then store.
 */
package org.daldaren.db.impl.query;

import gnu.trove.map.hash.TIntIntHashMap;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;
import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.Resource;
import org.daldaren.db.Statement;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ClusteringSupportImpl;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.support.ResourceSupport;
import org.daldaren.db.request.CodeDependentRead;
import org.daldaren.db.request.PersistentRead;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;
import org.daldaren.db.request.QueryFactoryKey;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.Bytes;
import org.daldaren.db.service.ClusteringSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryDeserializerImpl implements QueryDeserializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryDeserializerImpl.class);

    QueryListening listening;
    ResourceSupport resourceSupport;
    ClusteringSupportImpl clusteringSupport;

    QueryCaches qc;
    QuerySupport qs;
    ClusterSupport cs;

    /**
     * The entry most recently set by store. It is null after a refused code-dependent result,
     * which makes parent a no-op.
     */
    CacheEntry entry;

    /**
     * The cursor is unchecked, so reading past the array end throws from the array access.
     */
    private byte[] bytes;
    private int byteIndex;
    /**
     * Whether the part's own cluster is immutable, as setUp found it; parent then returns at once.
     */
    private boolean immutable;
    private long cacheId;

    /**
     * Maps the file's local cluster key to this process's cluster key; it is filled by setUp.
     */
    private TIntIntHashMap clusterKeys = new TIntIntHashMap();
    /**
     * Header factory id to resolved factory. Ids whose factory could not be resolved are absent,
     * so lookups for them return null.
     */
    private Map<Integer, QueryFactory> ids = new HashMap<>();
    /**
     * May be null, in which case store admits every code-dependent result.
     */
    private final QueryReliance reliance;

    /** This part's own cluster key, as given to {@link #setUp}. */
    private int ownClusterKey;

    /** The bits {@link #store} passes on when sealing a restored entry. */
    private int restoredBits;

    public QueryDeserializerImpl(QueryProcessor qp, byte [] bytes) {
        this.reliance = qp.reliance;
        this.listening = qp.listening;
        this.resourceSupport = qp.resourceSupport;
        this.clusteringSupport = (ClusteringSupportImpl) qp.getSession().<ClusteringSupport>getService(ClusteringSupport.class);
        this.qc = qp.caches;
        this.qs = qp.querySupport;
        this.cs = qs.getClusterSupport();
        this.bytes = bytes;
    }

    public byte readByte() {
        return bytes[byteIndex++];
    }

    public int position() {
        return byteIndex;
    }

    public void seek(int position) {
        byteIndex = position;
    }

    public boolean peekZero() {
        // Looks two bytes ahead without moving the cursor; at least two bytes must remain.
        return bytes[byteIndex] == 0 && bytes[byteIndex+1] == 0;
    }

    public int readLE2() {
        int result = Bytes.readLE2(bytes, byteIndex);
        byteIndex += 2;
        return result;
    }

    public int readLE4() {
        int result = Bytes.readLE4(bytes, byteIndex);
        byteIndex += 4;
        return result;
    }

    public long readLE8() {
        long result = Bytes.readLE8(bytes, byteIndex);
        byteIndex += 8;
        return result;
    }

    public byte[] readBytes(int len) {
        // Returns a copy, so callers may keep it after the cursor moves on.
        byte [] result = Arrays.copyOfRange(bytes, byteIndex, byteIndex+len);
        byteIndex += len;
        return result;
    }

    /**
     * Takes one part's header: resolves its factories and maps its local cluster keys to the
     * cluster keys of this process.
     *
     * @param ownClusterKey this part's own cluster key in this process
     */
    public void setUp(QueryDataFile.Header header, int ownClusterKey) {
        this.cacheId = header.cacheId;
        this.ownClusterKey = ownClusterKey;
        // A part of an immutable cluster is never invalidated, so parent records no edges for it.
        this.immutable = clusteringSupport.isImmutableClusterKey(ownClusterKey);
        for (Map.Entry<Integer, String> e : header.factories.entrySet()) {
            QueryFactory qf = resolveFactory(e.getValue());
            if (qf != null)
                ids.put(e.getKey(), qf);
        }
        // Header clusters run from runtime cluster id to local key, so the map is inverted here,
        // local key to this process's key, by looking each cluster id up.
        for (Map.Entry<Long, Integer> e : header.clusters.entrySet())
            clusterKeys.put(e.getValue(), clusteringSupport.clusterKeyByClusterId(e.getKey()));
    }

    /** The factory resolved for this id, or null if it could not be resolved. */
    public QueryFactory factory(int id) {
        return ids.get(id);
    }

    /** The cluster keys of this process that the header's clusters map to. */
    public int[] referencedClusterKeys() {
        // Values of a hash map, so their order is not defined, and two local keys mapping to one
        // cluster give repeated values.
        return clusterKeys.values();
    }

    /** Sets the bits {@link #store} passes on when sealing a restored entry. */
    public void setRestoredBits(int bits) {
        this.restoredBits = bits;
    }

    /**
     * The class name is the key's classId plus "Factory". It is tried first in the class loader of
     * the key's bundle, then in this class's own loader, and must have a no-arg constructor that
     * newInstance can call. If neither loader finds the class, the error is logged and null
     * returned. If the class is found but cannot be constructed, the next loader is not tried.
     */
    static QueryFactory resolveFactory(String key) {
        QueryFactoryKey id = QueryFactoryKey.read(key);
        ClassLoader classLoader = null;
        try {
            Bundle bundle = Platform.getBundle(id.getBundle());
            if (bundle != null) {
                BundleWiring bundleWiring = bundle.adapt(BundleWiring.class);
                if (bundleWiring != null)
                    classLoader = bundleWiring.getClassLoader();
            }
        } catch (Throwable t) {
            // fall through to the host's own loader below
        }
        // A missing or unwired bundle leaves the first loader null, and it is skipped.
        for (ClassLoader loader : new ClassLoader[] { classLoader, QueryDeserializerImpl.class.getClassLoader() }) {
            if (loader == null)
                continue;
            try {
                @SuppressWarnings("unchecked")
                Class<QueryFactory> clazz = (Class<QueryFactory>) loader.loadClass(id.classId() + "Factory");
                return clazz.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException | NoClassDefFoundError ok) {
                // the next loader may still know it
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                LOGGER.error("Error while resolving QueryFactory " + key, e);
                return null;
            }
        }
        LOGGER.error("Could not find the QueryFactory of {}", key);
        return null;
    }

    public QueryFactory readFactory() {
        // The id is read as a 4-byte little-endian int; an id with no resolved factory gives null.
        int key = readLE4();
        return ids.get(key);
    }

    public Resource readResource() throws DatabaseException {
        int id = readResourceI();
        if (id == 0)
            return null;
        return new ResourceImpl(resourceSupport, id);
    }

    public Statement readStatement() throws DatabaseException {
        int s = readResourceI();
        int p = readResourceI();
        int o = readResourceI();
        return qs.getStatement(s, p, o);
    }

    /**
     * Zero is written as two zero bytes, and any other key as four little-endian bytes. Keys of
     * zero or below pass through unchanged. A positive key keeps its resource index while its
     * cluster part is swapped: if setUp mapped local cluster 3 to 17, the key is rebuilt in
     * cluster 17.
     */
    public int readResourceI() throws DatabaseException {

        // Two zero bytes encode the zero resource in two bytes.
        if(peekZero()) {
            return readLE2();
        } else {

            int key = readLE4();

            if(key <= 0) return key;

            // Map the file's local cluster key to the cluster key of this process.
            int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKey(key);
            // A local key absent from the map yields the Trove map's no-entry value.
            int actualClusterKey = clusterKeys.get(clusterKey);
            return ClusterTraitsBase.createResourceKey(actualClusterKey, ClusterTraitsBase.getResourceIndexFromResourceKey(key));

        }

    }

    @Override
    public byte[] readByteArray() {
        int len = readLE4();
        // A length of -1 marks a null array, and only the length bytes are consumed.
        if(len == -1) return null;
        return readBytes(len);
    }

    public String readString() {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    public ObjectResourceIdMap<String> createChildMap() {
        return qs.createChildMap();
    }

    /**
     * Each of these readers decodes the key's resources in the order they were serialized and
     * returns the existing cache entry for that key, or a new one.
     */
    AssertedPredicates readAssertedPredicates() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateAssertedPredicates(r1);
    }

    AssertedStatements readAssertedStatements() throws DatabaseException {
        int r1 = readResourceI();
        int r2 = readResourceI();
        return qc.get(r1).getOrCreateAssertedStatements(r1, r2);
    }

    ChildMap readChildMap() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateChildMap(r1);
    }

    DirectObjects readDirectObjects() throws DatabaseException {
        int r1 = readResourceI();
        int r2 = readResourceI();
        return qc.get(r1).getOrCreateDirectObjects(r1, r2);
    }

    DirectPredicates readDirectPredicates() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateDirectPredicates(r1);
    }

    Objects readObjects() throws DatabaseException {
        int r1 = readResourceI();
        int r2 = readResourceI();
        return qc.get(r1).getOrCreateObjects(r1, r2);
    }

    OrderedSet readOrderedSet() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateOrderedSet(r1);
    }

    Predicates readPredicates() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreatePredicates(r1);
    }

    PrincipalTypes readPrincipalTypes() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreatePrincipalTypes(r1);
    }

    /**
     * Reads and discards one resource, so the cursor stays aligned with the serialized layout.
     */
    void readRelationInfoKey() throws DatabaseException {
        readResourceI();
    }

    RelationInfoQuery readRelationInfoQuery() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateRelationInfoQuery(r1);
    }

    Statements readStatements() throws DatabaseException {
        int r1 = readResourceI();
        int r2 = readResourceI();
        return qc.get(r1).getOrCreateStatements(r1, r2);
    }

    SuperRelations readSuperRelations() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateSuperRelations(r1);
    }

    SuperTypes readSuperTypes() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateSuperTypes(r1);
    }

    TypeHierarchy readTypeHierarchy() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateTypeHierarchy(r1);
    }

    Types readTypes() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateTypes(r1);
    }

    URIToResource readURIToResource() throws DatabaseException {
        String uri = readString();
        // Unlike the others, this key is a string and is looked up by URI.
        return qc.get(uri).getOrCreateURIToResource(uri);
    }

    ValueQuery readValueQuery() throws DatabaseException {
        int r1 = readResourceI();
        return qc.get(r1).getOrCreateValueQuery(r1);
    }

    public void setEntry(CacheEntry entry) {
        this.entry = entry;
    }

    public CacheEntry getEntry() {
        return entry;
    }

    public <K, V> void store(K key, V value) {
        // Starts from restoredBits. A code-dependent read adds bit 2 when the reliance is null or
        // admits it, so restoredBits 1 becomes 3. When the reliance refuses it, nothing is cached
        // and the entry is cleared.
        int bits = restoredBits;
        if (key instanceof Read) {
            Read r = (Read) key;
            if (r instanceof CodeDependentRead) {
                if (reliance == null || reliance.restoresCode((CodeDependentRead) r))
                    bits |= CacheEntryBase.SCL;
                else {
                    // The reliance refuses this code-dependent result: restore nothing.
                    setEntry(null);
                    return;
                }
            }
            // A Read key is found in, or added to, the caches. A CacheEntry key is used as it
            // stands.
            setEntry(qc.get(r).getOrCreateReadEntry(r));
        } else if (key instanceof CacheEntry) {
            setEntry((CacheEntry) key);
        } else {
            throw new IllegalStateException("Illegal key " + key);
        }
        // The result is stored and marked ready before sealing, so listening sees a complete
        // entry.
        entry.setResult(value);
        entry.setReady();
        listening.sealRestored(entry, bits);
    }

    public <K> void parent(K key) {
        if(immutable) return;
        // Nothing is recorded without a current entry, such as after a refused store.
        if(this.entry == null) return;
        if (key instanceof PersistentRead) {

            PersistentRead r = (PersistentRead) key;
            long cacheId = r.cacheId(clusteringSupport);
            // The cluster id is the cache id shifted right by one, so a cache id of 10 gives
            // cluster 5. Parents in immutable clusters are not linked.
            long clusterId = cacheId >> 1;
            boolean immutable = clusteringSupport.isImmutableClusterId(clusterId);

            if(immutable) return;

            ReadEntry entry = qc.get(r).getOrCreateReadEntry(r);
            // The edge runs from the current restored entry to the parent read's entry, creating
            // that entry if needed.
            listening.addParent(getEntry(), entry);
        } else if (key instanceof CacheEntry) {
            listening.addParent(getEntry(), (CacheEntry) key);
        } else {
            throw new IllegalStateException("Illegal key " + key);
        }
    }

}

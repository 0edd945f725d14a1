/*
 * Encodes the saved records of one query cache partition, as QueryDeserializerImpl reads them
 * back: little-endian ints, byte arrays and strings prefixed with their length (-1 for null), and
 * resource keys whose cluster part is replaced by a key local to the file. The file's tables of
 * factories (by QueryFactoryKey text) and of clusters (runtime cluster id to local key) are
 * collected as records are written; a mark lets a record that fails part-way be rolled back.
 */
package org.daldaren.db.impl.query;

import gnu.trove.map.hash.TLongIntHashMap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ClusteringSupportImpl;
import org.daldaren.db.request.QueryFactoryKey;
import org.daldaren.db.service.Bytes;

public final class QuerySerializerImpl {

    /** A position of the encoder that {@link #cut} and {@link #rollback} return to. */
    public static final class Mark {
        final int position;

        Mark(int position) {
            this.position = position;
        }
    }

    /** Receives the cluster table: each runtime cluster id with its key local to the file. */
    public interface ClusterSink {
        void cluster(long clusterId, int localKey);
    }

    private final ClusteringSupportImpl clustering;
    final long cacheId;
    /** With local keys, resource keys name clusters by a key local to the file; else as they are. */
    private final boolean localClusterKeys;

    private byte[] bytes = new byte[1024];
    private int size;
    private final Map<String, Integer> factoryIds = new LinkedHashMap<>();
    private final TLongIntHashMap clusters = new TLongIntHashMap();

    public QuerySerializerImpl(QueryProcessor processor, long cacheId, boolean localClusterKeys) {
        this.clustering = processor.caches.clusteringSupport;
        this.cacheId = cacheId;
        this.localClusterKeys = localClusterKeys;
    }

    private void ensure(int more) {
        if (size + more > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + more));
    }

    public void addByte(byte b) {
        ensure(1);
        bytes[size++] = b;
    }

    public void addLE2(int value) {
        ensure(2);
        bytes[size++] = (byte) value;
        bytes[size++] = (byte) (value >>> 8);
    }

    public void addLE4(int value) {
        ensure(4);
        Bytes.writeLE(bytes, size, value);
        size += 4;
    }

    public void addBytes(byte[] data) {
        ensure(data.length);
        System.arraycopy(data, 0, bytes, size, data.length);
        size += data.length;
    }

    /** The length, then the bytes; -1 alone for null. */
    public void addByteArray(byte[] data) {
        if (data == null) {
            addLE4(-1);
            return;
        }
        addLE4(data.length);
        addBytes(data);
    }

    /** The UTF-8 bytes as a byte array; -1 for null. */
    public void addString(String s) {
        addByteArray(s != null ? s.getBytes(StandardCharsets.UTF_8) : null);
    }

    /**
     * 0 as two zero bytes, a key of 0 or below as it is, a positive key with its cluster part
     * replaced by the file's local key of the cluster.
     */
    public void addResource(int r) {
        if (r == 0) {
            addLE2(0);
            return;
        }
        if (r < 0 || !localClusterKeys) {
            addLE4(r);
            return;
        }
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r);
        long clusterId = clustering.clusterIdByClusterKey(clusterKey);
        int local;
        if (clusters.containsKey(clusterId)) {
            local = clusters.get(clusterId);
        } else {
            local = clusters.size() + 1;
            clusters.put(clusterId, local);
        }
        addLE4(ClusterTraitsBase.createResourceKey(local, ClusterTraitsBase.getResourceIndexFromResourceKey(r)));
    }

    /** The count, then each resource as {@link #addResource} writes it. */
    public void addResources(int[] rs) {
        addLE4(rs.length);
        for (int r : rs) addResource(r);
    }

    /** Writes a placeholder for a count and returns its position, for {@link #setUnknownSize}. */
    public int writeUnknownSize() {
        int position = size;
        addLE4(0);
        return position;
    }

    public void setUnknownSize(int position, int value) {
        Bytes.writeLE(bytes, position, value);
    }

    /** The id of the factory key in this file; writes nothing. */
    public int factoryId(QueryFactoryKey key) {
        return factoryIds.computeIfAbsent(key.toString(), k -> factoryIds.size());
    }

    /** Writes the id of the factory key, as the old record format has it. */
    public void serializeId(QueryFactoryKey key) {
        addLE4(factoryId(key));
    }

    /** The factory table: each key's text with its id. */
    public Map<String, Integer> factoryIds() {
        return factoryIds;
    }

    public void forEachCluster(ClusterSink sink) {
        clusters.forEachEntry((clusterId, local) -> {
            sink.cluster(clusterId, local);
            return true;
        });
    }

    public Mark mark() {
        return new Mark(size);
    }

    /** The bytes written since the mark, which the encoder drops. */
    public byte[] cut(Mark mark) {
        byte[] cut = Arrays.copyOfRange(bytes, mark.position, size);
        size = mark.position;
        return cut;
    }

    /** Drops the bytes written since the mark. */
    public void rollback(Mark mark) {
        size = mark.position;
    }

    /** The bytes written so far. */
    public byte[] bytes() {
        return Arrays.copyOf(bytes, size);
    }

}

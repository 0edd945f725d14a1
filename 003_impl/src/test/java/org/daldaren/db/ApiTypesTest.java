package org.daldaren.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daldaren.db.impl.ClusteringSupportImpl;
import org.daldaren.db.procore.DatabaseBackend;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;
import org.daldaren.db.request.QueryFactoryKey;
import org.daldaren.db.service.Bytes;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.utils.datastructures.Pair;
import org.daldaren.utils.datastructures.collections.CollectionUtils;
import org.junit.Test;

public class ApiTypesTest {

    @Test
    public void bytesAreLittleEndianAndReadLE2IsUnsigned() {
        byte[] b = new byte[12];
        Bytes.writeLE(b, 0, 0x80000001);
        Bytes.writeLE8(b, 4, 0x8000000000000102L);
        assertArrayEquals(new byte[] { 1, 0, 0, (byte) 0x80, 2, 1, 0, 0, 0, 0, 0, (byte) 0x80 }, b);
        assertEquals(0x80000001, Bytes.readLE4(b, 0));
        assertEquals(0x8000000000000102L, Bytes.readLE8(b, 4));
        assertEquals(0xC007, Bytes.readLE2(new byte[] { 0x07, (byte) 0xC0 }, 0));
    }

    @Test
    public void clusterUidTextIsUnsignedHexThatParsesBack() {
        ClusterUID uid = ClusterUID.make(0x1aL, -2L);
        assertEquals("1a.fffffffffffffffe", uid.toString());
        String[] parts = uid.toString().split("\\.");
        assertEquals(uid, ClusterUID.make(new BigInteger(parts[0], 16).longValue(), new BigInteger(parts[1], 16).longValue()));
    }

    @Test
    public void databaseBackendDefaultsToRocksdbUntilThePropertyIsSet() {
        String old = System.getProperty(DatabaseBackend.PROPERTY);
        try {
            System.clearProperty(DatabaseBackend.PROPERTY);
            assertEquals("rocksdb", DatabaseBackend.requested());
            assertFalse(DatabaseBackend.explicit());
            System.setProperty(DatabaseBackend.PROPERTY, "fs");
            assertEquals("fs", DatabaseBackend.requested());
            assertTrue(DatabaseBackend.explicit());
        } finally {
            if (old == null)
                System.clearProperty(DatabaseBackend.PROPERTY);
            else
                System.setProperty(DatabaseBackend.PROPERTY, old);
        }
    }

    @Test
    public void factoryKeyParsesItsStringFormAndReadEntryStoresKeyThenValue() throws Exception {
        QueryFactoryKey key = QueryFactoryKey.read(new QueryFactoryKey("org.daldaren.db.impl", "a.b.RelationInfoQuery").toString());
        assertEquals("org.daldaren.db.impl", key.getBundle());
        assertEquals("a.b.RelationInfoQuery", key.classId());

        List<Object> stored = new ArrayList<>();
        QueryDeserializer d = new QueryDeserializer() {
            @Override
            public byte[] readByteArray() {
                return new byte[] { 7 };
            }

            @Override
            public <K, V> void store(K k, V v) {
                stored.add(k);
                stored.add(v);
            }
        };
        QueryFactory f = new QueryFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T readKey(QueryDeserializer deserializer) {
                return (T) "key";
            }

            @Override
            public Object readValue(QueryDeserializer deserializer, Object k) {
                return k + "=" + deserializer.readByteArray()[0];
            }
        };
        f.readEntry(d);
        assertEquals(List.of("key", "key=7"), stored);
    }

    @Test
    public void valueSortedEntriesAscendByValue() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("a", -1);
        counts.put("b", -3);
        counts.put("c", -2);
        List<String> order = new ArrayList<>();
        for (Pair<String, Integer> p : CollectionUtils.valueSortedEntries(counts))
            order.add(p.first + p.second);
        assertEquals(List.of("b-3", "c-2", "a-1"), order);
    }

    @Test
    public void clusteringSupportDefaultsDelegateOrReportNone() {
        ClusteringSupportImpl support = new ClusteringSupportImpl() {
            @Override public long clusterIdByResourceKey(int resourceKey) { return 0; }
            @Override public long clusterIdByClusterKey(int clusterKey) { return 0; }
            @Override public int clusterKeyByClusterId(long cid) { return (int) cid + 100; }
            @Override public boolean isImmutableClusterKey(int ckey) { return false; }
            @Override public boolean isImmutableClusterId(long cid) { return false; }
            @Override public boolean hasVirtualStatements(int resourceKey) { return resourceKey == 5; }
        };
        assertEquals(107, support.clusterKeyIfPresent(7));
        assertTrue(support.hasVirtualStatements(5, 9));
        assertFalse(support.hasVirtualStatements(6, 9));
        assertEquals(ClusteringSupportImpl.SEED_UNSUPPORTED, support.seedImmutable(3));
        assertEquals(0, support.immutableTrueKeys(null).length);
    }

}

/*
 * A stand-in for the database, which lies outside this project; only the tests of impl
 * compile it. It keeps resources in clusters, statements and UTF-8 literal values in memory,
 * serves the builtin resources by URI, answers the engine's QuerySupport and a ClusteringSupportImpl
 * over its clusters, and takes commits: a commit of another client (begin().claim(..).commit())
 * hands its changed statements and values to the processor, as the database does after each
 * commit. Every commit moves the head. The database id is fixed at creation; each connect opens a
 * new session, whose lineage continues the token the session before it ran (and closed) under.
 */
package org.daldaren.db.stub;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.daldaren.db.Database;
import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.Resource;
import org.daldaren.db.Statement;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ClusteringSupportImpl;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.SessionImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.query.IntProcedure;
import org.daldaren.db.impl.query.ObjectUpdateSet;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.impl.query.QuerySupport;
import org.daldaren.db.impl.query.ValueUpdateSet;
import org.daldaren.db.impl.support.ResourceSupport;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.CollectionSupport;
import org.daldaren.layer0.Layer0;

public final class MemoryDatabase implements QuerySupport, ResourceSupport {

    public static final String LAYER0 = "http://www.daldaren.org/Layer0-1.0/";
    public static final String ROOT = "http:/";

    /** A cluster: its persistent id, whether it is immutable, the next free resource index. */
    private static final class Cluster {
        final long id;
        final boolean immutable;
        int next = 1;

        Cluster(long id, boolean immutable) {
            this.id = id;
            this.immutable = immutable;
        }
    }

    /** A statement of the database. */
    public record MemoryStatement(int subject, int predicate, int object) implements Statement {
    }

    /** The statements a resource holds, as (predicate, object) pairs. */
    public record MemoryStatements(int subject, int[] predicatesAndObjects) implements org.daldaren.db.DirectStatements {
    }

    private volatile SessionImpl session;
    private final Map<Integer, Cluster> clusters = new HashMap<>();
    private final Map<Long, Integer> clusterKeys = new HashMap<>();
    /** Objects of each (subject, predicate), keyed subject << 32 | predicate, in claim order. */
    private final Map<Long, TIntArrayList> objects = new HashMap<>();
    /** Predicates of each subject, in the order of their first statement. */
    private final Map<Integer, TIntArrayList> predicates = new HashMap<>();
    private final Map<Integer, byte[]> values = new HashMap<>();
    private final Map<String, Integer> builtins = new HashMap<>();
    private final String uuid = UUID.randomUUID().toString();
    private volatile Database.Session.Lineage lineage;
    /** Runs the update passes asked for by dirtyPrimitives, as the database's own thread would. */
    private final ExecutorService updates = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Memory database updates");
        t.setDaemon(true);
        return t;
    });
    private long head;
    private volatile boolean open = true;
    private volatile QueryProcessor processor;

    /** The builtin resources live in cluster 1, which is immutable when builtinsImmutable. */
    public MemoryDatabase(boolean builtinsImmutable) {
        int c = newCluster(builtinsImmutable);
        builtins.put(ROOT, newResource(c));
        for (String name : new String[] { "InstanceOf", "Inherits", "SubrelationOf", "ConsistsOf", "HasName",
                "Asserts", "Ontology", "SharedOntology", "Library", "String", "HasPredicate", "HasObject",
                "HasPredicateInverse", "FunctionalRelation", "SuperrelationOf" })
            builtins.put(LAYER0 + name, newResource(c));
    }

    private static byte[] token() {
        UUID u = UUID.randomUUID();
        byte[] b = new byte[Database.Session.Lineage.TOKEN_BYTES];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (u.getMostSignificantBits() >>> (8 * i));
            b[8 + i] = (byte) (u.getLeastSignificantBits() >>> (8 * i));
        }
        return b;
    }

    /**
     * Opens a new session of this database and makes its processor, with the given number of query
     * threads. The session's lineage continues the one of the session before (none for the first).
     */
    public synchronized QueryProcessor connect(int threads, File workspace) {
        lineage = new Database.Session.Lineage(lineage != null ? lineage.current() : null, token());
        session = new SessionImpl();
        session.registerService(ClusteringSupport.class, new Clustering());
        session.registerService(Layer0.class, new Layer0(getResource(builtin("Ontology")), getResource(builtin("SharedOntology"))));
        processor = new QueryProcessor(threads, this, this, session, workspace);
        return processor;
    }

    /** The key of the builtin Layer0 resource of the name. */
    public int builtin(String layer0Name) {
        return getBuiltin(LAYER0 + layer0Name);
    }

    public synchronized int newCluster(boolean immutable) {
        int key = clusters.size() + 1;
        Cluster c = new Cluster(1000L + key, immutable);
        clusters.put(key, c);
        clusterKeys.put(c.id, key);
        return key;
    }

    public synchronized int newResource(int clusterKey) {
        return ClusterTraitsBase.createResourceKey(clusterKey, clusters.get(clusterKey).next++);
    }

    public void close() {
        open = false;
        updates.shutdownNow();
    }

    // ------------------------------------------------------------------------
    // Commits
    // ------------------------------------------------------------------------

    /** A commit of another client: statements and values to change, applied by commit(). */
    public final class Commit {
        private final TIntArrayList claims = new TIntArrayList(), denies = new TIntArrayList();
        private final Map<Integer, byte[]> newValues = new HashMap<>();

        public Commit claim(int s, int p, int o) {
            claims.add(new int[] { s, p, o });
            return this;
        }

        public Commit deny(int s, int p, int o) {
            denies.add(new int[] { s, p, o });
            return this;
        }

        public Commit value(int r, String value) {
            newValues.put(r, value.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        /** Applies the changes, moves the head and hands what changed to the processor. */
        public void commit() {
            ObjectUpdateSet changedObjects = new ObjectUpdateSet();
            ValueUpdateSet changedValues = new ValueUpdateSet();
            synchronized (MemoryDatabase.this) {
                for (int i = 0; i < denies.size(); i += 3)
                    if (MemoryDatabase.this.deny(denies.get(i), denies.get(i + 1), denies.get(i + 2)))
                        changedObjects.add(denies.get(i), denies.get(i + 1));
                for (int i = 0; i < claims.size(); i += 3)
                    if (MemoryDatabase.this.claim(claims.get(i), claims.get(i + 1), claims.get(i + 2)))
                        changedObjects.add(claims.get(i), claims.get(i + 1));
                for (Map.Entry<Integer, byte[]> e : newValues.entrySet())
                    if (MemoryDatabase.this.claimValue(e.getKey(), e.getValue()))
                        changedValues.add(e.getKey());
                MemoryDatabase.this.commit();
            }
            if (processor != null)
                processor.propagate(changedObjects, changedValues);
        }
    }

    public Commit begin() {
        return new Commit();
    }

    @Override
    public synchronized boolean claim(int s, int p, int o) {
        TIntArrayList os = objects.computeIfAbsent(key(s, p), k -> new TIntArrayList());
        if (os.contains(o))
            return false;
        os.add(o);
        TIntArrayList ps = predicates.computeIfAbsent(s, k -> new TIntArrayList());
        if (!ps.contains(p))
            ps.add(p);
        return true;
    }

    @Override
    public synchronized boolean deny(int s, int p, int o) {
        TIntArrayList os = objects.get(key(s, p));
        if (os == null || !os.remove(o))
            return false;
        if (os.isEmpty()) {
            objects.remove(key(s, p));
            predicates.get(s).remove(p);
        }
        return true;
    }

    @Override
    public synchronized boolean claimValue(int r, byte[] value) {
        byte[] old = value != null ? values.put(r, value.clone()) : values.remove(r);
        return !Arrays.equals(old, value);
    }

    @Override
    public synchronized long commit() {
        return ++head;
    }

    private static long key(int s, int p) {
        return (long) s << 32 | (p & 0xFFFFFFFFL);
    }

    // ------------------------------------------------------------------------
    // QuerySupport
    // ------------------------------------------------------------------------

    @Override
    public SessionImpl getSession() {
        return session;
    }

    @Override
    public ClusterSupport getClusterSupport() {
        // The engine's clusters are not held as objects here; ClusteringSupport answers for them.
        return clusterKey -> null;
    }

    @Override
    public Resource getResource(int id) {
        return new ResourceImpl(this, id);
    }

    @Override
    public int getId(Resource resource) throws DatabaseException {
        if (resource instanceof ResourceImpl r)
            return r.id;
        throw new DatabaseException("Not a resource of this database: " + resource);
    }

    @Override
    public synchronized int getBuiltin(String uri) {
        Integer r = builtins.get(uri);
        return r != null ? r : 0;
    }

    @Override
    public boolean acceptsRequests() {
        return open;
    }

    @Override
    public void ensureLoaded(ReadGraphImpl graph, int resource) {
        // Everything is in memory.
    }

    @Override
    public void getObjects(ReadGraphImpl graph, int subject, int predicate, IntProcedure procedure) throws DatabaseException {
        deliver(graph, () -> objects.get(key(subject, predicate)), procedure);
    }

    @Override
    public void getPredicates(ReadGraphImpl graph, int subject, IntProcedure procedure) throws DatabaseException {
        deliver(graph, () -> predicates.get(subject), procedure);
    }

    private void deliver(ReadGraphImpl graph, Supplier<TIntArrayList> lookUp, IntProcedure procedure) throws DatabaseException {
        int[] elements;
        synchronized (this) {
            TIntArrayList list = lookUp.get();
            elements = list != null ? list.toArray() : new int[0];
        }
        for (int e : elements)
            procedure.execute(graph, e);
        procedure.finished(graph);
    }

    @Override
    public synchronized byte[] getValue(ReadGraphImpl graph, int resource) {
        byte[] v = values.get(resource);
        return v != null ? v.clone() : null;
    }

    @Override
    public synchronized org.daldaren.db.DirectStatements getStatements(ReadGraphImpl graph, int resource, QueryProcessor processor, boolean ignoreVirtual) {
        TIntArrayList result = new TIntArrayList();
        TIntArrayList ps = predicates.get(resource);
        if (ps != null)
            for (int p : ps.toArray())
                for (int o : objects.get(key(resource, p)).toArray())
                    result.add(new int[] { p, o });
        return new MemoryStatements(resource, result.toArray());
    }

    @Override
    public Statement getStatement(int s, int p, int o) {
        return new MemoryStatement(s, p, o);
    }

    @Override
    public ObjectResourceIdMap<String> createChildMap() {
        return session.getService(CollectionSupport.class).createObjectResourceMap(String.class);
    }

    @Override
    public void dirtyPrimitives() {
        if (processor == null || !open)
            return;
        updates.execute(() -> processor.propagate(new ObjectUpdateSet(), new ValueUpdateSet()));
    }

    @Override
    public String getDatabaseUUID() {
        return uuid;
    }

    @Override
    public String getPreviousDatabaseUUID() {
        return null;
    }

    @Override
    public Database.Session.Lineage getLineage() {
        return lineage;
    }

    /** The builtin resources are the ontology content the database was created with. */
    @Override
    public synchronized long[] getInstalledResources() {
        return builtins.values().stream().mapToLong(this::getResourceId).toArray();
    }

    @Override
    public synchronized long getHead() {
        return head;
    }

    // ------------------------------------------------------------------------
    // ResourceSupport and clustering
    // ------------------------------------------------------------------------

    @Override
    public synchronized long getResourceId(int resourceKey) {
        Cluster c = clusters.get(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resourceKey));
        if (c == null)
            throw new IllegalArgumentException("No resource " + resourceKey);
        return ClusterTraitsBase.createResourceId(c.id, ClusterTraitsBase.getResourceIndexFromResourceKey(resourceKey));
    }

    private synchronized Cluster cluster(int clusterKey) {
        return clusters.get(clusterKey);
    }

    private final class Clustering extends ClusteringSupportImpl {

        @Override
        public long clusterIdByResourceKey(int resourceKey) {
            return clusterIdByClusterKey(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resourceKey));
        }

        @Override
        public long clusterIdByClusterKey(int clusterKey) {
            Cluster c = cluster(clusterKey);
            if (c == null)
                throw new IllegalArgumentException("No cluster of key " + clusterKey);
            return c.id;
        }

        @Override
        public long clusterIdByClusterKeyNoThrow(int clusterKey) {
            Cluster c = cluster(clusterKey);
            return c != null ? c.id : 0;
        }

        @Override
        public int clusterKeyByClusterId(long cid) {
            synchronized (MemoryDatabase.this) {
                Integer key = clusterKeys.get(cid);
                if (key == null)
                    throw new IllegalArgumentException("No cluster of id " + cid);
                return key;
            }
        }

        @Override
        public boolean isImmutableClusterKey(int clusterKey) {
            Cluster c = cluster(clusterKey);
            return c != null && c.immutable;
        }

        @Override
        public boolean isImmutableClusterId(long cid) {
            synchronized (MemoryDatabase.this) {
                Integer key = clusterKeys.get(cid);
                return key != null && clusters.get(key).immutable;
            }
        }

        @Override
        public int immutableFromCluster(int clusterKey) {
            Cluster c = cluster(clusterKey);
            return c == null ? -1 : c.immutable ? 1 : 0;
        }

        @Override
        public boolean isLoadedClusterKey(int clusterKey) {
            return cluster(clusterKey) != null;
        }

        @Override
        public int[] immutableTrueKeys(TIntArrayList contradicted) {
            // Every cluster is loaded, so none is contradicted: the immutable ones are the TRUE set.
            TIntArrayList keys = new TIntArrayList();
            synchronized (MemoryDatabase.this) {
                clusters.forEach((key, c) -> { if (c.immutable) keys.add(key); });
            }
            return keys.toArray();
        }

        @Override
        public boolean clusterInDatabase(long cid) {
            synchronized (MemoryDatabase.this) {
                return clusterKeys.containsKey(cid);
            }
        }
    }

}

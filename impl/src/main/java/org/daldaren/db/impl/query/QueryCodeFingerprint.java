package org.daldaren.db.impl.query;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The digest of the query code: the class files of the persisted query kinds, of their factories
 * and of the format that writes and reads them. {@link QueryFingerprint} holds it for the process.
 */
public final class QueryCodeFingerprint {

    private QueryCodeFingerprint() {
    }

    /** Thrown by a fingerprint computation when the code changed while it ran. */
    public static final class ChangedDuringRun extends Exception {
        private static final long serialVersionUID = 1L;

        public ChangedDuringRun(String message) {
            super(message);
        }
    }

    /**
     * The 32-byte digest of the code whose query results persist: a result saved under another
     * digest is not restored.
     */
    static byte[] compute() throws ChangedDuringRun, IOException {
        // The code is read twice: a class file replaced between the reads leaves the digest unknown.
        byte[] digest = digest();
        if (!Arrays.equals(digest, digest()))
            throw new ChangedDuringRun("the query code changed while its fingerprint was computed");
        return digest;
    }

    /** The classes whose code decides what a persisted result holds and how it is read back. */
    private static final Class<?>[] CODE = {
        QueryData2.class, QueryDataFile.class, QueryIndex.class, QuerySerializerImpl.class, QueryDeserializerImpl.class,
        CacheEntryBase.class, UnaryQuery.class, UnaryQueryP.class, BinaryQuery.class, IntSet.class, IntArray.class,
        AssertedPredicates.class, AssertedPredicatesFactory.class, AssertedStatements.class, AssertedStatementsFactory.class,
        ChildMap.class, ChildMapFactory.class, DirectObjects.class, DirectObjectsFactory.class,
        DirectPredicates.class, DirectPredicatesFactory.class, DirectSuperRelations.class, DirectSuperRelationsFactory.class,
        Objects.class, ObjectsFactory.class, OrderedSet.class, OrderedSetFactory.class, Predicates.class, PredicatesFactory.class,
        PrincipalTypes.class, PrincipalTypesFactory.class, RelationInfoQuery.class, RelationInfoQueryV2Factory.class,
        Statements.class, StatementsFactory.class, SuperRelations.class, SuperRelationsFactory.class,
        SuperTypes.class, SuperTypesFactory.class, TypeHierarchy.class, TypeHierarchyFactory.class, Types.class, TypesFactory.class,
        URIToResource.class, URIToResourceFactory.class, ValueQuery.class, ValueQueryFactory.class,
    };

    private static byte[] digest() throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        for (Class<?> c : CODE) {
            String name = c.getName().replace('.', '/') + ".class";
            try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
                if (in == null) throw new IOException("no class file for " + c.getName());
                md.update(name.getBytes(StandardCharsets.UTF_8));
                md.update(in.readAllBytes());
            }
        }
        return md.digest();
    }

    /** Lower-case hex text of the bytes, two digits a byte. */
    public static String hex(byte[] digest) {
        return HexFormat.of().formatHex(digest);
    }

}

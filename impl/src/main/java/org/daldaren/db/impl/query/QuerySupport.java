/*
 * What the query engine asks of the database it reads: the resources, their statements and
 * values as stored (uncached), the builtin resources by URI, the cluster table, and the identity
 * and head of the database that persisted query results are checked against. The database lies
 * outside this project; whatever serves it implements this interface. A write of this session
 * goes to it as claims, denies and values, ended by commit().
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.Database;
import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.Resource;
import org.daldaren.db.Statement;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.SessionImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;

public interface QuerySupport {

    SessionImpl getSession();

    ClusterSupport getClusterSupport();

    /** The resource of a key. */
    Resource getResource(int id);

    /** The key of a resource. */
    int getId(Resource resource) throws DatabaseException;

    /** The key of the builtin resource with the URI, or 0 when there is none. */
    int getBuiltin(String uri);

    /** Whether the database takes requests, false while it closes. */
    boolean acceptsRequests();

    /** Loads the cluster of the resource, waiting until it is loaded. */
    void ensureLoaded(ReadGraphImpl graph, int resource) throws DatabaseException;

    /** The objects of (subject, predicate) as stored, each to execute, then finished. */
    void getObjects(ReadGraphImpl graph, int subject, int predicate, IntProcedure procedure) throws DatabaseException;

    /** The predicates the subject holds statements of, as stored, each to execute, then finished. */
    void getPredicates(ReadGraphImpl graph, int subject, IntProcedure procedure) throws DatabaseException;

    /** The value of the resource, or null when it has none. */
    byte[] getValue(ReadGraphImpl graph, int resource) throws DatabaseException;

    /** The statements the resource holds directly. */
    org.daldaren.db.DirectStatements getStatements(ReadGraphImpl graph, int resource, QueryProcessor processor, boolean ignoreVirtual);

    Statement getStatement(int s, int p, int o);

    ObjectResourceIdMap<String> createChildMap();

    /** Asks for an update pass of the processor, which re-asks the transient failures that are due. */
    void dirtyPrimitives();

    /** The database's identity, or null when it has none. */
    String getDatabaseUUID();

    /** The identity of the database this one was copied from, or null. */
    String getPreviousDatabaseUUID();

    /** The lineage tokens of the database, or null when unknown. */
    Database.Session.Lineage getLineage();

    /**
     * The resource ids of the content installed in the database (its ontologies), whose clusters
     * form the base domain of the query reliance; empty when none is installed.
     */
    long[] getInstalledResources();

    /** The head the last commit moved the database to, or Long.MIN_VALUE when unknown. */
    long getHead();

    /** Claims the statement (s, p, o) in the commit being written; false when it was there. */
    boolean claim(int s, int p, int o);

    /** Denies the statement (s, p, o) in the commit being written; false when it was not there. */
    boolean deny(int s, int p, int o);

    /** Sets the value of r (null removes it) in the commit being written; false when it is unchanged. */
    boolean claimValue(int r, byte[] value);

    /** Ends the commit of what was claimed, denied and set, and returns the head it moved to. */
    long commit();

}

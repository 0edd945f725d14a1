/*
 * The session a query processor serves: it holds the services that the engine and its callers
 * ask for by type (ClusteringSupport, CollectionSupport, Layer0, ...) and hands write requests to
 * the processor.
 */
package org.daldaren.db.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.daldaren.db.Database;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.request.Write;
import org.daldaren.db.service.CollectionSupport;

public class SessionImpl implements Database.Session {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /** The processor of this session, set when the processor is made. */
    public QueryProcessor processor;

    public SessionImpl() {
        registerService(CollectionSupport.class, new CollectionSupportImpl());
    }

    public <T> void registerService(Class<T> api, T service) {
        services.put(api, service);
    }

    /** The service of the type, or null when none is registered. */
    public <T> T peekService(Class<T> api) {
        return api.cast(services.get(api));
    }

    /** The service of the type; one that is not registered is a failure. */
    public <T> T getService(Class<T> api) {
        T service = peekService(api);
        if (service == null)
            throw new RuntimeDatabaseException("The session offers no " + api.getName());
        return service;
    }

    /** Runs the write on the processor's write path; the callback gets null or the failure. */
    public void asyncRequest(Write request, Consumer<DatabaseException> callback) {
        processor.asyncRequest(request, callback);
    }

}

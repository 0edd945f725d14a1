package org.daldaren.db.services.adaption.reflection;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;

/**
 * Produces one constructor argument of a {@link ReflectionAdapter2}.
 */
public interface IDynamicAdapter2 {

    /**
     * @return the constructor parameter type this argument is passed as
     */
    Class<?> getType();

    /**
     * @return the argument for the adaptation of r
     */
    Object adapt(AsyncReadGraph g, Resource r) throws DatabaseException;

}

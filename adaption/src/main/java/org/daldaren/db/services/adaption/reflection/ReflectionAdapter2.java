/*
 * Builds an adapter object for a resource by reflectively calling one public constructor of an
 * implementation class. The constructor is looked up once, when this adapter is created, from the
 * types each IDynamicAdapter2 reports. Each adapt call then fills the arguments for that request
 * in the same order and hands the new object, or the failure, to the asynchronous procedure.
 */
package org.daldaren.db.services.adaption.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.adaption.Adapter;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.AsyncProcedure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReflectionAdapter2 creates adaptations by using reflection.
 * <p>
 * The implementation instantiates an object using a constructor. The
 * constructor parameters are generated using {@link IDynamicAdapter2}.
 */
public class ReflectionAdapter2<T> implements Adapter<T, Resource> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectionAdapter2.class);
    
    /**
     * Public constructor whose declared parameter types equal, position by position, the getType
     * results of parameters.
     */
    Constructor<? extends T> constructor;
    /**
     * Argument providers, where index i supplies constructor argument i.
     */
    IDynamicAdapter2[] parameters;
    
    public ReflectionAdapter2(Class<? extends T> clazz, IDynamicAdapter2... parameters) throws SecurityException, NoSuchMethodException, DatabaseException {
        Class<?>[] parameterTypes = new Class<?>[parameters.length];
        for (int i=0;i<parameters.length;i++)
            parameterTypes[i] = parameters[i].getType();
        // getConstructor matches only public constructors with exactly these declared types and
        // throws NoSuchMethodException otherwise, so a mismatched definition fails here rather
        // than later in adapt.
        constructor = clazz.getConstructor(parameterTypes);
        this.parameters = parameters;
    }
    
    @Override
    public void adapt(AsyncReadGraph g, Resource source, Resource r, AsyncProcedure<T> procedure) {
        // With no providers, the no-argument constructor is called directly.
        if (parameters.length == 0) {
            try {
                procedure.execute(g, constructor.newInstance());
            } catch (IllegalArgumentException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (InstantiationException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (IllegalAccessException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (InvocationTargetException e) {
                // Unwrapping lets the procedure see the exception the adapted class's own
                // constructor threw, not the reflective wrapper.
                procedure.exception(g, e.getCause());
                LOGGER.error("Unexpected exception during adapter creation", e.getCause());
            }
        } else if (parameters.length == 1 && parameters[0] instanceof ThisResource2) {
            try {
                procedure.execute(g, constructor.newInstance(r));
            } catch (IllegalArgumentException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (InstantiationException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (IllegalAccessException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (InvocationTargetException e) {
                procedure.exception(g, e.getCause());
                LOGGER.error("Unexpected exception during adapter creation", e.getCause());
            }
        } else {
            Object[] args = new Object[parameters.length];
            try {
                // Arguments are computed in order, so if any provider throws, the later ones are
                // not evaluated and no instance is created.
                for (int i=0;i<parameters.length;i++)
                    args[i] = parameters[i].adapt(g, r);
                procedure.execute(g, constructor.newInstance(args));
            } catch (IllegalArgumentException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (InstantiationException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (IllegalAccessException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (InvocationTargetException e) {
                procedure.exception(g, e.getCause());
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (DatabaseException e) {
                procedure.exception(g, e);
                LOGGER.error("Unexpected exception during adapter creation", e);
            } catch (Throwable t) {
                procedure.exception(g, t);
                LOGGER.error("Unexpected exception during adapter creation", t);
            }
        }
    }
    
    @Override
    public String toString() {
        // Constructor.getName returns the binary name of the declaring class, so this names the
        // class being instantiated.
        return "ReflectionAdapter for " + constructor.getName();
    }
    
}

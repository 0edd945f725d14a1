/*
 * Checks that ReflectionAdapter2 builds an instance of a given class through its constructor and
 * reports the outcome to an AsyncProcedure. Each test builds an adapter from a class and zero or
 * more parameter adapters, then runs it through the adapt helper. It reads the single recorded
 * value or error from a Result. The cases cover a constructor with no arguments, a resource
 * argument, a constructor that throws, and a parameter adapter that fails.
 */
package org.daldaren.db.services.adaption.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.AsyncProcedure;
import org.junit.Test;

public class ReflectionAdapter2Test {

    public static class NoArg {
        public NoArg() {
        }
    }

    public static class WithResource {
        final Resource resource;

        public WithResource(Resource resource) {
            this.resource = resource;
        }
    }

    public static class Failing {
        public Failing(Resource resource) {
            throw new IllegalStateException("boom");
        }
    }

    public static class Two {
        final Resource resource;
        final String name;

        public Two(Resource resource, String name) {
            this.resource = resource;
            this.name = name;
        }
    }

    /** Records the one callback the adapter gives. */
    static class Result<T> implements AsyncProcedure<T> {
        /**
         * Stays null when the adapter reports a failure, which the failing-constructor and
         * failing-parameter tests check.
         */
        T value;
        Throwable error;

        @Override
        public void execute(AsyncReadGraph graph, T result) {
            value = result;
        }

        @Override
        public void exception(AsyncReadGraph graph, Throwable throwable) {
            error = throwable;
        }
    }

    /**
     * A parameter adapter of type String that yields "x" when built with null, or throws the given
     * exception so the failure path can be tested.
     */
    static class Named implements IDynamicAdapter2 {
        final DatabaseException failure;

        Named(DatabaseException failure) {
            this.failure = failure;
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public Object adapt(AsyncReadGraph g, Resource r) throws DatabaseException {
            if (failure != null)
                throw failure;
            return "x";
        }
    }

    /**
     * Gives a proxy whose hashCode and equals use identity, and whose other methods all return
     * null. Each call therefore makes a resource equal only to itself, so assertSame can tell the
     * context resource from the fresh source.
     */
    private static Resource resource() {
        return (Resource) Proxy.newProxyInstance(ReflectionAdapter2Test.class.getClassLoader(),
                new Class<?>[] { Resource.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "hashCode": return System.identityHashCode(p);
                    case "equals": return p == a[0];
                    default: return null;
                    }
                });
    }

    /**
     * Passes a null graph and a new resource as the source, with r as the context. A test that
     * finds r inside the result shows the adapter took it from the context, not the source.
     */
    private static <T> Result<T> adapt(ReflectionAdapter2<T> adapter, Resource r) {
        Result<T> result = new Result<>();
        adapter.adapt(null, resource(), r, result);
        return result;
    }

    @Test
    public void noArgumentConstructor() throws Exception {
        Result<NoArg> result = adapt(new ReflectionAdapter2<>(NoArg.class), resource());
        assertTrue(result.value instanceof NoArg);
        assertNull(result.error);
    }

    @Test
    public void constructorTakesTheAdaptedResource() throws Exception {
        Resource r = resource();
        Result<WithResource> result = adapt(new ReflectionAdapter2<>(WithResource.class, new ThisResource2()), r);
        assertSame(r, result.value.resource);
    }

    @Test
    public void constructorExceptionGoesToTheProcedure() throws Exception {
        // The constructor's IllegalStateException must reach exception() as the same type with the
        // message "boom", not wrapped.
        Result<Failing> result = adapt(new ReflectionAdapter2<>(Failing.class, new ThisResource2()), resource());
        assertNull(result.value);
        assertTrue(result.error instanceof IllegalStateException);
        assertEquals("boom", result.error.getMessage());
    }

    @Test
    public void argumentsComeFromTheParameterAdapters() throws Exception {
        Resource r = resource();
        Result<Two> result = adapt(new ReflectionAdapter2<>(Two.class, new ThisResource2(), new Named(null)), r);
        assertSame(r, result.value.resource);
        assertEquals("x", result.value.name);

        DatabaseException failure = new DatabaseException("no name");
        // The procedure must get the very DatabaseException instance the parameter adapter threw,
        // and the constructor must not run.
        result = adapt(new ReflectionAdapter2<>(Two.class, new ThisResource2(), new Named(failure)), r);
        assertNull(result.value);
        assertSame(failure, result.error);
    }

}

package org.daldaren.db.request;

import java.util.Objects;

/**
 * Names the factory of a saved query kind: the bundle that holds it and the class id that it is
 * the factory of. Its string form, "bundle/classId" (or the class id alone when the bundle is
 * null), is what {@link #read(String)} parses.
 */
public final class QueryFactoryKey {

    private static final char SEPARATOR = '/';

    private final String bundle;
    private final String classId;

    public QueryFactoryKey(String bundle, String classId) {
        this.bundle = bundle;
        this.classId = classId;
    }

    /**
     * Parses the string form. The text before the first '/' is the bundle; a text with no '/'
     * is a class id with no bundle.
     */
    public static QueryFactoryKey read(String text) {
        int i = text.indexOf(SEPARATOR);
        return i < 0 ? new QueryFactoryKey(null, text) : new QueryFactoryKey(text.substring(0, i), text.substring(i + 1));
    }

    public String getBundle() {
        return bundle;
    }

    public String classId() {
        return classId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueryFactoryKey && Objects.equals(bundle, ((QueryFactoryKey) o).bundle)
                && Objects.equals(classId, ((QueryFactoryKey) o).classId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bundle, classId);
    }

    @Override
    public String toString() {
        return bundle == null ? classId : bundle + SEPARATOR + classId;
    }

}

package org.daldaren.db.procore;

/**
 * The store that new databases are created with, chosen by the system property
 * {@value #PROPERTY}.
 */
public final class DatabaseBackend {

    public static final String PROPERTY = "org.daldaren.db.backend";

    /** The store of new databases when the property is unset. */
    public static final String DEFAULT = "rocksdb";

    private DatabaseBackend() {
    }

    /**
     * @return the value of the property, or {@value #DEFAULT} when it is unset
     */
    public static String requested() {
        return System.getProperty(PROPERTY, DEFAULT);
    }

    /**
     * @return whether the property is set, so that the store was asked for rather than defaulted
     */
    public static boolean explicit() {
        return System.getProperty(PROPERTY) != null;
    }

}

package org.daldaren.db.services.adaption;

import java.io.Serializable;

/**
 * Serializable cache entry for one constructor parameter of a cached adapter definition.
 * <p>
 * Which fields are used depends on the {@link ParameterType}.
 */
public class CachedParameterDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of value passed to the adapter constructor.
     */
    public ParameterType type;

    /**
     * For RELATED, ORDERED_SET, SINGLE and AT_MOST_ONE: the relation resource ID.
     */
    public long relationResourceId;

    /**
     * For STRING: the constant value.
     */
    public String constantValue;

    /**
     * The bundle that loads the class named by adaptTo.
     */
    public String bundleId;

    /**
     * The class name the related resource is adapted to, or null.
     */
    public String adaptTo;

}

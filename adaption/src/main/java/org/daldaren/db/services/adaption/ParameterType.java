package org.daldaren.db.services.adaption;

/**
 * Types of parameters for adapter constructors.
 */
public enum ParameterType {
    /**
     * The resource being adapted.
     */
    THIS,

    /**
     * The read graph.
     */
    GRAPH,

    /**
     * The resource bundle.
     */
    BUNDLE,

    /**
     * A related resource via a relation.
     */
    RELATED,

    /**
     * Ordered set of resources via an ordered relation.
     */
    ORDERED_SET,

    /**
     * Single resource via relation.
     */
    SINGLE,

    /**
     * At most one resource via relation.
     */
    AT_MOST_ONE,

    /**
     * String value.
     */
    STRING
}

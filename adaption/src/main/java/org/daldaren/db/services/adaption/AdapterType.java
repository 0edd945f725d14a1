package org.daldaren.db.services.adaption;

/**
 * Type of adapter definition to be cached.
 */
public enum AdapterType {
    TYPE,
    RESOURCE,
    BASE_TYPE,
    ADAPTER_CLASS,
    INSTALLER
}

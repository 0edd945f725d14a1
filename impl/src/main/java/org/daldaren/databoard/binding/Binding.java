package org.daldaren.databoard.binding;

/**
 * Binds a data type to the Java class that holds its values; reads and writes of values name the
 * binding to use.
 */
public interface Binding {
}

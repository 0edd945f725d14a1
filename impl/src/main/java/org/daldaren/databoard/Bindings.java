package org.daldaren.databoard;

import org.daldaren.databoard.binding.Binding;

/**
 * The bindings of the basic types.
 */
public final class Bindings {

    /** The binding of values held as {@link String}. */
    public static final Binding STRING = new Binding() {
        @Override
        public String toString() {
            return "Binding[String]";
        }
    };

    private Bindings() {
    }

}

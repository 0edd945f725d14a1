/*
 * Holds two final values, neither checked for null; toString prints them as, for example, <1, a>.
 */
package org.daldaren.utils.datastructures;

/**
 * Two values held together.
 */
public class Pair<T1, T2> {

    public final T1 first;
    public final T2 second;

    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "<" + first + ", " + second + ">";
    }

}

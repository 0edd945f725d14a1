package org.daldaren.db.service;

/**
 * The persistent identity of a cluster: two longs, the second of which is the cluster number.
 * Its text form is the two as unsigned hexadecimal, joined by a dot.
 */
public final class ClusterUID {

    private final long first;
    private final long second;

    private ClusterUID(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public static ClusterUID make(long first, long second) {
        return new ClusterUID(first, second);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClusterUID && ((ClusterUID) o).first == first && ((ClusterUID) o).second == second;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(first) * 31 + Long.hashCode(second);
    }

    @Override
    public String toString() {
        return Long.toHexString(first) + "." + Long.toHexString(second);
    }

}

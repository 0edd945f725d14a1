package org.daldaren.db;

/**
 * What a query of the relation {@link #id} tells about it: whether it is functional, whether it
 * is final and whether its statements are asserted.
 */
public final class RelationInfo {

    public final int id;
    public final boolean isFunctional;
    public final boolean isFinal;
    public final boolean isAsserted;

    public RelationInfo(int id, boolean isFunctional, boolean isFinal, boolean isAsserted) {
        this.id = id;
        this.isFunctional = isFunctional;
        this.isFinal = isFinal;
        this.isAsserted = isAsserted;
    }

    @Override
    public String toString() {
        return "RelationInfo[id=" + id + ", isFunctional=" + isFunctional + ", isFinal=" + isFinal
                + ", isAsserted=" + isAsserted + "]";
    }

}

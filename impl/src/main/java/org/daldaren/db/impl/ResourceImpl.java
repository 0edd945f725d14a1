package org.daldaren.db.impl;

import org.daldaren.db.Resource;
import org.daldaren.db.impl.support.ResourceSupport;

/**
 * The engine's resource: a resource key of this session, and the support that turns it into the
 * persistent resource id.
 */
public final class ResourceImpl implements Resource {

    public final int id;
    private final ResourceSupport support;

    public ResourceImpl(ResourceSupport support, int id) {
        this.support = support;
        this.id = id;
    }

    public long getResourceId() {
        return support.getResourceId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceImpl r && r.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "$" + id;
    }

}

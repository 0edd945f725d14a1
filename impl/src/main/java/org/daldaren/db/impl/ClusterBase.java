package org.daldaren.db.impl;

/**
 * The base of the database's clusters, which the engine asks whether a cluster is loaded and
 * immutable.
 */
public abstract class ClusterBase implements ClusterI {
}

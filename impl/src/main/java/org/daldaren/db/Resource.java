package org.daldaren.db;

/**
 * A resource of the graph: a node that statements link and values hang on. The engine hands out
 * its own implementation; callers only pass resources on and compare them.
 */
public interface Resource {
}

package org.daldaren.db;

/**
 * The statements that one resource holds directly, as the store keeps them.
 */
public interface DirectStatements {
}

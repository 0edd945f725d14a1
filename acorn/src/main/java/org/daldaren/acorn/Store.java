/*
 * The type of the store that holds an Acorn project folder's data. StoreSelection returns one and
 * every IStoreProvider builds one; FileStore is the file store of the folder itself.
 */
package org.daldaren.acorn;

/**
 * The store of an Acorn project folder: RocksDB or the {@linkplain FileStore file store}.
 */
public interface Store {
}

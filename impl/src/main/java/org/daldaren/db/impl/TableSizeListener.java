/*
 * Callback a Table uses to report reallocation and to read its geometric growth percent, which
 * defaults to zero.
 */
package org.daldaren.db.impl;

/**
 * Notified by a {@code Table} when it reallocates its storage, and consulted
 * for the table's growth policy.
 */
public interface TableSizeListener {
	/**
	 * Called after the table has been reallocated.
	 */
	void resized();
	/**
	 * @return the geometric growth percent used on reallocation; 0 disables
	 *         geometric growth
	 */
	default int tableGrowthPercent() {
		return 0;
	}
}

/*
 * An IOException that retention treats as damage, which suspends it at once instead of counting as
 * transient.
 */
package org.daldaren.acorn;

import java.io.IOException;

/**
 * The store found damage in what it read.
 */
public class StoreCorruptionException extends IOException {

	private static final long serialVersionUID = 1L;

	public StoreCorruptionException(String message, Throwable cause) {
		super(message, cause);
	}
}

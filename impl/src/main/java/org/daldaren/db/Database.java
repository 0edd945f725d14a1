package org.daldaren.db;

import java.util.Arrays;

/**
 * A database that sessions connect to.
 */
public interface Database {

    /**
     * A connection to a database.
     */
    interface Session {

        /**
         * The lineage of the database a session runs on: the token the database had when it was
         * last closed ({@link #previous()}) and the token it has now ({@link #current()}). Data
         * saved under one token is valid when the database is next opened with that token as its
         * previous one. Tokens are {@value #TOKEN_BYTES} bytes.
         */
        final class Lineage {

            public static final int TOKEN_BYTES = 16;

            private final byte[] previous;
            private final byte[] current;

            /**
             * @param previous the token the database was closed under, or null when it has none
             * @param current the token of the running database
             * @throws IllegalArgumentException when a token is not {@value #TOKEN_BYTES} bytes
             */
            public Lineage(byte[] previous, byte[] current) {
                if (previous != null && previous.length != TOKEN_BYTES)
                    throw new IllegalArgumentException("previous token must be " + TOKEN_BYTES + " bytes");
                if (current == null || current.length != TOKEN_BYTES)
                    throw new IllegalArgumentException("current token must be " + TOKEN_BYTES + " bytes");
                this.previous = previous != null ? previous.clone() : null;
                this.current = current.clone();
            }

            /**
             * The token the database was closed under, or null when it has none; a copy.
             */
            public byte[] previous() {
                return previous != null ? previous.clone() : null;
            }

            /**
             * The token of the running database; a copy.
             */
            public byte[] current() {
                return current.clone();
            }

            @Override
            public String toString() {
                return "Lineage[previous=" + Arrays.toString(previous) + ", current=" + Arrays.toString(current) + "]";
            }
        }
    }
}

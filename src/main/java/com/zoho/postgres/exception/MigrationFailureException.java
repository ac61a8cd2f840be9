/*
 * Checked exception with a message and, optionally, the cause; the tests throw it to make a
 * migration handler fail.
 */
package com.zoho.postgres.exception;

public class MigrationFailureException extends Exception {

    public MigrationFailureException(String message) {
        super(message);
    }

    public MigrationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}

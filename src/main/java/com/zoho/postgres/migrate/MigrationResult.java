/*
 * Outcome returned by a handler's upgrade or downgrade.
 */
package com.zoho.postgres.migrate;

public enum MigrationResult {
    SUCCESS, FAILURE
}

/*
 * Migration phases; MigrationStatus keeps the current one in its state field.
 */
package com.zoho.postgres.migrate;

public enum MigrationState {
    PRE_MIGRATING, MIGRATING, POST_MIGRATING, VERIFYING
}

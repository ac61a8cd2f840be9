/*
 * Whether a database server was up, recorded before and after migration.
 */
package com.zoho.postgres.migrate;

public enum DBStatus {
    RUNNING, STOPPED
}

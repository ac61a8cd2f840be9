/*
 * Contract of a migration handler: upgrade and downgrade each return a MigrationResult, with hooks
 * named for before and after, plus a cleanup.
 */
package com.zoho.postgres.migrate;

public interface PGMigrate {

    MigrationResult upgrade(MigrationConfig migrationConfig) throws Exception;

    MigrationResult downgrade(MigrationConfig migrationConfig) throws Exception;

    void preInvokeMigration(MigrationConfig migrationConfig) throws Exception;

    void postInvokeMigration(MigrationConfig migrationConfig) throws Exception;

    void cleanup();
}

/*
 * Supplies the password of a named database user, given the migration config.
 */
package com.zoho.postgres.migrate;

public interface PasswordProvider {

    String getPassword(MigrationConfig migrationConfig, String user) throws Exception;
}

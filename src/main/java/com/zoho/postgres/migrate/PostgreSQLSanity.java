/*
 * Sanity check of a migrated database: lists tables to check and compares old and new connection
 * properties.
 */
package com.zoho.postgres.migrate;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public interface PostgreSQLSanity {

    List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException;

    boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception;
}

package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Names the schemas, beside public, whose tables are migrated.
 */
public interface SchemaProvider {

    /**
     * Leave out public, which the type's comment says is always migrated.
     */
    Set<String> getSchemasToMigrate(Connection connection) throws SQLException;
}

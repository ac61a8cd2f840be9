package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Names the tables whose definition is migrated without their rows.
 */
public interface SkipTableHandler {

    /**
     * A failing lookup surfaces as SQLException to the caller.
     */
    List<String> getTablesToSkipData(Connection connection) throws SQLException;
}

// Stand-in for the host product's framework (PostgreSQL database setup): a plain working replacement, PostgreSQL only.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.logging.Logger;

public class SetupPostgresDB {

    private static final Logger LOGGER = Logger.getLogger(SetupPostgresDB.class.getName());

    public SetupPostgresDB() {
    }

    public void createExtensions(DBAdapter dbAdapter, String url, String user, String password) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, user, password);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE EXTENSION IF NOT EXISTS citext");
            LOGGER.info("Extension citext is present in " + url);
        }
    }
}

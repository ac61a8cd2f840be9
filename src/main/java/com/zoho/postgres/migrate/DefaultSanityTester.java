/*
 * Verifies a PostgreSQL migration by comparing an old and a new database over JDBC. testSanity
 * first checks that each URL contains its configured port, then compares the two databases' table
 * counts through sanitizeTableDetails, then compares row counts table by table. Tables come from
 * MigrationStatus, or from the old database's metadata when none were recorded. Migrated tables
 * must match in count, and skipped tables must be empty in the new database. The failed names are
 * stored back into MigrationStatus, and the result is true only when none failed.
 */
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultSanityTester implements PostgreSQLSanity {

    private static final Logger LOGGER = Logger.getLogger(PostgreSQLSanity.class.getName());

    /**
     * Opens its own connection to the given URL, which try-with-resources closes, and returns the
     * TABLE-type names that the metadata reports there.
     */
    @Override
    public List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException {

        try (Connection oldConnection = DriverManager.getConnection(url, username, password)) {
            return getTables(oldConnection);
        }
    }

    private List<String> getTables(Connection connection) throws SQLException {
        List<String> tableList = new ArrayList<>();

        DatabaseMetaData md = connection.getMetaData();
        String[] types = {"TABLE"};
        // A null catalog, a null schema pattern and "%" match tables in every schema. Only
        // TABLE_NAME is read, so the schema is dropped and same-named tables from two schemas both
        // appear in the list.
        try (ResultSet rs = md.getTables(null, null, "%", types)) {
            while (rs.next()) {
                tableList.add(rs.getString("TABLE_NAME"));
            }
        }

        return tableList;
    }


    @Override
    public boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception {

        String oldURL = oldDBProps.getProperty("url");
        String oldPort = String.valueOf(oldDBProps.get("Port"));

        if (!oldURL.contains(oldPort)) {
            throw new RuntimeException("Port mismatch in URL for Old DB");
        }

        String newURL = newDBProps.getProperty("url");
        String newPort = String.valueOf(newDBProps.get("Port"));

        if (!newURL.contains(newPort)) {
            throw new RuntimeException("Port mismatch in URL for New DB");
        }

        // Loads the PostgreSQL JDBC driver class before any DriverManager call in this method.
        Class.forName("org.postgresql.Driver");

        List<String> migratedTables = MigrationStatus.getStatus().getTables();

        List<String> skipTables = MigrationStatus.getStatus().getSkipTables();

        // When nothing was recorded as migrated, every table found in the old database is checked.
        if (migratedTables == null || migratedTables.isEmpty()) {
            migratedTables = getTableNamesForSanity(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
        }

        List<String> failedTableNames = new ArrayList<>();

        // An absent or empty password for the new database falls back to its superuser_pass
        // property.
        String newPassword = (newDBProps.getProperty("password") == null || newDBProps.getProperty("password").isEmpty()) ? newDBProps.getProperty("superuser_pass") : newDBProps.getProperty("password");
        try (Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
             Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);
             Statement oldStatement = oldConnection.createStatement();
             Statement newStatement = newConnection.createStatement()) {

            // This early false return skips the row counts and leaves the sanity-failed tables in
            // MigrationStatus unchanged.
            if (!sanitizeTableDetails(oldConnection, newConnection)) {
                return false;
            }


            for (String tableName : migratedTables) {
                long oldCount = getCount(oldStatement, tableName);

                long newCount = getCount(newStatement, tableName);

                Level logLevel = Level.INFO;
                if (newCount != oldCount) {
                    // recount the old table without index scans before reporting a mismatch
                    oldStatement.execute("SET enable_indexscan = off");

                    oldCount = getCount(oldStatement, tableName);

                    // The setting lives in the old connection's session, so it is switched back on
                    // before the next table is counted.
                    oldStatement.execute("SET enable_indexscan = on");

                    if (newCount != oldCount) {
                        logLevel = Level.SEVERE;
                        failedTableNames.add(tableName);
                    }
                }

                // The positional indexes print the old count (%2$) and the new count (%3$)
                // right-aligned in 10 columns, and the table name (%1$) last.
                LOGGER.log(logLevel, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s",
                        tableName, oldCount, newCount));
            }

            for (String tableName : skipTables) {
                long oldCount = getCount(oldStatement, tableName);

                long newCount = getCount(newStatement, tableName);

                // A skipped table passes only when the new database has no rows in it. The old
                // count is only logged.
                if (newCount != 0) {
                    LOGGER.log(Level.SEVERE, String.format("[Skipped] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s",
                            tableName, oldCount, newCount));
                    failedTableNames.add(tableName);
                } else {
                    LOGGER.log(Level.INFO, String.format("[Skipped] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s",
                            tableName, oldCount, newCount));
                }
            }
        }

        if (!failedTableNames.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Sanity failed for tables :: {0}", failedTableNames);
        }

        MigrationStatus.getStatus().setSanityFailedTables(failedTableNames);
        return failedTableNames.isEmpty();
    }

    private boolean sanitizeTableDetails(Connection oldConnection, Connection newConnection) throws SQLException {
        List<String> tablesInNewDB = getTables(newConnection);
        List<String> tablesInOldDB = getTables(oldConnection);
        String cstoreAutoExplainStats = "cstore_auto_explain_stats";
        LOGGER.log(Level.INFO, "Table count in newDB :: {0}  :: oldDB :: {1}", new Object[]{tablesInNewDB.size(), tablesInOldDB.size()});
        // Equal sizes count as success without comparing the names themselves.
        if (tablesInOldDB.size() == tablesInNewDB.size()) {
            LOGGER.log(Level.INFO, "Same table count in both databases!!");
            return true;
        }

        LOGGER.log(Level.SEVERE, "Different table count in both databases!!");
        if (tablesInNewDB.size() > tablesInOldDB.size()) {  //tables added in NEW db
            // Keeps only the names absent from the old database. For example, new [a, b,
            // cstore_auto_explain_stats] minus old [a, b] leaves that one name, so the mismatch is
            // tolerated.
            tablesInNewDB.removeAll(tablesInOldDB);
            LOGGER.log(Level.SEVERE, "New DB has more tables with old DB missing :: {0} :: tables", tablesInNewDB);
            if (tablesInNewDB.size() == 1) {
                boolean isCstoreTable = tablesInNewDB.contains(cstoreAutoExplainStats);
                if (isCstoreTable) {
                    LOGGER.log(Level.INFO, "{0} table is the extra table ,hence ignoring the count mismatch", cstoreAutoExplainStats);
                    return true;
                }
            }
        } else {   //tables missing from NEW db
            tablesInOldDB.removeAll(tablesInNewDB);
            LOGGER.log(Level.SEVERE, "Old DB has more tables with new DB missing :: {0}  :: tables", tablesInOldDB);
        }
        return false;
    }


    /**
     * Quotes each identifier and doubles any embedded quote, so public.orders becomes
     * "public"."orders". A name with more than one dot is left unquoted.
     */
    private long getCount(Statement statement, String tableName) throws SQLException {
        if (tableName.contains(".")) {
            String[] split = tableName.split("\\.");
            if (split.length == 2) {
                tableName = "\"" + split[0].replace("\"", "\"\"") + "\".\"" + split[1].replace("\"", "\"\"") + "\"";
            }
        } else {
            tableName = "\"" + tableName.replace("\"", "\"\"") + "\"";
        }
        try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM  " + tableName)) {
            // COUNT(*) without GROUP BY yields exactly one row, so the single next() call
            // suffices.
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

}

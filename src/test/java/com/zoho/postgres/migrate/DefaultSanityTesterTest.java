/*
 * Tests DefaultSanityTester against a running server started by ServerHome, using two databases
 * with the same tables. The table lists reach the tester through the shared MigrationStatus, just
 * as a migration would leave them. The test then changes the new database step by step, checking
 * which differences make the check fail and which tables it reports.
 */
package com.zoho.postgres.migrate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultSanityTesterTest {

    @TempDir
    Path tempDir;

    private ServerHome home;

    private Properties props(String database) {
        Properties props = new Properties();
        // Both databases use the same server, user and password; only the database name in the URL
        // differs.
        props.setProperty("url", "jdbc:postgresql://localhost:" + home.port + "/" + database);
        props.setProperty("username", "produser");
        props.setProperty("password", "prodpass");
        props.put("Port", home.port);
        return props;
    }

    private void sql(String database, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(props(database).getProperty("url"), "produser", "prodpass");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private boolean testSanity() throws Exception {
        return new DefaultSanityTester().testSanity(props("olddb"), props("newdb"));
    }

    @Test
    void comparesTablesAndRowCountsOfTwoDatabases() throws Exception {
        try (ServerHome serverHome = new ServerHome(tempDir)) {
            home = serverHome;
            home.sql("CREATE DATABASE olddb", "CREATE DATABASE newdb");
            for (String database : Arrays.asList("olddb", "newdb")) {
                sql(database, "CREATE TABLE \"Orders\" (id int)", "INSERT INTO \"Orders\" VALUES (1), (2)",
                        "CREATE TABLE audit (id int)", "CREATE SCHEMA extra", "CREATE TABLE extra.notes (id int)", "INSERT INTO extra.notes VALUES (1)");
            }
            // Only the old audit table gets a row, so the first check shows that rows of a skip
            // table are not expected to match.
            sql("olddb", "INSERT INTO audit VALUES (1)");
            // Schema-qualified names such as extra.notes select tables outside public.
            MigrationStatus.getStatus().setTables(Arrays.asList("Orders", "extra.notes"));
            MigrationStatus.getStatus().setSkipTables(Collections.singletonList("audit"));

            // Passes while the new audit table is empty, even though the old one has a row.
            assertTrue(testSanity());
            assertEquals(Collections.emptyList(), MigrationStatus.getStatus().getSanityFailedTables());
            // An empty password together with superuser_pass still connects and passes.
            Properties superUser = props("newdb");
            superUser.setProperty("password", "");
            superUser.setProperty("superuser_pass", "prodpass");
            assertTrue(new DefaultSanityTester().testSanity(props("olddb"), superUser));

            // A table in the new database only, outside the listed tables, does not fail the
            // check.
            sql("newdb", "CREATE TABLE cstore_auto_explain_stats (id int)");
            assertTrue(testSanity());

            // Orders now has 1 row instead of 2, and audit has a row, so both tables fail; the
            // failing tables are listed in that order.
            sql("newdb", "DELETE FROM \"Orders\" WHERE id = 2", "INSERT INTO audit VALUES (1)");
            assertFalse(testSanity());
            assertEquals(Arrays.asList("Orders", "audit"), MigrationStatus.getStatus().getSanityFailedTables());

            // Dropping the listed table extra.notes makes the check fail.
            sql("newdb", "DROP TABLE cstore_auto_explain_stats", "DROP TABLE extra.notes");
            assertFalse(testSanity());

            // A URL without a port makes testSanity throw, although the Port entry is still set.
            Properties withoutPort = props("newdb");
            withoutPort.setProperty("url", "jdbc:postgresql://localhost/newdb");
            assertThrows(RuntimeException.class, () -> new DefaultSanityTester().testSanity(props("olddb"), withoutPort));
        }
    }
}

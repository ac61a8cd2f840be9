/*
 * Runs full upgrades from 14.10 to 15.4 against a real server managed by ServerHome, through the
 * dump and file-dump handlers. The checks cover rows, indexes, constraints, sequence state and
 * what the shared MigrationStatus reports. Other tests cover an extra schema with skip tables, a
 * fallback handler taking over after the primary one throws, and reuse of a data folder that
 * already comes with the new bundle.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.example.MigrationExample;
import com.zoho.postgres.exception.MigrationFailureException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MajorUpgradeTest {

    @TempDir
    Path tempDir;

    /**
     * Checks that indexes, foreign keys and the 4 public primary keys came across as well as row
     * counts. An empty failed-table list means no table was reported as failing.
     */
    private static void assertProductTablesMigrated(ServerHome home) throws Exception {
        assertEquals(2, home.query("SELECT count(*) FROM \"MixedCase\""));
        assertEquals(3, home.query("SELECT count(*) FROM items"));
        assertEquals(2, home.query("SELECT count(*) FROM orders"));
        assertEquals(1, home.query("SELECT count(*) FROM pg_indexes WHERE indexname = 'items_label_idx'"));
        assertEquals(1, home.query("SELECT count(*) FROM pg_constraint WHERE conname = 'orders_item_id_fkey' AND contype = 'f'"));
        assertEquals(4, home.query("SELECT count(*) FROM pg_constraint WHERE contype = 'p' AND connamespace = 'public'::regnamespace"));
        assertEquals(Collections.emptyList(), MigrationStatus.getStatus().getSanityFailedTables());
    }

    @Test
    void dumpMigrationMovesEveryTableToANewDataFolder() throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            home.createProductTables();
            // The system identifier tells clusters apart, so the asserts below show that the old
            // cluster moved to backup/pgsql_old and that pgsql holds a new one.
            String oldIdentifier = home.systemIdentifier("pgsql");

            assertEquals(MigrationResult.SUCCESS, home.migrate("upgrade", DumpMigration.class, "14.10", "15.4"));

            assertEquals(oldIdentifier, home.systemIdentifier("backup/pgsql_old"));
            assertNotEquals(oldIdentifier, home.systemIdentifier("pgsql"));
            assertProductTablesMigrated(home);
            // items has 3 rows, so a nextval of 4 shows the sequence position carried over instead
            // of restarting at 1.
            assertEquals(4, home.query("SELECT nextval('items_id_seq')"));
            assertEquals(1, home.query("SELECT count(*) FROM \"DBCredentialsAudit\" WHERE \"USERNAME\" = 'postgres' AND \"PASSWORD\" = '" + ServerHome.POSTGRES_PASSWORD + "'"));
            assertEquals(DBStatus.RUNNING, MigrationStatus.getStatus().getPostMigrationDBStatus());
            // list()[0] has no defined order, so this check relies on logs holding a single entry.
            assertTrue(home.file("logs").list()[0].startsWith("pgupgradelogs_"));
            Path scriptDir = home.file("logs").listFiles()[0].toPath().resolve("_pgupgrade");
            // The script folder under the log folder is readable only by its owner.
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(scriptDir)));
        }
    }

    @Test
    void fileDumpMigrationCopiesEveryTableAndLeavesNoDataFile() throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            home.createProductTables();

            assertEquals(MigrationResult.SUCCESS, home.migrate("upgrade", FileDumpMigration.class, "14.10", "15.4"));

            assertProductTablesMigrated(home);
            // Walks the whole home to show that the file-dump handler leaves no .txt data file
            // behind.
            try (Stream<Path> files = Files.walk(home.dir.toPath())) {
                assertFalse(files.anyMatch(file -> file.toString().endsWith(".txt")));
            }
        }
    }

    @ParameterizedTest
    @ValueSource(classes = {DumpMigration.class, FileDumpMigration.class})
    void secondSchemaIsMigratedAndSkipTablesKeepOnlyTheirDefinition(Class<?> handler) throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            home.sql("CREATE TABLE items (id int PRIMARY KEY)", "INSERT INTO items VALUES (1), (2)",
                    "CREATE TABLE audit_log (id int, entry text)", "INSERT INTO audit_log VALUES (1, 'a'), (2, 'b')",
                    "CREATE SCHEMA extra", "CREATE TABLE extra.notes (id int)", "INSERT INTO extra.notes VALUES (1), (2), (3)");
            MigrationConfig config = home.config("upgrade", "14.10", "15.4");
            // Adds extra to the schemas migrated beside public.
            config.setSchemaProvider(connection -> new HashSet<>(Collections.singleton("extra")));
            // Given in upper case, yet the status below reports audit_log, as named in the
            // database.
            config.getTablesToSkipData().add("AUDIT_LOG");

            assertEquals(MigrationResult.SUCCESS, MigrationExample.migrate("upgrade", handler.getName(), config));

            assertEquals(3, home.query("SELECT count(*) FROM extra.notes"));
            assertEquals(2, home.query("SELECT count(*) FROM items"));
            // The skip table exists after migration but has no rows, although the old one had 2.
            assertEquals(0, home.query("SELECT count(*) FROM audit_log"));
            assertEquals(Collections.singletonList("audit_log"), MigrationStatus.getStatus().getSkipTables());
            // Tables outside public are reported with their schema, while public tables are not.
            assertTrue(MigrationStatus.getStatus().getTables().containsAll(Arrays.asList("items", "extra.notes")));
            assertEquals(Collections.emptyList(), MigrationStatus.getStatus().getSanityFailedTables());
        }
    }

    /** A primary handler whose data migration fails. */
    public static class FailingMigration extends DumpMigration {
        /**
         * Only the data step is replaced; the rest of DumpMigration is inherited unchanged.
         */
        @Override
        protected MigrationResult doMajorUpgrade(MigrationConfig upgradeConfig) throws Exception {
            throw new MigrationFailureException("primary handler failed");
        }
    }

    @Test
    void fallbackHandlerRunsWhenThePrimaryFails() throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            home.createProductTables();
            MigrationConfig config = home.config("upgrade", "14.10", "15.4");
            config.getFallbackMigrationHandlers().add(new FileDumpMigration());

            // SUCCESS although the named handler throws, because the registered FileDumpMigration
            // completes the upgrade.
            assertEquals(MigrationResult.SUCCESS, MigrationExample.migrate("upgrade", FailingMigration.class.getName(), config));

            assertProductTablesMigrated(home);
        }
    }

    @Test
    void reusedDataDirectoryGetsTheActualPostgresPassword() throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            home.createProductTables();
            File bundleData = home.file("backup/pgsql/data");
            // Creates a postgres-owned data folder with mode 700 in the extracted bundle and
            // initialises it with scram-sha-256 from a password file that is removed right after.
            // It also appends localhost and /tmp socket settings so the server can start there.
            ServerHome.shell("install -d -o postgres -m 700 '" + bundleData + "' && echo postgres > /tmp/bundle-pw && chown postgres /tmp/bundle-pw"
                    + " && su postgres -c \"cd / && /usr/lib/postgresql/15/bin/initdb -D '" + bundleData + "' -U postgres -A scram-sha-256 --pwfile=/tmp/bundle-pw\" >/dev/null"
                    + " && rm /tmp/bundle-pw && printf \"listen_addresses = 'localhost'\\nunix_socket_directories = '/tmp'\\n\" >> '" + bundleData + "/postgresql.conf'");
            String bundleIdentifier = home.systemIdentifier("backup/pgsql");
            MigrationConfig config = home.config("upgrade", "14.10", "15.4");
            config.setReuseDataDir(true);

            assertEquals(MigrationResult.SUCCESS, MigrationExample.migrate("upgrade", DumpMigration.class.getName(), config));

            // The same identifier shows that pgsql is now the bundle's data folder, reused rather
            // than initialised anew.
            assertEquals(bundleIdentifier, home.systemIdentifier("pgsql"));
            assertProductTablesMigrated(home);
            // Connecting with ServerHome.POSTGRES_PASSWORD shows that the reused cluster's
            // postgres user was given the installation's password, not the one it was created
            // with.
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:" + home.port + "/template1", "postgres", ServerHome.POSTGRES_PASSWORD)) {
                assertTrue(connection.isValid(1));
            }
        }
    }
}

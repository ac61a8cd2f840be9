/*
 * Integration tests that run whole migrations through MigrationExample against a real server set
 * up by ServerHome. Afterwards they check row counts, the server's system identifier and which
 * folders remain. minorUpgrade is the shared first step: it seeds a table, an extension config
 * file and a bundle marker in backup/pgsql, then runs a 15.2 to 15.4 upgrade that must succeed.
 * Each test opens its own ServerHome in try-with-resources, so the servers it started are stopped
 * even when an assertion fails.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.example.MigrationExample;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MinorMigrationTest {

    @TempDir
    Path tempDir;

    /**
     * custom.conf is named in ext.conf.files, so its survival in pgsql/ext_conf after the swap can
     * be checked. bundle.txt marks the content staged in backup/pgsql.
     */
    private static void minorUpgrade(ServerHome home) throws Exception {
        home.sql("CREATE TABLE items (id int)", "INSERT INTO items VALUES (1), (2)");
        Files.write(home.file("pgsql/ext_conf/custom.conf").toPath(), "work_mem = 8MB\n".getBytes());
        Files.write(home.file("backup/pgsql/bundle.txt").toPath(), "new bundle\n".getBytes());
        MigrationConfig config = home.config("upgrade", "15.2", "15.4");
        config.getOptionalProperties().setProperty("ext.conf.files", "custom.conf");
        assertEquals(MigrationResult.SUCCESS, MigrationExample.migrate("upgrade", DumpMigration.class.getName(), config));
    }

    @Test
    void minorUpgradeSwapsTheBinariesAndKeepsTheData() throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            // The system identifier is fixed when a data folder is initialised, so an equal value
            // afterwards shows the same cluster is still in use.
            String identifier = home.systemIdentifier("pgsql");

            minorUpgrade(home);

            assertEquals(identifier, home.systemIdentifier("pgsql"));
            assertEquals(2, home.query("SELECT count(*) FROM items"));
            // bundle.txt now in pgsql shows the staged bundle became the live folder. Both the
            // listed custom.conf and postgres_ext.conf must be present.
            assertTrue(home.file("pgsql/bundle.txt").exists());
            assertTrue(home.file("pgsql/ext_conf/custom.conf").exists());
            assertTrue(home.file("pgsql/ext_conf/postgres_ext.conf").exists());
            // The replaced binaries are kept under backup/pgsql_old, and the staging folder
            // backup/pgsql is used up.
            assertTrue(home.file("backup/pgsql_old/bin/postgres").exists());
            assertFalse(home.file("backup/pgsql").exists());
        }
    }

    @Test
    void sameOrLowerVersionIsSkipped() throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            String[] dbHome = home.file("pgsql").list();
            String[] bundle = home.file("backup/pgsql").list();
            // 15.4 equal to the current version and 15.2 below it must both report SUCCESS while
            // leaving both folder listings unchanged and the server answering.
            for (String target : Arrays.asList("15.4", "15.2")) {
                assertEquals(MigrationResult.SUCCESS, home.migrate("upgrade", DumpMigration.class, "15.4", target));
                assertArrayEquals(dbHome, home.file("pgsql").list());
                assertArrayEquals(bundle, home.file("backup/pgsql").list());
                assertEquals(1, home.query("SELECT 1"));
            }
        }
    }

    @Test
    void minorDowngradeServesTheLatestRowsFromTheOldBinaries() throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            minorUpgrade(home);
            // Row 3 is written after the upgrade, so a count of 3 after the downgrade shows the
            // current data files are kept and only the binaries go back.
            home.sql("INSERT INTO items VALUES (3)");

            assertEquals(MigrationResult.SUCCESS, home.migrate("downgrade", DumpMigration.class, "15.4", "15.2"));

            assertEquals(3, home.query("SELECT count(*) FROM items"));
            // bundle.txt gone means the 15.4 binaries left pgsql, while server.log must remain in
            // it; pgsql_old is used up by the swap back.
            assertFalse(home.file("pgsql/bundle.txt").exists());
            assertTrue(home.file("pgsql/server.log").exists());
            assertFalse(home.file("backup/pgsql_old").exists());
        }
    }

    @Test
    void majorDowngradeServesTheOldDataFolderAgain() throws Exception {
        try (ServerHome home = new ServerHome(tempDir)) {
            home.sql("CREATE TABLE items (id int)", "INSERT INTO items VALUES (1), (2)");
            String identifier = home.systemIdentifier("pgsql");
            assertEquals(MigrationResult.SUCCESS, home.migrate("upgrade", DumpMigration.class, "14.10", "15.4"));
            // Row 3 exists only in the upgraded cluster.
            home.sql("INSERT INTO items VALUES (3)");

            assertEquals(MigrationResult.SUCCESS, home.migrate("downgrade", DumpMigration.class, "15.4", "14.10"));

            // The original identifier and a count of 2 show the pre-upgrade data folder is served
            // again, and writes made after the upgrade are not carried back.
            assertEquals(identifier, home.systemIdentifier("pgsql"));
            assertEquals(2, home.query("SELECT count(*) FROM items"));
            assertFalse(home.file("backup/pgsql_old").exists());
            // No pgsql_ prefixed folder may be left in the home folder.
            assertEquals(0, home.dir.list((folder, name) -> name.startsWith("pgsql_")).length);
        }
    }
}

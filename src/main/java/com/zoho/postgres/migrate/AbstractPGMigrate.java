package com.zoho.postgres.migrate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared file steps that carry configuration from an old PostgreSQL home to a new one.
 */
public abstract class AbstractPGMigrate implements PGMigrate {

    private static final Logger LOGGER = Logger.getLogger(AbstractPGMigrate.class.getName());

    /**
     * Copies each named file found in the old home's ext_conf into the new home's ext_conf.
     */
    protected void handleExtendedConfMigration(File oldPgHome, File newPgHome, Set<String> extFiles) throws IOException {
        Path newExtConf = newPgHome.toPath().resolve("ext_conf");
        for (String extFile : extFiles) {
            Path oldFile = oldPgHome.toPath().resolve("ext_conf").resolve(extFile);
            // Names missing from the old home are skipped. ext_conf in the new home is created
            // only when a file is actually copied.
            if (Files.exists(oldFile)) {
                Files.createDirectories(newExtConf);
                // REPLACE_EXISTING lets the old file win over a file of the same name shipped in
                // the new home.
                Files.copy(oldFile, newExtConf.resolve(extFile), StandardCopyOption.REPLACE_EXISTING);
                LOGGER.log(Level.INFO, "Copied {0} to {1}", new Object[]{oldFile, newExtConf});
            }
        }
    }

    /**
     * Makes the server of the new home read its ext_conf folder: a data/postgresql.conf shipped in the new home
     * without an include_dir for ../ext_conf gets one.
     */
    protected void handlePGConfiguration(File newPgHome, MigrationConfig migrationConfig) throws IOException {
        Path postgresConf = newPgHome.toPath().resolve("data").resolve("postgresql.conf");
        if (!Files.exists(postgresConf)) {
            return;
        }
        for (String line : Files.readAllLines(postgresConf, StandardCharsets.UTF_8)) {
            // Any uncommented include_dir line naming ext_conf counts, so a second run appends
            // nothing. A line like "# include_dir = '../ext_conf'" does not count, so it still
            // gets the line.
            if (line.trim().startsWith("include_dir") && line.contains("ext_conf")) {
                return;
            }
        }
        LOGGER.log(Level.INFO, "Adding include_dir for ext_conf to {0}", postgresConf);
        // PostgreSQL resolves a relative include_dir against the directory of the file holding it,
        // which is data, hence ../ext_conf.
        Files.write(postgresConf, Collections.singletonList("include_dir = '../ext_conf'"), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * Copies the old home's pg_hba.conf over the new one's, so the old access rules stay.
     */
    protected void handlePGHbaConfMigration(File oldPgHome, File newPgHome) throws IOException {
        Path oldHbaConf = oldPgHome.toPath().resolve("data").resolve("pg_hba.conf");
        Path newHbaConf = newPgHome.toPath().resolve("data").resolve("pg_hba.conf");
        // Skipped when the new home has no data directory, because Files.write would fail without
        // the parent.
        if (Files.exists(oldHbaConf) && Files.exists(newHbaConf.getParent())) {
            // Replaces the whole file, so nothing from the shipped pg_hba.conf is kept.
            Files.write(newHbaConf, Files.readAllBytes(oldHbaConf));
            LOGGER.log(Level.INFO, "Copied {0} to {1}", new Object[]{oldHbaConf, newHbaConf});
        }
    }
}

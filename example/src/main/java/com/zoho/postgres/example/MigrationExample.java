/*
 * Command-line driver that builds a migration configuration from a server home and runs an upgrade
 * or downgrade through a handler class loaded by name. main checks the arguments, calls
 * createConfig and then migrate, and prints the outcome. createConfig loads
 * conf/database_params.conf, initializes a DB adapter, sets the server.home system property and
 * records whether the database server is running on the MigrationStatus singleton. main later
 * reads tables and any failure reason from that same singleton.
 */
package com.zoho.postgres.example;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.postgres.migrate.DBStatus;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.MigrationUtil;
import com.zoho.postgres.migrate.PGMigrate;
import com.zoho.postgres.migrate.PGVersion;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Does the host product's part of a migration: reads the server home's database_params.conf, fills a
 * MigrationConfig and calls upgrade or downgrade on the handler named.
 * <p>
 * Usage: MigrationExample upgrade|downgrade SERVER_HOME HANDLER_CLASS CURRENT_VERSION TARGET_VERSION [POSTGRES_PASSWORD]
 */
public class MigrationExample {

    public static void main(String[] args) throws Exception {
        // Argument matching is case-sensitive; fewer than five arguments or any other direction
        // exits with code 2.
        if (args.length < 5 || !(args[0].equals("upgrade") || args[0].equals("downgrade"))) {
            System.err.println("Usage: MigrationExample upgrade|downgrade SERVER_HOME HANDLER_CLASS CURRENT_VERSION TARGET_VERSION [POSTGRES_PASSWORD]");
            System.exit(2);
        }
        // The server home is made absolute so the paths stored in the config and the system
        // property do not depend on the working directory; the sixth argument, the password, is
        // optional.
        MigrationConfig config = createConfig(args[0], new File(args[1]).getAbsoluteFile(), args[3], args[4], args.length > 5 ? args[5] : "pgSecret123");
        MigrationResult result = migrate(args[0], args[2], config);
        MigrationStatus status = MigrationStatus.getStatus();
        System.out.println("Result :: " + result);
        System.out.println("Migrated tables :: " + status.getTables());
        System.out.println("Skipped tables :: " + status.getSkipTables());
        if (status.getFailureReason() != null) {
            System.out.println("Failure reason :: " + status.getFailureReason());
        }
    }

    public static MigrationConfig createConfig(String direction, File serverHome, String currentVersion, String targetVersion, String postgresPassword) throws Exception {
        Properties dbParams = new Properties();
        // Parsed with Properties.load as UTF-8; try-with-resources closes the file even if parsing
        // fails.
        try (Reader reader = Files.newBufferedReader(new File(serverHome, "conf/database_params.conf").toPath(), StandardCharsets.UTF_8)) {
            dbParams.load(reader);
        }
        System.setProperty("server.home", serverHome.getPath());
        DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(dbParams);
        // Parts of the connection URL are merged over existing keys; this supplies the Server and
        // Port entries read in the server-status check below.
        dbParams.putAll(dbAdapter.splitConnectionURL(dbParams.getProperty("url")));
        // Added before initialize so the adapter sees the pgsql directory under the server home.
        dbParams.put("db.home", new File(serverHome, "pgsql").getPath());
        dbAdapter.initialize(dbParams);

        PGVersion oldVersion = new PGVersion(currentVersion);
        PGVersion newVersion = new PGVersion(targetVersion);
        MigrationConfig config = new MigrationConfig();
        config.setServerHome(serverHome.getPath());
        config.setDbHome(new File(serverHome, "pgsql"));
        config.setBackupLocation(new File(serverHome, "backup").getPath());
        config.setOldVersion(oldVersion);
        config.setNewVersion(newVersion);
        // Any direction other than "upgrade" takes the downgrade rule; both helpers take the new
        // version first.
        config.setVersionDiffType(direction.equals("upgrade")
                ? MigrationUtil.getVersionDiffTypeForUpgrade(newVersion, oldVersion)
                : MigrationUtil.getVersionDiffTypeForDowngrade(newVersion, oldVersion));
        config.setSrcDbParams(dbParams);
        config.setSrcDbAdapter(dbAdapter);
        // Returns the same password for every user and config.
        config.setPasswordProvider((migrationConfig, user) -> postgresPassword);
        // MessageFormat replaces placeholders such as {0} in message with the matching args.
        config.setMigrationNotifier((status, type, message, args) -> System.out.println(type + " :: " + MessageFormat.format(message, args)));

        // The cast requires splitConnectionURL to store Port as an Integer, or a
        // ClassCastException is thrown.
        boolean running = dbAdapter.getDBInitializer().checkServerStatus(dbParams.getProperty("Server"), (Integer) dbParams.get("Port"), dbParams.getProperty("username"));
        MigrationStatus.getStatus().setPreMigrationDBStatus(running ? DBStatus.RUNNING : DBStatus.STOPPED);
        return config;
    }

    public static MigrationResult migrate(String direction, String handlerClass, MigrationConfig config) throws Exception {
        // The handler needs an accessible no-arg constructor and must implement PGMigrate, or the
        // cast fails.
        PGMigrate handler = (PGMigrate) Class.forName(handlerClass).newInstance();
        return direction.equals("upgrade") ? handler.upgrade(config) : handler.downgrade(config);
    }
}

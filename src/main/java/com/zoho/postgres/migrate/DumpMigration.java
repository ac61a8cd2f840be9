/*
 * Upgrades a PostgreSQL installation across major versions by dumping from the old binaries under
 * the backup location's pgsql_old directory and restoring with psql from the new installation.
 * doMajorUpgrade builds separate source and destination connection properties and prepares a
 * postgres-owned script directory. It then picks a DataMigrationHandler by the new major version,
 * loads it through the context class loader and runs it, recording start and end times on the
 * shared MigrationStatus. The handlers migrate roles, then schema, then table data (in one pass or
 * in batches of 100 tables), then constraints, indexes and privileges. Pre-data and post-data go
 * through an intermediate SQL file that is rewritten before restore; data and roles are piped
 * straight from the dump tool into psql.
 */
package com.zoho.postgres.migrate;

import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DumpMigration extends BundledPGMigration {

    private static final Logger LOGGER = Logger.getLogger(DumpMigration.class.getName());

    @Override
    protected MigrationResult doMajorUpgrade(MigrationConfig upgradeConfig) throws Exception {
        // Both property sets are clones, so the rewrites below never touch the config's own
        // properties; the source side is pointed at whatever is stored under new_url and new_port.
        Properties srcDbParams = (Properties) upgradeConfig.getSrcDbParams().clone();
        // Cloned before the url and Port overrides above take effect on it, so the destination
        // keeps the original url and Port values.
        Properties destDbParams = (Properties) srcDbParams.clone();
        srcDbParams.put("url", srcDbParams.getProperty("new_url"));
        srcDbParams.put("Port", srcDbParams.getProperty("new_port"));

        // When SSL is disabled, both JDBC urls are rewritten so neither connection requests it.
        if (upgradeConfig.isSSLDisabled()) {
            String destUrl = destDbParams.getProperty("url");
            destUrl = MigrationUtil.disableSSLInJDBCUrl(destUrl);
            destDbParams.put("url", destUrl);
            LOGGER.log(Level.INFO, "Disabling ssl in destination jdbc url");

            String srcUrl = srcDbParams.getProperty("url");
            srcUrl = MigrationUtil.disableSSLInJDBCUrl(srcUrl);
            srcDbParams.put("url", srcUrl);
            LOGGER.log(Level.INFO, "Disabling ssl in source jdbc url");
        }

        // Every dump and restore takes PGPASSWORD from the destination's superuser_pass, so that
        // one password must also work on the source server.
        destDbParams.put("superuser_pass", srcDbParams.getProperty("superuser_pass"));

        File scriptDir = new File(upgradeConfig.getBackupLocation() + File.separator + "_pgupgrade");
        if (!scriptDir.exists()) {
            // The mkdirs result is only logged; a failed create is not raised here and surfaces
            // later when pg_dump cannot write its file.
            LOGGER.log(Level.INFO, "Creating script directory :: {0}, status :: {1}",
                    new Object[]{scriptDir, scriptDir.mkdirs()});
        }
        MigrationUtil.changeOwnershipOfFile(scriptDir.getAbsolutePath(), "postgres", "postgres", true); // pg_dump writes here as postgres when root
        // Mode 700 leaves the dumped SQL readable only by the owner set just above.
        MigrationUtil.changePermissionOfFile(scriptDir.getAbsolutePath(), "700");

        MigrationStatus.getStatus().setStartTime(System.currentTimeMillis());
        String dataMigrationClass = getDataMigrationClass(upgradeConfig);
        if (dataMigrationClass == null || dataMigrationClass.isEmpty()) {
            throw new IllegalArgumentException("Data Migration Class cannot be null or empty");
        }
        // newInstance needs an accessible no-argument constructor on the chosen class; a wrong
        // name fails here with ClassNotFoundException or ClassCastException.
        DataMigrationHandler dataMigrationHandler = (DataMigrationHandler) Thread.currentThread().getContextClassLoader().loadClass(dataMigrationClass).newInstance();
        boolean execStatus = dataMigrationHandler.handleMigration(upgradeConfig, srcDbParams, destDbParams, scriptDir);
        MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());
        LOGGER.info("Total time taken for migration :: " + (MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime()) / 1000 + "sec");
        // The handlers shown either return true or throw, so a false result only comes from a
        // handler returned by an override of getDataMigrationClass.
        if (!execStatus) {
            throw new RuntimeException("PostgreSQL upgrade failed.");
        }
        return MigrationResult.SUCCESS;
    }

    /**
     * Chooses by new major version only, for example 16 or 14 gives PG14MigrationHandler and 13
     * gives DefaultMigrationHandler; subclasses may override to plug in their own handler.
     */
    protected String getDataMigrationClass(MigrationConfig migrationConfig) {
        if (migrationConfig.getNewVersion().getMajor() >= 14) {
            return PG14MigrationHandler.class.getName();
        }
        return DefaultMigrationHandler.class.getName();
    }

    /**
     * Rewrites references to the backup functions that were renamed in PostgreSQL 15 inside a
     * dumped SQL file, before that file is restored.
     */
    public static class HandlePrivileges implements BiConsumer<MigrationConfig, Path> {

        @Override
        public void accept(MigrationConfig migrationConfig, Path file) {
            // Runs only when the upgrade crosses 15, for example old 14 to new 16; an upgrade from
            // 15 to 16 or from 12 to 14 leaves the file untouched.
            if (migrationConfig.getNewVersion().getMajor() >= 15 && migrationConfig.getOldVersion().getMajor() < 15) {
                try {
                    // Each pattern matches the name up to and including the first closing
                    // parenthesis, so the whole argument list is consumed, for example
                    // "pg_catalog.pg_start_backup(label text, fast boolean)" becomes
                    // "pg_catalog.pg_backup_start".
                    Pattern startBackupPattern = Pattern.compile("pg_start_backup[^)]*\\)");
                    Pattern stopBackupPattern = Pattern.compile("pg_stop_backup[^)]*\\)");
                    // The whole file is read into memory as UTF-8 and written back in place.
                    String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);

                    LOGGER.log(Level.INFO, "Replacing backup functions");
                    content = startBackupPattern.matcher(content).replaceAll("pg_backup_start");
                    content = stopBackupPattern.matcher(content).replaceAll("pg_backup_stop");
                    Files.write(file, content.getBytes(StandardCharsets.UTF_8));

                } catch (IOException e) {
                    throw new RuntimeException("Error while updating PG Backup functions", e);
                }
            }
        }
    }

    /**
     * Contract for the pluggable migration strategy: migrate everything from the source to the
     * destination using scriptDir for intermediate files, returning false or throwing on failure.
     */
    protected interface DataMigrationHandler {
        boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception;
    }

    /**
     * Moves the whole database in one pass, or section by section with batched data when skip
     * tables are recorded in MigrationStatus.
     */
    static class DefaultMigrationHandler implements DataMigrationHandler {

        @Override
        public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            // Roles are restored first so that ownership and grants in the later sections can
            // refer to them.
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);

            List<String> skipTableList = MigrationStatus.getStatus().getSkipTables();
            List<String> tableList = MigrationStatus.getStatus().getTables();
            // With no skip tables, one ALL pass is made; ALL gets no section or data-only flags
            // from getDumpCommand and is piped straight into psql by migrateSection.
            if (skipTableList.isEmpty()) {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Migrating Database");
                migrateSection(migrationConfig, scriptDir, Section.ALL, srcDbParams, destDbParams, null, null, false, null);
            } else {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Migrating Schema");
                migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, false, null);
                // Example: 250 tables give ceil(2.5) = 3 batches of 100, 100 and 50 tables; an
                // empty list gives 0 batches and no data pass at all.
                int totalBatch = (int) Math.ceil(tableList.size() / 100.0);
                int runningBatch = 1;
                List<String> tableListBatch = new ArrayList<>(100);
                for (int i = 0; i < tableList.size(); i++) {
                    String tableName = tableList.get(i);
                    tableListBatch.add(tableName);
                    // A batch is flushed when it reaches 100 tables or when the last table is
                    // added, so a remainder smaller than 100 is still migrated.
                    if (tableListBatch.size() % 100 == 0 || i + 1 == tableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data ({0}/{1})", runningBatch, totalBatch);
                        migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, tableListBatch, null, false, null);
                        // The same list instance is reused; clearing is safe because
                        // migrateSection has already copied the names into the command it ran.
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Migrating Constraints and Indexes");
                migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, false, null);
            }
            dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);

            return true;
        }

        /**
         * On an old version of 10 or above, global roles are streamed from pg_dumpall into psql;
         * then pre-data is migrated for template1 and, with every table excluded, for the
         * configured database.
         */
        protected void dumpRolesAndPrivileges(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            String pgHome = migrationConfig.getDbHome().getAbsolutePath();
            String oldPgHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
            PGVersion oldVersion = migrationConfig.getOldVersion();
            if (oldVersion != null && oldVersion.getMajor() >= 10) { // Dumping global roles from postgres database if version is 10 or above
                LOGGER.log(Level.INFO, "Migrating user roles and privileges");
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating user roles and privileges");
                List<String> dumpAllCommand = getDumpAllCommand(oldPgHome, scriptDir, srcDbParams);
                List<String> restoreCommand = getRestoreCommand(pgHome, destDbParams, null, null);
                // The restore side's superuser password becomes PGPASSWORD for the whole pipe.
                String password = (String) destDbParams.get("superuser_pass");
                // The psql command is appended after the "|" token as separate elements, so when
                // the dump is wrapped in su the psql part stays outside that wrapper.
                dumpAllCommand.add("|");
                dumpAllCommand.addAll(restoreCommand);
                try {
                    execute(dumpAllCommand, password, true);
                } catch (MigrationFailureException e) {
                    throw new MigrationFailureException("Role Migration failed", e);
                }
            }
            migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, false, "template1");
            // Passing "*.*" as the exclude list adds "-T *.*", which excludes every table in every
            // schema, so only non-table pre-data objects of the configured database are migrated
            // here.
            migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, Arrays.asList("*.*"), false, null);
        }

        /**
         * Mirrors the pre-data step of dumpRolesAndPrivileges for post-data objects, again for
         * template1 and then for the configured database with all tables excluded.
         */
        protected void dumpPostDataPrivileges(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            LOGGER.log(Level.INFO, "Dumping post data privileges");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating user roles and privileges");
            migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, false, "template1");
            migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, Arrays.asList("*.*"), false, null);
        }

        /**
         * Builds a pg_dumpall call from the old binaries that dumps roles only (-r) and never
         * prompts (-w), relying on PGPASSWORD set by execute.
         */
        protected List<String> getDumpAllCommand(String oldPGHome, File scriptDir, Properties srcDbParams) {
            String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
            List<String> commandList = new ArrayList<>();

            commandList.add(MigrationUtil.encloseQuotes(oldPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_dumpall.exe" : "pg_dumpall")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(srcDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);
            commandList.add("-r");
            commandList.add("-w");

            // Tokens containing the old home path, the script directory or "*.*" are quoted inside
            // the su -c string.
            List<String> sudoCommand = getSudoCommand(commandList, scriptDir.toString(), oldPGHome, scriptDir.toString(), "*.*");
            if (sudoCommand != null) {
                return sudoCommand;
            }
            return commandList;
        }


        /**
         * Builds the pg_dump call for one section; the argument order keeps all options ahead of
         * the database name, which must be the last positional argument.
         */
        protected List<String> getDumpCommand(String oldPGHome, File scriptDir, Properties srcDbParams, List<String> tablesToInclude,
                                              List<String> tablesToExclude, Section section, boolean excludeCatalog, String database) {
            // Matches names containing at least one uppercase letter; those are wrapped in double
            // quotes so pg_dump keeps the case instead of folding to lowercase, for example
            // "Orders" is quoted and "orders" is passed bare.
            Pattern textPattern = Pattern.compile("^(?=.*[A-Z]).+$");
            String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
            List<String> commandList = new ArrayList<>();
            commandList.add(MigrationUtil.encloseQuotes(oldPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_dump.exe" : "pg_dump")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(srcDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);

            // DATA dumps data only (-a) with triggers disabled during restore; -x is added further
            // down so no privileges are dumped with the data.
            if(section == Section.DATA) {
                commandList.add("-a");
                commandList.add("--disable-triggers");
                commandList.add("--section=" +section.name().toLowerCase(Locale.ENGLISH));
            }

            if (tablesToInclude != null && !tablesToInclude.isEmpty()) {
                for(String tableName: tablesToInclude) {
                    commandList.add("-t");
                    // On Windows, for DATA sections or when running as root, the quotes are
                    // backslash-escaped because another layer parses the string before pg_dump
                    // sees it.
                    if(textPattern.matcher(tableName).matches()) {
                        if (OSCheckUtil.isWindows()) {
                            commandList.add("\\\"" + tableName + "\\\"");
                        } else {
                            if(section == Section.DATA || MigrationUtil.isCurrentUserLinuxRootUser()) { // su -c parses the quotes too
                                commandList.add("\\\"" + tableName + "\\\"");
                            } else {
                                commandList.add("\"" + tableName + "\"");
                            }
                        }
                    } else {
                        commandList.add(tableName);
                    }
                }
            }

            // Exclusions follow the same case and quoting rules as the -t inclusions above.
            if (!Objects.isNull(tablesToExclude) && !tablesToExclude.isEmpty()) {
                for(String tableName: tablesToExclude) {
                    commandList.add("-T");
                    if(textPattern.matcher(tableName).matches()) {
                        if (OSCheckUtil.isWindows()) {
                            commandList.add("\\\"" + tableName + "\\\"");
                        } else {
                            if(section == Section.DATA || MigrationUtil.isCurrentUserLinuxRootUser()) {
                                commandList.add("\\\"" + tableName + "\\\"");
                            } else {
                                commandList.add("\"" + tableName + "\"");
                            }
                        }
                    } else {
                        commandList.add(tableName);
                    }
                }
            }

            // Pre-data and post-data map to pg_dump's hyphenated section names, for example
            // PRE_DATA becomes --section=pre-data, and are written to a file rather than stdout.
            if (section == Section.PRE_DATA || section == Section.POST_DATA) {
                commandList.add("--section=" +section.name().replace("_", "-").toLowerCase(Locale.ENGLISH));
                if (excludeCatalog) {
                    commandList.add("-N");
                    commandList.add("pg_catalog");
                }
                commandList.add("-f");
                // The file name comes from the section's string form and must match the path
                // migrateSection builds, which restores and deletes it.
                commandList.add(MigrationUtil.encloseQuotes(scriptDir + File.separator + section + ".sql"));
            }
            if(section == Section.DATA) {
                commandList.add("-x");
            }

            commandList.add("-w");
            // An explicit database argument overrides DBName, which is how template1 is migrated.
            commandList.add(database == null ? srcDbParams.getProperty("DBName") : database);
            // When running as root on a non-Windows system, the finished command is rewritten to
            // run as postgres.
            List<String> sudoCommand = getSudoCommand(commandList, scriptDir.toString(), oldPGHome, scriptDir.toString(), "*.*");
            if (sudoCommand != null) {
                return sudoCommand;
            }
            return commandList;
        }

        /**
         * Builds the psql call from the new installation; with a file it runs that script via -f,
         * and without one psql reads SQL from its input, which is how the piped paths feed it.
         */
        protected List<String> getRestoreCommand(String newPGHome, Properties destDbParams, Path file, String database) {
            String hostAddress = getHostAddress((String) destDbParams.get("Server"));
            List<String> commandList = new ArrayList<>();
            commandList.add(MigrationUtil.encloseQuotes(newPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "psql.exe" : "psql")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(destDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);
            if (file != null) {
                commandList.add("-f");
                commandList.add(MigrationUtil.encloseQuotes(file.toString()));
            }

            commandList.add("-w");
            commandList.add(database == null ? destDbParams.getProperty("DBName") : database);
            return commandList;
        }

        /**
         * Returns null unless the process is root on a non-Windows system; otherwise it joins
         * every token into a single su postgres -m -c string, and -m keeps the environment so
         * PGPASSWORD reaches the child.
         */
        protected List<String> getSudoCommand(List<String> commandList, String scriptDir, String... valuesToEncode) {
            if (!OSCheckUtil.isWindows() && MigrationUtil.isCurrentUserLinuxRootUser()) {
                List<String> sudoCommand = new ArrayList<>();
                sudoCommand.add("su");
                sudoCommand.add("postgres");
                sudoCommand.add("-m");
                sudoCommand.add("-c");
                StringJoiner stringJoiner = new StringJoiner(" ");
                // The command starts by changing into scriptDir, the directory chowned to postgres
                // in doMajorUpgrade.
                stringJoiner.add("cd").add(MigrationUtil.encloseQuotes(scriptDir) + ";");
                commandList.forEach(val -> {
                    // A token is quoted when it contains any of the given values; an exact "*.*"
                    // gets plain double quotes so the shell passes it to pg_dump instead of
                    // expanding it as a glob.
                    if (Arrays.stream(valuesToEncode).anyMatch(val::contains)) {
                        if (val.equals("*.*") && !OSCheckUtil.isWindows()) {
                            stringJoiner.add("\"" + val + "\"");
                        } else {
                            stringJoiner.add(MigrationUtil.encloseQuotes(val));
                        }
                    } else {
                        stringJoiner.add(val);
                    }
                });
                sudoCommand.add(stringJoiner.toString());
                return sudoCommand;
            }
            return null;
        }

        /**
         * Runs a command with PGPASSWORD set, failing on a non-zero exit or when error markers
         * appear in its output.
         */
        protected void execute(List<String> commandList, String password, boolean writeToFile) throws MigrationFailureException {
            Properties envProps = new Properties();
            envProps.setProperty("PGPASSWORD", password);
            if (OSCheckUtil.isWindows()) {
                envProps.setProperty("PGCLIENTENCODING", "utf-8");
                // Setting the system property ignore.chcp skips the code-page probe entirely.
                if(!Boolean.getBoolean("ignore.chcp")) {
                    try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(Arrays.asList("chcp", "65001"))
                            .setEnvironmentProps(envProps)
                            .setInputStreamLogger(LOGGER)
                            .setErrorStreamLogger(LOGGER)
                            .setProcessLogger(LOGGER)
                            .writeToFile()
                            .build()) {
                        Process proc = processExecutor.execute();
                        LOGGER.log(Level.INFO, "Script Execution Status :: {0}", proc.waitFor());
                        // After chcp 65001 succeeds as a probe, "chcp 65001 &" is prepended to the
                        // caller's list, so the real command runs in the UTF-8 code page; the
                        // three inserts at index 0 go in reverse order to produce that sequence.
                        if (proc.exitValue() == 0) {
                            LOGGER.log(Level.INFO, "CHCP command execution is successful with exit code :: {0}", proc.exitValue());
                            commandList.add(0, "&");
                            commandList.add(0, "65001");
                            commandList.add(0, "chcp");
                        } else {
                            throw new MigrationFailureException("Script Execution Failed due to exit value");
                        }
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE, "Error while executing chcp command, Hence ignoring chcp command in command list", e);
                    }
                }
            }
            // errorFlag is handed to dump together with error markers and with messages to ignore,
            // such as "already exists"; if it is set, a zero exit code is still treated as
            // failure.
            AtomicBoolean errorFlag = new AtomicBoolean();
            List<String> errMsg = new ArrayList<>();
            errMsg.add(" ignored.");
            errMsg.add("error:");
            errMsg.add("fatal:");
            List<String> ignoreMsg = new ArrayList<>();
            ignoreMsg.add("owner of extension");
            ignoreMsg.add("already exists");

            ProcessExecutor.Builder builder = new ProcessExecutor.Builder(commandList)
                    .setEnvironmentProps(envProps)
                    .setInputStreamLogger(LOGGER)
                    .setErrorStreamLogger(LOGGER)
                    .setProcessLogger(LOGGER);
            // On Windows output is always routed through writeToFile; elsewhere only when the
            // caller requests it.
            if (OSCheckUtil.isWindows()) {
                builder = builder.writeToFile();
            }

            try {
                if (writeToFile) {
                    builder = builder.writeToFile();
                }
                // The output is consumed before waitFor, then the exit code is checked first and
                // the error flag second.
                try (ProcessExecutor processExecutor = builder.build()) {
                    Process proc = processExecutor.execute();
                    processExecutor.dump(errMsg, ignoreMsg, errorFlag);
                    LOGGER.log(Level.INFO, "Script Execution Status :: {0}", proc.waitFor());
                    if (proc.exitValue() == 0) {
                        if (errorFlag.get()) {
                            throw new MigrationFailureException("Script Execution Failed due to Error Messages while executing script");
                        }
                    } else {
                        throw new MigrationFailureException("Script Execution Failed due to exit value");
                    }
                }
            } catch (Throwable e) {
                throw new MigrationFailureException(e.getMessage(), e);
            }
        }

        /**
         * Migrates one section; sortedTableList and excludeTableList become -t and -T options, and
         * a null database means the configured DBName.
         */
        protected void migrateSection(MigrationConfig migrationConfig,
                                      File scriptDir,
                                      Section section,
                                      Properties srcDbParams,
                                      Properties destDbParams,
                                      List<String> sortedTableList,
                                      List<String> excludeTableList,
                                      boolean excludeCatalog,
                                      String database) throws Exception {
            // The section file is deleted before the dump and again in finally, so a stale file is
            // never restored and no dump is left on disk.
            Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
            if (dataFile.toFile().exists()) {
                DeleteUtil.delete(dataFile);
            }

            try {
                List<String> dumpCommand = getDumpCommand(migrationConfig.getBackupLocation() + File.separator + "pgsql_old",
                        scriptDir,
                        srcDbParams,
                        sortedTableList,
                        excludeTableList,
                        section,
                        excludeCatalog,
                        database);
                // Only pre-data and post-data hand psql a file; the other sections restore from
                // the pipe.
                List<String> restoreCommand = getRestoreCommand(migrationConfig.getDbHome().getAbsolutePath(),
                        destDbParams,
                        section == Section.PRE_DATA || section == Section.POST_DATA ? dataFile : null,
                        database);
                String password = (String) destDbParams.get("superuser_pass");
                // Pre-data and post-data are dumped to the file, rewritten, and then restored;
                // every other section is piped from pg_dump into psql with output written to file.
                if(section == Section.PRE_DATA || section == Section.POST_DATA) {
                    try {
                        execute(dumpCommand, password, false);
                    } catch (MigrationFailureException e) {
                        throw new MigrationFailureException("Dumping failed for " + section, e);
                    }
                    // The schema for search_path rewriting comes from extension.schema, defaulting
                    // to public.
                    String extensionSchema = destDbParams.getProperty("extension.schema", "public");
                    handleSearchPath(dataFile, extensionSchema);
                    // The built-in backup-function rewrite runs before the configured privilege
                    // handler; getPrivilegeHandler must not return null, since andThen rejects
                    // null.
                    BiConsumer<MigrationConfig, Path> handlePrivileges = new HandlePrivileges().andThen(migrationConfig.getPrivilegeHandler());
                    handlePrivileges.accept(migrationConfig, dataFile);
                    try {
                        execute(restoreCommand, password, false);
                    } catch (MigrationFailureException e) {
                        throw new MigrationFailureException("Restoration failed for " + section, e);
                    }
                } else {
                    dumpCommand.add("|");
                    dumpCommand.addAll(restoreCommand);
                    try {
                        execute(dumpCommand, password, true);
                    } catch (MigrationFailureException e) {
                        throw new MigrationFailureException("Migration failed for " + section, e);
                    }
                }
            } finally {
                if (dataFile.toFile().exists()) {
                    DeleteUtil.delete(dataFile);
                }
            }
        }

        /**
         * Only the literal name "localhost" is resolved to a numeric address; any other value,
         * including null, is returned unchanged, and a resolution failure is logged and also falls
         * back to the name.
         */
        protected String getHostAddress(String hostName) {
            if (hostName != null && hostName.equals("localhost")) {
                try {
                    return InetAddress.getByName(hostName).getHostAddress();
                } catch (UnknownHostException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            return hostName;
        }

        /**
         * No-op hook here; PG14MigrationHandler overrides it to rewrite the dumped search_path.
         */
        protected void handleSearchPath(Path dataFile, String extensionSchema) throws IOException {
        }
    }

    /**
     * Always migrates schema, data and post-data as separate passes with excludeCatalog set, which
     * adds -N pg_catalog to the pre-data and post-data dumps.
     */
    protected static class PG14MigrationHandler extends DefaultMigrationHandler {

        @Override
        public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);

            List<String> skipTableList = MigrationStatus.getStatus().getSkipTables();
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Migrating Schema");
            migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, true, null);
            // Unlike the default handler, a null skip list is accepted here and treated as empty.
            if (skipTableList == null || skipTableList.isEmpty()) {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Migrating Data for all tables");
                // With no skip tables, a single DATA pass without -t dumps every table;
                // excludeCatalog has no effect on DATA commands.
                migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, null, null, true, null);
            } else {
                List<String> tableList = MigrationStatus.getStatus().getTables();
                // Batching works as in the default handler, for example 101 tables give 2 batches
                // of 100 and 1.
                int totalBatch = (int) Math.ceil(tableList.size() / 100.0);
                int runningBatch = 1;
                List<String> tableListBatch = new ArrayList<>(100);
                for (int i = 0; i < tableList.size(); i++) {
                    String tableName = tableList.get(i);
                    tableListBatch.add(tableName);
                    if (tableListBatch.size() % 100 == 0 || i + 1 == tableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data ({0}/{1})", runningBatch, totalBatch);
                        migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, tableListBatch, null, true, null);
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }
            }
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Migrating Constraints and Indexes");
            migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, true, null);
            dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);

            return true;
        }

        @Override
        protected void handleSearchPath(Path dataFile, String extensionSchema) throws IOException {
            String content = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
            content = content.replace("SELECT pg_catalog.set_config('search_path', '', false);", "SELECT pg_catalog.set_config('search_path', '\"" + extensionSchema + "\"', false);");
            Files.write(dataFile, content.getBytes(StandardCharsets.UTF_8));
        }
    }
}

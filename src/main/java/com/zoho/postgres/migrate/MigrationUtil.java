/*
 * Helpers for migrating a bundled PostgreSQL installation. They run external tools (postgres -V,
 * chmod, chown, id, stat, pg_ctl, and the initPgsql and change_datadir_perm scripts) through
 * ProcessExecutor or ProcessBuilder, compare parsed versions, read pg_hba.conf to pick a password
 * hashing algorithm, and rewrite JDBC URLs. For passwords, validateAndChangePassword finds a
 * working password with getMatchingDBPassword, then uses getExistingConfFileRecords and
 * getAlgorithm to build an ALTER ROLE statement. startDB and stopDB both go through
 * executePgCtlUtility, which runs pg_ctl as the data directory owner via su when the process is
 * root on a non-Windows system. Every member is static; the only shared state is the logger and
 * the pg_hba.conf record pattern.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.mfw.Starter;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.tools.postgres.PgAlgorithm;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());
    /**
     * Only lines whose very first character is this one are skipped as comments; an indented
     * comment line is still handed to the record parser.
     */
    private static final String COMMENT_CHAR = "#";
    // <type><keyword><address><method> - Pattern to read pg_Hba.conf file content
    // eg. host all all 0.0.0 scram-sha-256
    // Accepts tab and space through \s(white space)
    private static final String CONF_RECORD_PATTERN = "(\\w+)\\s*(\\w+)\\s*(\\w+)\\s*(\\p{Graph}+)\\s*([a-zA-Z0-9_-]+)";

    /**
     * Runs the bundled postgres binary with -V and returns the first line it prints, unparsed. If
     * the binary is absent it returns an empty string without launching anything, so callers must
     * treat empty as not installed. Any failure while running or reading, including an interrupted
     * wait, is rethrown wrapped in IOException.
     */
    public static String getPostgresVersion(String pgHome) throws IOException {
        List<String> commandList = new ArrayList<>();
        // The .exe suffix is only added on Windows, so the same pgHome/bin/postgres layout is
        // looked up on every platform.
        Path postgresPath = Paths.get(pgHome, "bin", "postgres" + (OSCheckUtil.isWindows() ? ".exe" : ""));
        if (!Files.exists(postgresPath)) {
            return "";
        }
        commandList.add(encloseQuotes(postgresPath.toString()));
        commandList.add("-V");

        try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList).setProcessLogger(LOGGER).build()) {
            Process postgresProcess = processExecutor.execute();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(postgresProcess.getInputStream()))) {
                // The line is read before waitFor is called; null comes back if the process prints
                // nothing.
                String version = br.readLine();
                int waitFor = postgresProcess.waitFor();
                LOGGER.log(Level.FINE, "postgresProcess waitFor :: {0}", waitFor);
                LOGGER.log(Level.INFO, version);
                return version;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Classifies moving from oldPG to newPG. MAJOR means the major number rises; MINOR means major
     * is equal and minor or maintenance rises; SAME means the compared parts match; LOWER means
     * newPG is older. INVALID is returned when either side is null or newPG's major is below 10.
     * Example: new 14.5 against old 14.2 gives MINOR, and new 13.9 against old 14.2 gives LOWER.
     */
    public static PGVersion.DiffType getVersionDiffTypeForUpgrade(PGVersion newPG, PGVersion oldPG) {
        if (newPG == null || oldPG == null) {
            return PGVersion.DiffType.INVALID;
        } else {
            if (newPG.major < 10) {
                return PGVersion.DiffType.INVALID; // No Need to handle
            } else if (newPG.major > oldPG.major) {
                return PGVersion.DiffType.MAJOR;
            } else if (newPG.major == oldPG.major) {
                if (newPG.minor > oldPG.minor) {
                    return PGVersion.DiffType.MINOR;
                } else if (newPG.minor == oldPG.minor) {
                    // A maintenance of -1 on both sides counts as SAME outright; when only one
                    // side is -1, the plain numeric comparisons below decide.
                    if (newPG.maintenance == -1 && oldPG.maintenance == -1) {
                        return PGVersion.DiffType.SAME;
                    } else if (newPG.maintenance > oldPG.maintenance) {
                        return PGVersion.DiffType.MINOR;
                    } else if (newPG.maintenance == oldPG.maintenance) {
                        return PGVersion.DiffType.SAME;
                    } else {
                        return PGVersion.DiffType.LOWER;
                    }
                } else {
                    return PGVersion.DiffType.LOWER;
                }
            } else {
                return PGVersion.DiffType.LOWER;
            }
        }
    }

    /**
     * Mirror of the upgrade check for moving to an older release. MAJOR means newPG's major is
     * lower; MINOR means major is equal and minor or maintenance is lower; SAME means they match;
     * LOWER means newPG is actually newer. INVALID is returned for null inputs or when newPG is
     * 0.0. Example: new 12.3 against old 14.1 gives MAJOR, and new 14.3 against old 14.1 gives
     * LOWER.
     */
    public static PGVersion.DiffType getVersionDiffTypeForDowngrade(PGVersion newPG, PGVersion oldPG) {
        if (newPG == null || oldPG == null) {
            return PGVersion.DiffType.INVALID;
        } else {
            if (newPG.major == 0 && newPG.minor == 0) {
                return PGVersion.DiffType.INVALID; // No Need to handle
            } else if (newPG.major <  oldPG.major) {
                return PGVersion.DiffType.MAJOR;
            } else if (newPG.major == oldPG.major) {
                if (newPG.minor < oldPG.minor) {
                    return PGVersion.DiffType.MINOR;
                } else if (newPG.minor == oldPG.minor) {
                    if (newPG.maintenance == -1 && oldPG.maintenance == -1) {
                        return PGVersion.DiffType.SAME;
                    } else if (newPG.maintenance < oldPG.maintenance) {
                        return PGVersion.DiffType.MINOR;
                    } else if (newPG.maintenance == oldPG.maintenance) {
                        return PGVersion.DiffType.SAME;
                    } else {
                        return PGVersion.DiffType.LOWER;
                    }
                } else {
                    return PGVersion.DiffType.LOWER;
                }
            } else {
                return PGVersion.DiffType.LOWER;
            }
        }
    }

    /**
     * Applies chmod recursively by default.
     */
    public static void changePermissionOfFile(String filePath, String permission) throws IOException {
        changePermissionOfFile(filePath, permission, true);
    }

    /**
     * Runs chmod, with -R when requested, on non-Windows systems and does nothing on Windows. Only
     * a launch failure or an interrupted wait surfaces, wrapped in IOException; chmod's own exit
     * code is not inspected.
     */
    public static void changePermissionOfFile(String filePath, String permission, boolean applyRecursively) throws IOException {
        if (!OSCheckUtil.isWindows()) {
            List<String> commandList = new ArrayList<>();
            commandList.add("chmod");
            if (applyRecursively) {
                commandList.add("-R");
            }
            commandList.add(permission);
            commandList.add(encloseQuotes(filePath));
            try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList)
                    .writeToFile()
                    .setInputStreamLogger(LOGGER)
                    .setErrorStreamLogger(LOGGER)
                    .setProcessLogger(LOGGER)
                    .build()) {

                Process proc = processExecutor.execute();
                // execute may yield no process, in which case nothing is dumped or awaited.
                if (proc != null) {
                    processExecutor.dump(null, null, null);
                    proc.waitFor();
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Runs chown only on a non-Windows system while running as root, where root is decided by
     * spawning id -u; in every other case it returns without doing anything. Owner and group are
     * joined as owner:group, so postgres and postgres give postgres:postgres.
     */
    public static void changeOwnershipOfFile(String filePath, String owner, String group, boolean applyRecursively) throws IOException {
        if (!OSCheckUtil.isWindows() && isCurrentUserLinuxRootUser()) {
            List<String> commandList = new ArrayList<>();
            commandList.add("chown");
            if (applyRecursively) {
                commandList.add("-R");
            }
            commandList.add(owner+':'+group);
            commandList.add(encloseQuotes(filePath));
            try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList)
                    .writeToFile()
                    .setInputStreamLogger(LOGGER)
                    .setErrorStreamLogger(LOGGER)
                    .setProcessLogger(LOGGER)
                    .build()) {

                Process proc = processExecutor.execute();
                if (proc != null) {
                    processExecutor.dump(null, null, null);
                    proc.waitFor();
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Sets the setgid bit on the given path with chmod g+s, non-recursively; nothing happens on
     * Windows.
     */
    public static void setGidForFile(String filePath) throws IOException {
        if (!OSCheckUtil.isWindows()) {
            List<String> commandList = new ArrayList<>();
            commandList.add("chmod");
            commandList.add("g+s");
            commandList.add(encloseQuotes(filePath));
            try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList)
                    .writeToFile()
                    .setInputStreamLogger(LOGGER)
                    .setErrorStreamLogger(LOGGER)
                    .setProcessLogger(LOGGER)
                    .build()) {

                Process proc = processExecutor.execute();
                if (proc != null) {
                    processExecutor.dump(null, null, null);
                    proc.waitFor();
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Wraps the value in double quotes only on Windows; other systems get the input unchanged. A
     * value that already starts or ends with a quote is returned as is, so quoting twice never
     * doubles the quotes.
     */
    public static String encloseQuotes(String input) {
        if (!OSCheckUtil.isWindows()) {
            return input;
        }
        if (input.startsWith("\"") || input.endsWith("\"")) {
            return input;
        }

        return "\"" + input + "\"";
    }

    /**
     * Runs serverHome/bin/initPgsql (.bat on Windows, .sh elsewhere) after setting mode 755 on
     * dbHome and on the script. With a password, the existing data directory is deleted first, and
     * the password, then the algorithm if given, become script arguments. Without one, an existing
     * data directory is required. A non-zero exit code raises an Exception carrying that code.
     */
    public static void executeInitPgsqlScript(String serverHome, String dbHome, String superUserPassword,
                                              String algorithm) throws Exception{
        LOGGER.log(Level.INFO, "Going to chanege DB Home permission manually before initializing data directory or resetting permission");
        changePermissionOfFile(dbHome, "755");
        List<String> commandList = new ArrayList<>();
        String initPgsql = Paths.get(serverHome, "bin", "initPgsql" + (OSCheckUtil.isWindows() ? ".bat" : ".sh")).toString();
        changePermissionOfFile(initPgsql, "755");

        commandList.add(encloseQuotes(initPgsql));
        // With no password the script can only work on an existing data directory, so a missing
        // dbHome/data combined with a null password fails before anything runs.
        if(!Paths.get(dbHome, "data").toFile().exists() && superUserPassword==null){
            // Data directory doesn't exists and superuserPass value not set by user
            throw new IOException("Data directory doesn't exists in given "
                    + "PostgreSQL setup. Hence initPgsql cannot be executed without password.");
        }

        List<String> sensitiveData = new ArrayList<>(1);

        if (superUserPassword != null) {
            // The quoted form is both what is passed to the script and what is masked in the logs.
            if (superUserPassword.contains(" ")) {
                superUserPassword = "\"" + superUserPassword + "\"";
            }
            commandList.add(superUserPassword);
            // Recorded so the process logging masks this value.
            sensitiveData.add(superUserPassword);

            LOGGER.info("Deleting postgres data directory, to init new postgres data directory with super user password");
            // delete postgres data folder for setting the given superuser password to the initPgsql
            try {
                // A failed delete is only logged, so the script still runs over whatever remains
                // of the old directory.
                DeleteUtil.delete(Paths.get(dbHome, "data"));
            } catch (UncheckedIOException exception) {
                LOGGER.log(Level.WARNING, "Exception occurred while deleting data directory", exception);
            }

            // The algorithm is only passed together with a password; with a null password it is
            // ignored.
            if (algorithm != null) {
                commandList.add(algorithm);
            }
        }


        try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList)
                .setInputStreamLogger(LOGGER)
                .setErrorStreamLogger(LOGGER)
                .setProcessLogger(LOGGER)
                .setValuesToMask(superUserPassword != null ? sensitiveData : Collections.emptyList())
                .writeToFile().build()) {

            Process initPgsqlProcess = processExecutor.execute();
            processExecutor.dump(null, null, null);
            initPgsqlProcess.waitFor();
            // exitValue is read only after waitFor has returned, so it is always available here.
            if (initPgsqlProcess.exitValue() != 0) {
                LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: {0}", initPgsqlProcess.exitValue());
                throw new Exception("InitPgsqlScript exited with value :: " + initPgsqlProcess.exitValue());
            }

        }
    }

    /**
     * Built-in candidates that validateAndChangePassword tries after the configured superuser
     * password. A fresh array is returned on each call, so a caller changing it cannot affect
     * later calls.
     */
    public static String[] getDefaultPostgresPasswords() {
        return new String[]{"postgres", "Stonebraker"};
    }

    /**
     * Makes the postgres role's password equal to superuser_pass. It loads the JDBC driver, finds
     * which candidate currently logs in to template1, and if that is not superuser_pass, connects
     * with it and runs ALTER ROLE with superuser_pass encoded for SCRAM or MD5 as chosen from
     * dbHome's pg_hba.conf. Any exception is logged at SEVERE and rethrown unchanged.
     */
    protected static void validateAndChangePassword(Properties dbParams, MigrationConfig migrationConfig) throws Exception {

        try {
            LOGGER.log(Level.INFO, "Going to validate and change password for superuser");
            Class.forName(dbParams.getProperty("drivername"));
            String superUserPassword = dbParams.getProperty("superuser_pass");

            LOGGER.log(Level.INFO, "URL :: {0}", dbParams.getProperty("url"));
            String[] passwords = MigrationUtil.getDefaultPostgresPasswords();
            String url = dbParams.getProperty("url");
            String dbName = dbParams.getProperty("DBName");
            url = url.replace(dbName, "template1"); // Always connect with template1 DB to find password
            // Candidates are tried in order: superuser_pass, the two defaults, then the decrypted
            // password property. The first one that connects wins, and IllegalArgumentException is
            // thrown if none does.
            String passwordInDB = getMatchingDBPassword("postgres", url, superUserPassword, passwords[0], passwords[1],
                    CryptoUtil.decrypt(dbParams.getProperty("password")));


            // When superuser_pass is already the working password, nothing is changed.
            if(!superUserPassword.equals(passwordInDB)) {

                try (Connection connection = DriverManager.getConnection(url, "postgres", passwordInDB);
                     Statement statement = connection.createStatement()) {

                    // Any md5 record in pg_hba.conf forces an MD5 value; otherwise a SCRAM value
                    // is built.
                    String algorithm = getAlgorithm(getExistingConfFileRecords(migrationConfig.getDbHome()));
                    // The value is produced by PgAlgorithm rather than inserted as the literal
                    // superuser_pass; for MD5 the role name postgres is part of its input.
                    String queryToUpdatePassword = "ALTER ROLE postgres PASSWORD '" +
                            (algorithm.equals("scram-sha-256") ?// scram-sha-256 : md5
                                    PgAlgorithm.getScramPassword(superUserPassword) :
                                    PgAlgorithm.getMD5Password("postgres", superUserPassword)) + "'";
                    LOGGER.log(Level.WARNING, "Going to set actual password to the bundled data directory.");
                    statement.execute(queryToUpdatePassword);
                    LOGGER.log(Level.INFO, "Password changed successfully.");

                }
            } else {
                LOGGER.log(Level.INFO, "Password change is not required. Actual and expected passwords are same.");
            }

        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }

    }

    /**
     * Returns the first non-null password that opens a connection for username at url, skipping
     * nulls so unset candidates cost no login attempt. Each try opens and closes a real
     * connection. IllegalArgumentException is thrown when no candidate works, including when every
     * candidate is null or none is given.
     */
    public static String getMatchingDBPassword(String username, String url, String... passwords) {
        for (String password : passwords) {
            if (password != null && isPassword(username, password, url)) {
                return password;
            }
        }

        throw new IllegalArgumentException("Super user password cannot be found");
    }

    /**
     * Any successful connection counts as a match and any SQLException as a mismatch, so a server
     * that is down or unreachable also reads as a wrong password. Only the message is logged at
     * INFO; the stack trace is logged at FINE.
     */
    protected static boolean isPassword(String username, String password, String url) {
        try {
            try (Connection conn = DriverManager.getConnection(url, username, password)) {
                return true;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, "Exception occurred while validating password :: {0}", e.getMessage());
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
        return false;
    }


    /**
     * Root is detected by id -u printing 0. If the command fails, getUserID yields -1, which
     * counts as non-root.
     */
    public static boolean isCurrentUserLinuxRootUser() {
        String currentUserID = getUserID();
        LOGGER.log(Level.FINE, "currentuser :: {0}", currentUserID);
        return currentUserID.trim().equals("0");
    }

    /**
     * Runs id -u directly through ProcessBuilder and returns its first output line, or -1 on any
     * exception. The process is destroyed in the finally block on both paths.
     */
    private static String getUserID() {
        List<String> commandToBeExecuted = new ArrayList<>();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-u");
        ProcessBuilder processBuilder = new ProcessBuilder(commandToBeExecuted);
        Process process = null;
        try {
            process = processBuilder.start();
            // The output line is read before waitFor is called.
            String id = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            process.waitFor();
            return id;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }finally {
            if(process != null) {
                process.destroy();
            }
        }
        return "-1";

    }

    /**
     * Waits one second between attempts.
     */
    public static boolean moveDirectoryWithRetry(File source, File destination, int count) {
        return moveDirectoryWithRetry(source, destination, count, 1);
    }

    /**
     * Calls FileUtils.moveDirectoryWithRetry up to count times, sleeping sleepTimeInSeconds after
     * each failed attempt, including the last, and returns whether any attempt succeeded. A count
     * of zero or less makes no attempt and returns false. With count 3 and 2 seconds, three
     * failures cost six seconds of waiting.
     */
    public static boolean moveDirectoryWithRetry(File source, File destination, int count, int sleepTimeInSeconds) {
        boolean status = false;
        for (int i = 0; i < count; i++) {
            status = FileUtils.moveDirectoryWithRetry(source, destination);
            if (status) {
                break;
            } else {
                try {
                    // The multiplication is done in long, so large second values do not overflow
                    // int.
                    Thread.sleep(sleepTimeInSeconds*1000L);
                } catch (InterruptedException e) {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }

        return status;
    }

    /**
     * Runs the change_datadir_perm script on dataDirPath after setting the script to mode 755. A
     * missing script throws MigrationFailureException before anything runs. Any failure while
     * running it is wrapped in IOException; the script's exit code is not inspected.
     */
    public static void resetDataDirectoryPermission(String serverHome, String dataDirPath) throws IOException, InterruptedException, MigrationFailureException {
        // change permission of data folder
        List<String> commandList = new ArrayList<>();
        // The path comes back already quoted on Windows, so the encloseQuotes call below leaves it
        // unchanged.
        String changeDataDir = getChangeDirScriptPath(serverHome);
        commandList.add(encloseQuotes(changeDataDir));
        commandList.add(encloseQuotes(dataDirPath));
        changePermissionOfFile(changeDataDir, "755");
        try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList)
                .writeToFile()
                .setInputStreamLogger(LOGGER)
                .setErrorStreamLogger(LOGGER)
                .setProcessLogger(LOGGER)
                .build()) {

            Process proc = processExecutor.execute();
            processExecutor.dump(null, null, null);
            proc.waitFor();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the quoted path of serverHome/tools/postgres/bin/change_datadir_perm, ending in .bat
     * on Windows and .sh elsewhere, and throws when that file does not exist.
     */
    protected static String getChangeDirScriptPath(String serverHome) throws MigrationFailureException {
        Path path = Paths.get(serverHome, "tools", "postgres", "bin", "change_datadir_perm" + (OSCheckUtil.isWindows() ? ".bat" : ".sh"));
        if (!path.toFile().exists()) {
            throw new MigrationFailureException("Change permission script not found");
        }

        return encloseQuotes(path.toString());
    }

    /**
     * Returns a clone in which every key containing password or superuser_pass has its value
     * replaced with asterisks; the source Properties is not modified. Matching is by substring, so
     * a key such as db_password is masked too.
     */
    public static Properties maskSensitiveProperties(Properties srcDbParams) {
        Properties maskedProperties = (Properties) srcDbParams.clone();

        String[] sensitiveParams = { "password", "superuser_pass" };
        // Setting values while iterating keySet is allowed here because only existing keys are
        // updated, so the key set never changes.
        Arrays.stream(sensitiveParams).forEach(param -> {
            maskedProperties.keySet().forEach(key -> {
                if (String.valueOf(key).contains(param)) {
                    maskedProperties.setProperty(String.valueOf(key), "**********");
                }
            });
        });

        return maskedProperties;
    }

    /**
     * Reads dbHome/data/pg_hba.conf line by line, skipping blank lines and lines that start with
     * #, and parses each remaining line into a Properties keyed by HBAFields. A missing file
     * surfaces as an IOException from the reader.
     */
    public static List<Properties> getExistingConfFileRecords(File dbHome) throws IOException {

        List<Properties> existingRecords = new ArrayList<>();
        try (BufferedReader buff = new BufferedReader(new FileReader(Paths
                .get(dbHome.getPath(),"data", "pg_hba.conf").toFile()))) {
            String line;
            while ((line = buff.readLine()) !=null) {
                if (line.startsWith(COMMENT_CHAR) || line.trim().equals("")) {
                    continue;
                }
                Properties record = parseHbaRecord(line);
                existingRecords.add(record);
            }

        }
        return existingRecords;
    }



    private static Properties parseHbaRecord(String line) {
        Properties record = new Properties();
        try (Scanner scanner = new Scanner(line)) {

            String findInLine = scanner.findInLine(CONF_RECORD_PATTERN);
            StringTokenizer token = new StringTokenizer(findInLine, " \t", false); // Tokenizing a string value to get the words and Auth method details
            int index = 0;
            PostgresConfUtil.HBAFields[] values = PostgresConfUtil.HBAFields.values();
            while (token.hasMoreTokens()) {
                String tokStr = token.nextToken();
                record.put(values[index], tokStr);
                index++;
            }

            // local records will have only 4 fields
            if (record.get(PostgresConfUtil.HBAFields.AUTH_MODE) == null) {
                // The fourth token is moved from ADDRESS to AUTH_MODE, and ADDRESS becomes the
                // empty string.
                record.put(PostgresConfUtil.HBAFields.AUTH_MODE, record.get(PostgresConfUtil.HBAFields.ADDRESS));
                record.put(PostgresConfUtil.HBAFields.ADDRESS, "");
            }
        }

        return record;
    }

    /**
     * Returns md5 if the AUTH_MODE of any record is exactly md5, and scram-sha-256 otherwise,
     * including for an empty list. Records using scram-sha-256 and trust give scram-sha-256;
     * adding one md5 line changes the result to md5.
     */
    public static String getAlgorithm(List<Properties> props) {

        List<Properties> records = new ArrayList<>();

        for(Properties temp : props) {
            if (temp.get(PostgresConfUtil.HBAFields.AUTH_MODE).equals("md5")){
                records.add((Properties) temp.clone());
            }
        }
        if(records.isEmpty()){
            return "scram-sha-256";
        }

        return "md5";
    }

    /**
     * Starts the server with pg_ctl start on the port taken from url, and passes the process
     * output to the DB initializer together with the bind errors listed below. IOException is
     * thrown if the error flag ends up set or if isServerStarted reports the server is not up for
     * the configured username. The pg_ctl process is destroyed in the finally block whatever the
     * outcome.
     */
    public static void startDB(DBAdapter dbAdapter, String dbHome, String url)
            throws IOException {
        LOGGER.log(Level.INFO, "Attempting to start database at {0}", dbHome);

        Process startDBProcess = null;

        try {
            // splitConnectionURL must return Server as a String and Port as an Integer; any other
            // types fail at the casts.
            Map properties = dbAdapter.splitConnectionURL(url);
            String host = (String) properties.get("Server");
            Integer port = (Integer) properties.get("Port");
            startDBProcess = executePgCtlUtility(dbHome, port, "start");
            AtomicBoolean pgctlErrorFlag = new AtomicBoolean(false);
            List<String> errMsgList = new ArrayList<>();
            // These texts and the flag go to the initializer's dump, and the flag is checked once
            // pg_ctl has exited.
            errMsgList.add("address already in use");
            errMsgList.add("could not create any tcp/ip sockets");
            dbAdapter.getDBInitializer().dump(startDBProcess, LOGGER, errMsgList, pgctlErrorFlag);
            try {
                LOGGER.info("StartDB process exit code :: " + startDBProcess.waitFor());
            } catch (InterruptedException e) {
                LOGGER.severe("Exception occurred while executing the pg_ctl utility.");
            }
            if (pgctlErrorFlag.get()) {
                LOGGER.log(Level.INFO, "Error Flag Status :: {0}", pgctlErrorFlag.get());
                throw new IOException("Trying to start PostgresSQL server failed");
            }
            // The cast requires the adapter's initializer to be a DefaultPostgresDBInitializer.
            if (!((DefaultPostgresDBInitializer) dbAdapter.
                    getDBInitializer()).isServerStarted(port, host, dbAdapter.getDBProps().getProperty("username"))) {
                throw new IOException("Trying to start PostgresSQL server failed");
            }
        } finally {
            if (startDBProcess != null) {
                startDBProcess.destroy();
            }
        }
        LOGGER.log(Level.INFO, "Database Started from {0}", dbHome);
    }

    /**
     * Stops the server with pg_ctl stop in fast mode. Unlike startDB, a set error flag is only
     * logged, and the outcome rests on isServerStopped. IOException is thrown only if the server
     * still appears to be up.
     */
    public static void stopDB(DBAdapter dbAdapter, String dbHome, String url)
            throws IOException {

        LOGGER.log(Level.INFO, "Attempting to stop database at {0}", dbHome);

        Process stopDBProcess = null;

        try {
            Map properties = dbAdapter.splitConnectionURL(url);
            String host = (String) properties.get("Server");
            Integer port = (Integer) properties.get("Port");
            stopDBProcess = executePgCtlUtility(dbHome, port, "stop");
            AtomicBoolean pgctlErrorFlag = new AtomicBoolean(false);
            List<String> errMsgList = new ArrayList<>();
            errMsgList.add("server does not shut down");
            dbAdapter.getDBInitializer().dump(stopDBProcess, LOGGER, errMsgList, pgctlErrorFlag);

            try {
                LOGGER.info("StopDB process exit code :: " + stopDBProcess.waitFor());
            } catch (InterruptedException e) {
                LOGGER.severe("Exception occurred while executing the pg_ctl utility.");
            }
            if (pgctlErrorFlag.get()) {
                LOGGER.log(Level.INFO, "Error Flag Status :: {0}", pgctlErrorFlag.get());
            }
            if (!((DefaultPostgresDBInitializer) dbAdapter.
                    getDBInitializer()).isServerStopped(port, host, dbAdapter.getDBProps().getProperty("username"))) {
                throw new IOException("Trying to stop PostgresSQL server failed");
            }
        } finally {
            if (stopDBProcess != null) {
                stopDBProcess.destroy();
            }
        }
        LOGGER.log(Level.INFO, "Database Stopped at {0}", dbHome);
    }

    /**
     * Builds and launches a pg_ctl command for dbHome's data directory and returns the running
     * process without waiting for it. start and stop get -w, -D with the data directory, and -o
     * with the port, for example -o "-p5433"; stop also gets -s -m fast. status and reload get
     * only the operation and -D. Any other operation gets the -w, -D and -o options but no
     * operation word.
     */
    private static Process executePgCtlUtility(String dbHome, int port, String operation)
            throws IOException {

        List<String> commandList = new ArrayList<>();

        if (dbHome != null && !dbHome.isEmpty()) {
            // Forward slashes are converted to the platform separator before paths are joined and
            // canonicalized.
            dbHome = dbHome.replace("/", File.separator);
            String pgctlPath = String.join(File.separator, dbHome, "bin", OSCheckUtil.isWindows() ? "pg_ctl.exe" : "pg_ctl");
            String dataDirectory = new File(String.join(File.separator, dbHome, "data")).getCanonicalPath();
            File pg_ctl = new File(pgctlPath);
            // A missing pg_ctl binary is reported before any process is launched.
            if (!pg_ctl.exists()) {
                LOGGER.log(Level.INFO, "pg_ctl path :: {0}", pgctlPath);
                String errMsg = pgctlPath + " file does not exist. Please check whether the AntiVirus software has quarantined the file.";
                throw new IOException(errMsg);
            }
            commandList.add(pg_ctl.getCanonicalPath());

            if (!operation.equals("status") && !operation.equals("reload")) {
                commandList.add("-w");
                commandList.add("-D");
                commandList.add(dataDirectory);
                commandList.add("-o");
                // The port reaches the server through -o as a postgres option, wrapped in literal
                // double quotes.
                commandList.add("\"-p" + port + "\"");

                if ("start".equals(operation)) {
                    commandList.add(operation);
                } else if ("stop".equals(operation)) {
                    commandList.add(operation);
                    commandList.add("-s");
                    commandList.add("-m");
                    commandList.add("fast");
                }
            } else { // a port wont be required to check the db status or reload the DB
                commandList.add(operation);
                commandList.add("-D");
                commandList.add(dataDirectory);
            }

            File extLibDir = new File(dbHome + File.separator + "extlib");
            // PostgreSQL refuses to run under root, so as root the command runs as the data
            // directory's owner through su - owner -c, with every argument joined into a single
            // command string for the shell.
            if (!OSCheckUtil.isWindows() && isCurrentUserLinuxRootUser()) {

                List<String> suCommandList = new ArrayList<>();
                suCommandList.add("su");
                suCommandList.add("-");
                suCommandList.add(getDataDirectoryOwnerName(dataDirectory));
                suCommandList.add("-c");
                StringBuilder commandText = new StringBuilder();
                for (String arg : commandList) {
                    arg = arg.replaceAll("\"", "\\\"");
                    commandText.append(arg).append(" ");
                }

                // In the su case LD_LIBRARY_PATH is set inline at the front of the command string,
                // such as LD_LIBRARY_PATH=/lib:/opt/db/extlib:$LD_LIBRARY_PATH pg_ctl ..., so the
                // shell expands the inherited value.
                if (!OSCheckUtil.isWindows() && extLibDir.exists()) {
                    String ldLibPath = String.join("", "/lib:", extLibDir.getCanonicalPath(), ":$LD_LIBRARY_PATH");
                    ldLibPath = "LD_LIBRARY_PATH=" + ldLibPath + " ";
                    suCommandList.add(ldLibPath + commandText);
                } else {
                    suCommandList.add(commandText.toString());
                }

                return executeCommand(suCommandList, null);
            } else {
                // Without su, the variables go into the child's environment map instead of the
                // command text.
                Properties envProp = new Properties();
                if (!OSCheckUtil.isWindows() && extLibDir.exists()) {
                    String ldLibPath = String.join("", "/lib:", extLibDir.getCanonicalPath(), ":$LD_LIBRARY_PATH");
                    envProp.put("LD_LIBRARY_PATH", ldLibPath);
                }

                // OPENSSL_CONF is taken from the JVM system property, not the environment, and
                // only forwarded when non-empty; the su branch does not forward it.
                if (!System.getProperty("OPENSSL_CONF", "").isEmpty()) {
                    envProp.put("OPENSSL_CONF", System.getProperty("OPENSSL_CONF"));
                }

                return executeCommand(commandList, envProp);
            }
        } else {
            throw new IllegalArgumentException("DB Home cannot be null or empty");
        }
    }

    /**
     * Returns the name of the user owning the data directory, taken from the trimmed first output
     * line of stat, using -f %Su on macOS and -c %U elsewhere. No output raises IOException after
     * the process streams are dumped. Every failure, that one included, reaches the caller wrapped
     * in a further IOException.
     */
    private static String getDataDirectoryOwnerName(String dataDirectory) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("stat");

        if (OSCheckUtil.getOSName().toLowerCase(Locale.ENGLISH).contains("mac os")) {
            cmd.add("-f");
            cmd.add("%Su");
        } else {
            cmd.add("-c");
            cmd.add("%U");
        }
        cmd.add(dataDirectory);

        try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(cmd)
                .setInputStreamLogger(LOGGER)
                .setErrorStreamLogger(LOGGER)
                .setProcessLogger(LOGGER)
                .build()) {

            Process proc =  processExecutor.execute();
            String output = new BufferedReader(new InputStreamReader(proc.getInputStream())).readLine();
            if (output == null) {
                processExecutor.dump(null, null, null);
                throw new IOException("Error occurred while getting data directory owner name.");
            }
            String dataDirectoryOwnerName = output.trim();
            LOGGER.log(Level.INFO, "Data Directory :: {0}, Owner :: {1}",new Object[]{dataDirectory, dataDirectoryOwnerName});
            return dataDirectoryOwnerName;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Starts the command with the inherited environment plus any given variables, which override
     * inherited ones of the same name; a null argument adds nothing. The caller owns the returned
     * process and must read, wait for and destroy it.
     */
    private static Process executeCommand(List<String> commandList, Properties envVariables) throws IOException {
        LOGGER.log(Level.INFO, "Command to be executed {0} ", commandList);

        ProcessBuilder processBuilder = new ProcessBuilder(commandList);

        Map<String, String> environment = processBuilder.environment();
        if (envVariables != null) {
            Enumeration<Object> keys = envVariables.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                environment.put(key, envVariables.getProperty(key));
            }
        }
        return processBuilder.start();
    }

    // finds the next free port after the given one
    static int getNextAvailablePort(int port) throws Exception {
        // The search starts at port + 1, so the given port itself is never returned. With 5432
        // given and 5433 busy, 5434 is returned if it is free.
        int newport = port + 1;
        while (!Starter.isPortFree(newport)) {
            newport ++;
            // The search gives up once the candidate passes the highest TCP port number, 65535.
            if (newport >65535) {
                throw new Exception("Port is not available for starting old postgres");
            }
        }
        return newport;
    }


    static String disableSSLInJDBCUrl(String url) {

        String[] parts = url.split("\\?");
        String baseUrl = parts[0];

        String urlProps = parts.length> 1 ? parts[1]: "";

        Map<String, String> properties = new LinkedHashMap<>();
        for (String prop : urlProps.split("&"))  {
            // The limit of 2 splits only at the first =, so options=a=b keeps the value a=b
            // intact.
            String[] currentProp = prop.split("=", 2);
            if (currentProp.length>1){
                properties.put(currentProp[0],currentProp[1]);
            }
        }

        properties.put("ssl", "false");
        properties.put("sslmode","disable");

        urlProps = properties.entrySet()
                 .stream()
                 .map(entry-> entry.getKey()+"="+entry.getValue())
                 .collect(Collectors.joining("&"));

        url = baseUrl + "?" + urlProps;
        return url;
    }

}

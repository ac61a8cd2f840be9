/*
 * JUnit tests that pin rules the migration code applies without a running server: how two
 * PGVersion values map to a DiffType for upgrade and downgrade, how pg_hba.conf lines become
 * records and an auth algorithm, how JDBC URLs lose SSL and properties lose secrets, how
 * ProcessExecutor flags error lines and masks values in what it logs, and when a dump file's
 * backup calls are rewritten. Each test builds its own inputs, writing files into the JUnit
 * temporary folder. The process test shares one named Logger with a capturing handler.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.postgres.PostgresConfUtil.HBAFields;
import com.zoho.postgres.process.ProcessExecutor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationRulesTest {

    @TempDir
    Path tempDir;

    @Test
    void versionTextsPickTheJob() {
        // For upgrade, a first version above the second gives MAJOR or MINOR by the part that
        // differs: 15.4 against 14.10 is MAJOR, against 15.2 MINOR. Equal versions give SAME, a
        // first version below the second gives LOWER, and a null gives INVALID.
        PGVersion v15_4 = new PGVersion("15.4");
        assertEquals(PGVersion.DiffType.MAJOR, MigrationUtil.getVersionDiffTypeForUpgrade(v15_4, new PGVersion("14.10")));
        assertEquals(PGVersion.DiffType.MINOR, MigrationUtil.getVersionDiffTypeForUpgrade(v15_4, new PGVersion("15.2")));
        assertEquals(PGVersion.DiffType.SAME, MigrationUtil.getVersionDiffTypeForUpgrade(v15_4, new PGVersion("15.4")));
        assertEquals(PGVersion.DiffType.LOWER, MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion("15.2"), v15_4));
        assertEquals(PGVersion.DiffType.INVALID, MigrationUtil.getVersionDiffTypeForUpgrade(v15_4, null));
        // 10.23 against the three-part 9.6.24 still counts as MAJOR.
        assertEquals(PGVersion.DiffType.MAJOR, MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion("10.23"), new PGVersion("9.6.24")));
        assertEquals(PGVersion.DiffType.INVALID, MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion("9.6.24"), new PGVersion("9.6.20")));

        // Downgrade takes the pair the other way round: a first version below the second gives
        // MAJOR or MINOR, and a first version above it, 15.4 against 15.2, gives LOWER.
        assertEquals(PGVersion.DiffType.MAJOR, MigrationUtil.getVersionDiffTypeForDowngrade(new PGVersion("14.10"), v15_4));
        assertEquals(PGVersion.DiffType.MINOR, MigrationUtil.getVersionDiffTypeForDowngrade(new PGVersion("15.2"), v15_4));
        assertEquals(PGVersion.DiffType.SAME, MigrationUtil.getVersionDiffTypeForDowngrade(v15_4, new PGVersion("15.4")));
        assertEquals(PGVersion.DiffType.LOWER, MigrationUtil.getVersionDiffTypeForDowngrade(v15_4, new PGVersion("15.2")));
        assertEquals(PGVersion.DiffType.INVALID, MigrationUtil.getVersionDiffTypeForDowngrade(null, v15_4));
        // 9.6.20 against 9.6.24 differs only in the third part and is MINOR here.
        assertEquals(PGVersion.DiffType.MINOR, MigrationUtil.getVersionDiffTypeForDowngrade(new PGVersion("9.6.20"), new PGVersion("9.6.24")));
        assertEquals(PGVersion.DiffType.LOWER, MigrationUtil.getVersionDiffTypeForDowngrade(new PGVersion("9.6.24"), new PGVersion("9.6.20")));
    }

    @Test
    void hbaRecordsGiveTheAlgorithm() throws Exception {
        Files.createDirectories(tempDir.resolve("data"));
        Path hbaConf = tempDir.resolve("data/pg_hba.conf");
        // A header comment and a blank line come before two rules, one separated by spaces and one
        // by tabs.
        Files.write(hbaConf, Arrays.asList("# TYPE DATABASE USER ADDRESS METHOD", "", "local   all   all   md5",
                "host\tall\tall\t127.0.0.1/32\tscram-sha-256"), StandardCharsets.UTF_8);

        // The method is given the folder above data, so it must find data/pg_hba.conf by itself.
        List<Properties> records = MigrationUtil.getExistingConfFileRecords(tempDir.toFile());

        // Only the two rule lines become records. The local rule has no address column, so its
        // ADDRESS comes back as an empty string, not null.
        assertEquals(2, records.size());
        assertEquals("local", records.get(0).get(HBAFields.TYPE));
        assertEquals("", records.get(0).get(HBAFields.ADDRESS));
        assertEquals("md5", records.get(0).get(HBAFields.AUTH_MODE));
        assertEquals("127.0.0.1/32", records.get(1).get(HBAFields.ADDRESS));
        assertEquals("scram-sha-256", records.get(1).get(HBAFields.AUTH_MODE));
        // With both records the result is md5; the host record alone gives scram-sha-256.
        assertEquals("md5", MigrationUtil.getAlgorithm(records));
        assertEquals("scram-sha-256", MigrationUtil.getAlgorithm(records.subList(1, 2)));
    }

    @Test
    void sslIsDisabledInJdbcUrlsAndSecretsAreMasked() {
        // A URL with no query string gets ?ssl=false&sslmode=disable appended.
        assertEquals("jdbc:postgresql://localhost:5432/db?ssl=false&sslmode=disable",
                MigrationUtil.disableSSLInJDBCUrl("jdbc:postgresql://localhost:5432/db"));
        // An existing ssl=true is rewritten in place to ssl=false, the other parameters keep their
        // order, and sslmode=disable is added last with &.
        assertEquals("jdbc:postgresql://localhost:5432/db?ssl=false&ApplicationName=app&sslmode=disable",
                MigrationUtil.disableSSLInJDBCUrl("jdbc:postgresql://localhost:5432/db?ssl=true&ApplicationName=app"));

        Properties props = new Properties();
        props.setProperty("username", "produser");
        props.setProperty("password", "prodpass");
        props.setProperty("superuser_pass", "secret");
        Properties masked = MigrationUtil.maskSensitiveProperties(props);
        assertEquals("produser", masked.getProperty("username"));
        // Neither secret value may appear in the masked copy, while the input still holds the real
        // password, so masking leaves its argument unchanged.
        assertFalse(masked.containsValue("prodpass") || masked.containsValue("secret"));
        assertEquals("prodpass", props.getProperty("password"));
    }

    /**
     * Keeps each record's raw message, taken before any formatter runs, so assertions compare the
     * exact text the executor logged. flush and close have nothing to release.
     */
    private static final class Capture extends Handler {
        final List<String> lines = new ArrayList<>();

        @Override
        public void publish(LogRecord record) {
            lines.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Runs one command through a ProcessExecutor that masks s3cret and sends process, stdout and
     * stderr lines to the same logger. It returns the exit status, and try-with-resources closes
     * the executor after waitFor.
     */
    private static int run(List<String> command, Logger logger, AtomicBoolean errorFlag) throws Exception {
        try (ProcessExecutor executor = new ProcessExecutor.Builder(new ArrayList<>(command)).writeToFile()
                .setProcessLogger(logger).setInputStreamLogger(logger).setErrorStreamLogger(logger)
                .setValuesToMask(Collections.singletonList("s3cret")).build()) {
            Process process = executor.execute();
            // Output is checked against the markers error: and fatal:, with "already exists" given
            // as the second list. errorFlag may be null, as two calls below show.
            executor.dump(Arrays.asList("error:", "fatal:"), Collections.singletonList("already exists"), errorFlag);
            return process.waitFor();
        }
    }

    @Test
    void processExecutorFlagsErrorsRunsPipelinesAndMasksValues() throws Exception {
        Logger logger = Logger.getLogger("MigrationRulesTest.process");
        Capture capture = new Capture();
        logger.addHandler(capture);

        AtomicBoolean errorFlag = new AtomicBoolean();
        // An ERROR line that goes to stdout and contains "already exists" must leave the flag
        // unset.
        assertEquals(0, run(Arrays.asList("echo", "ERROR:  role x already exists"), logger, errorFlag));
        assertFalse(errorFlag.get());
        // Sent to stderr and without that phrase, the line must set the flag. The exit code is
        // still 0, so flagging does not change the value run returns.
        assertEquals(0, run(Arrays.asList("echo", "ERROR:  relation t does not exist", ">&2"), logger, errorFlag));
        assertTrue(errorFlag.get());
        // exit is a shell builtin, so getting 3 back shows the command list runs through a shell
        // and its status reaches waitFor.
        assertEquals(3, run(Arrays.asList("exit", "3"), logger, null));

        // Dropping the earlier lines leaves only what the pipeline logs for the checks below.
        capture.lines.clear();
        // The two spaces in "a  b" must survive, so the argument is quoted as a unit. sed turns it
        // into "[s3cret]  b", and the logged line must read "[*****]  b": five asterisks for a
        // six-letter value.
        run(Arrays.asList("echo", "a  b", "|", "sed", "s/a/[s3cret]/"), logger, null);
        assertTrue(capture.lines.contains("[*****]  b"), capture.lines.toString());
        // The sed argument itself contains s3cret, so any logged copy of the command line must be
        // masked too.
        assertFalse(capture.lines.stream().anyMatch(line -> line.contains("s3cret")));
    }

    @Test
    void backupFunctionsAreRenamedOnlyWhenCrossingToVersion15() throws Exception {
        Path dump = tempDir.resolve("PRE_DATA.sql");
        String content = "SELECT pg_start_backup('label', true); SELECT pg_stop_backup();";
        // Only 14.10 to 15.4 crosses into 15. There both calls become the new names with their
        // argument lists and parentheses dropped. 15.2 to 16.1 and 13.8 to 14.10 must leave the
        // text as written.
        String[][] cases = {{"14.10", "15.4", "SELECT pg_backup_start; SELECT pg_backup_stop;"},
                {"15.2", "16.1", content}, {"13.8", "14.10", content}};
        for (String[] versions : cases) {
            // The handler edits the file in place, so each case starts from a fresh copy of the
            // original text.
            Files.write(dump, content.getBytes(StandardCharsets.UTF_8));
            MigrationConfig config = new MigrationConfig();
            config.setOldVersion(new PGVersion(versions[0]));
            config.setNewVersion(new PGVersion(versions[1]));

            // The handler gets only the config carrying the two versions and the dump path, and
            // the result is read back from the same file.
            new DumpMigration.HandlePrivileges().accept(config, dump);

            assertEquals(versions[2], new String(Files.readAllBytes(dump), StandardCharsets.UTF_8));
        }
    }
}

/*
 * Mutable holder that a caller fills through setters before handing it to a migration handler.
 * Several members start with working defaults: one move retry, the DefaultSanityTester with sanity
 * testing on, a schema provider that names no extra schema, and a privilege handler that does
 * nothing. The password provider, skip-table handler, versions and paths start as null. The six
 * list and property members have no setters, so callers add to the live object the getter returns,
 * as the tests do with the skip tables and the fallback handlers.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * What the caller tells a migration: where the installation and the extracted bundle are, the versions, the
 * database parameters and its handlers.
 */
public class MigrationConfig {

    /**
     * Kept exactly as the caller sets it; nothing in this class derives it from oldVersion and
     * newVersion.
     */
    private PGVersion.DiffType versionDiffType;
    private Properties srcDbParams;
    private String backupLocation;
    private File dbHome;
    private String serverHome;
    /**
     * Defaults to 1 when the caller never calls the setter.
     */
    private int moveDirectoryRetries = 1;
    private PGVersion oldVersion;
    private PGVersion newVersion;
    private DBAdapter srcDbAdapter;
    private MigrationNotifier migrationNotifier;
    /**
     * The upgrade tests add a FileDumpMigration here and the run still succeeds after the primary
     * handler throws.
     */
    private List<PGMigrate> fallbackMigrationHandlers = new ArrayList<>();
    /**
     * Has no setter, so entries go into the Properties object returned by getOptionalProperties.
     */
    private Properties optionalProperties = new Properties();
    private boolean reuseDataDir;
    private boolean sslDisabled;
    private boolean ignoreOldDBShutdownState;
    /**
     * Filled through getOldDBHandlers; both handler lists start empty, so no DBHandler runs unless
     * one is added.
     */
    private List<DBHandler> oldDBHandlers = new ArrayList<>();
    private List<DBHandler> newDBHandlers = new ArrayList<>();
    /**
     * Replaced through setSanityTester; the testSanity flag below decides whether sanity is
     * checked at all.
     */
    private PostgreSQLSanity sanityTester = new DefaultSanityTester();
    private boolean testSanity = true;
    private SkipTableHandler skipTableHandler;
    /**
     * Names given here are matched against the database without regard to case: the upgrade test
     * adds AUDIT_LOG, and the status afterwards reports audit_log.
     */
    private List<String> tablesToSkipData = new ArrayList<>();
    /**
     * Each call returns a new empty set, so by default only the public schema is migrated. A
     * caller may change the returned set without affecting later calls.
     */
    private SchemaProvider schemaProvider = connection -> new HashSet<>();
    private PasswordProvider passwordProvider;
    /**
     * No-op by default, so callers that need no privilege changes can leave it unset.
     */
    private BiConsumer<MigrationConfig, Path> privilegeHandler = (migrationConfig, file) -> { };

    public PGVersion.DiffType getVersionDiffType() {
        return versionDiffType;
    }

    public void setVersionDiffType(PGVersion.DiffType versionDiffType) {
        this.versionDiffType = versionDiffType;
    }

    public Properties getSrcDbParams() {
        return srcDbParams;
    }

    public void setSrcDbParams(Properties srcDbParams) {
        this.srcDbParams = srcDbParams;
    }

    public String getBackupLocation() {
        return backupLocation;
    }

    public void setBackupLocation(String backupLocation) {
        this.backupLocation = backupLocation;
    }

    public File getDbHome() {
        return dbHome;
    }

    public void setDbHome(File dbHome) {
        this.dbHome = dbHome;
    }

    public String getServerHome() {
        return serverHome;
    }

    public void setServerHome(String serverHome) {
        this.serverHome = serverHome;
    }

    public int getMoveDirectoryRetries() {
        return moveDirectoryRetries;
    }

    public void setMoveDirectoryRetries(int moveDirectoryRetries) {
        this.moveDirectoryRetries = moveDirectoryRetries;
    }

    public PGVersion getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(PGVersion oldVersion) {
        this.oldVersion = oldVersion;
    }

    public PGVersion getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(PGVersion newVersion) {
        this.newVersion = newVersion;
    }

    public DBAdapter getSrcDbAdapter() {
        return srcDbAdapter;
    }

    public void setSrcDbAdapter(DBAdapter srcDbAdapter) {
        this.srcDbAdapter = srcDbAdapter;
    }

    public MigrationNotifier getMigrationNotifier() {
        return migrationNotifier;
    }

    public void setMigrationNotifier(MigrationNotifier migrationNotifier) {
        this.migrationNotifier = migrationNotifier;
    }

    public List<PGMigrate> getFallbackMigrationHandlers() {
        // Returns the live list, not a copy; this is the only way to register fallback handlers.
        return fallbackMigrationHandlers;
    }

    public Properties getOptionalProperties() {
        return optionalProperties;
    }

    public boolean isReuseDataDir() {
        return reuseDataDir;
    }

    public void setReuseDataDir(boolean reuseDataDir) {
        this.reuseDataDir = reuseDataDir;
    }

    public boolean isSSLDisabled() {
        return sslDisabled;
    }

    public void setSSLDisabled(boolean sslDisabled) {
        this.sslDisabled = sslDisabled;
    }

    public boolean isIgnoreOldDBShutdownState() {
        return ignoreOldDBShutdownState;
    }

    public void setIgnoreOldDBShutdownState(boolean ignoreOldDBShutdownState) {
        this.ignoreOldDBShutdownState = ignoreOldDBShutdownState;
    }

    public List<DBHandler> getOldDBHandlers() {
        return oldDBHandlers;
    }

    public List<DBHandler> getNewDBHandlers() {
        return newDBHandlers;
    }

    public PostgreSQLSanity getSanityTester() {
        return sanityTester;
    }

    public void setSanityTester(PostgreSQLSanity sanityTester) {
        this.sanityTester = sanityTester;
    }

    /**
     * Returns the flag only; it does not run a test. The name differs from the usual is-prefix.
     */
    public boolean testSanity() {
        return testSanity;
    }

    public void setTestSanity(boolean testSanity) {
        this.testSanity = testSanity;
    }

    public SkipTableHandler getSkipTableHandler() {
        return skipTableHandler;
    }

    public void setSkipTableHandler(SkipTableHandler skipTableHandler) {
        this.skipTableHandler = skipTableHandler;
    }

    public List<String> getTablesToSkipData() {
        return tablesToSkipData;
    }

    public SchemaProvider getSchemaProvider() {
        return schemaProvider;
    }

    public void setSchemaProvider(SchemaProvider schemaProvider) {
        this.schemaProvider = schemaProvider;
    }

    public PasswordProvider getPasswordProvider() {
        return passwordProvider;
    }

    public void setPasswordProvider(PasswordProvider passwordProvider) {
        this.passwordProvider = passwordProvider;
    }

    public BiConsumer<MigrationConfig, Path> getPrivilegeHandler() {
        return privilegeHandler;
    }

    public void setPrivilegeHandler(BiConsumer<MigrationConfig, Path> privilegeHandler) {
        this.privilegeHandler = privilegeHandler;
    }
}

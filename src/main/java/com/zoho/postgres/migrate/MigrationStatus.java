/*
 * One shared record of the current migration's progress and results, reached through getStatus.
 * Handlers write into it, and tests read it afterwards. The sanity tester test also writes the
 * table lists into it before calling the tester. Nothing resets it, so every value stays until a
 * later caller overwrites it.
 */
package com.zoho.postgres.migrate;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The state of the migration that runs in this JVM.
 */
public class MigrationStatus {

    /**
     * Created once when the class loads and never replaced, so each getStatus call returns this
     * same object.
     */
    private static final MigrationStatus STATUS = new MigrationStatus();

    private File oldDBLocation;
    private File newDBExtractedLocation;
    private MigrationState state;
    private Exception failureReason;
    /**
     * These start as immutable empty lists, so readers never see null before a set, but calling
     * add on them throws UnsupportedOperationException.
     */
    private List<String> tables = Collections.emptyList();
    private List<String> skipTables = Collections.emptyList();
    private List<String> sanityFailedTables = Collections.emptyList();
    private DBStatus preMigrationDBStatus;
    private DBStatus postMigrationDBStatus;
    private long startTime;
    private long endTime;

    public static MigrationStatus getStatus() {
        return STATUS;
    }

    public File getOldDBLocation() {
        return oldDBLocation;
    }

    public void setOldDBLocation(File oldDBLocation) {
        this.oldDBLocation = oldDBLocation;
    }

    public File getNewDBExtractedLocation() {
        return newDBExtractedLocation;
    }

    public void setNewDBExtractedLocation(File newDBExtractedLocation) {
        this.newDBExtractedLocation = newDBExtractedLocation;
    }

    public MigrationState getState() {
        return state;
    }

    public void setState(MigrationState state) {
        this.state = state;
    }

    public Exception getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(Exception failureReason) {
        this.failureReason = failureReason;
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        // Null is turned into an empty list, so getTables never returns null; setSkipTables below
        // does the same.
        this.tables = tables == null ? Collections.<String>emptyList() : tables;
    }

    public List<String> getSkipTables() {
        return skipTables;
    }

    public void setSkipTables(List<String> skipTables) {
        this.skipTables = skipTables == null ? Collections.<String>emptyList() : skipTables;
    }

    public List<String> getSanityFailedTables() {
        return sanityFailedTables;
    }

    public void setSanityFailedTables(List<String> sanityFailedTables) {
        // Unlike the two setters above, this one stores null as given, so readers of
        // getSanityFailedTables must allow for null if a caller passes it.
        this.sanityFailedTables = sanityFailedTables;
    }

    public DBStatus getPreMigrationDBStatus() {
        return preMigrationDBStatus;
    }

    public void setPreMigrationDBStatus(DBStatus preMigrationDBStatus) {
        this.preMigrationDBStatus = preMigrationDBStatus;
    }

    public DBStatus getPostMigrationDBStatus() {
        return postMigrationDBStatus;
    }

    public void setPostMigrationDBStatus(DBStatus postMigrationDBStatus) {
        this.postMigrationDBStatus = postMigrationDBStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}

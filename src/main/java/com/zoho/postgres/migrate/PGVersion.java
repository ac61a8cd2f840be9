package com.zoho.postgres.migrate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PostgreSQL version read from a text such as "15.4", "9.6.24" or "postgres (PostgreSQL) 15.4".
 * A part that the text does not hold is -1 for the maintenance number and 0 for the minor one.
 */
public class PGVersion {

    /**
     * find() takes the first run of digits, so "postgres (PostgreSQL) 15.4" gives 15 and 4, and
     * "9.6.24" gives 9, 6 and 24.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    public enum DiffType {
        MAJOR, MINOR, SAME, LOWER, INVALID
    }

    public int major;
    public int minor;
    public int maintenance = -1;

    public PGVersion(String version) {
        // A null text is matched as empty, so it fails with IllegalArgumentException, not
        // NullPointerException.
        Matcher matcher = VERSION_PATTERN.matcher(version == null ? "" : version);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No PostgreSQL version in :: " + version);
        }
        // A digit run too long for an int throws NumberFormatException.
        major = Integer.parseInt(matcher.group(1));
        if (matcher.group(2) != null) {
            minor = Integer.parseInt(matcher.group(2));
        }
        if (matcher.group(3) != null) {
            maintenance = Integer.parseInt(matcher.group(3));
        }
    }

    public int getMajor() {
        return major;
    }

    @Override
    public String toString() {
        // "15" prints as "15.0", while "15.4" keeps no maintenance part.
        return major + "." + minor + (maintenance == -1 ? "" : "." + maintenance);
    }
}

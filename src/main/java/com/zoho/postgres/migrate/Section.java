package com.zoho.postgres.migrate;

/**
 * Part of a pg_dump: its name makes the script file (PRE_DATA.sql) and the --section option (pre-data).
 */
public enum Section {
    /**
     * PRE_DATA, DATA and POST_DATA keep the order pg_dump writes its sections in.
     */
    ALL, PRE_DATA, DATA, POST_DATA
}

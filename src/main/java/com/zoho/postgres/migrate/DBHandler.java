package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import javax.sql.DataSource;

/**
 * Called on the old or the new database before and after the data is migrated.
 */
public interface DBHandler {

    void preHandle(DBAdapter dbAdapter, DataSource dataSource);

    void postHandle(DBAdapter dbAdapter, DataSource dataSource);
}

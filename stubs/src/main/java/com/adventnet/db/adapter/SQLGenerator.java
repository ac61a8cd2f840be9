// Stand-in for the host product's framework (SQL generator): a plain working replacement, PostgreSQL only.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;

public class SQLGenerator {

    public String getDBSpecificTableName(String name) {
        return quote(name);
    }

    public String getDBSpecificColumnName(String name) {
        return quote(name);
    }

    public String getDBSpecificEncryptionString(Column column, String value) {
        return value;
    }

    public String getDBSpecificDecryptionString(Column column, String expr) {
        return expr;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}

// Stand-in for the host product's framework (query column): a plain working replacement, PostgreSQL only.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class Column {

    private final String tableName;
    private final String columnName;
    private ColumnDefinition definition;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public void setDefinition(ColumnDefinition definition) {
        this.definition = definition;
    }
}

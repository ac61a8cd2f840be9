// Stand-in for the host product's framework (column metadata): a plain working replacement, PostgreSQL only.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private String columnName;
    private String dataType;

    public ColumnDefinition() {
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}

package com.ralvaza.connectors;

import java.util.List;
import java.util.Optional;

public class TableSchema {
    private final String catalog;
    private final String schemaName;
    private final String tableName;
    private final TableType tableType;
    private final List<ColumnSchema> columns;
    private final Optional<String> description;
    private final Optional<List<String>> partitions;

    public TableSchema(String catalog, String schemaName, String tableName, TableType tableType,
                       List<ColumnSchema> columns, Optional<String> description, Optional<List<String>> partitions) {
        this.catalog = catalog;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableType = tableType;
        this.columns = columns;
        this.description = description;
        this.partitions = partitions;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnSchema> getColumns() {
        return columns;
    }
}

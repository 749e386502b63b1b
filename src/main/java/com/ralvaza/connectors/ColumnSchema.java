package com.ralvaza.connectors;

import java.util.Optional;

public class ColumnSchema {
    private final String name;
    private final int ordinal;
    private final SqlDbType sqlDbtype;
    private final Optional<String> description;
    private final Optional<Integer> size;
    private final Optional<Integer> scale;

    public ColumnSchema(String name, int ordinal, SqlDbType sqlDbtype, Optional<String> description,
                        Optional<Integer> size, Optional<Integer> scale) {
        this.name = name;
        this.ordinal = ordinal;
        this.sqlDbtype = sqlDbtype;
        this.description = description;
        this.size = size;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public SqlDbType getSqlDbtype() {
        return sqlDbtype;
    }
}

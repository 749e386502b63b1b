package com.ralvaza.connectors;

import java.util.Optional;

public class ColumnSchema {
    private final String name;
    private final int ordinal;
    private final SqlDbType sqlDbtype;

    /* the three optional details are given by every caller as empty, and nothing reads them */
    public ColumnSchema(String name, int ordinal, SqlDbType sqlDbtype, Optional<String> description,
                        Optional<Integer> size, Optional<Integer> scale) {
        this.name = name;
        this.ordinal = ordinal;
        this.sqlDbtype = sqlDbtype;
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

package com.ralvaza.connectors;

public enum SqlDbType {
    Int, BigInt, Decimal, Real, Float, Timestamp, VarChar, Text, Empty;

    /* VarChar is reported as Text; every other type stays as it is */
    public static SqlDbType normalize(SqlDbType type) {
        return type == VarChar ? Text : type;
    }
}

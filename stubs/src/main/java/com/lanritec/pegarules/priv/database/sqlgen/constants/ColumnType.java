// Stand-in for the engine's column types of literal SQL fields.
package com.lanritec.pegarules.priv.database.sqlgen.constants;

public enum ColumnType {
    TEXT, INTEGER, DECIMAL, DATETIME, VARCHAR, BYTEA
}

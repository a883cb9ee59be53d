// Stand-in for the engine's merged column: taken from the USING row, or set by a function.
package com.lanritec.pegarules.priv.database.sqlgen.model;

public class UpsertField extends ColumnValue {
    public UpsertField(String aColumn, Function aFunction) {
        super(aColumn, null, aFunction);
    }
}

// Stand-in for the engine's inserted column with its value or function.
package com.lanritec.pegarules.priv.database.sqlgen.model;

public class InsertField extends ColumnValue {
    public InsertField(String aColumn, String aValue, Function aFunction) {
        super(aColumn, aValue, aFunction);
    }
}

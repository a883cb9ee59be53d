// Stand-in for the engine's updated column with its new value or function.
package com.lanritec.pegarules.priv.database.sqlgen.model;

public class UpdateField extends ColumnValue {
    public UpdateField(String aColumn, String aValue, Function aFunction) {
        super(aColumn, aValue, aFunction);
    }
}

// Stand-in for the engine's column of the USING row of a merge.
package com.lanritec.pegarules.priv.database.sqlgen.model;

public class ValueField extends ColumnValue {
    public ValueField(String aColumn, String aValue) {
        super(aColumn, aValue, null);
    }
}

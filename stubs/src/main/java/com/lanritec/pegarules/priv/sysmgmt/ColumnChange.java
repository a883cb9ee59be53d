// Stand-in for the engine's column change: the property a column is added for, and its size.
package com.lanritec.pegarules.priv.sysmgmt;

public class ColumnChange {
    private final String propertyName;
    private final int size;

    public ColumnChange(String aPropertyName, int aSize) {
        propertyName = aPropertyName;
        size = aSize;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /** The column's size in characters; 0 for unlimited text. */
    public int getSize() {
        return size;
    }
}

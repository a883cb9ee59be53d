// Stand-in for the engine's report field (see FieldInfo).
package com.lanritec.pegarules.data.external.sqlgeneration;

public class FieldInfoImpl implements FieldInfo {
    private final String column;
    private final String label;
    private final String alias;
    private final boolean value;

    public FieldInfoImpl(String aColumn, String aLabel, String aAlias) {
        column = aColumn;
        label = aLabel;
        alias = aAlias;
        value = false;
    }

    /** A column of the query's class. */
    public FieldInfoImpl(String aColumn) {
        this(aColumn, null, null);
    }

    /** A value: a placeholder {page.property Type} or a quoted constant. */
    public FieldInfoImpl(String aValue, boolean aIsValue) {
        column = aValue;
        label = null;
        alias = null;
        value = aIsValue;
    }

    @Override
    public String getColumn() {
        return column;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean isValue() {
        return value;
    }
}

// Stand-in for the engine's report field: a column of a class alias, or a value (a {page.property
// Type} placeholder or a quoted constant).
package com.lanritec.pegarules.data.external.sqlgeneration;

public interface FieldInfo {
    String getColumn();

    String getLabel();

    String getAlias();

    boolean isValue();
}

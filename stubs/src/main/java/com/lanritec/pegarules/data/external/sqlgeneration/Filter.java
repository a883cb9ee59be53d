// Stand-in for the engine's report filter: a named comparison of a field with one or more fields.
package com.lanritec.pegarules.data.external.sqlgeneration;

import java.util.List;

public interface Filter {
    String getName();

    FieldInfo getLeft();

    List<FieldInfo> getRight();

    SQLConstants.FILTEROPERATORS getOperator();
}

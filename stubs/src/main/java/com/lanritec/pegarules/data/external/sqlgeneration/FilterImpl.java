// Stand-in for the engine's report filter (see Filter).
package com.lanritec.pegarules.data.external.sqlgeneration;

import java.util.Collections;
import java.util.List;

public class FilterImpl implements Filter {
    private final String name;
    private final FieldInfo left;
    private final List<FieldInfo> right;
    private final SQLConstants.FILTEROPERATORS operator;

    public FilterImpl(String aName, FieldInfo aLeft, FieldInfo aRight, SQLConstants.FILTEROPERATORS aOperator) {
        this(aName, aLeft, Collections.singletonList(aRight), aOperator);
    }

    public FilterImpl(String aName, FieldInfo aLeft, List<FieldInfo> aRight, SQLConstants.FILTEROPERATORS aOperator) {
        name = aName;
        left = aLeft;
        right = aRight;
        operator = aOperator;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FieldInfo getLeft() {
        return left;
    }

    @Override
    public List<FieldInfo> getRight() {
        return right;
    }

    @Override
    public SQLConstants.FILTEROPERATORS getOperator() {
        return operator;
    }
}

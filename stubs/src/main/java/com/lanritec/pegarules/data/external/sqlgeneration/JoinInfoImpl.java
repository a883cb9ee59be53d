// Stand-in for the engine's report join (see JoinInfo).
package com.lanritec.pegarules.data.external.sqlgeneration;

public class JoinInfoImpl implements JoinInfo {
    private final String className;
    private final String alias;
    private final String joinType;
    private final WhereClause condition = new WhereClauseImpl();

    public JoinInfoImpl(String aClassName, String aAlias, String aJoinType) {
        className = aClassName;
        alias = aAlias;
        joinType = aJoinType;
    }

    @Override
    public void addJoinCondition(Filter aFilter) {
        condition.addFilter(aFilter);
    }

    @Override
    public void setFilterLogic(String aLogic) {
        condition.setFilterLogic(aLogic);
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getJoinType() {
        return joinType;
    }

    @Override
    public WhereClause getCondition() {
        return condition;
    }
}

// Stand-in for the engine's report join: the joined class and alias, its type and its conditions.
package com.lanritec.pegarules.data.external.sqlgeneration;

public interface JoinInfo {
    void addJoinCondition(Filter aFilter);

    void setFilterLogic(String aLogic);

    String getClassName();

    String getAlias();

    String getJoinType();

    WhereClause getCondition();
}

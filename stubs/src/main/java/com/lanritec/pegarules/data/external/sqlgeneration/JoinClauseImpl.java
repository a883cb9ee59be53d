// Stand-in for the engine's report joins (see JoinClause).
package com.lanritec.pegarules.data.external.sqlgeneration;

import java.util.ArrayList;
import java.util.List;

public class JoinClauseImpl implements JoinClause {
    private final List<JoinInfo> joins = new ArrayList<>();

    public static JoinClauseImpl getInstance() {
        return new JoinClauseImpl();
    }

    @Override
    public void addJoinInfo(JoinInfo aJoin) {
        joins.add(aJoin);
    }

    @Override
    public List<JoinInfo> getJoins() {
        return joins;
    }
}

// Stand-in for the engine's report joins.
package com.lanritec.pegarules.data.external.sqlgeneration;

import java.util.List;

public interface JoinClause {
    void addJoinInfo(JoinInfo aJoin);

    List<JoinInfo> getJoins();
}

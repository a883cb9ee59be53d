// Stand-in for the engine's report where clause: named filters and the logic that combines them.
package com.lanritec.pegarules.data.external.sqlgeneration;

import java.util.List;

public interface WhereClause {
    void addFilter(Filter aFilter);

    List<Filter> getFilters();

    String getFilterLogic();

    void setFilterLogic(String aLogic);
}

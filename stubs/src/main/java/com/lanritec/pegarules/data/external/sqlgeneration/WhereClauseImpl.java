// Stand-in for the engine's report where clause (see WhereClause).
package com.lanritec.pegarules.data.external.sqlgeneration;

import java.util.ArrayList;
import java.util.List;

public class WhereClauseImpl implements WhereClause {
    private final List<Filter> filters = new ArrayList<>();
    private String logic;

    public static WhereClauseImpl getInstance() {
        return new WhereClauseImpl();
    }

    @Override
    public void addFilter(Filter aFilter) {
        filters.add(aFilter);
    }

    @Override
    public List<Filter> getFilters() {
        return filters;
    }

    @Override
    public String getFilterLogic() {
        return logic;
    }

    @Override
    public void setFilterLogic(String aLogic) {
        logic = aLogic;
    }
}

// Stand-in for the engine's builder of native SQL statements over class tables.
package com.lanritec.pegarules.priv.database.sqlgen;

import com.lanritec.pegarules.priv.database.sqlgen.constants.JoinType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.SortType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.InsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpdateField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ValueField;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;

public interface INativeSQLBuilder {
    INativeSQLBuilder select(ProjectionField... aFields);
    INativeSQLBuilder from(String aClassName, String aAlias);
    /** Selects from the rows of the query under the alias. */
    INativeSQLBuilder from(INativeSQLBuilder aQuery, String aAlias);
    INativeSQLBuilder distinct();
    /** Groups by the selected columns that are not aggregates and keeps the groups the filters accept. */
    INativeSQLBuilder having(Filter... aFilters);
    INativeSQLBuilder havingFilterLogic(String aLogic);
    INativeSQLBuilder where(Filter... aFilters);
    /** Combines the filters by name with AND, OR, NOT and parentheses; without it all filters must hold. */
    INativeSQLBuilder filterLogic(String aLogic);
    /** A query that subQueryFilter names by the alias of its FROM. */
    INativeSQLBuilder addSubQuery(INativeSQLBuilder aSubQuery);
    INativeSQLBuilder orderBy(SortType[] aOrders, ProjectionField[] aFields);
    /** Orders by the selected columns at the positions (from 1). */
    INativeSQLBuilder orderBy(SortType[] aOrders, Integer... aPositions);
    /** 0 for no limit. */
    INativeSQLBuilder setMaxRecords(int aMax);
    /** The limit as a long; 0 for no limit. */
    default INativeSQLBuilder setMaxRecords(long aMax) {
        return setMaxRecords((int) aMax);
    }
    /** Joins the class's table under the alias on the filters combined by the logic. */
    INativeSQLBuilder join(String aAlias, String aClassName, JoinType aType, String aLogic, Filter[] aFilters);
    INativeSQLBuilder setLimitSize(long aLimit);
    /** Marks the statement as one to prepare for a batch, not to run. */
    INativeSQLBuilder setQueryOnlyMode(boolean aQueryOnly);
    INativeSQLBuilder insertIntoClass(String aClassName);
    INativeSQLBuilder insertForColumnsWithValues(InsertField... aFields);
    INativeSQLBuilder updateInClass(String aClassName) throws RuleSaveNotSupportedException;
    INativeSQLBuilder updateForColumns(UpdateField... aFields);
    INativeSQLBuilder deleteFromClass(String aClassName);
    INativeSQLBuilder deleteFromClass(String aClassName, String aAlias);
    INativeSQLBuilder mergeIntoClass(String aClassName, String aAlias);
    INativeSQLBuilder using(String aAlias, ValueField... aValues);
    INativeSQLBuilder on(Filter... aFilters);
    INativeSQLBuilder whenMatchedThenUpdateColumn(UpsertField... aFields);
    INativeSQLBuilder whenNotMatchedThenInsertValue(UpsertField... aFields);

    /** The filter logic set, or null. */
    String getFilterLogic();

    /** Columns of an insert whose values the builder's select gives, in order (INSERT ... SELECT). */
    INativeSQLBuilder insertForColumns(InsertField... aFields);
    /** An update of the class's table under the alias. */
    INativeSQLBuilder updateInClass(String aClassName, String aAlias) throws RuleSaveNotSupportedException;
    /** Selects from the rows of the builder's WITH query of the name (rows of the class) under the alias. */
    INativeSQLBuilder from(String aClassName, String aWithQueryName, String aAlias);
    /** A WITH query of the name, ahead of the statement. */
    INativeSQLBuilder addWithQuery(INativeSQLBuilder aQuery, String aName);
    /** A query that setOperationLogic names by the alias. */
    INativeSQLBuilder addSetQuery(INativeSQLBuilder aQuery, String aAlias);
    /** Combines the builder's own select (by its alias) and its set queries (by theirs) with UNION, INTERSECT, EXCEPT. */
    INativeSQLBuilder setOperationLogic(String aLogic);
    /** Joins the rows of the query under the alias on the filters combined by the logic. */
    INativeSQLBuilder addInnerJoinSubReport(INativeSQLBuilder aQuery, String aAlias, String aLogic, Filter[] aFilters);
    /** Joins the builder's WITH query of the name (aIsWithQuery), else the class's table, under the alias. */
    INativeSQLBuilder join(String aAlias, String aName, boolean aIsWithQuery, JoinType aType, String aLogic, Filter[] aFilters);

    /** Whether the statement's values are bind variables (? markers) in its prepared form; the stand-in always binds them. */
    INativeSQLBuilder setQueryWithBindVariablesMode(boolean aBindVariables);
}

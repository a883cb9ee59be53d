// Stand-in for the engine's native SQL builder: records a statement over class tables and writes it
// as PostgreSQL with bound values.
package com.lanritec.pegarules.data.external.sqlapi;

import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.constants.JoinType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.SortType;
import com.lanritec.pegarules.priv.database.sqlgen.model.ColumnValue;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.InsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpdateField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ValueField;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeSQLBuilder implements INativeSQLBuilder {
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z_][\\w]*");

    private enum Kind { SELECT, INSERT, UPDATE, DELETE, MERGE }

    private final Function<String, String> tableOf;
    private final BiFunction<String, String, String> columnType;
    private Kind kind = Kind.SELECT;
    private String className;
    private String alias;
    private final List<ProjectionField> projections = new ArrayList<>();
    private final List<Filter> filters = new ArrayList<>();
    private String logic;
    private final Map<String, NativeSQLBuilder> subQueries = new LinkedHashMap<>();
    private SortType[] orders = new SortType[0];
    private ProjectionField[] orderFields = new ProjectionField[0];
    private Integer[] orderPositions = new Integer[0];
    private long limit;
    private boolean queryOnly;
    private boolean securityEnabled = true;
    private NativeSQLBuilder fromQuery;
    private boolean distinct;
    private boolean asFromQuery;
    private final List<Filter> havingFilters = new ArrayList<>();
    private String havingLogic;
    private final List<Join> joins = new ArrayList<>();

    private record Join(String alias, String className, JoinType type, String logic, List<Filter> filters, boolean withQuery,
            NativeSQLBuilder subQuery) {
        Join(String alias, String className, JoinType type, String logic, List<Filter> filters) {
            this(alias, className, type, logic, filters, false, null);
        }
    }
    private final List<ColumnValue> values = new ArrayList<>();
    private String usingAlias;
    private final List<ValueField> usingValues = new ArrayList<>();
    private final List<UpsertField> matchedUpdates = new ArrayList<>();
    private final List<UpsertField> notMatchedInserts = new ArrayList<>();

    /**
     * @param aTableOf    the table of a class
     * @param aColumnType the SQL type of a column of a table
     */
    public NativeSQLBuilder(Function<String, String> aTableOf, BiFunction<String, String, String> aColumnType) {
        tableOf = aTableOf;
        columnType = aColumnType;
    }

    public NativeSQLBuilder setSecurityEnabled(boolean aEnabled) {
        securityEnabled = aEnabled;
        return this;
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public boolean isQueryOnly() {
        return queryOnly;
    }

    public boolean isQuery() {
        return kind == Kind.SELECT && insertSelectClass == null;
    }

    @Override public INativeSQLBuilder select(ProjectionField... aFields) { kind = Kind.SELECT; projections.addAll(Arrays.asList(aFields)); return this; }
    @Override public INativeSQLBuilder from(String aClassName, String aAlias) { className = aClassName; alias = aAlias; return this; }
    @Override public INativeSQLBuilder from(INativeSQLBuilder aQuery, String aAlias) { fromQuery = (NativeSQLBuilder) aQuery; alias = aAlias; return this; }
    @Override public INativeSQLBuilder distinct() { distinct = true; return this; }
    @Override public INativeSQLBuilder having(Filter... aFilters) { havingFilters.addAll(Arrays.asList(aFilters)); return this; }
    @Override public INativeSQLBuilder havingFilterLogic(String aLogic) { havingLogic = aLogic; return this; }
    @Override public INativeSQLBuilder where(Filter... aFilters) { filters.addAll(Arrays.asList(aFilters)); return this; }
    @Override public INativeSQLBuilder on(Filter... aFilters) { return where(aFilters); }
    @Override public INativeSQLBuilder filterLogic(String aLogic) { logic = aLogic; return this; }
    @Override public INativeSQLBuilder orderBy(SortType[] aOrders, ProjectionField[] aFields) { orders = aOrders; orderFields = aFields; return this; }
    @Override public INativeSQLBuilder setMaxRecords(int aMax) { limit = aMax; return this; }
    @Override public INativeSQLBuilder join(String aAlias, String aClassName, JoinType aType, String aLogic, Filter[] aFilters) {
        joins.add(new Join(aAlias, aClassName, aType, aLogic, Arrays.asList(aFilters)));
        return this;
    }
    @Override public INativeSQLBuilder setLimitSize(long aLimit) { limit = aLimit; return this; }
    @Override public INativeSQLBuilder setQueryOnlyMode(boolean aQueryOnly) { queryOnly = aQueryOnly; return this; }
    @Override public INativeSQLBuilder insertIntoClass(String aClassName) { kind = Kind.INSERT; className = aClassName; return this; }
    @Override public INativeSQLBuilder insertForColumnsWithValues(InsertField... aFields) { values.addAll(Arrays.asList(aFields)); return this; }
    @Override public INativeSQLBuilder orderBy(SortType[] aOrders, Integer... aPositions) { orders = aOrders; orderPositions = aPositions; return this; }
    @Override public INativeSQLBuilder updateInClass(String aClassName) throws RuleSaveNotSupportedException { kind = Kind.UPDATE; className = aClassName; return this; }
    @Override public INativeSQLBuilder updateForColumns(UpdateField... aFields) { values.addAll(Arrays.asList(aFields)); return this; }
    @Override public INativeSQLBuilder deleteFromClass(String aClassName) { return deleteFromClass(aClassName, null); }
    @Override public INativeSQLBuilder deleteFromClass(String aClassName, String aAlias) { kind = Kind.DELETE; className = aClassName; alias = aAlias; return this; }
    @Override public INativeSQLBuilder mergeIntoClass(String aClassName, String aAlias) { kind = Kind.MERGE; className = aClassName; alias = aAlias; return this; }
    @Override public INativeSQLBuilder using(String aAlias, ValueField... aValues) { usingAlias = aAlias; usingValues.addAll(Arrays.asList(aValues)); return this; }
    @Override public INativeSQLBuilder whenMatchedThenUpdateColumn(UpsertField... aFields) { matchedUpdates.addAll(Arrays.asList(aFields)); return this; }
    @Override public INativeSQLBuilder whenNotMatchedThenInsertValue(UpsertField... aFields) { notMatchedInserts.addAll(Arrays.asList(aFields)); return this; }

    @Override
    public INativeSQLBuilder addSubQuery(INativeSQLBuilder aSubQuery) {
        NativeSQLBuilder subQuery = (NativeSQLBuilder) aSubQuery;
        subQueries.put(subQuery.alias, subQuery);
        return this;
    }

    private String table() {
        return tableOf.apply(className) + (alias == null ? "" : " " + quoted(alias));
    }

    /** The statement's SQL; aBindings receives its values in the order of their markers. */
    public String toSql(List<Object> aBindings) {
        if (!withQueries.isEmpty() && !inWith) {
            return withSql(aBindings);
        }
        if (insertSelectClass != null) {
            return quoteReferences("INSERT INTO " + tableOf.apply(insertSelectClass) + " (" + String.join(", ", insertSelectColumns) + ") "
                    + selectSql(aBindings));
        }
        if (setLogic != null && !inSet) {
            return setSql(aBindings);
        }
        return quoteReferences(kindSql(aBindings));
    }

    private String kindSql(List<Object> aBindings) {
        switch (kind) {
            case INSERT:
                return insertSql(aBindings);
            case UPDATE:
                return updateSql(aBindings);
            case DELETE:
                return "DELETE FROM " + table() + where(aBindings);
            case MERGE:
                return mergeSql(aBindings);
            default:
                return selectSql(aBindings);
        }
    }

    private String selectSql(List<Object> aBindings) {
        List<String> columns = new ArrayList<>();
        // a query that another selects from names its columns in lower case, as the other refers to them
        projections.forEach(field -> columns.add(asFromQuery && field.getLabel() != null
                ? field.expression(aBindings) + " AS " + field.getLabel().replaceAll("\\W", "").toLowerCase() : field.toSql(aBindings)));
        String from;
        if (fromQuery != null) {
            fromQuery.asFromQuery = true;
            from = "(" + fromQuery.toSql(aBindings) + ") " + quoted(alias);
        } else if (fromWithQuery != null) {
            from = fromWithQuery + " " + quoted(alias);
        } else {
            from = table();
        }
        // a select of no fields selects every column
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ").append(columns.isEmpty() ? "*" : String.join(", ", columns)).append(" FROM ").append(from);
        for (Join join : joins) {
            if (join.subQuery != null) {
                join.subQuery.asFromQuery = true;
            }
            String joined = join.subQuery != null ? "(" + join.subQuery.toSql(aBindings) + ")"
                    : join.withQuery ? join.className : tableOf.apply(join.className);
            sql.append(' ').append(join.type.toSql()).append(' ').append(joined).append(' ').append(quoted(join.alias))
                    .append(" ON ").append(condition(aBindings, join.filters, join.logic));
        }
        sql.append(where(aBindings));
        if (!havingFilters.isEmpty()) {
            List<String> groups = new ArrayList<>();
            projections.stream().filter(field -> !field.isAggregate()).forEach(field -> groups.add(field.expression(aBindings)));
            sql.append(" GROUP BY ").append(String.join(", ", groups)).append(" HAVING ").append(condition(aBindings, havingFilters, havingLogic));
        }
        if (orderFields.length > 0) {
            List<String> order = new ArrayList<>();
            for (int i = 0; i < orderFields.length; i++) {
                order.add(orderFields[i].expression(aBindings) + " " + orders[i]);
            }
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (orderPositions.length > 0) {
            List<String> order = new ArrayList<>();
            for (int i = 0; i < orderPositions.length; i++) {
                order.add(orderPositions[i] + " " + orders[i]);
            }
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    private String insertSql(List<Object> aBindings) {
        List<String> columns = new ArrayList<>();
        List<String> markers = new ArrayList<>();
        for (ColumnValue value : values) {
            columns.add(value.getColumn());
            markers.add(value.valueSql(aBindings));
        }
        return "INSERT INTO " + table() + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", markers) + ")";
    }

    private String updateSql(List<Object> aBindings) {
        List<String> sets = new ArrayList<>();
        for (ColumnValue value : values) {
            sets.add(value.getColumn() + " = " + value.valueSql(aBindings));
        }
        return "UPDATE " + table() + " SET " + String.join(", ", sets) + where(aBindings);
    }

    private String mergeSql(List<Object> aBindings) {
        String table = tableOf.apply(className);
        List<String> using = new ArrayList<>();
        for (ValueField value : usingValues) {
            using.add("CAST(" + value.valueSql(aBindings) + " AS " + columnType.apply(table, value.getColumn()) + ") AS " + value.getColumn());
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(table()).append(" USING (SELECT ").append(String.join(", ", using))
                .append(") ").append(usingAlias).append(" ON ").append(condition(aBindings));
        if (!matchedUpdates.isEmpty()) {
            List<String> sets = new ArrayList<>();
            for (UpsertField field : matchedUpdates) {
                sets.add(field.getColumn() + " = " + (field.hasFunction() ? field.valueSql(aBindings) : usingAlias + "." + field.getColumn()));
            }
            sql.append(" WHEN MATCHED THEN UPDATE SET ").append(String.join(", ", sets));
        }
        if (!notMatchedInserts.isEmpty()) {
            List<String> columns = new ArrayList<>();
            List<String> inserted = new ArrayList<>();
            for (UpsertField field : notMatchedInserts) {
                columns.add(field.getColumn());
                inserted.add(field.hasFunction() ? field.valueSql(aBindings) : usingAlias + "." + field.getColumn());
            }
            sql.append(" WHEN NOT MATCHED THEN INSERT (").append(String.join(", ", columns)).append(") VALUES (")
                    .append(String.join(", ", inserted)).append(')');
        }
        return sql.toString();
    }

    private String where(List<Object> aBindings) {
        return filters.isEmpty() ? "" : " WHERE " + condition(aBindings);
    }

    /** The filter logic with each filter name replaced by its condition, in the order they appear. */
    private String condition(List<Object> aBindings) {
        return condition(aBindings, filters, logic);
    }

    private String condition(List<Object> aBindings, List<Filter> aFilters, String aLogic) {
        Map<String, Filter> byName = new LinkedHashMap<>();
        aFilters.forEach(filter -> byName.put(filter.getName(), filter));
        String text = aLogic != null ? aLogic : String.join(" AND ", byName.keySet());
        return filterLogicSql(text, byName, filter -> filter.toSql(aBindings, subAlias -> subQueries.get(subAlias).toSql(aBindings)));
    }

    /** The filter logic with each filter name replaced by (its condition), in the order they appear; AND, OR and NOT are kept. */
    public static <F> String filterLogicSql(String aLogic, Map<String, F> aByName, Function<F, String> aCondition) {
        StringBuilder sql = new StringBuilder();
        Matcher token = TOKEN.matcher(aLogic);
        int at = 0;
        while (token.find()) {
            sql.append(aLogic, at, token.start());
            F filter = aByName.get(token.group());
            if (filter != null) {
                sql.append('(').append(aCondition.apply(filter)).append(')');
            } else if (Arrays.asList("AND", "OR", "NOT").contains(token.group().toUpperCase())) {
                sql.append(token.group());
            } else {
                throw new IllegalArgumentException("Filter logic names no filter " + token.group());
            }
            at = token.end();
        }
        return sql.append(aLogic.substring(at)).toString();
    }

    @Override
    public String getFilterLogic() {
        return logic;
    }

    private boolean bindVariables;

    @Override
    public INativeSQLBuilder setQueryWithBindVariablesMode(boolean aBindVariables) {
        bindVariables = aBindVariables;
        return this;
    }

    /** The statement's SQL with ? markers and the values bound to them. */
    public NativeSQLInfo getNativeSQLInfo() {
        List<Object> values = new ArrayList<>();
        return new NativeSQLInfo(toSql(values), values);
    }

    private boolean tenantQualified;

    /** Whether the statement is limited to the current tenant; the stand-in has one tenant, so no filter is added. */
    public NativeSQLBuilder setTenantQualification(boolean aQualified) {
        tenantQualified = aQualified;
        return this;
    }

    /** The statement as built: its security flag and its sub-reports (the queries it joins by addInnerJoinSubReport). */
    public com.lanritec.pegarules.data.external.sqlapi.model.NativeSQLContent build() {
        return new com.lanritec.pegarules.data.external.sqlapi.model.NativeSQLContent() {
            @Override
            public void setSecurityEnabled(Boolean aEnabled) {
                securityEnabled = aEnabled;
            }

            @Override
            public List<com.lanritec.pegarules.data.external.rd.model.SubReport> getSubreports() {
                List<com.lanritec.pegarules.data.external.rd.model.SubReport> subReports = new ArrayList<>();
                joins.stream().filter(join -> join.subQuery != null).forEach(join -> subReports.add(() -> join.subQuery.build()));
                return subReports;
            }
        };
    }

    private String insertSelectClass;
    private final List<String> insertSelectColumns = new ArrayList<>();
    private String fromWithQuery;
    private final Map<String, NativeSQLBuilder> withQueries = new LinkedHashMap<>();
    private boolean inWith;
    private final Map<String, NativeSQLBuilder> setQueries = new LinkedHashMap<>();
    private String setLogic;
    private boolean inSet;

    /** The insert's columns; the builder's select (from, where) then gives their values. */
    @Override
    public INativeSQLBuilder insertForColumns(InsertField... aFields) {
        if (insertSelectClass == null) {
            insertSelectClass = className;
        }
        for (InsertField field : aFields) {
            insertSelectColumns.add(field.getColumn());
        }
        return this;
    }

    @Override
    public INativeSQLBuilder updateInClass(String aClassName, String aAlias) throws RuleSaveNotSupportedException {
        kind = Kind.UPDATE;
        className = aClassName;
        alias = aAlias;
        return this;
    }

    @Override
    public INativeSQLBuilder from(String aClassName, String aWithQueryName, String aAlias) {
        className = aClassName;
        fromWithQuery = aWithQueryName;
        alias = aAlias;
        return this;
    }

    @Override
    public INativeSQLBuilder addWithQuery(INativeSQLBuilder aQuery, String aName) {
        withQueries.put(aName, (NativeSQLBuilder) aQuery);
        return this;
    }

    @Override
    public INativeSQLBuilder addSetQuery(INativeSQLBuilder aQuery, String aAlias) {
        setQueries.put(aAlias, (NativeSQLBuilder) aQuery);
        return this;
    }

    @Override
    public INativeSQLBuilder setOperationLogic(String aLogic) {
        setLogic = aLogic;
        return this;
    }

    @Override
    public INativeSQLBuilder addInnerJoinSubReport(INativeSQLBuilder aQuery, String aAlias, String aLogic, Filter[] aFilters) {
        joins.add(new Join(aAlias, null, JoinType.INNER, aLogic, Arrays.asList(aFilters), false, (NativeSQLBuilder) aQuery));
        return this;
    }

    @Override
    public INativeSQLBuilder join(String aAlias, String aName, boolean aIsWithQuery, JoinType aType, String aLogic, Filter[] aFilters) {
        joins.add(new Join(aAlias, aName, aType, aLogic, Arrays.asList(aFilters), aIsWithQuery, null));
        return this;
    }

    /** WITH name AS (query), ... ahead of the statement. */
    private String withSql(List<Object> aBindings) {
        List<String> queries = new ArrayList<>();
        withQueries.forEach((name, query) -> {
            query.asFromQuery = true;
            queries.add(name + " AS (" + query.toSql(aBindings) + ")");
        });
        inWith = true;
        try {
            return "WITH " + String.join(", ", queries) + " " + toSql(aBindings);
        } finally {
            inWith = false;
        }
    }

    /** The set logic with each alias replaced by its select (the builder's own for its alias), in the order they appear. */
    private String setSql(List<Object> aBindings) {
        StringBuilder sql = new StringBuilder();
        Matcher token = TOKEN.matcher(setLogic);
        int at = 0;
        while (token.find()) {
            sql.append(setLogic, at, token.start());
            String name = token.group();
            if (Arrays.asList("UNION", "INTERSECT", "EXCEPT", "ALL").contains(name.toUpperCase())) {
                sql.append(name);
            } else if (name.equals(alias)) {
                inSet = true;
                try {
                    sql.append('(').append(toSql(aBindings)).append(')');
                } finally {
                    inSet = false;
                }
            } else if (setQueries.containsKey(name)) {
                setQueries.get(name).asFromQuery = asFromQuery;
                sql.append('(').append(setQueries.get(name).toSql(aBindings)).append(')');
            } else {
                throw new IllegalArgumentException("Set operation logic names no query " + name);
            }
            at = token.end();
        }
        return sql.append(setLogic.substring(at)).toString();
    }

    /** PostgreSQL's reserved words that an alias may be (such as Case): the SQL quotes them. */
    private static final List<String> RESERVED = Arrays.asList("all", "analyse", "analyze", "and", "any", "array", "as", "asc",
            "both", "case", "cast", "check", "collate", "column", "constraint", "create", "default", "desc", "distinct", "do",
            "else", "end", "except", "false", "for", "foreign", "from", "grant", "group", "having", "in", "into", "leading",
            "limit", "not", "null", "offset", "on", "only", "or", "order", "placing", "primary", "references", "select",
            "some", "table", "then", "to", "trailing", "true", "union", "unique", "user", "using", "when", "where", "window", "with");

    private static String quoted(String aAlias) {
        return RESERVED.contains(aAlias.toLowerCase()) ? "\"" + aAlias + "\"" : aAlias;
    }

    /** The references to the builder's reserved-word aliases (Case.pzInsKey) quoted as their declarations are. */
    private String quoteReferences(String aSql) {
        String sql = aSql;
        List<String> aliases = new ArrayList<>();
        aliases.add(alias);
        joins.forEach(join -> aliases.add(join.alias));
        for (String name : aliases) {
            if (name != null && !quoted(name).equals(name)) {
                sql = sql.replaceAll("(?<![\\w\".])" + Pattern.quote(name) + "\\.", Matcher.quoteReplacement(quoted(name) + "."));
            }
        }
        return sql;
    }
}

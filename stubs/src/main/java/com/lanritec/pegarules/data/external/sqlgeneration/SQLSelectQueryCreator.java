// Stand-in for the engine's report query: selected fields of class aliases, joins and a where
// clause, written as PostgreSQL. Values are bound: a {page.property Type} placeholder is read from
// the thread's page of that name, a quoted constant loses its quotes.
package com.lanritec.pegarules.data.external.sqlgeneration;

import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class SQLSelectQueryCreator {
    private final List<String[]> fields = new ArrayList<>();
    private String className;
    private String alias;
    private WhereClause whereClause = new WhereClauseImpl();
    private JoinClause joinClause = new JoinClauseImpl();
    private boolean tenantQualified = true;

    public void addField(String aColumn, String aLabel, String aAlias) {
        fields.add(new String[] { aColumn, aLabel, aAlias });
    }

    public void addClass(String aClassName, String aAlias) {
        className = aClassName;
        alias = aAlias;
    }

    public void setbIsQryTenantQaulified(boolean aQualified) {
        tenantQualified = aQualified;
    }

    public void setWhereClause(WhereClause aWhereClause) {
        whereClause = aWhereClause;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    public void setJoinClause(JoinClause aJoinClause) {
        joinClause = aJoinClause;
    }

    /** The query; aBindings receives the values, read on the thread's pages. */
    public String toSql(Function<String, String> aTableOf, PRThread aThread, List<Object> aBindings) {
        List<String> columns = new ArrayList<>();
        fields.forEach(f -> columns.add((f[2] != null ? f[2] : alias) + "." + f[0] + " AS \"" + f[1] + "\""));
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns)).append(" FROM ").append(aTableOf.apply(className))
                .append(' ').append(alias);
        for (JoinInfo join : joinClause.getJoins()) {
            sql.append(' ').append(join.getJoinType()).append(' ').append(aTableOf.apply(join.getClassName())).append(' ').append(join.getAlias())
                    .append(" ON ").append(condition(join.getCondition(), aThread, aBindings));
        }
        if (!whereClause.getFilters().isEmpty()) {
            sql.append(" WHERE ").append(condition(whereClause, aThread, aBindings));
        }
        return sql.toString();
    }

    private String condition(WhereClause aClause, PRThread aThread, List<Object> aBindings) {
        Map<String, Filter> byName = new LinkedHashMap<>();
        aClause.getFilters().forEach(f -> byName.put(f.getName(), f));
        String text = aClause.getFilterLogic() != null && !aClause.getFilterLogic().trim().isEmpty() ? aClause.getFilterLogic()
                : String.join(" AND ", byName.keySet());
        return NativeSQLBuilder.filterLogicSql(text, byName, filter -> filterSql(filter, aThread, aBindings));
    }

    private String filterSql(Filter aFilter, PRThread aThread, List<Object> aBindings) {
        String left = field(aFilter.getLeft(), aThread, aBindings);
        if (aFilter.getOperator() == SQLConstants.FILTEROPERATORS.IS_NULL) {
            return left + " IS NULL";
        }
        List<String> right = new ArrayList<>();
        aFilter.getRight().forEach(f -> right.add(field(f, aThread, aBindings)));
        SQLConstants.FILTEROPERATORS operator = aFilter.getOperator();
        if (operator == SQLConstants.FILTEROPERATORS.IN || operator == SQLConstants.FILTEROPERATORS.NOT_IN) {
            return left + " " + operator.getSql() + " (" + String.join(", ", right) + ")";
        }
        return left + " " + operator.getSql() + " " + right.get(0);
    }

    private String field(FieldInfo aField, PRThread aThread, List<Object> aBindings) {
        if (!aField.isValue()) {
            return (aField.getAlias() != null ? aField.getAlias() : alias) + "." + aField.getColumn();
        }
        aBindings.add(value(aField.getColumn(), aThread));
        return "?";
    }

    /** The value of a placeholder {page.property Type} (stored on the page under property plus type), or of a constant. */
    private static Object value(String aValue, PRThread aThread) {
        String value = aValue.trim();
        if (value.startsWith("{") && value.endsWith("}")) {
            String reference = value.substring(1, value.length() - 1).trim();
            String type = "";
            int space = reference.indexOf(' ');
            if (space > 0) {
                type = reference.substring(space + 1).trim();
                reference = reference.substring(0, space);
            }
            int dot = reference.indexOf('.');
            ClipboardPage page = aThread.findPage(reference.substring(0, dot));
            if (page == null) {
                return null;
            }
            String property = reference.substring(dot + 1) + type;
            String found = page.getString(reference + type);
            return found == null || found.isEmpty() ? page.getString(property) : found;
        }
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }
}

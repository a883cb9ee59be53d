// Stand-in for the engine's specification of a list of a class's instances: the class and its table,
// equality conditions on columns, sorts, and the properties to fetch. Tenant qualification, fetch size,
// large-result optimisation and class-group listing are recorded only: the stand-in serves one tenant,
// reads all rows at once and lists exactly the class.
package com.lanritec.pegarules.data.external.access;

import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BasicListSpecification {
    private final String className;
    private final String table;
    private final Map<String, String> conditions = new LinkedHashMap<>();
    private final List<String> sorts = new ArrayList<>();
    private String[] outputProperties = new String[0];
    private boolean tenantQualified = true;
    private boolean fetchTenantId;
    private int fetchSize;
    private boolean optimizeForLargeResults;
    private boolean listEntireClassGroup = true;

    public BasicListSpecification(String aClassName, String aTable) {
        className = aClassName;
        table = aTable;
    }

    public String getClassName() {
        return className;
    }

    public String getTable() {
        return table;
    }

    public void disableTenantQualifier() {
        tenantQualified = false;
    }

    public void fetchTenantId() {
        fetchTenantId = true;
    }

    public void setOutputProperties(String[] aProperties) {
        outputProperties = aProperties;
    }

    public String[] getOutputProperties() {
        return outputProperties;
    }

    public void setFetchSize(int aFetchSize) {
        fetchSize = aFetchSize;
    }

    public void setOptimizeForLargeResults(boolean aOptimize) {
        optimizeForLargeResults = aOptimize;
    }

    public void setListEntireClassGroup(boolean aEntireClassGroup) {
        listEntireClassGroup = aEntireClassGroup;
    }

    /** Only rows whose column of the property holds the value. */
    public void addEqualsCondition(String aProperty, String aValue) {
        conditions.put(aProperty, aValue);
    }

    public Map<String, String> getConditions() {
        return conditions;
    }

    private final Map<String, String[]> inConditions = new LinkedHashMap<>();

    /** Only rows whose column of the property holds one of the values. */
    public void addInCondition(String aProperty, String[] aValues) {
        inConditions.put(aProperty, aValues);
    }

    public Map<String, String[]> getInConditions() {
        return inConditions;
    }

    public void addSort(String aProperty, SortOrder.Direction aDirection) {
        sorts.add(aProperty + " " + aDirection.toSql());
    }

    public List<String> getSorts() {
        return sorts;
    }

    public ResultIteratorResultPackager getResultIteratorPackager() {
        return new ResultIteratorResultPackager();
    }
}

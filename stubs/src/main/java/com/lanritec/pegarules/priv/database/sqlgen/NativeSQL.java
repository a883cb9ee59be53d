// Stand-in for the engine's factory of native SQL parts.
package com.lanritec.pegarules.priv.database.sqlgen;

import com.lanritec.pegarules.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.Function;
import com.lanritec.pegarules.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.pegarules.priv.database.sqlgen.model.InsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpdateField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ValueField;

public final class NativeSQL {
    private NativeSQL() {
    }

    /** The column of a table alias, labelled aLabel. */
    public static ProjectionField field(String aAlias, String aColumn, String aLabel) {
        return new ProjectionField(aAlias + "." + aColumn, null, aLabel);
    }

    /** A function, labelled with its name. */
    public static ProjectionField field(Function aFunction) {
        return new ProjectionField(null, aFunction, aFunction.getName());
    }

    public static ProjectionField aggregateField(AggregateType aType, String aAlias, String aColumn, String aLabel) {
        return new ProjectionField(aType + "(" + ("*".equals(aColumn) ? "*" : aAlias + "." + aColumn) + ")", null, aLabel);
    }

    public static Function function(String aName, FunctionParameter... aParameters) {
        return new Function(aName, aParameters);
    }

    /** A column expression. */
    public static FunctionParameter parameter(String aExpression) {
        return new FunctionParameter(aExpression, false, null);
    }

    /** A bound value when aIsValue, a column expression otherwise. */
    public static FunctionParameter parameter(String aValue, boolean aIsValue) {
        return new FunctionParameter(aValue, aIsValue, null);
    }

    public static FunctionParameter parameter(Function aFunction) {
        return new FunctionParameter(null, false, aFunction);
    }

    /** A condition on a bound value. */
    public static Filter filter(String aName, String aColumn, OperatorType aOperator, String aValue) {
        return filter(aName, aColumn, aOperator, aValue, true);
    }

    /** A condition on a bound value when aIsValue, on a column expression otherwise. */
    public static Filter filter(String aName, String aColumn, OperatorType aOperator, String aValue, boolean aIsValue) {
        return new Filter(aName, aColumn, aOperator, aValue, aIsValue, null);
    }

    public static Filter filter(String aName, String aColumn, OperatorType aOperator, String[] aValues) {
        return new Filter(aName, aColumn, aOperator, aValues, true, null);
    }

    public static Filter filter(String aName, String aColumn, OperatorType aOperator, Function aFunction) {
        return new Filter(aName, aColumn, aOperator, aFunction, false, null);
    }

    /** A HAVING condition on the aggregate of the column. */
    public static Filter havingFilter(String aName, String aColumn, OperatorType aOperator, String aValue, AggregateType aType, boolean aIsValue) {
        return new Filter(aName, aType + "(" + aColumn + ")", aOperator, aValue, aIsValue, null);
    }

    /** A condition on the sub query that the builder added under aSubQueryAlias. */
    public static Filter subQueryFilter(String aName, String aColumn, OperatorType aOperator, String aSubQueryAlias) {
        return new Filter(aName, aColumn, aOperator, null, false, aSubQueryAlias);
    }

    /** A column of an insert whose value the builder's select gives. */
    public static InsertField insertField(String aColumn) {
        return new InsertField(aColumn, null, null);
    }

    public static InsertField insertFieldWithFunction(String aColumn, Function aFunction) {
        return new InsertField(aColumn, null, aFunction);
    }

    /** A null of the column type as a selected column of the label. */
    public static ProjectionField nullField(com.lanritec.pegarules.priv.database.sqlgen.constants.ColumnType aType, String aLabel) {
        String type = aType == com.lanritec.pegarules.priv.database.sqlgen.constants.ColumnType.DATETIME ? "TIMESTAMP"
                : aType == com.lanritec.pegarules.priv.database.sqlgen.constants.ColumnType.DECIMAL ? "NUMERIC" : aType.name();
        return new ProjectionField("CAST(NULL AS " + type + ")", null, aLabel);
    }

    public static InsertField insertFieldWithValue(String aColumn, String aValue) {
        return new InsertField(aColumn, aValue, null);
    }

    public static UpdateField updateField(String aColumn, String aValue) {
        return new UpdateField(aColumn, aValue, null);
    }

    public static UpdateField updateFieldWithFunction(String aColumn, Function aFunction) {
        return new UpdateField(aColumn, null, aFunction);
    }

    public static UpsertField upsertField(String aColumn) {
        return new UpsertField(aColumn, null);
    }

    public static UpsertField upsertField(String aColumn, Function aFunction) {
        return new UpsertField(aColumn, aFunction);
    }

    public static ValueField valueField(String aColumn, String aValue) {
        return new ValueField(aColumn, aValue);
    }

    /** A constant of the type as a selected column of the label. */
    public static ProjectionField literalField(String aAlias, String aValue, String aLabel, com.lanritec.pegarules.priv.database.sqlgen.constants.ColumnType aType) {
        String literal = aType == com.lanritec.pegarules.priv.database.sqlgen.constants.ColumnType.TEXT ? "'" + aValue.replace("'", "''") + "'" : aValue;
        return new ProjectionField(literal, null, aLabel);
    }
}

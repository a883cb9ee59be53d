/*
 * Shared base for the registry's persistence classes, holding one data provider used both to
 * create native SQL builders and to run them. Every builder it hands out has security checks
 * turned off where the builder type allows it. On top of that it offers bulk deletes by column
 * values, a full-table delete and a row count. It also interprets results and errors: an
 * affected-row count in the first result row, and constraint violations found anywhere in an
 * exception's cause chain.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.pub.database.DuplicateKeyException;
import com.lanritec.pegarules.pub.database.IntegrityConstraintViolationException;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

abstract class NativeSqlBasedApi {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final PRDataProviderForModules dataProvider;

    NativeSqlBasedApi(PRDataProviderForModules dataProvider) {
        this.dataProvider = dataProvider;
    }

    INativeSQLBuilder getNativeSQLBuilder() {
        INativeSQLBuilder builder = dataProvider.getNativeSQLBuilder();
        // Only the concrete NativeSQLBuilder exposes the security switch; any other implementation
        // is returned unchanged.
        if (builder instanceof NativeSQLBuilder) {
            ((NativeSQLBuilder) builder).setSecurityEnabled(false);
        }
        return builder;
    }

    boolean isConstraintViolation(Throwable t) {
        // indexOfType searches the whole cause chain and returns -1 when the type is absent, so
        // each later check runs only if the earlier ones found nothing.
        int i = ExceptionUtils.indexOfType(t, DuplicateKeyException.class);
        i = i >= 0 ? i : ExceptionUtils.indexOfType(t, SQLIntegrityConstraintViolationException.class);
        i = i >= 0 ? i : ExceptionUtils.indexOfType(t, IntegrityConstraintViolationException.class);

        if (i >= 0) {
            return true;
        }

        // SQL state class 23 denotes an integrity constraint violation
        return Arrays.stream(ExceptionUtils.getThrowables(t))
                .filter(e -> e instanceof SQLException)
                .map(e -> (SQLException) e)
                .anyMatch(e -> StringUtils.startsWith(e.getSQLState(), "23"));
    }

    boolean wasModified(List<StringMap> results) {
        if (results.isEmpty()) {
            return false;
        }

        // A missing or non-numeric pxResultCount makes tryParse return null, which counts as not
        // modified; "1" gives true and "0" gives false.
        Integer resultCount = Ints.tryParse(results.iterator().next().getString("pxResultCount"));

        return resultCount != null && resultCount > 0;
    }

    void deleteByColumn(String prpcClass, String column, String... values)
            throws RuleSaveNotSupportedException {
        // With no values the method does nothing, so it never builds an IN filter with an empty
        // list.
        if (values.length > 0) {
            INativeSQLBuilder builder = getNativeSQLBuilder()
                    .deleteFromClass(prpcClass)
                    .where(new Filter[]{NativeSQL.filter(column, column, OperatorType.IN, values)})
                    .filterLogic(column);

            List<StringMap> results = dataProvider.executeNativeSQL(builder);
            // Unlike truncate and getCount, a null result here escapes as an unwrapped
            // NullPointerException.
            Preconditions.checkNotNull(results);
        }
    }

    void truncate(String prpcClass, String tableAlias) throws PersistenceException {
        try {
            // No where clause is added, so every row of the class is deleted; any failure,
            // including a null result, becomes a PersistenceException.
            INativeSQLBuilder builder =
                    getNativeSQLBuilder().deleteFromClass(prpcClass, tableAlias);

            List<StringMap> results = dataProvider.executeNativeSQL(builder);
            Preconditions.checkNotNull(results);
        } catch (Exception e) {
            throw new PersistenceException("Cannot truncate " + prpcClass, e);
        }
    }

    int getCount(String prpcClass, String tableAlias) throws PersistenceException {
        List<StringMap> results;
        try {
            INativeSQLBuilder builder = getNativeSQLBuilder()
                    .select(new ProjectionField[]{NativeSQL.aggregateField(AggregateType.COUNT, tableAlias, "*",
                            "pyCount")})
                        .from(prpcClass, tableAlias);

            results = dataProvider.executeNativeSQL(builder);
            Preconditions.checkNotNull(results);
        } catch (Exception e) {
            throw new PersistenceException("Cannot get " + prpcClass + " entry count", e);
        }

        // An empty result is reported as a count of zero.
        if (results.isEmpty()) {
            return 0;
        }

        String count = results.iterator().next().getString("pyCount");

        // This parse sits outside the try block, so a non-numeric count throws
        // NumberFormatException rather than PersistenceException.
        return Integer.parseInt(count);
    }
}

/*
 * Builds a native SQL select of five application columns under one table alias, optionally
 * narrowed to one application name, runs it through the data provider and turns each returned row
 * into a clipboard page of the application class. Both public fetches share the private fetch: a
 * null name reads every record, and a non-null name adds one filter that ignores case. Each page
 * carries the five columns as strings and takes its tenant from the tenant column. The pages are
 * created through the thread that ThreadContainer.get() returns for the caller.
 */
package com.lanritec.platform.web.application;

import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.field;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.filter;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Reads the application records (Rule-Application) with the columns that the alias cache needs:
 * name, URL alias, Constellation and DX API flags and the tenant.
 */
public class AppAliasCacheLoader {

    private static final String APPLICATION_CLASS = "Rule-Application";
    private static final String ALIAS = "APP";
    /**
     * Order matters: fetch selects COLUMNS[0] to COLUMNS[4] by index, each with its own name as
     * the column alias, so each row value is read back under the same name.
     */
    private static final String[] COLUMNS = {"pyProductName", "pyProductAlias", "pyIsConstellationApp", "pxUseDXAPI", "pzTenantId"};

    private final PRDataProviderForModules dataProvider;

    @Inject
    public AppAliasCacheLoader(PRDataProviderForModules dataProvider) {
        this.dataProvider = dataProvider;
    }

    /** Every application record. */
    public List<ClipboardPageAPI> fetchAppsWithAliases() {
        return fetch(null);
    }

    /** The application records of the name, compared ignoring case. */
    public List<ClipboardPageAPI> fetchAppAliasWithAppName(String appName) {
        return fetch(appName);
    }

    private List<ClipboardPageAPI> fetch(String appName) {
        INativeSQLBuilder builder = dataProvider.getNativeSQLBuilder()
                .select(field(ALIAS, COLUMNS[0], COLUMNS[0]), field(ALIAS, COLUMNS[1], COLUMNS[1]), field(ALIAS, COLUMNS[2], COLUMNS[2]),
                        field(ALIAS, COLUMNS[3], COLUMNS[3]), field(ALIAS, COLUMNS[4], COLUMNS[4]))
                .from(APPLICATION_CLASS, ALIAS);
        // Both sides are upper-cased, so "myapp" finds a record named "MyApp".
        if (appName != null) {
            builder.where(filter("name", "UPPER(" + ALIAS + ".pyProductName)", OperatorType.EQ, appName.toUpperCase(), true));
        }
        List<ClipboardPageAPI> results = new ArrayList<>();
        for (StringMap row : dataProvider.executeNativeSQL(builder)) {
            ClipboardPageAPI page = (ClipboardPageAPI) ThreadContainer.get().createPage(APPLICATION_CLASS, "");
            for (String column : COLUMNS) {
                String value = row.getString(column);
                // A null column is stored as an empty string, for example for a record with no URL
                // alias.
                page.putString(column, value == null ? "" : value);
            }
            // The tenant is read back from the page after the copy loop, so a record with no
            // tenant gets the empty string as its tenant id.
            page.setTenantId(page.getString("pzTenantId"));
            results.add(page);
        }
        return results;
    }
}

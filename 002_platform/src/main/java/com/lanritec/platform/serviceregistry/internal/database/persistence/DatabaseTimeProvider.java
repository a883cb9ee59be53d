/*
 * Reads the current time from the database by selecting the native CurrentDateTime function
 * against the service registry table, and hands it out as an Instant through the Supplier
 * interface. The query is built with the base class's builder, so record-level security is off. A
 * null result, no rows, an empty row, a blank value or any thrown error falls back to the injected
 * clock instead of failing.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.util.PRDateTimeUtils;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.pub.util.StringMap;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class DatabaseTimeProvider extends NativeSqlBasedApi implements Supplier<Instant> {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper log = new LogHelper(DatabaseTimeProvider.class);

    private final PRDataProviderForModules dataProvider;
    private final PRDateTimeUtils dateTimeUtils;
    /**
     * Source of time whenever the database time cannot be obtained.
     */
    private final Clock fallbackClock;

    @Inject
    public DatabaseTimeProvider(PRDataProviderForModules dataProvider,
                PRDateTimeUtils dateTimeUtils, Clock fallbackClock) {
        super(dataProvider);
        this.dataProvider = dataProvider;
        this.dateTimeUtils = dateTimeUtils;
        this.fallbackClock = fallbackClock;
    }

    @Override
    public Instant get() {
        try {
            // The function is projected once per row of the registry table, so the limit of one
            // row is enough, and an empty table yields no row and no time at all.
            INativeSQLBuilder builder = getNativeSQLBuilder()
                .select(new ProjectionField[]{NativeSQL.field(NativeSQL.function("CurrentDateTime",
                        new FunctionParameter[0]))})
                        .from("System-Status-Registry-Services", "SSR")
                            .setLimitSize(1L);

            List<StringMap> results = dataProvider.executeNativeSQL(builder);
            // A null list is treated as a failed query, not as an empty table.
            if (results == null) {
                log.error("Could not execute query to get the database time");
                return fallbackClock.instant();
            } else if (results.isEmpty()) {
                log.info("Skipping syncing with database time because there are no services present");
                return fallbackClock.instant();
            }

            // Only the first row is read, since every row carries the same function value.
            StringMap result = results.iterator().next();
            if (result.isEmpty()) {
                log.error("Querying the database time returned no results");
                return fallbackClock.instant();
            }

            // The key matches the function name used in the projection above.
            String timestamp = result.getString("CurrentDateTime");
            if (StringUtils.isBlank(timestamp)) {
                log.error("Result did not contain the database time");
                return fallbackClock.instant();
            }

            // If parsing throws, or returns null so that toInstant throws, the catch below still
            // returns the fallback time.
            Date dbTime = dateTimeUtils.parseDateTimeStamp(timestamp);
            return dbTime.toInstant();
        } catch (Throwable t) {
            // any failure, including runtime JDBC errors, falls back to the local clock
            log.error("Could not retrieve the database time", t);
            return fallbackClock.instant();
        }
    }
}

// Stand-in for the engine's schema builder of a class's table: collects the columns (the optimized
// properties), the primary key or a drop, and applies them as DDL on PostgreSQL in the schema of
// the named database (CustomerData -> customerdata). The table is the class name in lower case with
// its hyphens as underscores; besides the key and the optimized columns it holds the instance key
// (pzinskey), the class and the page stream.
package com.lanritec.pegarules.priv.database.schema;

import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PegaSchemaBuilder {
    private final JdbcDataProvider data;
    private final String schema;
    private final String table;
    private final Set<String> columns = new LinkedHashSet<>();
    private String[] primaryKey = new String[0];
    private boolean optimizeClass;
    private boolean drop;

    public PegaSchemaBuilder(JdbcDataProvider aData, String aClassName, String aDatabaseName) {
        data = aData;
        schema = identifier(aDatabaseName);
        String name = identifier(aClassName);
        table = name.length() > 63 ? name.substring(0, 63) : name;
    }

    private static String identifier(String aName) {
        return aName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /** The table's name within its database. */
    public String getTableName() {
        return table;
    }

    /** The class gets a table of its own. */
    public void optimizeClass() {
        optimizeClass = true;
    }

    /** The property gets a column. */
    public void optimizeProperty(String aPropertyName) {
        columns.add(identifier(aPropertyName));
    }

    public void setPrimaryKeyColumns(String[] aColumns) {
        primaryKey = aColumns.clone();
    }

    public void dropTable() {
        drop = true;
    }

    /** Runs the collected changes, each statement at once. */
    public void applySchemaChanges() throws DatabaseException {
        List<String> sql = new ArrayList<>();
        String qualified = schema + "." + table;
        if (drop) {
            sql.add("DROP TABLE IF EXISTS " + qualified);
        } else {
            sql.add("CREATE SCHEMA IF NOT EXISTS " + schema);
            if (optimizeClass) {
                StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + qualified + " (pzinskey TEXT NOT NULL UNIQUE, pxobjclass TEXT, pzpvstream BYTEA");
                List<String> keys = new ArrayList<>();
                for (String key : primaryKey) {
                    keys.add(identifier(key));
                    if (!Set.of("pzinskey", "pxobjclass", "pzpvstream").contains(identifier(key))) {
                        create.append(", ").append(identifier(key)).append(" TEXT");
                    }
                }
                sql.add(create.append(keys.isEmpty() ? "" : ", PRIMARY KEY (" + String.join(", ", keys) + ")").append(")").toString());
            }
            for (String column : columns) {
                sql.add("ALTER TABLE " + qualified + " ADD COLUMN IF NOT EXISTS " + column + " TEXT");
            }
        }
        try (Connection connection = data.connect(); Statement statement = connection.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Schema change of " + qualified + " failed: " + e.getMessage(), e);
        }
    }
}

// Stand-in for the engine's data access: runs the native SQL builder's statements on PostgreSQL
// through JDBC. The class tables come from db/class-tables.properties and the tables from
// db/schema.sql, both on the class path; the address is the setting node/database.url (with user
// and password beside it). A class with no entry of its own is stored in the table that a table
// mapping (Data-Admin-DB-Table) names, else in the table of its nearest named parent
// (Rule-Obj-X: Rule-Obj-, then Rule-).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.data.external.access.ConnectionManager;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.data.external.access.EngineDatabaseTable;
import com.lanritec.pegarules.data.external.access.InstanceName;
import com.lanritec.pegarules.data.external.access.TableInformation;
import com.lanritec.pegarules.data.external.access.TableMap;
import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.database.INativeSQLBatchExecutor;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.BadClassDefinitionException;
import com.lanritec.pegarules.pub.database.BadInstanceDataException;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcDataProvider implements PRDataProviderForModules {
    private final String url;
    private final String user;
    private final String password;
    private final boolean multiTenant;
    private final Properties classTables = new Properties();
    private final Map<String, String> columnTypes = new ConcurrentHashMap<>();

    public JdbcDataProvider(SystemSettings aSettings) {
        url = aSettings.getDynamic("node", "database.url");
        user = aSettings.getDynamic("node", "database.user");
        password = aSettings.getDynamic("node", "database.password");
        multiTenant = Boolean.parseBoolean(aSettings.getDynamic("node", "multiTenant"));
        try (InputStream in = resource("db/class-tables.properties")) {
            classTables.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream resource(String aName) throws IOException {
        InputStream in = JdbcDataProvider.class.getClassLoader().getResourceAsStream(aName);
        if (in == null) {
            throw new IOException(aName + " is not on the class path");
        }
        return in;
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /** Creates the tables that are missing. */
    public void createSchema() {
        try (InputStream in = resource("db/schema.sql"); Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        } catch (IOException | SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    /** The entry of the class-tables file for the name, matched without regard to case. */
    private String entry(String aName) {
        String value = classTables.getProperty(aName);
        if (value != null) {
            return value;
        }
        for (String name : classTables.stringPropertyNames()) {
            if (name.equalsIgnoreCase(aName)) {
                return classTables.getProperty(name);
            }
        }
        return null;
    }

    /** The entry <parent><aSuffix> of the class's nearest named parent (Rule-Obj-X: Rule-Obj-, then Rule-), or null. */
    private String parentEntry(String aClassName, String aSuffix) {
        String value = null;
        for (String parent = aClassName; value == null && parent.lastIndexOf('-', parent.length() - 2) > 0; ) {
            parent = parent.substring(0, parent.lastIndexOf('-', parent.length() - 2) + 1);
            value = entry(parent + aSuffix);
        }
        return value;
    }

    public String tableOf(String aClassName) {
        String table = entry(aClassName);
        if (table == null) {
            table = mappedTableOf(aClassName);
        }
        if (table == null) {
            table = parentEntry(aClassName, "");
        }
        if (table == null) {
            throw new IllegalArgumentException("No table for class " + aClassName);
        }
        return table;
    }

    /** The table (schema.table) that the class's table mapping names, or null. */
    public String mappedTableOf(String aClassName) {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT pydatabasename, pytablename FROM " + classTables.getProperty("Data-Admin-DB-Table") + " WHERE upper(pyclassname) = upper(?)")) {
            statement.setString(1, aClassName);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1).toLowerCase() + "." + rs.getString(2) : null;
            }
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    /** The key properties of a class, comma separated; "" when the class names none. */
    public String keysOf(String aClassName) {
        String keys = entry(aClassName + ".keys");
        if (keys == null) {
            // a class family's keys (Data-OperatorPresence-.keys) hold for the classes under it
            keys = parentEntry(aClassName, ".keys");
        }
        return keys == null ? "" : keys;
    }

    /** The columns of a table, lower case. */
    public List<String> columnsOf(String aTable) {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT column_name FROM information_schema.columns WHERE table_name = ? AND table_schema = ? ORDER BY ordinal_position")) {
            statement.setString(1, aTable.substring(aTable.indexOf('.') + 1));
            statement.setString(2, aTable.contains(".") ? aTable.substring(0, aTable.indexOf('.')) : "public");
            List<String> columns = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    columns.add(rs.getString(1));
                }
            }
            return columns;
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    private String columnType(String aTable, String aColumn) {
        return columnTypes.computeIfAbsent(aTable + "." + aColumn.toLowerCase(), key -> {
            try (Connection connection = connect();
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT data_type FROM information_schema.columns WHERE table_name = ? AND column_name = ?")) {
                statement.setString(1, aTable);
                statement.setString(2, aColumn.toLowerCase());
                try (ResultSet rs = statement.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("No column " + aColumn + " in " + aTable);
                    }
                    return rs.getString(1);
                }
            } catch (SQLException e) {
                throw new PRRuntimeException(e);
            }
        });
    }

    @Override
    public INativeSQLBuilder getNativeSQLBuilder() {
        return new NativeSQLBuilder(this::tableOf, this::columnType);
    }

    static void bind(PreparedStatement aStatement, List<Object> aValues) throws SQLException {
        for (int i = 0; i < aValues.size(); i++) {
            Object value = aValues.get(i);
            if (value == null) {
                aStatement.setNull(i + 1, Types.OTHER);
            } else if (value instanceof String) {
                aStatement.setString(i + 1, (String) value);
            } else {
                aStatement.setObject(i + 1, value);
            }
        }
    }

    /** The rows of a result set, each by column label. */
    static List<StringMap> rows(ResultSet aResult) throws SQLException {
        List<StringMap> rows = new ArrayList<>();
        ResultSetMetaData meta = aResult.getMetaData();
        while (aResult.next()) {
            StringMap row = new HashStringMap();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.putString(meta.getColumnLabel(i), aResult.getString(i));
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public List<StringMap> executeNativeSQL(INativeSQLBuilder aBuilder) {
        NativeSQLBuilder builder = (NativeSQLBuilder) aBuilder;
        if (builder.isQueryOnly()) {
            return new ArrayList<>();
        }
        List<Object> bindings = new ArrayList<>();
        String sql = builder.toSql(bindings);
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, bindings);
            if (builder.isQuery()) {
                try (ResultSet rs = statement.executeQuery()) {
                    return rows(rs);
                }
            }
            StringMap count = new HashStringMap();
            count.putString("pxResultCount", Integer.toString(statement.executeUpdate()));
            List<StringMap> result = new ArrayList<>();
            result.add(count);
            return result;
        } catch (SQLException e) {
            throw new PRRuntimeException(new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e));
        }
    }

    @Override
    public ClipboardPage executeNativeSQL(String aPageName, INativeSQLBuilder aBuilder, PRThread aThread) {
        List<StringMap> rows = executeNativeSQL(aBuilder);
        ClipboardPage results = aThread.createPage("Code-Pega-List", aPageName);
        for (int i = 0; i < rows.size(); i++) {
            ClipboardPage row = results.getProperty("pxResults").getPageValue(i + 1);
            for (String column : rows.get(i).keySet()) {
                String value = rows.get(i).getString(column);
                row.putString(column, value == null ? "" : value);
            }
        }
        results.putString("pxResultCount", Integer.toString(rows.size()));
        return results;
    }

    @Override
    public BasicListSpecification ctorBasicListSpecification(String aClassName, String aListName, boolean aFlag1, boolean aFlag2,
            EngineDatabase aDatabase) throws BadClassDefinitionException {
        try {
            return new BasicListSpecification(aClassName, tableOf(aClassName));
        } catch (IllegalArgumentException e) {
            throw new BadClassDefinitionException(aClassName, e.getMessage());
        }
    }


    @Override
    public TableMap getTableMap() {
        return new TableMap(this::columnsOf);
    }

    @Override
    public InstanceName getInstanceName() {
        return new InstanceName();
    }

    /** The setting node/multiTenant. */
    @Override
    public boolean isMultiTenantEnvironment() {
        return multiTenant;
    }

    @Override
    public ClipboardPage invokeBIConnector(String aEndpoint, String aJson, String aMethod, Map<String, String> aHeaders) {
        return BIConnector.invoke(aEndpoint, aJson, aMethod, aHeaders);
    }

    @Override
    public INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder aBuilder) {
        List<Object> bindings = new ArrayList<>();
        String sql = ((NativeSQLBuilder) aBuilder).toSql(bindings);
        List<List<Object>> batch = new ArrayList<>();
        return new INativeSQLBatchExecutor() {
            @Override
            public void addToBatch(Map<String, String> aValues) {
                List<Object> row = new ArrayList<>();
                for (Object binding : bindings) {
                    row.add(binding instanceof String && aValues.containsKey(binding) ? aValues.get(binding) : binding);
                }
                batch.add(row);
            }

            @Override
            public int[] executeBatch() throws DatabaseException {
                try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
                    for (List<Object> row : batch) {
                        bind(statement, row);
                        statement.addBatch();
                    }
                    return statement.executeBatch();
                } catch (SQLException e) {
                    throw new DatabaseException("The batch of " + sql + " failed", e);
                }
            }

            @Override
            public int getBatchSize() {
                return batch.size();
            }
        };
    }

    /**
     * The classes are those of the class-tables file; a class's ancestors are the prefixes of its name, its
     * table that of the class-tables file or its table mapping.
     */
    @Override
    public EngineClassDefinition.Map getClassMap() {
        return new EngineClassDefinition.Map() {
            @Override
            public boolean isAncestorOf(String aAncestor, String aClassName) throws BadClassDefinitionException {
                try {
                    tableOf(aClassName);
                } catch (IllegalArgumentException e) {
                    throw new BadClassDefinitionException(aClassName, "No class " + aClassName);
                }
                return aClassName.length() > aAncestor.length() && aClassName.toLowerCase().startsWith(aAncestor.toLowerCase());
            }

            @Override
            public EngineDatabaseTable getTableName(String aClassName, EngineDatabase aDatabase) {
                return new EngineDatabaseTable(tableOf(aClassName));
            }

            @Override
            public EngineClassDefinition.I getDefOrNull(String aClassName) {
                try {
                    tableOf(aClassName);
                } catch (IllegalArgumentException e) {
                    return null;
                }
                return JdbcDataProvider.this.getClass(aClassName);
            }
        };
    }

    /** The class's definition (of any class; its table is that of getClassMap().getTableName). */
    @Override
    public EngineClassDefinition.I getClass(String aClassName) {
        return new EngineClassDefinition.I() {
            @Override
            public String getName() {
                return aClassName;
            }

            @Override
            public EngineDatabaseTable getTable() {
                return new EngineDatabaseTable(tableOf(aClassName));
            }

            /** A class whose name does not end with a dash is concrete. */
            @Override
            public boolean isConcrete() {
                return !aClassName.endsWith("-");
            }

            @Override
            public java.util.Iterator<ClassDefinition> getDescendantIter() {
                List<ClassDefinition> descendants = new ArrayList<>();
                for (String name : classTables.stringPropertyNames()) {
                    if (!name.contains(".") && name.length() > aClassName.length() && name.toLowerCase().startsWith(aClassName.toLowerCase())) {
                        descendants.add(JdbcDataProvider.this.getClass(name));
                    }
                }
                // and the classes of the instances stored in the class's own table
                String ownTable = entry(aClassName);
                if (ownTable != null) {
                    try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement("SELECT DISTINCT pxobjclass FROM " + ownTable);
                         ResultSet rs = statement.executeQuery()) {
                        while (rs.next()) {
                            descendants.add(JdbcDataProvider.this.getClass(rs.getString(1)));
                        }
                    } catch (SQLException e) {
                        throw new PRRuntimeException(e);
                    }
                }
                return descendants.iterator();
            }
        };
    }

    /** Connections of their own to the node's database. */
    @Override
    public ConnectionManager getConnectionManager() {
        return new ConnectionManager(this::connect);
    }

    /** The engine's number of the PostgreSQL kind of database (DBPlatform's legacy int). */
    @Override
    public int getDatabaseType() {
        return 5;
    }

    /** The bytes of the row's pzPVStream column (found by label, in any case). */
    @Override
    public byte[] getStreamBytes(ResultSet aResultSet, ResultSetMetaData aMetaData) throws SQLException, BadInstanceDataException {
        for (int i = 1; i <= aMetaData.getColumnCount(); i++) {
            if ("pzPVStream".equalsIgnoreCase(aMetaData.getColumnLabel(i))) {
                return aResultSet.getBytes(i);
            }
        }
        throw new BadInstanceDataException("The result set has no pzPVStream column");
    }

    private static final Pattern CLASS_TABLE = Pattern.compile("\\{Class:([^}]+)}", Pattern.CASE_INSENSITIVE);

    /** The SQL with each {Class:X} replaced by X's table. */
    public String withClassTables(String aSQL) {
        Matcher classes = CLASS_TABLE.matcher(aSQL);
        StringBuilder sql = new StringBuilder();
        while (classes.find()) {
            classes.appendReplacement(sql, Matcher.quoteReplacement(tableOf(classes.group(1).trim())));
        }
        classes.appendTail(sql);
        return sql.toString();
    }

    /** {Class:X} becomes X's table; the prepared values go to aOutValues in order (the SQL's ? markers stay). */
    @Override
    public String preProcessQueryAndUpdatePreparedInserts(String aSQL, List<?> aPreparedValues, List<Object> aOutValues) {
        String sql = withClassTables(aSQL);
        if (aPreparedValues != null) {
            aOutValues.addAll(aPreparedValues);
        }
        return sql;
    }

    /** The columns of the class's table; null when the class has no table. */
    @Override
    public TableInformation getTableInformation(String aClassName) {
        String table;
        try {
            table = tableOf(aClassName);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new TableInformation(columnsOf(table));
    }
}

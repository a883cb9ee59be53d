// Stand-in for the engine's database: stores instances in their class tables on PostgreSQL. A saved
// instance writes its key (pzinskey), the table's columns that match its properties and its whole
// page as a stream (pzpvstream); open reads the stream back into a page made by the current
// thread. A class's key properties are the class-tables.properties entry <class>.keys, else the
// keys of its class rule (Rule-Obj-Class pyKeyDefList). Saves run in the transaction that commit
// ends; deferred saves and deletes wait for the commit. A class's table is made and dropped by the
// schema builder in the schema of its database; a table mapping (Data-Admin-DB-Table) names it.
// Handles and class names match without regard to case, as the engine's do.
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.priv.database.PegaClassDefinition;
import com.lanritec.pegarules.priv.database.PegaDatabase;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.TableClassMappingInfo;
import com.lanritec.pegarules.pub.dictionary.ClassInfo;
import com.lanritec.pegarules.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.LockManager;
import com.lanritec.pegarules.pub.util.StringMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineDatabase implements PegaDatabase, com.lanritec.pegarules.data.external.access.EngineDatabase {
    private static final Pattern PAGE_VALUE = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_]*)?\\.([^}]+)}");

    private interface Work {
        void run(Connection aConnection) throws SQLException;
    }

    private final JdbcDataProvider data;
    private final String owner = UUID.randomUUID().toString();
    private final List<Work> deferred = new ArrayList<>();
    private Connection transaction;

    private int transactionNumber;
    private final List<Runnable> beforeCommit = new ArrayList<>();
    private final List<Runnable> beforeRollback = new ArrayList<>();

    /** Work that runs at each commit before the transaction ends (in it) and at each rollback. */
    public void addTransactionHooks(Runnable aBeforeCommit, Runnable aBeforeRollback) {
        beforeCommit.add(aBeforeCommit);
        beforeRollback.add(aBeforeRollback);
    }

    @Override
    public synchronized String getCurrentTransactionName() {
        return owner + "#" + transactionNumber;
    }

    public EngineDatabase(JdbcDataProvider aData) {
        data = aData;
    }

    private synchronized Connection transaction() throws SQLException {
        if (transaction == null) {
            transaction = data.connect();
            transaction.setAutoCommit(false);
        }
        return transaction;
    }

    private static String classOf(String aHandle) {
        int space = aHandle.indexOf(' ');
        return space < 0 ? aHandle : aHandle.substring(0, space);
    }

    @Override
    public String getHandle(ClipboardPage aPage) {
        String handle = aPage.getStringIfPresent("pzInsKey");
        if (handle != null && !handle.isEmpty()) {
            return handle;
        }
        String className = aPage.getString("pxObjClass");
        StringBuilder text = new StringBuilder(className);
        String separator = " ";
        for (String key : keysOf(className)) {
            text.append(separator).append(aPage.getString(key.trim()));
            separator = "!";
        }
        return text.toString();
    }

    @Override
    public ClipboardPage open(ClipboardPage aKeys, boolean aLock) {
        return open(getHandle(aKeys), aLock);
    }

    @Override
    public ClipboardPage open(StringMap aKeys, boolean aLock) {
        ClipboardPage keys = ThreadContainer.get().createPage(aKeys.getString("pxObjClass"), "");
        for (String name : aKeys.keySet()) {
            keys.putString(name, aKeys.getString(name));
        }
        return open(keys, aLock);
    }

    @Override
    public ClipboardPage open(String aHandle, boolean aLock) {
        String className = classOf(aHandle);
        // A rule keyed by its ruleset (last) opened by name alone: the first ruleset of the thread's list that holds it.
        if (data.keysOf(className).endsWith(",pyRuleSet") && aHandle.split("!").length < data.keysOf(className).split(",").length) {
            for (String ruleSet : ThreadContainer.get().getAuthorization().getEncodedRuleSetList().split(",")) {
                ClipboardPage rule = ruleSet.isEmpty() ? null : open(aHandle + "!" + ruleSet.split(":")[0], aLock);
                if (rule != null) {
                    return rule;
                }
            }
            return null;
        }
        try (PreparedStatement statement = transaction().prepareStatement(
                "SELECT pzpvstream FROM " + data.tableOf(className) + " WHERE upper(pzinskey) = upper(?)")) {
            statement.setString(1, aHandle);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next() || rs.getBytes(1) == null) {
                    return null;
                }
                ClipboardPage page = ThreadContainer.get().createPage(className, "");
                page.adoptStreamForm(rs.getBytes(1));
                if (aLock) {
                    try {
                        getLockManager().lock(page, true);
                    } catch (DatabaseException e) {
                        throw new PRRuntimeException(e);
                    }
                }
                return page;
            }
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    /** Inserts or replaces the instance's row. */
    private void write(Connection aConnection, ClipboardPage aPage) throws SQLException {
        String handle = getHandle(aPage);
        aPage.putString("pzInsKey", handle);
        String table = data.tableOf(aPage.getString("pxObjClass"));
        Map<String, String> properties = new HashMap<>();
        for (Object name : aPage.keySet()) {
            properties.put(name.toString().toLowerCase(), name.toString());
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : data.columnsOf(table)) {
            if (column.equals("pzpvstream")) {
                columns.add(column);
                values.add(aPage.getStreamForm());
            } else if (properties.containsKey(column)) {
                ClipboardProperty property = aPage.getProperty(properties.get(column));
                if (property.isScalar()) {
                    String value = property.getStringValue();
                    columns.add(column);
                    values.add(value.isEmpty() ? null : value);
                }
            }
        }
        List<String> updates = new ArrayList<>();
        columns.stream().filter(column -> !column.equals("pzinskey")).forEach(column -> updates.add(column + " = EXCLUDED." + column));
        String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1)
                + "?) ON CONFLICT (pzinskey) DO UPDATE SET " + String.join(", ", updates);
        try (PreparedStatement statement = aConnection.prepareStatement(sql)) {
            JdbcDataProvider.bind(statement, values);
            statement.executeUpdate();
        }
    }

    private void remove(Connection aConnection, String aHandle) throws SQLException {
        try (PreparedStatement statement = aConnection.prepareStatement("DELETE FROM " + data.tableOf(classOf(aHandle)) + " WHERE upper(pzinskey) = upper(?)")) {
            statement.setString(1, aHandle);
            statement.executeUpdate();
        }
    }

    private void now(Work aWork) {
        try {
            aWork.run(transaction());
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    @Override
    public void save(ClipboardPage aPage, boolean aOverrideLock, boolean aSkipValidation) {
        now(connection -> write(connection, aPage));
        saved(aPage, false);
    }

    @Override
    public void save(ClipboardPage aPage, boolean aOverrideLock, boolean aSkipValidation, boolean aWriteNow) {
        save(aPage, aOverrideLock, aSkipValidation);
    }

    @Override
    public synchronized void saveDeferred(ClipboardPage aPage, boolean aOverrideLock, boolean aSkipValidation) {
        ClipboardPage copy = aPage.copy();
        deferred.add(connection -> write(connection, copy));
    }

    @Override
    public void saveDeferred(ClipboardPage aPage, boolean aOverrideLock, boolean aSkipValidation, boolean aWriteNow) {
        if (aWriteNow) {
            save(aPage, aOverrideLock, aSkipValidation);
        } else {
            saveDeferred(aPage, aOverrideLock, aSkipValidation);
        }
    }

    @Override
    public void delete(String aHandle, boolean aOverrideLock, boolean aSkipValidation, boolean aWriteNow, Object aReason) {
        ClipboardPage page = saveHooks.isEmpty() ? null : open(aHandle, false);
        now(connection -> remove(connection, aHandle));
        if (page != null) {
            saved(page, true);
        }
    }

    @Override
    public synchronized void deleteDeferred(String aHandle, boolean aOverrideLock, boolean aSkipValidation, boolean aWriteNow, Object aReason) {
        deferred.add(connection -> remove(connection, aHandle));
    }

    @Override
    public synchronized void commit() {
        beforeCommit.forEach(Runnable::run);
        try {
            Connection connection = transaction();
            for (Work work : deferred) {
                work.run(connection);
            }
            deferred.clear();
            connection.commit();
            transactionNumber++;
        } catch (SQLException e) {
            rollback();
            throw new PRRuntimeException(e);
        }
    }

    @Override
    public synchronized void rollback() {
        beforeRollback.forEach(Runnable::run);
        transactionNumber++;
        deferred.clear();
        try {
            transaction().rollback();
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    @Override
    public int executeRDB(String aSql, ClipboardPage aResults) {
        String sql = data.withClassTables(aSql);
        // {Page.P} stands for the value of property P of the thread's top-level page Page, {.P} for the
        // value of the results page's property P; each is bound as a parameter.
        Matcher references = PAGE_VALUE.matcher(sql);
        StringBuilder bound = new StringBuilder();
        List<Object> values = new ArrayList<>();
        while (references.find()) {
            ClipboardPage page = references.group(1) == null ? aResults : ThreadContainer.get().findPage(references.group(1));
            values.add(page.getString(references.group(2)));
            references.appendReplacement(bound, "?");
        }
        references.appendTail(bound);
        try (PreparedStatement statement = transaction().prepareStatement(bound.toString())) {
            JdbcDataProvider.bind(statement, values);
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet rs = statement.getResultSet()) {
                List<StringMap> rows = JdbcDataProvider.rows(rs);
                for (int i = 0; i < rows.size(); i++) {
                    ClipboardPage row = aResults.getProperty("pxResults").getPageValue(i + 1);
                    for (String column : rows.get(i).keySet()) {
                        row.putString(column, rows.get(i).getString(column) == null ? "" : rows.get(i).getString(column));
                    }
                }
                aResults.putString("pxResultCount", Integer.toString(rows.size()));
                return rows.size();
            }
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    @Override
    public LockManager getLockManager() {
        return new LockManager() {
            @Override
            public boolean lock(ClipboardPage aPage, boolean aReleaseOnCommit) {
                return acquireLock(getHandle(aPage), aReleaseOnCommit, null) == 1;
            }

            @Override
            public int acquireLock(String aName, boolean aReleaseOnCommit, StringMap aContext) {
                try (Connection connection = data.connect(); PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO " + data.tableOf("System-Locks") + " (pzlockname, pzowner) VALUES (?, ?) ON CONFLICT (pzlockname) DO UPDATE "
                                + "SET pzowner = EXCLUDED.pzowner WHERE " + data.tableOf("System-Locks") + ".pzowner = EXCLUDED.pzowner")) {
                    statement.setString(1, aName);
                    statement.setString(2, owner);
                    return statement.executeUpdate();
                } catch (SQLException e) {
                    throw new PRRuntimeException(e);
                }
            }

            @Override
            public void unlock(String aName, boolean aReleaseOnCommit) {
                try (Connection connection = data.connect(); PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM " + data.tableOf("System-Locks") + " WHERE pzlockname = ? AND pzowner = ?")) {
                    statement.setString(1, aName);
                    statement.setString(2, owner);
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new PRRuntimeException(e);
                }
            }
        };
    }

    /** The name of the database the stand-in connects to (its catalog). */
    private String databaseName(Connection aConnection) throws SQLException {
        return aConnection.getCatalog();
    }

    @Override
    public void executeDBSchemaDDL(List<? extends DDLWrapper> aStatements, String aDatabaseName, String aUserName, String aPassword)
            throws DatabaseException {
        try (Connection connection = data.connect()) {
            if (aDatabaseName != null && !aDatabaseName.equals(databaseName(connection))) {
                throw new DatabaseException("No database " + aDatabaseName);
            }
            connection.setAutoCommit(false);
            try {
                for (DDLWrapper ddl : aStatements) {
                    if (ddl.usePreparedStatement()) {
                        try (PreparedStatement statement = connection.prepareStatement(ddl.getStatement())) {
                            JdbcDataProvider.bind(statement, ddl.getInserts());
                            statement.execute();
                        }
                    } else {
                        try (Statement statement = connection.createStatement()) {
                            statement.execute(ddl.getStatement());
                        }
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DatabaseException("Schema change failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void executeDBSchemaDDL(List<? extends DDLWrapper> aStatements, String aDatabaseName, String aClassName, String aTableName,
            String aUserName, String aPassword) throws DatabaseException {
        executeDBSchemaDDL(aStatements, aDatabaseName, aUserName, aPassword);
        // The class is stored in the table from now on: its table mapping names the table and the schema the DDL made it in.
        ClipboardPage mapping = ThreadContainer.get().createPage("Data-Admin-DB-Table", "");
        mapping.putString("pyClassName", aClassName);
        mapping.putString("pyTableName", aTableName);
        try (Connection connection = data.connect()) {
            mapping.putString("pyDatabaseName", connection.getSchema());
            write(connection, mapping);
        } catch (SQLException e) {
            throw new DatabaseException("Table mapping of " + aClassName + " failed: " + e.getMessage(), e);
        }
    }

    /** The key properties of the class: its class-tables entry, else its class rule's key list. */
    public List<String> keysOf(String aClassName) {
        List<String> keys = new ArrayList<>();
        String listed = data.keysOf(aClassName);
        for (String key : listed.isEmpty() ? new String[0] : listed.split(",")) {
            keys.add(key.trim());
        }
        if (keys.isEmpty() && !"Rule-Obj-Class".equalsIgnoreCase(aClassName)) {
            ClipboardPage classRule = open("Rule-Obj-Class " + aClassName, false);
            ClipboardProperty keyList = classRule == null ? null : classRule.getIfPresent("pyKeyDefList");
            for (int i = 1; keyList != null && i <= keyList.size(); i++) {
                keys.add(keyList.getPageValue(i).getString("pyKeyName"));
            }
        }
        return keys;
    }

    @Override
    public PegaSchemaBuilder getSchemaBuilderForClass(String aClassName, String aDatabaseName) {
        return new PegaSchemaBuilder(data, aClassName, aDatabaseName);
    }

    /** The definition of the class: its keys, whether a table mapping names its table, its table and its database. */
    @Override
    public ClassDefinition getClassDef(String aClassName) {
        List<String> keys = keysOf(aClassName);
        boolean mapped = data.mappedTableOf(aClassName) != null;
        String table;
        try {
            table = data.tableOf(aClassName);
        } catch (IllegalArgumentException e) {
            table = null;
        }
        try (Connection connection = data.connect()) {
            String database = databaseName(connection);
            TableClassMappingInfo mapping = table == null ? null : new TableClassMappingInfo(connection.getSchema(), table,
                    Collections.singletonList(aClassName), Collections.emptyList()).inDatabase(database);
            return new PegaClassDefinition() {
                @Override
                public boolean isMappedToExternalTable() {
                    return mapped;
                }

                @Override
                public List<String> getKeyPropertyList() {
                    return keys;
                }

                @Override
                public String getDatabase() {
                    return database;
                }

                @Override
                public int getDatabaseType() {
                    return data.getDatabaseType();
                }

                /** The class's table, or null for a class stored in none. */
                @Override
                public TableClassMappingInfo getTable() {
                    return mapping;
                }

                @Override
                public String getName() {
                    return aClassName;
                }

                @Override
                public boolean isAncestorOf(String aOther) {
                    ClassInfo info = ThreadContainer.get().getDictionary().getClassInfo(aClassName);
                    return info != null && info.isAncestorOf(aOther);
                }

                @Override
                public Iterator<ClassDefinition> getAncestorIter() {
                    List<ClassDefinition> ancestors = new ArrayList<>();
                    Map<String, String> parents = classParents();
                    Set<String> seen = new HashSet<>();
                    for (String parent = parents.get(aClassName); parent != null && !parent.isEmpty() && seen.add(parent); parent = parents.get(parent)) {
                        ancestors.add(getClassDef(parent));
                    }
                    return ancestors.iterator();
                }

                @Override
                public List<String> getAllAncestorClasses() {
                    List<String> names = new ArrayList<>();
                    getAncestorIter().forEachRemaining(ancestor -> names.add(ancestor.getName()));
                    return names;
                }

                @Override
                public Iterator<ClassDefinition> getDescendantIter() {
                    List<ClassDefinition> descendants = new ArrayList<>();
                    Map<String, String> parents = classParents();
                    for (String className : parents.keySet()) {
                        Set<String> seen = new HashSet<>();
                        for (String parent = parents.get(className); parent != null && seen.add(parent); parent = parents.get(parent)) {
                            if (parent.equals(aClassName)) {
                                descendants.add(getClassDef(className));
                                break;
                            }
                        }
                    }
                    return descendants.iterator();
                }

                /** The ruleset of the class rule, "" when there is none. */
                @Override
                public String getRuleSetName() {
                    ClipboardPage classRule = open("Rule-Obj-Class " + aClassName, false);
                    return classRule == null ? "" : classRule.getString("pyRuleSet");
                }

                /** Each column of the table under the property of its name. */
                @Override
                public Map<String, String> getPropertyToColumnMap() {
                    Map<String, String> columns = new HashMap<>();
                    for (String column : mapping == null ? List.<String>of() : data.columnsOf(mapping.getTableName())) {
                        columns.put(column, column);
                    }
                    return columns;
                }
            };
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    /** The column of the class's table named as the property (in lower case), or null (also for a class with no table). */
    @Override
    public String getColumnForProperty(String aClassName, String aPropertyName) {
        String column = aPropertyName.toLowerCase();
        String table;
        try {
            table = data.tableOf(aClassName);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return data.columnsOf(table).contains(column) ? column : null;
    }

    /** Each class rule's class and the class it derives from (pyDerivesFrom). */
    private Map<String, String> classParents() {
        Map<String, String> parents = new java.util.TreeMap<>();
        for (ClipboardPage rule : list("Rule-Obj-Class")) {
            parents.put(rule.getString("pyClassName"), rule.getStringIfPresent("pyDerivesFrom"));
        }
        return parents;
    }

    /**
     * The instances of the specification's class in its table that meet its conditions, in its order:
     * each read back from its stream, else (an external table) from its columns.
     */
    @Override
    public void list(BasicListSpecification aSpec, ResultIteratorResultPackager aPackager) {
        List<String> columns = data.columnsOf(aSpec.getTable());
        List<String> conditions = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (columns.contains("pxobjclass") && !aSpec.getConditions().containsKey("pxObjClass")) {
            conditions.add("pxobjclass = ?");
            values.add(aSpec.getClassName());
        }
        aSpec.getConditions().forEach((property, value) -> {
            conditions.add(column(columns, property) + " = ?");
            values.add(value);
        });
        aSpec.getInConditions().forEach((property, in) -> {
            conditions.add(in.length == 0 ? "false" : column(columns, property) + " IN (" + String.join(", ", java.util.Collections.nCopies(in.length, "?")) + ")");
            values.addAll(java.util.Arrays.asList(in));
        });
        List<String> sorts = new ArrayList<>();
        for (String sort : aSpec.getSorts()) {
            sorts.add(column(columns, sort.substring(0, sort.indexOf(' '))) + sort.substring(sort.indexOf(' ')));
        }
        String sql = "SELECT * FROM " + aSpec.getTable() + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions))
                + (sorts.isEmpty() ? "" : " ORDER BY " + String.join(", ", sorts));
        try (PreparedStatement statement = transaction().prepareStatement(sql)) {
            JdbcDataProvider.bind(statement, values);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    ClipboardPage page = ThreadContainer.get().createPage(aSpec.getClassName(), "");
                    if (columns.contains("pzpvstream") && rs.getBytes("pzpvstream") != null) {
                        page.adoptStreamForm(rs.getBytes("pzpvstream"));
                    } else {
                        for (String column : columns) {
                            String value = rs.getString(column);
                            page.putString(column, value == null ? "" : value);
                        }
                    }
                    aPackager.add(page);
                }
            }
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    /** The table's column of the property; IllegalArgumentException when it has none. */
    private static String column(List<String> aColumns, String aProperty) {
        String column = aProperty.toLowerCase();
        if (!aColumns.contains(column)) {
            throw new IllegalArgumentException("No column " + aProperty);
        }
        return column;
    }

    /** The stored instances of the class (exactly that class), in the order of their keys. */
    @Override
    public List<ClipboardPage> list(String aClassName) {
        List<ClipboardPage> pages = new ArrayList<>();
        try (PreparedStatement statement = transaction().prepareStatement(
                "SELECT pzpvstream FROM " + data.tableOf(aClassName) + " WHERE pxobjclass = ? ORDER BY pzinskey")) {
            statement.setString(1, aClassName);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    ClipboardPage page = ThreadContainer.get().createPage(aClassName, "");
                    page.adoptStreamForm(rs.getBytes(1));
                    pages.add(page);
                }
            }
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
        return pages;
    }

    /** VACUUMs the class's table, outside any transaction. */
    @Override
    public void defragmentTableForClass(String aClassName) throws DatabaseException {
        try (Connection connection = data.connect(); java.sql.Statement statement = connection.createStatement()) {
            statement.execute("VACUUM " + data.tableOf(aClassName));
        } catch (SQLException | IllegalArgumentException e) {
            throw new DatabaseException("Cannot defragment the table of " + aClassName, e);
        }
    }

    @Override
    public PegaDatabase.Column getColumnObjForProperty(String aClassName, String aPropertyName) throws DatabaseException {
        String table = data.tableOf(aClassName);
        try (Connection connection = data.connect();
             java.sql.ResultSet rs = connection.getMetaData().getColumns(null, table.contains(".") ? table.substring(0, table.indexOf('.')) : "public",
                     table.substring(table.indexOf('.') + 1), aPropertyName.toLowerCase())) {
            if (!rs.next()) {
                throw new DatabaseException("No column for " + aPropertyName + " in " + table);
            }
            int type = rs.getInt("DATA_TYPE");
            return () -> type;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public String getBestPegaTypeForColumnType(int aColumnType) {
        switch (aColumnType) {
            case java.sql.Types.INTEGER: case java.sql.Types.BIGINT: case java.sql.Types.SMALLINT:
                return "Integer";
            case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL: case java.sql.Types.DOUBLE:
                return "Decimal";
            case java.sql.Types.TIMESTAMP:
                return "DateTime";
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT:
                return "TrueFalse";
            default:
                return "Text";
        }
    }

    private volatile String currentTransaction;

    @Override
    public void setCurrentTransaction(String aName) {
        currentTransaction = aName;
    }

    @Override
    public synchronized void assertTransactionComplete() throws DatabaseException {
        if (!deferred.isEmpty()) {
            throw new DatabaseException("Transaction " + currentTransaction + " has " + deferred.size() + " pending writes");
        }
    }

    /** Runs the report query; a row's stream (pzPVStream) becomes its page, then its columns are put on it. */
    @Override
    public int executeRDB(com.lanritec.pegarules.data.external.sqlgeneration.SQLSelectQueryCreator aQuery, ClipboardPage aResults) throws DatabaseException {
        List<Object> bindings = new ArrayList<>();
        String sql = aQuery.toSql(data::tableOf, ThreadContainer.get(), bindings);
        try (PreparedStatement statement = transaction().prepareStatement(sql)) {
            JdbcDataProvider.bind(statement, bindings);
            int count = 0;
            try (ResultSet rs = statement.executeQuery()) {
                java.sql.ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    ClipboardPage row = aResults.getProperty("pxResults").getPageValue(++count);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        if ("pzPVStream".equalsIgnoreCase(meta.getColumnLabel(i))) {
                            byte[] stream = rs.getBytes(i);
                            if (stream != null) {
                                ClipboardPage stored = ThreadContainer.get().createPage("", "");
                                stored.adoptStreamForm(stream);
                                row.putAll(stored, (byte) 3);
                            }
                        }
                    }
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        if (!"pzPVStream".equalsIgnoreCase(meta.getColumnLabel(i))) {
                            row.putString(meta.getColumnLabel(i), rs.getString(i) == null ? "" : rs.getString(i));
                        }
                    }
                }
            }
            aResults.putString("pxResultCount", Integer.toString(count));
            return count;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Hears each instance saved or deleted: the page and whether it was deleted (the search's index writer, the indexing service's model changes). */
    private final List<java.util.function.BiConsumer<ClipboardPage, Boolean>> saveHooks = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The handlers of the updates cache's entries by type; the system pulse hands each entry to them. */
    private static final Map<String, java.util.function.Consumer<String>> UPDATES_CACHE_HANDLERS = new java.util.concurrent.ConcurrentHashMap<>();

    public void addSaveHook(java.util.function.BiConsumer<ClipboardPage, Boolean> aHook) {
        saveHooks.add(aHook);
    }

    public void removeSaveHook(java.util.function.BiConsumer<ClipboardPage, Boolean> aHook) {
        saveHooks.remove(aHook);
    }

    /** Tells the hooks of an instance saved or deleted. */
    public void saved(ClipboardPage aPage, boolean aDeleted) {
        for (java.util.function.BiConsumer<ClipboardPage, Boolean> hook : saveHooks) {
            hook.accept(aPage, aDeleted);
        }
    }

    /** The node's handler of the updates cache's entries of the type (their parameters); null removes it. */
    public static void setUpdatesCacheHandler(String aType, java.util.function.Consumer<String> aHandler) {
        if (aHandler == null) {
            UPDATES_CACHE_HANDLERS.remove(aType);
        } else {
            UPDATES_CACHE_HANDLERS.put(aType, aHandler);
        }
    }

    /**
     * The pulse hands the entry to this node's handler of its type on a thread of its own, as a pulse runs
     * apart from the request that added it; the stand-in runs one node, so an entry for the other nodes only
     * is not performed here.
     */
    @Override
    public void addToUpdatesCache(String aType, String aKey1, String aKey2, String aParameters, boolean aThisNode, boolean aOtherNodes) {
        java.util.function.Consumer<String> handler = UPDATES_CACHE_HANDLERS.get(aType);
        if (aThisNode && handler != null) {
            Thread pulse = new Thread(() -> handler.accept(aParameters), "pulse-" + aType);
            pulse.setDaemon(true);
            pulse.start();
        }
    }
}

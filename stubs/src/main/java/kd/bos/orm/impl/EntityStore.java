/*
 * Stand-in for the platform: the one store that every data service reads and writes, an embedded
 * H2 database whose tables come from the entity metadata.
 */
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Opens the database that the system property {@value #URL_PROPERTY} names (in memory by default,
 * a file when the start names one), creates a table for each entity the metadata defines (and
 * adds the columns a table lacks), and keeps objects in them: a main table with "fid" (or the key
 * column its metadata names) and one column per field, an entry table per entry with "fentryid", "fid" and "fseq". Ids come from one
 * sequence. Work runs on the thread's transaction when it has one, else on a pooled connection in
 * auto-commit.
 */
public final class EntityStore {

    public static final String URL_PROPERTY = "hrpi.store.url";

    /**
     * With the default URL, the data lives only in memory. H2 keeps this named in-memory database
     * open while the JVM runs (DB_CLOSE_DELAY=-1) and drops it when the JVM exits, whereas the
     * platform keeps its data in a persistent database. Pointing the system property at a file URL
     * keeps the data between runs.
     */
    private static final String DEFAULT_URL = "jdbc:h2:mem:hrpi;DB_CLOSE_DELAY=-1";

    private static final Log LOGGER = LogFactory.getLog(EntityStore.class);

    private static volatile EntityStore instance;

    private final String url;

    private final ConcurrentLinkedDeque<Connection> pool = new ConcurrentLinkedDeque<>();

    private final ThreadLocal<Transaction> transactions = new ThreadLocal<>();

    private EntityStore(String url) {
        this.url = url;
    }

    /**
     * The store, opened and its tables made ready on first use.
     */
    public static EntityStore get() {
        EntityStore store = instance;
        if (store == null) {
            synchronized (EntityStore.class) {
                store = instance;
                if (store == null) {
                    store = new EntityStore(System.getProperty(URL_PROPERTY, DEFAULT_URL));
                    store.createTables();
                    instance = store;
                }
            }
        }
        return store;
    }

    /**
     * Work that needs a connection.
     */
    public interface SqlWork<T> {

        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs the work on the thread's transaction, or on a pooled connection in auto-commit.
     */
    public <T> T withConnection(SqlWork<T> work) {
        Transaction transaction = transactions.get();
        if (transaction != null) {
            try {
                return work.run(transaction.connection);
            } catch (SQLException e) {
                throw storeFailure(e);
            }
        }
        Connection connection = borrow();
        try {
            return work.run(connection);
        } catch (SQLException e) {
            throw storeFailure(e);
        } finally {
            pool.push(connection);
        }
    }

    private Connection borrow() {
        Connection connection = pool.poll();
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(url, "sa", "");
            }
            connection.setAutoCommit(true);
            return connection;
        } catch (SQLException e) {
            throw storeFailure(e);
        }
    }

    private static KDBizException storeFailure(SQLException e) {
        LOGGER.error("store failure", e);
        return new KDBizException("Store failure: " + e.getMessage());
    }

    public Transaction currentTransaction() {
        return transactions.get();
    }

    public Transaction beginTransaction() {
        Connection connection = borrow();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw storeFailure(e);
        }
        Transaction transaction = new Transaction(connection);
        transactions.set(transaction);
        return transaction;
    }

    /**
     * A transaction of one thread on its own connection.
     */
    public final class Transaction {

        private final Connection connection;

        private boolean rollbackOnly;

        private Transaction(Connection connection) {
            this.connection = connection;
        }

        public void markRollback() {
            rollbackOnly = true;
        }

        public Object setSavepoint() {
            try {
                return connection.setSavepoint();
            } catch (SQLException e) {
                throw storeFailure(e);
            }
        }

        public void releaseSavepoint(Object savepoint, boolean rollback) {
            try {
                if (rollback) {
                    connection.rollback((Savepoint) savepoint);
                }
                connection.releaseSavepoint((Savepoint) savepoint);
            } catch (SQLException e) {
                throw storeFailure(e);
            }
        }

        /**
         * Commits, or rolls back when marked, and hands the connection back.
         */
        public void end() {
            transactions.remove();
            try {
                if (rollbackOnly) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw storeFailure(e);
            } finally {
                pool.push(connection);
            }
        }
    }

    /**
     * New ids, one per object.
     */
    public long[] genIds(int count) {
        if (count <= 0) {
            return new long[0];
        }
        return withConnection(connection -> {
            long[] ids = new long[count];
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT NEXT VALUE FOR kd_id FROM SYSTEM_RANGE(1, " + count + ")")) {
                int i = 0;
                while (rs.next()) {
                    ids[i++] = rs.getLong(1);
                }
            }
            return ids;
        });
    }

    private void createTables() {
        withConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE SEQUENCE IF NOT EXISTS kd_id START WITH 1000000000000 INCREMENT BY 1");
                for (String entityNumber : EntityMetadataCache.getEntityNumbers()) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
                    createTable(statement, type, keyColumn(type), null);
                    for (IDataEntityProperty property : type.getProperties()) {
                        if (property instanceof EntryProp) {
                            createTable(statement, ((EntryProp) property).getDynamicCollectionItemPropertyType(), "fentryid", "fid");
                        }
                    }
                }
            }
            return null;
        });
    }

    private static void createTable(Statement statement, DynamicObjectType type, String keyColumn, String ownerColumn)
            throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias())
                .append(" (").append(keyColumn).append(" BIGINT PRIMARY KEY");
        if (ownerColumn != null) {
            ddl.append(", ").append(ownerColumn).append(" BIGINT");
        }
        ddl.append(')');
        statement.execute(ddl.toString());
        for (Map.Entry<String, String> column : columns(type).entrySet()) {
            if (!column.getKey().equalsIgnoreCase(keyColumn)) {
                statement.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS "
                        + column.getKey() + " " + column.getValue());
            }
        }
    }

    /**
     * The column of the type's primary key: "fid", or what the metadata names, e.g. "fentryid" for
     * an entity over the rows of another's entry.
     */
    private static String keyColumn(DynamicObjectType type) {
        return type.getPrimaryKey().getAlias().toLowerCase(Locale.ROOT);
    }

    /**
     * Column name to SQL type, for the properties of the type that own a column.
     */
    private static Map<String, String> columns(DynamicObjectType type) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String dbType = ((DynamicProperty) property).getDbType();
            if (dbType != null && property.getAlias() != null) {
                columns.putIfAbsent(property.getAlias().toLowerCase(Locale.ROOT), dbType);
            }
        }
        return columns;
    }

    /**
     * The object of the main type with that id, with its entries; null if there is none.
     */
    public DynamicObject loadById(MainEntityType type, Object id) {
        List<DynamicObject> objects = load(type, keyColumn(type) + " = ?", Collections.singletonList(id));
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * The objects of the type whose rows meet the condition (SQL over the main table's columns,
     * "1=1" for all), in id order, with their entries.
     */
    public List<DynamicObject> load(DynamicObjectType type, String condition, List<Object> parameters) {
        String keyColumn = keyColumn(type);
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + condition + " ORDER BY " + keyColumn;
        return withConnection(connection -> {
            List<Map<String, Object>> rows = readRows(connection, sql, parameters);
            List<DynamicObject> objects = new ArrayList<>(rows.size());
            Map<Object, DynamicObject> byId = new HashMap<>();
            for (Map<String, Object> row : rows) {
                DynamicObject object = toObject(type, row);
                objects.add(object);
                byId.put(row.get(keyColumn), object);
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp && !byId.isEmpty()) {
                    loadEntries(connection, (EntryProp) property, byId);
                }
            }
            return objects;
        });
    }

    private void loadEntries(Connection connection, EntryProp entryProp, Map<Object, DynamicObject> owners)
            throws SQLException {
        DynamicObjectType itemType = entryProp.getDynamicCollectionItemPropertyType();
        List<Object> ownerIds = new ArrayList<>(owners.keySet());
        String sql = "SELECT * FROM " + itemType.getAlias() + " WHERE fid IN (" + marks(ownerIds.size())
                + ") ORDER BY fid, fseq, fentryid";
        for (Map<String, Object> row : readRows(connection, sql, ownerIds)) {
            DynamicObject owner = owners.get(row.get("fid"));
            owner.getDynamicObjectCollection(entryProp).add(toObject(itemType, row));
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty dynamicProperty = (DynamicProperty) property;
            if (dynamicProperty.getDbType() == null || property.getAlias() == null) {
                continue;
            }
            object.set(property, dynamicProperty.fromDbValue(row.get(property.getAlias().toLowerCase(Locale.ROOT))));
        }
        return object;
    }

    private static List<Map<String, Object>> readRows(Connection connection, String sql, List<Object> parameters)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData metaData = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        row.put(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    private static void bind(PreparedStatement statement, List<Object> parameters) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, toJdbc(parameters.get(i)));
        }
    }

    /**
     * A parameter as JDBC takes it: a java.util.Date as a timestamp, a character as text.
     */
    public static Object toJdbc(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)
                && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Inserts each object whose id is new and updates the others, in the columns of the object's
     * type (so an object of a type with only some fields updates only those), with its entries.
     * An object without an id gets one.
     */
    public void save(Collection<DynamicObject> objects) {
        if (objects.isEmpty()) {
            return;
        }
        withConnection(connection -> {
            for (DynamicObject object : objects) {
                saveOne(connection, object);
            }
            return null;
        });
    }

    private void saveOne(Connection connection, DynamicObject object) throws SQLException {
        DynamicObjectType type = object.getDynamicObjectType();
        if (type.getAlias() == null) {
            throw new KDBizException(String.format("Objects of %s can't be saved.", type.getName()));
        }
        long id = object.getLong("id");
        if (id == 0L) {
            id = genIds(1)[0];
            object.set("id", id);
        }
        boolean exists;
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM " + type.getAlias() + " WHERE "
                + keyColumn(type) + " = ?")) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                exists = rs.next();
            }
        }
        writeRow(connection, type, object, id, null, exists);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                saveEntries(connection, (EntryProp) property, object, id);
            }
        }
    }

    private void saveEntries(Connection connection, EntryProp entryProp, DynamicObject owner, long ownerId)
            throws SQLException {
        DynamicObjectType itemType = entryProp.getDynamicCollectionItemPropertyType();
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + itemType.getAlias() + " WHERE fid = ?")) {
            statement.setLong(1, ownerId);
            statement.executeUpdate();
        }
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entryProp);
        int seq = 0;
        for (DynamicObject row : rows) {
            long rowId = row.getLong("id");
            if (rowId == 0L) {
                rowId = genIds(1)[0];
                row.set("id", rowId);
            }
            if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                row.set("seq", seq + 1);
            }
            seq++;
            writeRow(connection, itemType, row, rowId, ownerId, false);
        }
    }

    private static void writeRow(Connection connection, DynamicObjectType type, DynamicObject object, long id,
                                 Long ownerId, boolean update) throws SQLException {
        String keyColumn = ownerId == null ? keyColumn(type) : "fentryid";
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty dynamicProperty = (DynamicProperty) property;
            String column = property.getAlias() == null ? null : property.getAlias().toLowerCase(Locale.ROOT);
            if (dynamicProperty.getDbType() == null || column == null || column.equals(keyColumn) || names.contains(column)) {
                continue;
            }
            names.add(column);
            values.add(dynamicProperty.toDbValue(object.getDataStorage().getLocalValue(property)));
        }
        StringBuilder sql = new StringBuilder();
        if (update) {
            sql.append("UPDATE ").append(type.getAlias()).append(" SET ");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
            }
            sql.append(" WHERE ").append(keyColumn).append(" = ?");
            values.add(id);
            if (names.isEmpty()) {
                return;
            }
        } else {
            names.add(0, keyColumn);
            values.add(0, id);
            if (ownerId != null) {
                names.add(1, "fid");
                values.add(1, ownerId);
            }
            sql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(String.join(", ", names))
                    .append(") VALUES (").append(marks(names.size())).append(')');
        }
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            bind(statement, values);
            statement.executeUpdate();
        }
    }

    /**
     * Deletes the objects of the entity with these ids, with their entries.
     */
    public int delete(MainEntityType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        List<Object> idList = new ArrayList<>();
        for (Object id : ids) {
            idList.add(ObjectConverter.toLong(id));
        }
        return withConnection(connection -> {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp) {
                    execute(connection, "DELETE FROM " + ((EntryProp) property).getDynamicCollectionItemPropertyType().getAlias()
                            + " WHERE fid IN (" + marks(idList.size()) + ")", idList);
                }
            }
            return execute(connection, "DELETE FROM " + type.getAlias() + " WHERE " + keyColumn(type) + " IN ("
                    + marks(idList.size()) + ")", idList);
        });
    }

    private static int execute(Connection connection, String sql, List<Object> parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            return statement.executeUpdate();
        }
    }
}

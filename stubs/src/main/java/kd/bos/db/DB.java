// Stand-in for the host platform: SQL access. Every route leads to one embedded in-memory H2 database, created at
// first use with one table per entity, entry, sub-entry and multi-select field of the metadata files, and filled with
// the preset rows on the classpath.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class DB {

    private static final long FIRST_ID = 100000000000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static Connection conn;
    private static int generation;

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(sql, params == null ? Collections.emptyList() : Arrays.asList(params));
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        synchronized (DB.class) {
            try (PreparedStatement ps = connection().prepareStatement(trim(sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, Arrays.asList(params));
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        synchronized (DB.class) {
            try (PreparedStatement ps = connection().prepareStatement(trim(sql))) {
                bind(ps, params == null ? Collections.emptyList() : Arrays.asList(params));
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        names.add(md.getColumnLabel(i).toLowerCase());
                        types.add(dataType(md.getColumnType(i)));
                    }
                    while (rs.next()) {
                        Object[] row = new Object[names.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = read(rs.getObject(i + 1));
                        }
                        rows.add(row);
                    }
                }
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
        return dataSet(algoKey, names, types, rows);
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    /** the one connection; the first call builds the schema and loads the presets */
    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:kdstore" + (++generation)
                        + ";DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=LOW;DB_CLOSE_DELAY=0");
                for (MainEntityType type : EntityMetadataCache.all().values()) {
                    createTable(type);
                }
            } catch (SQLException e) {
                throw new KDBizException("Cannot create the store: " + e.getMessage());
            }
            DataFileLoader.loadPresets();
        }
        return conn;
    }

    /** drops the store; the next use creates a fresh one */
    static synchronized void dropStore() {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
            conn = null;
        }
        IDS.set(FIRST_ID);
    }

    private static void createTable(DynamicObjectType type) throws SQLException {
        String table = type.getAlias();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + type.getPkColumn() + " BIGINT DEFAULT 0)");
            st.execute("CREATE INDEX IF NOT EXISTS ix_" + table + "_" + type.getPkColumn() + " ON " + table + "("
                    + type.getPkColumn() + ")");
            if (type.getParentColumn() != null) {
                addColumn(st, table, type.getParentColumn(), "BIGINT DEFAULT 0");
                st.execute("CREATE INDEX IF NOT EXISTS ix_" + table + "_" + type.getParentColumn() + " ON " + table
                        + "(" + type.getParentColumn() + ")");
            }
            if (type.hasSeq()) {
                addColumn(st, table, "fseq", "INT DEFAULT 0");
            }
            for (DynamicProperty p : type.getProperties()) {
                if (p.isCollection()) {
                    createTable(p.getItemType());
                } else {
                    addColumn(st, table, p.getColumn(), columnType(p.getKind()));
                }
            }
        }
    }

    private static void addColumn(Statement st, String table, String column, String ddl) throws SQLException {
        st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + ddl);
    }

    private static String columnType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECFLOAT DEFAULT 0";
            case "boolean":
                return "VARCHAR(5) DEFAULT '0'";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    /** runs one statement with parameters; returns the update count */
    public static int update(String sql, List<?> params) {
        synchronized (DB.class) {
            try (PreparedStatement ps = connection().prepareStatement(trim(sql))) {
                bind(ps, params);
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    /** runs one query with parameters; values come back as Long, Integer, BigDecimal, String, Boolean or Date */
    public static List<Object[]> query(String sql, List<?> params) {
        synchronized (DB.class) {
            try (PreparedStatement ps = connection().prepareStatement(trim(sql))) {
                bind(ps, params);
                List<Object[]> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    int n = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) {
                            row[i] = read(rs.getObject(i + 1));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    /** a data set over rows already read */
    public static DataSet dataSet(String algoKey, List<String> names, List<DataType> types, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), types.get(i));
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    private static String trim(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof SqlParameter) {
                v = ((SqlParameter) v).getValue();
            }
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Character) {
                v = v.toString();
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            if (v == null) {
                ps.setNull(i + 1, Types.NULL);
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    private static Object read(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof java.time.temporal.Temporal) {
            return read(v instanceof java.time.LocalDate ? java.sql.Date.valueOf((java.time.LocalDate) v)
                    : Timestamp.valueOf(v.toString().replace('T', ' ')));
        }
        return v;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    private static KDBizException fail(String sql, SQLException e) {
        return new KDBizException(e.getMessage() + " [SQL: " + sql + "]");
    }
}

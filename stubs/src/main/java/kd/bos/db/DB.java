/*
 * Stand-in for the platform: runs SQL on the store as written, with parameters.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;

/**
 * The SQL runs unchanged but for the platform's paging head "SELECT top N,M", which this database
 * writes "SELECT ... OFFSET M ROWS FETCH NEXT N ROWS ONLY" and, for M = 0, "SELECT TOP N".
 */
public class DB {

    private static final Pattern TOP = Pattern.compile("(?i)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s");

    private DB() {
    }

    /**
     * The route is ignored here, so every statement runs on the one store; the platform runs it on
     * the database the route names.
     */
    public static void execute(DBRoute route, String sql, Object[] parameters) {
        String statementText = dialect(sql);
        EntityStore.get().withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(statementText)) {
                bind(statement, parameters);
                return statement.executeUpdate();
            }
        });
    }

    public static long[] genLongIds(String tableName, int count) {
        return EntityStore.get().genIds(count);
    }

    public static <T> T query(DBRoute route, String sql, Object[] parameters, ResultSetHandler<T> handler) {
        String statementText = dialect(sql);
        return EntityStore.get().withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(statementText)) {
                bind(statement, parameters);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return handler.handle(resultSet);
                } catch (java.sql.SQLException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        });
    }

    private static void bind(PreparedStatement statement, Object[] parameters) throws java.sql.SQLException {
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, EntityStore.toJdbc(parameters[i]));
            }
        }
    }

    static String dialect(String sql) {
        Matcher matcher = TOP.matcher(sql);
        if (!matcher.find()) {
            return sql;
        }
        String rest = sql.substring(matcher.end());
        if ("0".equals(matcher.group(2))) {
            return "SELECT TOP " + matcher.group(1) + " " + rest;
        }
        return "SELECT " + rest + " OFFSET " + matcher.group(2) + " ROWS FETCH NEXT " + matcher.group(1) + " ROWS ONLY";
    }
}

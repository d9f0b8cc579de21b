/*
 * Stand-in for the platform: turns the result set of a query into the caller's result.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}

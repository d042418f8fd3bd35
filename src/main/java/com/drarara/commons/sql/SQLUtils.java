package com.drarara.commons.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * SQL helpers.
 */
public class SQLUtils {

	/**
	 * Runs pCallback on one connection of pDataSource and commits; rolls back when it fails. SQL
	 * errors are rethrown as IllegalStateException.
	 */
	public static <T> T execute(DataSource pDataSource, ITransactionCallback<T> pCallback) {
		try (Connection connection = pDataSource.getConnection()) {
			try {
				T result = pCallback.doInTransaction(connection);
				connection.commit();
				return result;
			} catch (RuntimeException | SQLException e) {
				connection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.drarara.commons.sql.meta;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Reads what a database is.
 */
public class DBMeta {

	/**
	 * @return the product name of the database behind pDataSource, such as PostgreSQL.
	 */
	public static String getDialect(DataSource pDataSource) {
		try (Connection connection = pDataSource.getConnection()) {
			return connection.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.drarara.commons.dao;

import java.sql.Connection;
import java.util.List;

/**
 * Reads and writes the objects of one DAO model on a given connection. Write methods return the
 * number of rows changed.
 */
public interface ISQLDao {

	/**
	 * @return the object matching pFilter, or null.
	 */
	<T> T getObject(Connection pConnection, Class<T> pClass, IFilterDefinition pFilter);

	<T> List<T> getObjects(Connection pConnection, Class<T> pClass);

	<T> List<T> getObjects(Connection pConnection, Class<T> pClass, IFilterDefinition pFilter);

	long countObjects(Connection pConnection, Class<?> pClass, IFilterDefinition pFilter);

	int insert(Connection pConnection, Object pObject);

	/**
	 * Writes every property of pObject to the row with its key.
	 */
	int update(Connection pConnection, Object pObject);

	/**
	 * Deletes the row with the key of pObject.
	 */
	int delete(Connection pConnection, Object pObject);

	int delete(Connection pConnection, Class<?> pClass, IFilterDefinition pFilter);
}

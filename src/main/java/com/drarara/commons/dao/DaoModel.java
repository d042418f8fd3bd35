package com.drarara.commons.dao;

import java.util.List;
import java.util.Map;

/**
 * Maps a class to a table: its properties (fields) to columns, and the properties of its key.
 */
public class DaoModel {

	private final Class<?> type;
	private final String table;
	private final Map<String, String> columns;
	private final List<String> keys;

	public DaoModel(Class<?> type, String table, Map<String, String> columns, List<String> keys) {
		this.type = type;
		this.table = table;
		this.columns = columns;
		this.keys = keys;
	}

	public Class<?> getType() {
		return type;
	}

	public String getTable() {
		return table;
	}

	/**
	 * @return the column of each property, in column order.
	 */
	public Map<String, String> getColumns() {
		return columns;
	}

	public List<String> getKeys() {
		return keys;
	}
}

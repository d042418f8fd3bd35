/*
 * Runs SQL reads and writes for one DaoModel. Each operation builds its statement from the model's
 * table and column map plus an optional filter. It collects values into a parameter list in
 * placeholder order, and prepare binds them before JDBC executes. Objects are filled and read
 * through reflection on the model type's declared fields, whose names are the property names.
 * Checked SQL and reflection exceptions are rethrown as IllegalStateException, and this class
 * never commits or rolls back, so the transaction belongs to the caller.
 */
package com.drarara.commons.dao.impl;

import com.drarara.commons.dao.DaoModel;
import com.drarara.commons.dao.IFilterDefinition;
import com.drarara.commons.dao.ISQLDao;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ISQLDao over the table of a DAO model. SQL is built from the model and the filters; every value
 * goes in as a parameter. SQL errors are rethrown as IllegalStateException.
 */
public class SQLDao implements ISQLDao {

	private final DaoModel model;
	/**
	 * Used only to label failure messages.
	 */
	private final String dialect;

	/**
	 * @param dialect the database product, as DBMeta.getDialect reads it
	 */
	public SQLDao(DaoModel model, String dialect) {
		this.model = model;
		this.dialect = dialect;
	}

	@Override
	public <T> T getObject(Connection pConnection, Class<T> pClass, IFilterDefinition pFilter) {
		// The full filtered query runs; rows after the first are read and then dropped.
		List<T> objects = getObjects(pConnection, pClass, pFilter);
		return objects.isEmpty() ? null : objects.get(0);
	}

	@Override
	public <T> List<T> getObjects(Connection pConnection, Class<T> pClass) {
		return getObjects(pConnection, pClass, null);
	}

	@Override
	public <T> List<T> getObjects(Connection pConnection, Class<T> pClass, IFilterDefinition pFilter) {
		List<Object> params = new ArrayList<>();
		// Columns are selected in the map's value order. The loop below walks keySet in that same
		// order, so property i receives result column i; for preferences, userLogin gets column 1.
		String sql = "SELECT " + String.join(", ", model.getColumns().values()) + " FROM " + model.getTable()
				+ where(pFilter, params);
		try (PreparedStatement statement = prepare(pConnection, sql, params);
				ResultSet rs = statement.executeQuery()) {
			List<T> objects = new ArrayList<>();
			while (rs.next()) {
				// pClass needs a no-argument constructor and must be the model type or a subclass
				// of it, because fields are looked up on model.getType().
				T object = pClass.getDeclaredConstructor().newInstance();
				int column = 1;
				for (String prop : model.getColumns().keySet()) {
					field(prop).set(object, rs.getObject(column++));
				}
				objects.add(object);
			}
			return objects;
		} catch (SQLException | ReflectiveOperationException e) {
			throw failure(sql, e);
		}
	}

	@Override
	public long countObjects(Connection pConnection, Class<?> pClass, IFilterDefinition pFilter) {
		List<Object> params = new ArrayList<>();
		String sql = "SELECT COUNT(*) FROM " + model.getTable() + where(pFilter, params);
		try (PreparedStatement statement = prepare(pConnection, sql, params);
				ResultSet rs = statement.executeQuery()) {
			// COUNT(*) always yields exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getLong(1);
		} catch (SQLException e) {
			throw failure(sql, e);
		}
	}

	@Override
	public int insert(Connection pConnection, Object pObject) {
		List<Object> params = values(pObject, model.getColumns().keySet());
		String sql = "INSERT INTO " + model.getTable() + " (" + String.join(", ", model.getColumns().values())
				+ ") VALUES (" + String.join(", ", Collections.nCopies(params.size(), "?")) + ")";
		return executeUpdate(pConnection, sql, params);
	}

	@Override
	public int update(Connection pConnection, Object pObject) {
		List<String> sets = new ArrayList<>();
		List<String> props = new ArrayList<>();
		// Key properties are left out of SET. The SET values go into params first, and where()
		// then appends the key values, following placeholder order. For preferences this gives
		// "UPDATE preferences SET pref_value = ? WHERE (user_login = ?) AND (pref_key = ?)" with
		// [prefValue, userLogin, prefKey].
		model.getColumns().forEach((prop, column) -> {
			if (!model.getKeys().contains(prop)) {
				props.add(prop);
				sets.add(column + " = ?");
			}
		});
		List<Object> params = values(pObject, props);
		String sql = "UPDATE " + model.getTable() + " SET " + String.join(", ", sets) + where(keyFilter(pObject), params);
		return executeUpdate(pConnection, sql, params);
	}

	@Override
	public int delete(Connection pConnection, Object pObject) {
		// Matches the row on the object's current key field values; pObject must not be null.
		return delete(pConnection, pObject.getClass(), keyFilter(pObject));
	}

	@Override
	public int delete(Connection pConnection, Class<?> pClass, IFilterDefinition pFilter) {
		List<Object> params = new ArrayList<>();
		return executeUpdate(pConnection, "DELETE FROM " + model.getTable() + where(pFilter, params), params);
	}

	private IFilterDefinition keyFilter(Object pObject) {
		List<IFilterDefinition> filters = new ArrayList<>();
		for (String key : model.getKeys()) {
			// Reads this key property's present value from the object.
			filters.add(PropFilter.eq(key, values(pObject, List.of(key)).get(0)));
		}
		return new AndFilter(filters.toArray(new IFilterDefinition[0]));
	}

	private String where(IFilterDefinition pFilter, List<Object> pParams) {
		// A null filter adds no WHERE clause, so the call reaches every row of the table, as in
		// getObjects(c, cls) or delete(c, cls, null).
		return pFilter == null ? "" : " WHERE " + pFilter.toSql(model, pParams);
	}

	private List<Object> values(Object pObject, Iterable<String> pProps) {
		List<Object> values = new ArrayList<>();
		try {
			for (String prop : pProps) {
				values.add(field(prop).get(pObject));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private Field field(String pProp) throws NoSuchFieldException {
		// getDeclaredField finds only fields declared on the model type itself, not inherited
		// ones. setAccessible lets private fields be read and set.
		Field field = model.getType().getDeclaredField(pProp);
		field.setAccessible(true);
		return field;
	}

	private int executeUpdate(Connection pConnection, String pSql, List<Object> pParams) {
		try (PreparedStatement statement = prepare(pConnection, pSql, pParams)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw failure(pSql, e);
		}
	}

	private static PreparedStatement prepare(Connection pConnection, String pSql, List<Object> pParams)
			throws SQLException {
		PreparedStatement statement = pConnection.prepareStatement(pSql);
		for (int i = 0; i < pParams.size(); i++) {
			// JDBC parameter indexes start at 1.
			statement.setObject(i + 1, pParams.get(i));
		}
		return statement;
	}

	private IllegalStateException failure(String pSql, Exception e) {
		// The message carries the dialect and the SQL text, but not the values, which are bound
		// separately.
		return new IllegalStateException("Error on " + dialect + " while running " + pSql, e);
	}
}

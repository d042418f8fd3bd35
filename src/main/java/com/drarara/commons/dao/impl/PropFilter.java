/*
 * Renders one property comparison as a single-placeholder SQL condition, using the DaoModel to
 * turn the property name into its column name.
 */
package com.drarara.commons.dao.impl;

import com.drarara.commons.dao.DaoModel;
import com.drarara.commons.dao.IPropFilterDefinition;

import java.util.List;

/**
 * Compares one property with a value.
 */
public class PropFilter implements IPropFilterDefinition {

	private final String prop;
	private final Operator operator;
	private final Object value;

	public PropFilter(String prop, Operator operator, Object value) {
		this.prop = prop;
		this.operator = operator;
		this.value = value;
	}

	public static PropFilter eq(String prop, Object value) {
		return new PropFilter(prop, Operator.EQUALS, value);
	}

	@Override
	public String toSql(DaoModel pModel, List<Object> pParams) {
		// The lookup goes through the model's property-to-column map, so a name missing from the
		// map fails here, before any SQL is built.
		String column = pModel.getColumns().get(prop);
		if (column == null) {
			throw new IllegalArgumentException("No property " + prop + " in " + pModel.getType().getName());
		}
		// The value is appended together with its single ?, which keeps parameter positions
		// aligned. For example, eq("prefKey", "x") on the preferences model yields "pref_key = ?"
		// and adds "x".
		pParams.add(value);
		return column + " " + operator.sql + " ?";
	}
}

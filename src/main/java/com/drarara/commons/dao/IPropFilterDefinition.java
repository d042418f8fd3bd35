package com.drarara.commons.dao;

/**
 * A condition comparing one property with a value.
 */
public interface IPropFilterDefinition extends IFilterDefinition {

	enum Operator {
		EQUALS("=");

		public final String sql;

		Operator(String sql) {
			this.sql = sql;
		}
	}
}

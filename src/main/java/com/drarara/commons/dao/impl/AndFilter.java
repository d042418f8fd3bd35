/*
 * Builds one SQL condition that every sub-filter must meet, joining their SQL with AND.
 */
package com.drarara.commons.dao.impl;

import com.drarara.commons.dao.DaoModel;
import com.drarara.commons.dao.IFilterDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches what all its filters match.
 */
public class AndFilter implements IFilterDefinition {

	private final IFilterDefinition[] filters;

	public AndFilter(IFilterDefinition[] filters) {
		this.filters = filters;
	}

	@Override
	public String toSql(DaoModel pModel, List<Object> pParams) {
		List<String> conditions = new ArrayList<>();
		for (IFilterDefinition filter : filters) {
			// Parentheses keep each sub-filter's operators apart, and values are appended in
			// filter order, matching the placeholders left to right: two filters give "(a = ?) AND
			// (b = ?)".
			conditions.add("(" + filter.toSql(pModel, pParams) + ")");
		}
		return String.join(" AND ", conditions);
	}
}

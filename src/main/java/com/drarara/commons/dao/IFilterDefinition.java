package com.drarara.commons.dao;

import java.util.List;

/**
 * A condition on the objects of a DAO model.
 */
public interface IFilterDefinition {

	/**
	 * @return this condition as SQL over the model's columns; its values are appended to pParams.
	 */
	String toSql(DaoModel pModel, List<Object> pParams);
}

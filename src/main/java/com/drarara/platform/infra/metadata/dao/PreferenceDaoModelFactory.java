/*
 * Maps Preference to the preferences table with the composite key userLogin plus prefKey, so
 * SQLDao.update sets only pref_value and matches rows on both key columns.
 */
package com.drarara.platform.infra.metadata.dao;

import com.drarara.commons.dao.DaoModel;
import com.drarara.platform.infra.preferences.Preference;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The preferences table (sql/schema.sql).
 */
public class PreferenceDaoModelFactory {

	public DaoModel createDaoModel() {
		return new DaoModel(Preference.class, "preferences",
				ImmutableMap.of("userLogin", "user_login", "prefKey", "pref_key", "prefValue", "pref_value"),
				ImmutableList.of("userLogin", "prefKey"));
	}
}

/*
 * Maps PlatformPlugin fields to the plugins table, keyed by symbolicName. ImmutableMap keeps
 * insertion order, which SQLDao relies on for column positions.
 */
package com.drarara.platform.infra.metadata.dao;

import com.drarara.commons.dao.DaoModel;
import com.drarara.platform.infra.plugins.PlatformPlugin;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The plugins table (sql/schema.sql).
 */
public class PluginDaoModelFactory {

	public DaoModel createDaoModel() {
		return new DaoModel(PlatformPlugin.class, "plugins",
				ImmutableMap.of("symbolicName", "symbolic_name", "version", "version", "jar", "jar"),
				ImmutableList.of("symbolicName"));
	}
}

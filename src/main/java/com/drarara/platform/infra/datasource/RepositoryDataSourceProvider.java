package com.drarara.platform.infra.datasource;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Gives the repository database, handed in by the platform as an OSGi service. Its connections
 * have auto-commit off.
 */
public interface RepositoryDataSourceProvider {

	DataSource getRepositoryDataSource() throws NamingException;
}

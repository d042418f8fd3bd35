package com.drarara.platform.stubs;

import com.drarara.platform.infra.cluster.ClusterEventSupport;
import com.drarara.platform.infra.datasource.RepositoryDataSourceProvider;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Stand-in for the platform that loads the management bundle: registers the services it hands
 * in. The repository is a pooled PostgreSQL DataSource with auto-commit off, pointed at by the
 * settings repository.url, repository.user and repository.password (framework or system
 * properties).
 */
public class Activator implements BundleActivator {

	private HikariDataSource dataSource;

	@Override
	public void start(BundleContext context) {
		PGSimpleDataSource postgres = new PGSimpleDataSource();
		postgres.setUrl(context.getProperty("repository.url"));
		postgres.setUser(context.getProperty("repository.user"));
		postgres.setPassword(context.getProperty("repository.password"));
		HikariConfig config = new HikariConfig();
		config.setDataSource(postgres);
		config.setAutoCommit(false);
		dataSource = new HikariDataSource(config);
		RepositoryDataSourceProvider provider = () -> dataSource;
		context.registerService(RepositoryDataSourceProvider.class, provider, null);
		context.registerService(ClusterEventSupport.class, new LocalClusterEventSupport(), null);
	}

	@Override
	public void stop(BundleContext context) {
		dataSource.close();
	}
}

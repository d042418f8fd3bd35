/*
 * Sets up what the tests run on. It starts an OSGi framework found through ServiceLoader and
 * installs Felix Config Admin and SCR from the jars on the test classpath. It builds bundle jars
 * in memory and prepares the repository DataSource with the schema applied and its tables emptied.
 * Tests call dataSource and startFramework, then reach services through service or helper, and
 * check tables with count.
 */
package com.drarara.platform.management;

import com.drarara.platform.infra.datasource.RepositoryDataSourceProvider;
import com.drarara.platform.management.config.ConfigurationHelper;
import com.zaxxer.hikari.HikariDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.sql.DataSource;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.blueprint.container.BlueprintContainer;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * An embedded Equinox with the real Felix Config Admin and Felix SCR, bundle jars made on the fly,
 * and the repository database (PostgreSQL, settings repository.url, repository.user,
 * repository.password).
 */
public final class TestSupport {

	/**
	 * @param props framework properties, as name and value pairs
	 */
	public static Framework startFramework(String... props) throws Exception {
		Map<String, String> config = new HashMap<>();
		// A new temporary storage directory on each start, so no bundles are kept from an earlier
		// run.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		// The system bundle exports these packages at these versions, so the Config Admin and SCR
		// bundles and the test code share the classes loaded from the classpath.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0,"
				+ "org.apache.felix.cm;version=1.2.0,org.apache.felix.scr;version=1.8.0,org.osgi.service.component;version=1.2.1");
		// props is read in pairs: ("felix.cm.pm", "repository") gives one entry, and an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < props.length; i += 2) {
			config.put(props[i], props[i + 1]);
		}
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		for (String activator : new String[] { "org.apache.felix.cm.impl.Activator", "org.apache.felix.scr.impl.Activator" }) {
			// The location of the jar that loaded each activator class, used as the bundle
			// location to install.
			String jar = Class.forName(activator).getProtectionDomain().getCodeSource().getLocation().toString();
			framework.getBundleContext().installBundle(jar).start();
		}
		return framework;
	}

	public static <T> T service(BundleContext context, Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null);
		tracker.open();
		// Waits up to 10 seconds; returns null if no such service appears by then.
		return tracker.waitForService(10000);
	}

	/**
	 * Creates ConfigurationHelper as the start does, in a bundle that carries this bundle's
	 * /config/log4j2.xml.
	 */
	public static ConfigurationHelper helper(Framework framework, RepositoryDataSourceProvider provider) throws Exception {
		BundleContext system = framework.getBundleContext();
		byte[] log4j2;
		// The resource must be on the test classpath; otherwise in is null and readAllBytes throws
		// NullPointerException.
		try (InputStream in = TestSupport.class.getResourceAsStream("/config/log4j2.xml")) {
			log4j2 = in.readAllBytes();
		}
		Bundle host = system.installBundle("test:host",
				new ByteArrayInputStream(bundle("test.host", "1.0.0", "config/log4j2.xml", log4j2)));
		// A bundle has a BundleContext only once it is starting or active, so it is started before
		// getBundleContext is called.
		host.start();
		// Every method of this proxy returns null; a method with a primitive return type would
		// throw NullPointerException instead.
		BlueprintContainer container = (BlueprintContainer) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] { BlueprintContainer.class }, (proxy, method, args) -> null);
		return new ConfigurationHelper(service(system, ConfigurationAdmin.class), host.getBundleContext(), container, provider);
	}

	/**
	 * A bundle jar.
	 *
	 * @param entries pairs: a manifest header and its String value, or a file path and its byte[] content
	 */
	public static byte[] bundle(String symbolicName, String version, Object... entries) throws Exception {
		// Without Manifest-Version, java.util.jar.Manifest writes no attributes at all.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		manifest.getMainAttributes().putValue(Constants.BUNDLE_VERSION, version);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Headers go into the manifest in a first pass because JarOutputStream writes the manifest
		// in its constructor. Example: ("config/log4j2.xml", bytes) adds no header and becomes one
		// file entry in the second pass.
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i + 1] instanceof String) {
				manifest.getMainAttributes().putValue((String) entries[i], (String) entries[i + 1]);
			}
		}
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			for (int i = 0; i < entries.length; i += 2) {
				// Values that are neither String nor byte[] are skipped in both passes.
				if (entries[i + 1] instanceof byte[]) {
					jar.putNextEntry(new JarEntry((String) entries[i]));
					jar.write((byte[]) entries[i + 1]);
				}
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The repository database, with auto-commit off as the platform's, its tables created and
	 * emptied.
	 */
	public static DataSource dataSource() throws Exception {
		HikariDataSource dataSource = new HikariDataSource();
		// System properties override each default setting.
		dataSource.setJdbcUrl(System.getProperty("repository.url", "jdbc:postgresql://localhost:5432/drarara"));
		dataSource.setUsername(System.getProperty("repository.user", "drarara"));
		dataSource.setPassword(System.getProperty("repository.password", "drarara"));
		// With auto-commit off, work done through these connections must be committed, as is done
		// below.
		dataSource.setAutoCommit(false);
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
				InputStream schema = TestSupport.class.getResourceAsStream("/sql/schema.sql")) {
			// The script runs on every call, so it has to succeed on a database whose tables
			// already exist.
			statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
			// Emptying both tables lets each test start from zero rows.
			statement.execute("TRUNCATE preferences, plugins");
			connection.commit();
		}
		return dataSource;
	}

	public static long count(DataSource dataSource, String sql) throws Exception {
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			// The query must return at least one row; getLong reads the first column of that row.
			rs.next();
			return rs.getLong(1);
		}
	}
}

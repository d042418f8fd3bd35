/*
 * Tests that the log4j2 configuration is stored as a LOG4J preference row, written to a temp file,
 * published under the logging PID, and broadcast to the cluster. The second test starts its own
 * framework and stops it in finally. It reads Config Admin deliveries through a ManagedService
 * registered under the logging PID and counts broadcasts with events::add. The assertions follow
 * one sequence: default configuration, first configure, explicit set, file reload, then Log4j1
 * properties.
 */
package com.drarara.platform.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarara.platform.management.config.ConfigurationHelper;
import com.drarara.platform.management.config.Log4jConfigurationPreferenceDao;
import com.drarara.platform.management.config.LoggingConfiguration;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedService;

public class LoggingConfigurationTest {

	/**
	 * The preference DAO stores its row under the login LOG4J, so this counts the saved
	 * configurations.
	 */
	private static final String ROWS = "SELECT COUNT(*) FROM preferences WHERE user_login = 'LOG4J'";

	@Test
	public void preferenceDaoInsertsThenUpdatesOneRow() throws Exception {
		DataSource dataSource = TestSupport.dataSource();
		Log4jConfigurationPreferenceDao dao = new Log4jConfigurationPreferenceDao(dataSource);
		// An empty table loads as null.
		assertNull(dao.loadConfiguration());
		dao.saveConfiguration("<first/>");
		dao.saveConfiguration("<second/>");
		// A second save overwrites the first instead of adding a row.
		assertEquals(1, TestSupport.count(dataSource, ROWS));
		// A new DAO reads from the database, so the check does not rely on the first instance.
		assertEquals("<second/>", new Log4jConfigurationPreferenceDao(dataSource).loadConfiguration());
	}

	@Test
	public void loggingBackendConfiguration() throws Exception {
		DataSource dataSource = TestSupport.dataSource();
		Framework framework = TestSupport.startFramework();
		try {
			ConfigurationHelper helper = TestSupport.helper(framework, () -> dataSource);
			List<Optional<String>> events = new ArrayList<>();
			helper.registerClusterEventThrower(LoggingConfiguration.LOGGING_SYSTEM_PID, events::add);
			LoggingConfiguration logging = new LoggingConfiguration(dataSource, helper, "test");
			// The expected path of the written configuration file, in the system temp directory.
			String file = Paths.get(System.getProperty("java.io.tmpdir"), "xdm-log4j2.test.xml").toString();

			assertTrue(logging.noPreviousConfiguration());
			assertNull(logging.getLog4j1Configuration());
			try (InputStream in = getClass().getResourceAsStream("/config/log4j2.xml")) {
				assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), logging.getConfigurationOrDefault());
			}

			// The reader of the PID is another bundle than the one that got the ConfigurationAdmin.
			BlockingQueue<Object> delivered = new LinkedBlockingQueue<>();
			Hashtable<String, Object> reader = new Hashtable<>();
			reader.put(Constants.SERVICE_PID, LoggingConfiguration.LOGGING_SYSTEM_PID);
			// Config Admin calls ManagedService asynchronously and passes null when no
			// configuration exists, so only non-null deliveries are queued.
			helper.getBundleContext().registerService(ManagedService.class, properties -> {
				if (properties != null) {
					delivered.add(properties.get("org.ops4j.pax.logging.log4j2.config.file"));
				}
			}, reader);

			logging.configureLoggingBackend();
			// Waits up to 10 seconds for the file path to reach the reader of the PID.
			assertEquals(file, delivered.poll(10, TimeUnit.SECONDS));
			assertFalse(logging.noPreviousConfiguration());
			assertEquals(logging.getDefaultConfiguration(), Files.readString(Paths.get(file)));
			assertEquals(file, pidProperty(helper, "org.ops4j.pax.logging.log4j2.config.file"));
			assertNull(logging.getLog4j1Configuration());
			// The first configure writes the default to the file, stores the path under the PID,
			// and sends one event.
			assertEquals(1, events.size());

			logging.setConfigurationAndBroadcast("<Configuration/>");
			assertEquals("<Configuration/>", Files.readString(Paths.get(file)));
			assertEquals("<Configuration/>", new Log4jConfigurationPreferenceDao(dataSource).loadConfiguration());
			assertEquals("<Configuration/>", logging.getConfigurationOrDefault());
			// Setting a configuration rewrites the file, saves it through the preference DAO, and
			// sends a second event.
			assertEquals(2, events.size());

			Files.writeString(Paths.get(file), "stale");
			logging.reconfigureLoggingBackend();
			assertEquals("<Configuration/>", Files.readString(Paths.get(file)));
			// Reconfiguring restores the stored configuration over the stale file without sending
			// an event.
			assertEquals(2, events.size());

			Hashtable<String, Object> log4j1 = new Hashtable<>();
			log4j1.put("log4j.rootLogger", "INFO");
			log4j1.put("other", "x");
			helper.updateConfiguration(LoggingConfiguration.LOGGING_SYSTEM_PID, log4j1);
			Properties expected = new Properties();
			expected.setProperty("log4j.rootLogger", "INFO");
			// Only log4j.rootLogger comes back; the key "other" is dropped.
			assertEquals(expected, logging.getLog4j1Configuration());
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * Reads one property of the logging PID's stored configuration.
	 */
	private static Object pidProperty(ConfigurationHelper helper, String key) throws Exception {
		return helper.getConfiguration(LoggingConfiguration.LOGGING_SYSTEM_PID).getProperties().get(key);
	}
}

/*
 * Checks, through a real Config Admin, how the persistence manager registered as "repository"
 * keeps configurations in the preferences table. Configurations updated before activate are not
 * stored. After activate they are stored and can be read back, also by a second manager over the
 * same DataSource. Cluster event processing for a pid makes the manager reload the peer's value
 * and hold back its own writes until processing stops. Deleting the configuration removes its row.
 */
package com.drarara.platform.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarara.platform.management.felix.RepositoryPersistenceManager;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.sql.DataSource;

import org.apache.felix.cm.PersistenceManager;
import org.junit.Test;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class PersistenceManagerTest {

	/**
	 * Counts only rows whose user_login is the persistence manager's config store user, so every
	 * count below measures what the manager wrote.
	 */
	private static final String ROWS = "SELECT COUNT(*) FROM preferences WHERE user_login = '"
			+ RepositoryPersistenceManager.CONFIG_STORE_USER + "'";

	@Test
	public void configAdminKeepsConfigurationsInTheRepository() throws Exception {
		DataSource dataSource = TestSupport.dataSource();
		// Felix Config Admin picks its persistence manager by the "name" service property, so this
		// value must match the one registered below.
		Framework framework = TestSupport.startFramework("felix.cm.pm", "repository");
		try {
			RepositoryPersistenceManager manager = new RepositoryPersistenceManager(() -> dataSource);
			framework.getBundleContext().registerService(PersistenceManager.class, manager,
					new Hashtable<>(Collections.singletonMap("name", "repository")));
			ConfigurationAdmin configAdmin = TestSupport.service(framework.getBundleContext(), ConfigurationAdmin.class);
			Hashtable<String, Object> props = new Hashtable<>();
			props.put("k", "v");

			// The manager is not activated yet, so this update must leave no row in the
			// repository.
			configAdmin.getConfiguration("test.before", null).update(props);
			assertEquals(0, TestSupport.count(dataSource, ROWS));
			assertFalse(manager.exists("test.before"));

			manager.activate();
			Configuration configuration = configAdmin.getConfiguration("test.pid", null);
			configuration.update(props);
			// The pid "test.pid" is expected under pref_key "test.pid.pid", with a non-null value.
			assertEquals(1, TestSupport.count(dataSource,
					ROWS + " AND pref_key = 'test.pid.pid' AND pref_value IS NOT NULL"));
			assertEquals("v", manager.load("test.pid").get("k"));
			assertTrue(manager.exists("test.pid"));
			assertEquals("v", ((Dictionary<?, ?>) manager.getDictionaries().nextElement()).get("k"));

			// A second manager over the same database reads the configuration from the repository.
			RepositoryPersistenceManager other = new RepositoryPersistenceManager(() -> dataSource);
			other.activate();
			assertEquals("v", other.load("test.pid").get("k"));

			props.put("k", "changed");
			other.store("test.pid", props);
			// The first manager still answers "v" after the other manager stored "changed", so
			// load here does not read the database; the value only changes once event processing
			// for the pid starts.
			assertEquals("v", manager.load("test.pid").get("k"));
			manager.startClusterEventProcessing("test.pid");
			assertEquals("changed", manager.load("test.pid").get("k"));
			// While processing is on, store must not write: a fresh reader still sees "changed".
			props.put("k", "not written");
			manager.store("test.pid", props);
			assertEquals("changed", read(dataSource, "test.pid"));
			manager.stopClusterEventProcessing("test.pid");
			manager.store("test.pid", props);
			assertEquals("not written", read(dataSource, "test.pid"));

			// read calls get on the result of load, so for a deleted pid load must return a
			// dictionary without "k" rather than null.
			configuration.delete();
			assertEquals(0, TestSupport.count(dataSource, ROWS));
			assertNull(read(dataSource, "test.pid"));
		} finally {
			// Stopping is asynchronous; waiting up to 10 seconds lets Config Admin and its bundles
			// shut down before the next test.
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * Uses a new, activated manager each time, so the value comes from the repository and not from
	 * the state of the manager under test.
	 */
	private static Object read(DataSource dataSource, String pid) throws Exception {
		RepositoryPersistenceManager manager = new RepositoryPersistenceManager(() -> dataSource);
		manager.activate();
		return manager.load(pid).get("k");
	}
}

/*
 * Tests ConfigurationHelper and the engine, web-service and purge-scheduler configuration helpers
 * inside one OSGi framework built by TestSupport. The framework and helper are created once before
 * all tests and stopped after them, so configurations and throwers registered in one test stay in
 * place for the others. Cluster events are captured by handing events::add in as the EventThrower,
 * which lets each test count how many broadcasts a change sends. The purge-scheduler test uses
 * only a local Hashtable.
 */
package com.drarara.platform.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarara.platform.management.config.ConfigurationHelper;
import com.drarara.platform.management.config.EngineConfiguration;
import com.drarara.platform.management.config.PurgeSchedulerConfigurationHelper;
import com.drarara.platform.management.config.WebServiceManagerConfiguration;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class ConfigurationTest {

	/**
	 * Shared by every test of the class; set up in start and torn down in stop.
	 */
	private static Framework framework;
	private static ConfigurationHelper helper;

	@BeforeClass
	public static void start() throws Exception {
		framework = TestSupport.startFramework();
		// The supplier here yields null, while LoggingConfigurationTest passes its test data
		// source through this argument.
		helper = TestSupport.helper(framework, () -> null);
	}

	@AfterClass
	public static void stop() throws Exception {
		framework.stop();
		// Waits up to 10000 ms for the framework to finish stopping.
		framework.waitForStop(10000);
	}

	@Test
	public void helperReadsAndUpdatesConfigurations() throws Exception {
		// Requires that building the helper makes it the instance ConfigurationHelper.instance()
		// returns.
		assertSame(helper, ConfigurationHelper.instance());
		// With the flag true, the returned properties hold the CONFIGURATION key mapped to its own
		// value; with false, they are empty.
		assertEquals(ConfigurationHelper.CONFIGURATION,
				helper.getOsgiConfigurationProperties("test.managed", true).get(ConfigurationHelper.CONFIGURATION));
		assertTrue(helper.getOsgiConfigurationProperties("test.unmanaged", false).isEmpty());

		List<Optional<String>> events = new ArrayList<>();
		helper.registerClusterEventThrower("test.dict", events::add);
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("k", "v");
		helper.updateConfiguration("test.dict", props);
		assertEquals("v", helper.getConfiguration("test.dict").getProperties().get("k"));
		// One dictionary update sends exactly one cluster event, and that event carries an empty
		// Optional.
		assertEquals(List.of(Optional.empty()), events);

		// The stream is parsed as properties text, so "a=1" is stored and returned as the string
		// "1".
		assertEquals("1", helper.updateConfiguration("test.stream", new ByteArrayInputStream("a=1".getBytes())).get("a"));
		assertEquals("1", helper.getConfiguration("test.stream").getProperties().get("a"));

		// This overload binds the configuration to the given bundle location.
		helper.updateConfiguration("test.located", "test:location", props);
		assertEquals("test:location", helper.getConfiguration("test.located").getBundleLocation());
	}

	@Test
	public void activeInstanceWhileTheActiveProductBundleIsInstalled() throws Exception {
		// isActiveInstance tracks whether the bundle with the product.active symbolic name is
		// installed: false before, true while installed, false again after uninstall.
		assertFalse(helper.isActiveInstance());
		Bundle active = helper.getOsgiManager().installBundle("test:active",
				TestSupport.bundle("com.drarara.platform.product.active", "1.0.0"));
		assertTrue(helper.isActiveInstance());
		active.uninstall();
		assertFalse(helper.isActiveInstance());
	}

	@Test
	public void engineSuspendOnError() throws Exception {
		List<Optional<String>> events = new ArrayList<>();
		helper.registerClusterEventThrower("drarara.platform.engine", events::add);
		EngineConfiguration engine = new EngineConfiguration(helper);
		engine.setSuspendOnError(false, "c.q1", "c.q2", "c");
		engine.setSuspendOnError(true, "SEM_SYS_CLUSTER.q");
		// One broadcast per set call, not per name: three names in the first call plus one in the
		// second still give 2 events.
		assertEquals(2, events.size());
		assertFalse(engine.isSuspendOnError("c.q1"));
		// A queue with no entry of its own reads true, and the false entry for cluster "c" does
		// not carry over to c.q3.
		assertTrue(engine.isSuspendOnError("c.q3"));
		assertTrue(engine.isSuspendOnError("SEM_SYS_CLUSTER.q"));
		// Names under SEM_SYS_CLUSTER, or queues named SEM_SYS_QUEUE, read false unless set.
		assertFalse(engine.isSuspendOnError("SEM_SYS_CLUSTER.other"));
		assertFalse(engine.isSuspendOnError("c.SEM_SYS_QUEUE"));
		assertEquals(ConfigurationHelper.CONFIGURATION, engine.getAllConfigurations().get(ConfigurationHelper.CONFIGURATION));

		engine.remove("c.q1");
		// Removing a queue's entry returns it to the default true.
		assertTrue(engine.isSuspendOnError("c.q1"));
		assertFalse(engine.isSuspendOnError("c.q2"));
		// removeCluster drops the entries of the cluster's queues, so c.q2 goes back to true,
		// while "c" itself reads false.
		engine.removeCluster("c");
		assertTrue(engine.isSuspendOnError("c.q2"));
		assertFalse(engine.isSuspendOnError("c"));

		Dictionary<String, Object> all = engine.getAllConfigurations();
		all.put("d.q", false);
		// Entries are keyed by queue name with Boolean values, so a direct put followed by a
		// write-back takes effect.
		engine.setAllConfigurations(all);
		assertFalse(engine.isSuspendOnError("d.q"));
	}

	@Test
	public void webServiceManagerConfiguration() throws Exception {
		Dictionary<String, Object> seeded = WebServiceManagerConfiguration.getConfiguration();
		// The seeded configuration holds only the CONFIGURATION marker.
		assertEquals(1, seeded.size());
		assertEquals(ConfigurationHelper.CONFIGURATION,
				WebServiceManagerConfiguration.getConfiguration().get(ConfigurationHelper.CONFIGURATION));
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("root", WebServiceManagerConfiguration.PLATFORM_WS_ROOT);
		WebServiceManagerConfiguration.setConfiguration(props);
		Dictionary<String, Object> read = WebServiceManagerConfiguration.getConfiguration();
		assertEquals("Platform Services", read.get("root"));
		// setConfiguration replaces the stored properties rather than merging them, so the marker
		// is gone.
		assertNull(read.get(ConfigurationHelper.CONFIGURATION));
	}

	@Test
	public void purgeSchedulerSettingsOfOneBranch() {
		Hashtable<String, Object> props = new Hashtable<>();
		PurgeSchedulerConfigurationHelper.setPurgeRepositoryLogs(true, "LOC", 1234, props);
		PurgeSchedulerConfigurationHelper.setActive(false, "LOC", 1234, props);
		PurgeSchedulerConfigurationHelper.setCronSyntax("0 0 * * *", "LOC", 1234, props);
		PurgeSchedulerConfigurationHelper.setType(2, "LOC", 1234, props);
		// Settings are keyed by location and number, so branch 7 is kept apart from branch 1234.
		PurgeSchedulerConfigurationHelper.setType(3, "LOC", 7, props);
		assertTrue(PurgeSchedulerConfigurationHelper.isPurgeRepositoryLogs("LOC", 1234, props));
		assertFalse(PurgeSchedulerConfigurationHelper.isActive("LOC", 1234, props));
		assertEquals("0 0 * * *", PurgeSchedulerConfigurationHelper.getCronSyntax("LOC", 1234, props));
		assertEquals(2, PurgeSchedulerConfigurationHelper.getType("LOC", 1234, props));

		PurgeSchedulerConfigurationHelper.removeConfiguration("LOC", 1234, props);
		assertNull(PurgeSchedulerConfigurationHelper.isPurgeRepositoryLogs("LOC", 1234, props));
		assertNull(PurgeSchedulerConfigurationHelper.isActive("LOC", 1234, props));
		assertNull(PurgeSchedulerConfigurationHelper.getCronSyntax("LOC", 1234, props));
		// With its entries removed, branch 1234 reads null for the flags and cron, and 4 for the
		// type.
		assertEquals(4, PurgeSchedulerConfigurationHelper.getType("LOC", 1234, props));
		assertEquals(3, PurgeSchedulerConfigurationHelper.getType("LOC", 7, props));
		// Each setting is a separate key: four keys for 1234 plus one for 7 make 5, and 1 remains
		// after the removal.
		assertEquals(1, props.size());
	}
}

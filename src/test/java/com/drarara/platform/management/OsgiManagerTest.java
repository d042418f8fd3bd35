/*
 * Tests OsgiManager against a TestSupport framework: bundle install, lookup, start, stop and
 * update, bundle configuration from a properties stream, and Declarative Services component
 * control through ScrService. It also checks BundleInfo on valid and invalid jars and the engine
 * logging and queue names. The framework and manager are shared by all tests and stopped once
 * after them. Test bundles are jars built in memory by TestSupport.bundle from a symbolic name and
 * version.
 */
package com.drarara.platform.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarara.platform.management.monitoring.ComponentLogFilter;
import com.drarara.platform.management.monitoring.EngineHelper;
import com.drarara.platform.management.osgi.BundleInfo;
import com.drarara.platform.management.osgi.OsgiManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.felix.scr.Component;
import org.apache.felix.scr.ScrService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;

public class OsgiManagerTest {

	private static Framework framework;
	private static OsgiManager manager;

	@BeforeClass
	public static void start() throws Exception {
		framework = TestSupport.startFramework();
		BundleContext context = framework.getBundleContext();
		// The manager works on the framework's context with the ConfigurationAdmin and ScrService
		// services found in it.
		manager = new OsgiManager(context, TestSupport.service(context, ConfigurationAdmin.class),
				TestSupport.service(context, ScrService.class));
	}

	@AfterClass
	public static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	@Test
	public void bundles() throws Exception {
		Bundle bundle = manager.installBundle("test:a.b", TestSupport.bundle("a.b;singleton:=true", "1.0.0"));
		assertSame(bundle, manager.findBundle("a.b"));
		assertEquals("test:a.b", manager.findBundleLocation("a.b"));
		assertNull(manager.findBundleLocation("missing"));
		// isSingleton reads the singleton:=true directive from the symbolic name header.
		assertTrue(manager.isSingleton(bundle));
		manager.startBundle("a.b");
		assertEquals(Bundle.ACTIVE, bundle.getState());
		manager.stopBundle("a.b");
		// Stopping brings the bundle back to RESOLVED, not INSTALLED.
		assertEquals(Bundle.RESOLVED, bundle.getState());
		manager.updateBundle(bundle, TestSupport.bundle("a.b", "2.0.0"));
		assertEquals(new Version(2, 0, 0), bundle.getVersion());
		// After the update to a jar without the directive, isSingleton is false, so it reads the
		// current headers.
		assertFalse(manager.isSingleton(bundle));

		// The stream is parsed as properties text into the configuration of the given PID.
		manager.configureBundle(manager.getBundleConfiguration("test.bundle"), new ByteArrayInputStream("k=v".getBytes()));
		assertEquals("v", manager.getBundleConfiguration("test.bundle").getProperties().get("k"));
	}

	@Test
	public void declarativeServicesComponents() throws Exception {
		byte[] component = ("<scr:component xmlns:scr=\"http://www.osgi.org/xmlns/scr/v1.1.0\" name=\"test.component\""
				+ " immediate=\"true\"><implementation class=\"java.lang.Object\"/></scr:component>").getBytes();
		// The extra arguments give the Service-Component header and the XML entry it names, which
		// declares an immediate component implemented by java.lang.Object.
		manager.startBundle(manager.installBundle("test:component", TestSupport.bundle("test.component", "1.0.0",
				"Service-Component", "OSGI-INF/component.xml", "OSGI-INF/component.xml", component)));
		assertTrue(manager.isServiceDeclared("test.component"));
		assertFalse(manager.isServiceDeclared("missing"));
		ScrService scr = TestSupport.service(framework.getBundleContext(), ScrService.class);
		// The same Component object is checked after each call, since it reflects the live state.
		Component declared = scr.getComponents("test.component")[0];
		manager.startService("test.component");
		assertEquals(Component.STATE_ACTIVE, declared.getState());
		manager.stopService("test.component");
		// stopService disables the component rather than only deactivating it.
		assertEquals(Component.STATE_DISABLED, declared.getState());
		manager.startService("test.component");
		assertEquals(Component.STATE_ACTIVE, declared.getState());
		manager.restartService("test.component");
		// A restart ends with the component ACTIVE again.
		assertEquals(Component.STATE_ACTIVE, declared.getState());
	}

	@Test
	public void bundleInfo() throws Exception {
		File jar = File.createTempFile("bundle", ".jar");
		Files.write(jar.toPath(), TestSupport.bundle("a.b;singleton:=true", "1.2.3"));
		BundleInfo info = new BundleInfo(jar);
		// The symbolic name comes back without its directive.
		assertEquals("a.b", info.getSymbolicName());
		assertEquals(new Version(1, 2, 3), info.getVersion());

		Files.write(jar.toPath(), "no jar".getBytes());
		info = new BundleInfo(jar);
		// Bytes that are not a jar yield null name and version instead of an exception.
		assertNull(info.getSymbolicName());
		assertNull(info.getVersion());
	}

	@Test
	public void monitoringNames() {
		ComponentLogFilter filter = new ComponentLogFilter("drarara.platform.engine.c.q");
		// Both forms of getEngineLoggingName, cluster and queue apart or joined, give names the
		// queue filter accepts.
		assertTrue(filter.isLoggable(null, EngineHelper.getEngineLoggingName("c", "q"), 0));
		assertTrue(filter.isLoggable(null, EngineHelper.getEngineLoggingName("c.q"), 0));
		// The cluster-level name lies outside the queue filter.
		assertFalse(filter.isLoggable(null, "drarara.platform.engine.c", 0));
		// getQueueName joins the cluster and queue names with a dot.
		assertEquals("SEM_SYS_CLUSTER.SEM_SYS_QUEUE",
				EngineHelper.getQueueName(EngineHelper.GLOBAL_JOB_CLUSTER_NAME, EngineHelper.SYS_QUEUE_NAME));
	}
}

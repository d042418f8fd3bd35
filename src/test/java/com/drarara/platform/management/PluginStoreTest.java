/*
 * Drives PluginStore through OsgiManager against the plugins table and a fake cluster held in this
 * test. Installing, updating and uninstalling plugins changes the stored jars and sends events.
 * Events received from the fake cluster make this node uninstall a named plugin, or install and
 * update from the stored jars when no name is given. A new PluginStore installs stored plugins
 * when it is built. A failed store sends no event.
 */
package com.drarara.platform.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.drarara.platform.infra.cluster.ClusterEventSupport;
import com.drarara.platform.infra.cluster.EventListener;
import com.drarara.platform.management.config.ConfigurationHelper;
import com.drarara.platform.management.config.PluginStore;
import com.drarara.platform.management.osgi.OsgiManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;

public class PluginStoreTest {

	private static final String ROWS = "SELECT COUNT(*) FROM plugins";

	/**
	 * Every event this node throws, in order: installs add Optional.empty(), an uninstall adds the
	 * plugin's symbolic name.
	 */
	private final List<Optional<String>> sent = new ArrayList<>();
	/**
	 * Set when a PluginStore registers; building a second PluginStore replaces it with the newer
	 * store's listener.
	 */
	private EventListener listener;
	/** The other nodes of the cluster: records what this node sends, and lets the test send. */
	private final ClusterEventSupport cluster = (name, pListener) -> {
		listener = pListener;
		// The thrower handed back is sent::add, so throwing an event only appends it to sent.
		return sent::add;
	};

	@Test
	public void pluginsAreStoredInstalledAndShared() throws Exception {
		DataSource dataSource = TestSupport.dataSource();
		Framework framework = TestSupport.startFramework();
		try {
			ConfigurationHelper helper = TestSupport.helper(framework, () -> dataSource);
			OsgiManager manager = helper.getOsgiManager();
			PluginStore store = new PluginStore(manager, () -> dataSource, cluster);
			manager.setPluginStore(store);

			Bundle b = manager.installPlugin("test:b", file(TestSupport.bundle("plugin.b", "1.0.0")));
			Bundle a = manager.installPlugin("test:a", file(TestSupport.bundle("plugin.a", "1.0.0")));
			assertEquals(2, TestSupport.count(dataSource, ROWS));
			assertEquals(List.of(Optional.empty(), Optional.empty()), sent);
			// b was installed first, yet the expected list is a then b, ordered by symbolic name.
			assertEquals(List.of("plugin.a", "plugin.b"), manager.findDrararaPlatformFilteredBundles().stream()
					.map(Bundle::getSymbolicName).collect(Collectors.toList()));

			byte[] b2 = TestSupport.bundle("plugin.b", "2.0.0");
			// Updating replaces the stored jar: the 2.0.0 bytes are kept and the 1.0.0 row is
			// gone.
			manager.updatePlugin(b, file(b2));
			assertEquals(new Version(2, 0, 0), b.getVersion());
			assertArrayEquals(b2, store.getPluginJar("plugin.b", "2.0.0"));
			assertNull(store.getPluginJar("plugin.b", "1.0.0"));

			// Uninstalling deletes the plugin's row (2 rows become 1) and sends its symbolic name.
			manager.uninstallPlugin(a);
			assertEquals(Bundle.UNINSTALLED, a.getState());
			assertEquals(1, TestSupport.count(dataSource, ROWS));
			assertEquals(Optional.of("plugin.a"), sent.get(sent.size() - 1));

			// An event naming a plugin received from another node uninstalls it here.
			listener.onEvent(Optional.of("plugin.b"));
			assertEquals(Bundle.UNINSTALLED, b.getState());

			// c is only stored, and d is installed at 1.0.0 while the store holds 2.0.0. The empty
			// event that follows must install c from the store, at location
			// "inputstream:plugin.c", and update d to 2.0.0.
			store.storePlugin("plugin.c", "1.0.0", TestSupport.bundle("plugin.c", "1.0.0"));
			Bundle d = manager.installBundle("test:d", TestSupport.bundle("plugin.d", "1.0.0"));
			store.storePlugin("plugin.d", "2.0.0", TestSupport.bundle("plugin.d", "2.0.0"));
			listener.onEvent(Optional.empty());
			assertEquals(Bundle.ACTIVE, manager.findBundle("plugin.c").getState());
			assertEquals("inputstream:plugin.c", manager.findBundleLocation("plugin.c"));
			assertEquals(new Version(2, 0, 0), d.getVersion());

			store.storePlugin("plugin.e", "1.0.0", TestSupport.bundle("plugin.e", "1.0.0"));
			// Construction alone installs the stored plugin.e.
			new PluginStore(manager, () -> dataSource, cluster);
			assertEquals(Bundle.ACTIVE, manager.findBundle("plugin.e").getState());

			int events = sent.size();
			// A null version makes storing fail with IOException, and the size of sent shows that
			// no event went out.
			assertThrows(IOException.class, () -> store.storePlugin("plugin.f", null, TestSupport.bundle("plugin.f", "1.0.0")));
			assertEquals(events, sent.size());
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * installPlugin and updatePlugin take a File, so the jar bytes go to a temporary file first.
	 */
	private static File file(byte[] jar) throws Exception {
		File file = File.createTempFile("plugin", ".jar");
		Files.write(file.toPath(), jar);
		return file;
	}
}

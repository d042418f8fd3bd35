package com.drarara.platform.management.osgi;

import com.drarara.commons.util.io.IOUtil;
import com.drarara.platform.management.config.PluginStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.Component;
import org.apache.felix.scr.ScrService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.service.blueprint.container.BlueprintContainer;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * OSGi service to manage bundles, plugins, configurations and component
 * services.
 * 
 */
public class OsgiManager implements Comparator<Bundle> {

	/**
	 * How long we wait, and how many times, for a component service to be
	 * disabled/enabled.
	 */
	private static final int SLEEP = 500;
	/**
	 * Waits poll every SLEEP ms up to MAX_POLLS times, so 120 × 500 ms gives about 60 seconds before a
	 * start or stop gives up.
	 */
	private static final int MAX_POLLS = 120;

	private BundleContext mBundleContext;
	private ConfigurationAdmin mConfigAdminService;
	private ScrService mScrService;
	private PluginStore mPluginStore;
	private final Map<String, BlueprintContainer> mBlueprintContainers = new ConcurrentHashMap<>();

	/**
	 * Component states considered as stopped.
	 */
	private final static List<Integer> sComponentStopStatus = Arrays.asList(
			Component.STATE_DISPOSED, Component.STATE_DISABLED);

	/**
	 * The constructor.
	 * 
	 * @param pBundleContext
	 *            The bundle context for this service.
	 */
	public OsgiManager(final BundleContext pBundleContext,
			ConfigurationAdmin pConfigAdmin, ScrService pScrService) {
		// The plugin store is not set here, so setPluginStore must run before
		// findDrararaPlatformFilteredBundles or any plugin install, update or uninstall.
		setBundleContext(pBundleContext);
		setConfigAdminService(pConfigAdmin);
		setScrService(pScrService);
	}

	/**
	 * The ScrService and the PluginStore are set afterwards, through their setters.
	 */
	public OsgiManager(final BundleContext pBundleContext, ConfigurationAdmin pConfigAdmin) {
		setBundleContext(pBundleContext);
		setConfigAdminService(pConfigAdmin);
	}

	public void setScrService(ScrService pScrService) {
		assert pScrService != null;
		this.mScrService = pScrService;
	}

	public void setPluginStore(PluginStore pPluginStore) {
		assert pPluginStore != null;
		this.mPluginStore = pPluginStore;
		// The store installs or updates its stored plugins each time it is set.
		this.mPluginStore.init();
	}

	/**
	 * Sets the bundle context.
	 * 
	 * @param pBundleContext
	 *            The bundle context to set.
	 */
	public void setBundleContext(final BundleContext pBundleContext) {
		assert pBundleContext != null;
		this.mBundleContext = pBundleContext;
	}

	public void setConfigAdminService(ConfigurationAdmin pConfigAdminService) {
		assert pConfigAdminService != null;
		this.mConfigAdminService = pConfigAdminService;
	}

	public ConfigurationAdmin getConfigAdminService() {
		return this.mConfigAdminService;
	}

	/**
	 * Keeps the blueprint container of a bundle, by its symbolic name.
	 */
	public void registerBlueprintContainer(String pSymbolicName, BlueprintContainer pContainer) {
		this.mBlueprintContainers.put(pSymbolicName, pContainer);
	}

	/**
	 * Finds a bundle by its symbolic name.
	 * 
	 * @param pSymbolicName
	 *            The symbolic name to search.
	 * @return The found bundle or null if not found.
	 */
	public Bundle findBundle(final String pSymbolicName) {
		for (final Bundle bundle : this.mBundleContext.getBundles()) {
			// pSymbolicName must not be null, and if several versions share the name, the first in
			// the context's bundle order is returned.
			if (pSymbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		return null;
	}

	/**
	 * Finds the location of a bundle by its symbolic name.
	 * 
	 * @param pSymbolicName
	 *            The symbolic name to search.
	 * @return The bundle location or null if not found.
	 */
	public String findBundleLocation(final String pSymbolicName) {
		final Bundle bundle = findBundle(pSymbolicName);
		if (bundle != null) {
			return bundle.getLocation();
		}
		return null;
	}

	/**
	 * Starts a bundle.
	 * 
	 * @param pSymbolicName
	 *            The symbolic name to search.
	 * @throws BundleException
	 */
	public void startBundle(final String pSymbolicName) throws BundleException {
		final Bundle bundle = findBundle(pSymbolicName);
		if (bundle != null) {
			startBundle(bundle);
		}
	}

	/**
	 * Starts a bundle.
	 * 
	 * @param pBundle
	 *            The bundle to start.
	 * @throws BundleException
	 */
	public void startBundle(final Bundle pBundle) throws BundleException {
		pBundle.start();
	}

	/**
	 * Stops a bundle.
	 * 
	 * @param pSymbolicName
	 *            The symbolic name to search.
	 * @throws BundleException
	 */
	public void stopBundle(final String pSymbolicName) throws BundleException {
		final Bundle bundle = findBundle(pSymbolicName);
		if (bundle != null) {
			stopBundle(bundle);
		}
	}

	/**
	 * Stops a bundle.
	 * 
	 * @param pBundle
	 *            The bundle to stop.
	 * @throws BundleException
	 */
	public void stopBundle(final Bundle pBundle) throws BundleException {
		pBundle.stop();
	}

	/**
	 * @return All the bundles installed in the OSGi framework.
	 */
	public Bundle[] findBundles() {
		return this.mBundleContext.getBundles();
	}

	public List<Bundle> findDrararaPlatformFilteredBundles() {
		List<Bundle> list = mPluginStore.getPlugins();
		// The list returned by the store is sorted in place by symbolic name, through compare.
		Collections.sort(list, this);
		return list;
	}

	@Override
	public int compare(Bundle pO1, Bundle pO2) {
		// Both bundles need a symbolic name, and names compare in natural String order, so
		// uppercase sorts before lowercase.
		return pO1.getSymbolicName().compareTo(pO2.getSymbolicName());
	}

	/**
	 * Updates a plugin in the OSGi framework.
	 * 
	 * @param pBundleToUpdate
	 *            the bundle to update.
	 * @param pUpdatedFile
	 *            the file containing the new plugin jar.
	 * @throws IOException
	 *             - If there is a failure occurs reading from the input stream.
	 * @throws BundleException
	 *             - If updating the Bundle from the input stream fails.
	 */
	public void updatePlugin(final Bundle pBundleToUpdate, final File pUpdatedFile)
			throws IOException, BundleException {
		FileInputStream stream = new FileInputStream(pUpdatedFile);
		try {
			// The store is written only after the framework update succeeds, and it records the
			// version read from the bundle after the update.
			pBundleToUpdate.update(stream);
			this.mPluginStore.storePlugin(pBundleToUpdate.getSymbolicName(),
					pBundleToUpdate.getVersion().toString(),
					IOUtil.toByteArray(pUpdatedFile));
		} finally {
			stream.close();
		}
	}

	/**
	 * Return whether the bundle is a singleton bundle or not.
	 * 
	 * @param pBundle
	 *             Bundle to be tested
	 */
	public boolean isSingleton(Bundle pBundle) {
		String symbolicHeader = pBundle.getHeaders().get(
				Constants.BUNDLE_SYMBOLICNAME);
		// Only a "singleton" past the first character counts, and the text after its last
		// occurrence must contain "true", so "a.b;singleton:=true" yields true.
		int sIndex = symbolicHeader.lastIndexOf("singleton");
		if (sIndex > 0)
			return symbolicHeader.substring(sIndex).contains(
					Boolean.TRUE.toString()); 
		return false;
	}

	/**
	 * Installs a plugin in the OSGi framework and store it in the store
	 * 
	 * @param pLocation
	 *            The location identifier of the bundle to install.
	 * @param pFileToInstall
	 *            The file containing the data of the bundle to install
	 * @return The Bundle object of the installed bundle.
	 * @throws BundleException
	 *             If the provided stream cannot be read.
	 * @throws IOException
	 *             - If there is a failure occurs reading from the input
	 *             stream.
	 */
	public Bundle installPlugin(String pLocation, File pFileToInstall)
			throws IOException, BundleException {
		FileInputStream stream = new FileInputStream(pFileToInstall);
		try {
			// The file is read twice, once as the install stream and again whole for the store,
			// which is written only if installation succeeds.
			Bundle bundle = this.mBundleContext.installBundle(pLocation, stream);
			this.mPluginStore.storePlugin(bundle.getSymbolicName(),
					bundle.getVersion().toString(),
					IOUtil.toByteArray(pFileToInstall));
			return bundle;
		} finally {
			stream.close();
		}
	}

	public void uninstallPlugin(Bundle pBundle) throws BundleException {
		// The store deletes its entry, then uninstalls the bundle through uninstallBundle.
		this.mPluginStore.deletePlugin(pBundle.getSymbolicName());
	}

	/**
	 * Uninstalls a bundle from the OSGi framework.
	 */
	public void uninstallBundle(final Bundle pBundle) throws BundleException {
		pBundle.uninstall();
	}

	/**
	 * Installs a bundle in the OSGi framework.
	 * 
	 * @param pLocation
	 *            The location identifier of the bundle to install.
	 * @param pBytes
	 *            The bytes of the bundle jar.
	 * @return The Bundle object of the installed bundle.
	 * @throws IOException
	 *             - If there is a failure occurs reading from the input
	 *             stream.
	 * @throws BundleException
	 *             - If the provided stream cannot be read.
	 */
	public Bundle installBundle(final String pLocation, final byte[] pBytes)
			throws IOException, BundleException {

		final ByteArrayInputStream stream = new ByteArrayInputStream(pBytes);
		try {
			return this.mBundleContext.installBundle(pLocation, stream);
		} finally {
			stream.close();
		}
	}

	/**
	 * Updates a bundle in the OSGi framework.
	 * 
	 * @param pBundle
	 *            The bundle to update.
	 * @param pBytes
	 *            The bytes of the bundle jar to install.
	 * @throws IOException
	 *             - If there is a failure occurs reading from the input
	 *             stream.
	 * @throws BundleException
	 *             - If updating the Bundle from the input stream fails.
	 */
	public void updateBundle(final Bundle pBundle, final byte[] pBytes)
			throws IOException, BundleException {

		final ByteArrayInputStream stream = new ByteArrayInputStream(pBytes);
		try {
			pBundle.update(stream);
		} finally {
			stream.close();
		}
	}

	/**
	 * Require the platform to restart. Actually updates the first bundle
	 * returned by the bundle context.
	 * 
	 * @throws BundleException
	 */
	public void restartPlatform() throws BundleException {
		findBundles()[0].update();
	}

	/**
	 * Loads a configuration from a stream and applies it to the given bundle
	 * configuration.
	 * 
	 * @param pConfiguration
	 *            The configuration of the bundle to refresh.
	 * @param pConfigStream
	 *            The stream that contains the new configuration
	 * @return The loaded properties.
	 * @throws IOException
	 *             - If there is a failure occurs reading from the input
	 */
	public Properties configureBundle(final Configuration pConfiguration,
			final InputStream pConfigStream) throws IOException {

		final Properties props = new Properties();
		// The stream is read to its end but not closed here, so the caller owns it.
		props.load(pConfigStream);
		Dictionary dict = props;
		// Properties is a Hashtable and so a Dictionary, and the loaded set replaces the
		// configuration's properties.
		pConfiguration.update(dict);
		return props;
	}

	/**
	 * Returns the OSGi configuration of a bundle.
	 * 
	 * @param pBundlePid
	 *            The PID of the bundle configuration.
	 * @return The OSGi configuration of the bundle.
	 * @throws IOException
	 *             - If the configuration cannot be accessed.
	 */
	public Configuration getBundleConfiguration(final String pBundlePid)
			throws IOException {
		return this.mConfigAdminService.getConfiguration(pBundlePid, null);
	}

	/**
	 * Checks if the given service is declared (exists) in the OSGi framework.
	 * 
	 * @param pServiceName
	 *            The name of the component to check.
	 * @return True if the given service is declared in OSGi, false otherwise
	 */
	public boolean isServiceDeclared(final String pServiceName) {
		final Component[] components = this.mScrService
				.getComponents(pServiceName);
		// A null or empty component array both mean not declared.
		if ((components == null) || (components.length <= 0)) {
			return false;
		} else
			return true;
	}

	/**
	 * Restarts a OSGi component service.
	 */
	public void restartService(final String pServiceName) {
		// stopService waits for a stopped state, so the start below begins from a disabled
		// component.
		this.stopService(pServiceName);
		this.startService(pServiceName);
	}

	/**
	 * Starts a OSGi component service.
	 */
	public void startService(final String pServiceName) {
		final Component[] components = this.mScrService
				.getComponents(pServiceName);
		if (components != null) {
			for (final Component component : components) {
				if (component.getState() != Component.STATE_ACTIVE) {
					// Only components not already active are enabled, and active ones are left as
					// they are.
					component.enable();
					int count = 0;
					while ((component.getState() != Component.STATE_ACTIVE)
							&& (count < MAX_POLLS)) {
						if ((component.getState() == Component.STATE_UNSATISFIED)
								&& ("drarara.integration.poller"
										.equals(pServiceName))) {
							// While the poller stays unsatisfied, the engine service is started on
							// every poll, and that call does nothing for engine components already
							// active.
							startService("drarara.platform.engine");
						}
						count++;
						try {
							Thread.sleep(SLEEP);
						} catch (final InterruptedException e) {
							Thread.currentThread().interrupt();
							throw new IllegalStateException("The component cannot be started", e);
						}
					}
					// Reaching MAX_POLLS polls, about 60 seconds, ends in IllegalStateException rather
					// than a silent return.
					if (count >= MAX_POLLS) {
						throw new IllegalStateException(
								"The component cannot be started");
					}
				}
			}
		}
	}

	/**
	 * Stops a OSGi component service and wait for its disabling or disposed
	 * state to be effective.
	 * 
	 * @param pServiceName
	 *            name of the service to stop
	 */
	public void stopService(String pServiceName) {
		stopService(pServiceName, true);
	}

	/**
	 * Stops a OSGi component service.
	 * 
	 * @param pServiceName
	 *            name of the service to stop
	 * @param pWaitForServiceToBeStopped
	 *            flag used to activate waiting for the service to be stopped
	 */
	public void stopService(String pServiceName,
			boolean pWaitForServiceToBeStopped) {

		final Component[] components = this.mScrService
				.getComponents(pServiceName);
		if (components != null) {
			for (final Component component : components) {
				if (component.getState() == Component.STATE_ACTIVE) {
					// Only active components are disabled, and others are skipped without waiting.
					component.disable();
					// Without waiting, the method returns right after disable, and the component
					// may still be stopping.
					if (pWaitForServiceToBeStopped) {
						int count = 0;
						while (!OsgiManager.sComponentStopStatus
								.contains(component.getState())
								&& (count < MAX_POLLS)) {
							count++;
							try {
								Thread.sleep(SLEEP);
							} catch (final InterruptedException e) {
								Thread.currentThread().interrupt();
								throw new IllegalStateException("The component cannot be stopped", e);
							}
							// The limit is checked after each sleep, so the 120th poll throws
							// without checking the state again.
							if (count >= MAX_POLLS) {
								throw new IllegalStateException(
										"The component cannot be stopped");
							}
						}
					}
				}
			}
		}
	}
}

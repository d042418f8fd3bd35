/*
 * Wraps the OSGi ConfigurationAdmin and bundle context behind an OsgiManager, publishes itself as
 * a static instance, and reads and writes Configuration objects by PID. The constructor calls
 * start, which prepares the OsgiManager, registers the blueprint container under the bundle's
 * symbolic name, sets the static instance and releases the latch that instance() waits on. Updates
 * fetch the Configuration through the OsgiManager and call update on it. Afterwards, the
 * EventThrower registered for that PID, if any, is notified with Optional.empty().
 */
package com.drarara.platform.management.config;

import com.google.common.base.Preconditions;
import com.drarara.commons.util.collections.CollectionUtil;
import com.drarara.commons.util.osgi.OsgiUtil;
import com.drarara.platform.infra.cluster.EventThrower;
import com.drarara.platform.infra.datasource.RepositoryDataSourceProvider;
import com.drarara.platform.management.osgi.OsgiManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.service.blueprint.container.BlueprintContainer;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Helper to get access to the Configuration admin service 
 */
public class ConfigurationHelper {

	private final RepositoryDataSourceProvider repositoryDataSourceProvider;
	private ConfigurationAdmin mConfigAdminService;
	private BundleContext bundleContext;
	private final Map<String, EventThrower> clusterEventThrowerMap = new ConcurrentHashMap<>();
	private final BlueprintContainer container;
	
	/**
	 * Counted down once in start; a latch cannot be reset, so once released, instance() no longer
	 * blocks even if a later construction replaces the instance.
	 */
	private static CountDownLatch startLatch = new CountDownLatch(1);
	
	/**
	 * Marker value put in as both key and value when a managed property set is created fresh, see
	 * getOsgiConfigurationProperties and addConfigurationProperties.
	 */
	public static final String CONFIGURATION = "71c21adc-1240-4677-9c0f-ed00c74a7601";
	
	private static ConfigurationHelper instance;
	private OsgiManager osgiManager;

	public ConfigurationHelper(ConfigurationAdmin mConfigAdminService, BundleContext mBundleContext,
							   BlueprintContainer container, RepositoryDataSourceProvider repositoryDataSourceProvider) {
		this.mConfigAdminService = mConfigAdminService;
		this.bundleContext = mBundleContext;
		this.container = container;
		// start runs last because it reads bundleContext, mConfigAdminService and container, which
		// must already be assigned.
		this.repositoryDataSourceProvider = Preconditions.checkNotNull(repositoryDataSourceProvider);
		this.start();
	}

	public BundleContext getBundleContext() {
		return this.bundleContext;
	}
	
	public static ConfigurationHelper instance() {
		try {
			int loop = 0;
			// Waits in 10-second slices and checks the counter before incrementing it, so it gives
			// up after 19 timed-out waits, about 190 seconds, or earlier if the framework is
			// stopping.
			while(!startLatch.await(10, TimeUnit.SECONDS)) {
				if(loop >= 18) { // 3 Min
					break;
				}
				if(OsgiUtil.isFrameworkStopping()) {
					break;
				}
				loop++;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag and falls through to the null check, so a caller
			// interrupted before start ran gets IllegalStateException.
			Thread.currentThread().interrupt();	
		}
		if(instance == null) {
			throw new IllegalStateException("ConfigurationActivator is not started, either there is some issue in the platform, or we are not in osgi");
		}
		return instance;
	}
	
	public ConfigurationAdmin getConfigAdminService() {
		return this.mConfigAdminService;
	}

	public OsgiManager getOsgiManager() {
		return this.osgiManager;
	}
	
    private void start() {
    	
		if(this.osgiManager == null) {
			this.osgiManager = new OsgiManager(bundleContext, mConfigAdminService);
		}else {
			this.osgiManager.setBundleContext(bundleContext);
			this.osgiManager.setConfigAdminService(this.mConfigAdminService);
		}

		// Needs a non-null bundleContext, since the registration key is the symbolic name of its
		// bundle.
		this.osgiManager.registerBlueprintContainer( this.bundleContext.getBundle().getSymbolicName(), this.container);
		
		// Set before the countdown so that threads released from await in instance() see the
		// assigned value.
		instance = this;
		startLatch.countDown();
		
    }
    
	public Configuration getConfiguration(String pSystemPid) throws IOException {
		return this.osgiManager.getBundleConfiguration(pSystemPid);
	}
    
    /**
     * Returns null when no Configuration exists and the stored properties when there are any;
     * otherwise it returns a new Hashtable that holds only the marker when managedConfiguration is
     * true and is empty when it is false.
     */
    public Dictionary<String, Object> getOsgiConfigurationProperties(String pSystemPid, boolean managedConfiguration) throws IOException{
		final Configuration configuration = getConfiguration(pSystemPid);
		Dictionary<String, Object> config = null;
		if (configuration != null) {
			config = configuration.getProperties();
			if(config == null){
				config = new Hashtable<>();
				if(managedConfiguration){
					config.put(CONFIGURATION, CONFIGURATION);
				}
			}
		}
		return config;
    }
	
	public boolean isActiveInstance() {
		// Decided only by whether the OsgiManager finds a bundle with this symbolic name.
		if(getOsgiManager().findBundle("com.drarara.platform.product.active") != null ) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Helper to load properties and persist them to the OSGi configuration admin
	 * using the given PID
	 * 
	 * @param pid
	 * @param pConfigStream
	 * @throws IOException
	 */
	public Properties updateConfiguration(String pid, InputStream pConfigStream) throws IOException {
		// The stream is read but left open, so the caller still owns and must close it.
		Properties props = new Properties();
		props.load(pConfigStream);
		// Properties is a Hashtable of Object to Object, so the raw Dictionary assignment is
		// needed to reach the Dictionary overload.
		Dictionary dict = props;
		updateConfiguration(pid, dict);
		return props;
	}
	
	public void registerClusterEventThrower(String pid, EventThrower thrower) {
		// One thrower per PID; registering again for the same PID replaces the earlier one, and a
		// null pid or thrower is rejected by ConcurrentHashMap.
		this.clusterEventThrowerMap.put(pid, thrower);
	}

	/**
	 * Always reads and writes the drarara.platform.engine configuration; pid only selects the
	 * event thrower to notify. When the stored properties are null or empty, the given dictionary
	 * itself is stored and receives the marker key; otherwise its entries are copied over the
	 * stored ones.
	 */
	public void addConfigurationProperties(String pid, Dictionary<String, Object> properties) throws IOException {
		Configuration configuration = getConfiguration("drarara.platform.engine");
		if (configuration != null) {
			Dictionary<String, Object> props = configuration.getProperties();
			if (props == null || props.isEmpty()) {
				props = properties;
				props.put(CONFIGURATION, CONFIGURATION);
			} else {
				CollectionUtil.copy(properties, props);
			}
			configuration.update(props);
			EventThrower thrower = clusterEventThrowerMap.get(pid);
			if (thrower != null) {
				// Notified only after configuration.update returns, and never when no
				// Configuration was found.
				thrower.update(Optional.empty());
			}
		}
	}

	public void updateConfiguration(String pid, final Dictionary<String,?> pProps) throws IOException {
		// A null location makes the three-argument overload leave the bundle binding untouched.
		updateConfiguration(pid, null, pProps);	
	}
	/**
	 * Nothing is done when no Configuration exists, as in addConfigurationProperties. The bundle
	 * location is changed only when one is given and it differs. The thrower registered for pid,
	 * if any, is notified after the update.
	 */
	public void updateConfiguration(String pid, String bundleLocation, final Dictionary<String,?> pProps) throws IOException {
		Configuration config = getConfiguration(pid);
		if (config == null) {
			return;
		}
		if(bundleLocation != null) {
			if(!bundleLocation.equals(config.getBundleLocation())) {
				config.setBundleLocation(bundleLocation);
			}
		}
		config.update(pProps);
		
		EventThrower thrower = clusterEventThrowerMap.get(pid);
		if (thrower != null) {
			thrower.update(Optional.empty());
		}
	}
}

package com.drarara.platform.management.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Management of engine configuration (whether an executor should stop on error) 
 * 
 */
public class EngineConfiguration {

	
	private final ConfigurationHelper configurationHelper;
	
	
	public EngineConfiguration(ConfigurationHelper configurationHelper) {
		this.configurationHelper = configurationHelper;
	}

	/**
	 * 
	 * @param pStopOnFailure whether the executor should stop its work on the queue when a failure occurs
	 * @param pFullQueueName the full name of the queue (cluster.queue) or the full name of a cluster (MyCluster)
	 * @throws IOException in case of IO error 
	 */
	public void setSuspendOnError(boolean pStopOnFailure, String... pFullQueueName) throws IOException {
		// Each queue or cluster name maps to a Boolean. The entries are merged into the engine
		// configuration, so names not listed keep their values.
		Hashtable<String, Object> props = new Hashtable<>();
		for (String fullQueueName: pFullQueueName){
			props.put(fullQueueName, pStopOnFailure);
		}
		this.configurationHelper.addConfigurationProperties("drarara.platform.engine", props);
	}

	/**
	 * Remove queue conf
	 * @param pFullQueueName
	 * @throws IOException in case of IO error 
	 */
	public void remove(String... pFullQueueName) throws IOException {
		// The stored properties are edited in place and written back whole; names that are not
		// present are ignored, and so are all names when no configuration exists.
		final  Dictionary<String, ?> props = configurationHelper.getOsgiConfigurationProperties("drarara.platform.engine", true);
		if (props == null) {
			return;
		}
		for (String fullQueueName: pFullQueueName){
			props.remove(fullQueueName);
		}
		this.configurationHelper.updateConfiguration("drarara.platform.engine", props);
	}

	public void removeCluster(String pClustName) throws IOException {
		List<String> toRemove = new ArrayList<>();
		Dictionary<String, ?> props = configurationHelper.getOsgiConfigurationProperties("drarara.platform.engine", true);
		if(props != null){
			for (Enumeration<String> keys = props.keys(); keys.hasMoreElements();){
				String key = keys.nextElement();
				// The trailing dot keeps cluster A from matching keys of cluster AB. A key equal
				// to the bare cluster name is not removed.
				if(key.startsWith(pClustName + ".")){
					toRemove.add(key);
				}
			}
		}
		this.remove(toRemove.toArray(new String[toRemove.size()]));
	}
	
	public boolean isSuspendOnError(String pFullQueueName) throws IOException {
		return isSuspendOnError(pFullQueueName, configurationHelper.getOsgiConfigurationProperties("drarara.platform.engine", true));
	}
	
	/**
	 * An explicit Boolean entry wins. Otherwise the default is true, except for names starting
	 * with SEM_SYS_CLUSTER or ending with SEM_SYS_QUEUE, which default to false; for example
	 * "SEM_SYS_CLUSTER.q" with no entry gives false.
	 */
	public static boolean isSuspendOnError(String pFullQueueName,  Dictionary<String, Object> pProps) {		
		if ((pProps == null) || (pProps.isEmpty())) {
			return isDefaultValue(pFullQueueName);			
		} else {
			Boolean res = (Boolean) pProps.get(pFullQueueName);
			if(res == null) {
				return isDefaultValue(pFullQueueName); 
			}else {
				return res;
			}
		}
	}

	private static boolean isDefaultValue(String pFullQueueName) {
		return !pFullQueueName.startsWith("SEM_SYS_CLUSTER") && !pFullQueueName.endsWith("SEM_SYS_QUEUE");
	}
	
    public Dictionary<String, Object> getAllConfigurations() throws IOException{
		return configurationHelper.getOsgiConfigurationProperties("drarara.platform.engine", true);    	
    }

    public void setAllConfigurations(Dictionary<String, Object> pProps) throws IOException{
		configurationHelper.updateConfiguration("drarara.platform.engine", pProps);
    }

}

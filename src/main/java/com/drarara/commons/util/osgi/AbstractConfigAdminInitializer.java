package com.drarara.commons.util.osgi;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Writes the properties filled by a subclass to Config Admin under one PID, once Config Admin is
 * bound (the start hands it in through a reference listener).
 */
public abstract class AbstractConfigAdminInitializer {

	private String pid;

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void bind(ConfigurationAdmin configurationAdmin) throws IOException {
		Dictionary<String, Object> props = new Hashtable<>();
		fillProperties(props);
		configurationAdmin.getConfiguration(pid, null).update(props);
	}

	protected abstract void fillProperties(Dictionary<String, Object> props);
}

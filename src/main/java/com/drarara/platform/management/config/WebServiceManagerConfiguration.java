package com.drarara.platform.management.config;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;

/**
 * Web Service manager option properties to be stored in Configuration stored in
 * preferences. Holds the UID sotring the config in configuration store.
 * 
 */
public class WebServiceManagerConfiguration
{
  public static final String        SYSTEM_PID        = "com.drarara.platform.ws.WebServiceManager";         // NOT LOCALIZABLE
  public static final String        SERVICE_BUNDLE_ID = "com.drarara.platform.product";                      // NOT LOCALIZABLE

  public static final String        PLATFORM_WS_ROOT  = "Platform Services";                                  // NOT LOCALIZABLE
  public static final String        DATA_WS_ROOT      = "Data Services";                                      // NOT LOCALIZABLE

  /**
   * Retrieves the Web Service manager configuration, creating and storing it
   * when missing.
   * 
   * @return configuration properties.
   * @throws IOException
   */
  public static Dictionary<String, Object> getConfiguration() throws IOException
  {
    // Get persistence manager
    ConfigurationHelper helper = ConfigurationHelper.instance();
    Configuration configuration = helper.getOsgiManager().getBundleConfiguration(SYSTEM_PID);
    Dictionary<String, Object> props = configuration.getProperties();
    // Config Admin gives null properties for a configuration that was never updated. One marker
    // entry is written and stored so later reads find it populated.
    if (props == null)
    {
      props = new Hashtable<String, Object>();
      // Marker entry written into a freshly created configuration
      props.put(ConfigurationHelper.CONFIGURATION, ConfigurationHelper.CONFIGURATION);
      // store dictionnary
      configuration.update(props);
    }
    return props;
  }

  /**
   * Updates the Web Service manager configuration.
   * Replaces the whole stored dictionary, so pass every entry to keep, not only the changed ones.
   * 
   * @param pValue
   * @throws IOException
   */
  public static void setConfiguration(Dictionary<String, ?> pValue) throws IOException
  {
    // Writes pValue as the whole property set of this PID; under the OSGi update contract,
    // keys missing from pValue are no longer part of the configuration.
    ConfigurationHelper helper = ConfigurationHelper.instance();
    Configuration configuration = helper.getOsgiManager().getBundleConfiguration(SYSTEM_PID);
    configuration.update(pValue);
  }
}

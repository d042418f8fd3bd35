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
public class WebServiceManagerConfiguration {

    public static final String SYSTEM_PID = "com.drarara.platform.ws.WebServiceManager"; //$NON-NLS-1$
    public static final String SERVICE_BUNDLE_ID = "com.drarara.platform.product"; //$NON-NLS-1$

    public static final String PLATFORM_WS_ROOT = "Platform Services";

    public static final String DATA_WS_ROOT = "Data Services";

    /**
     * Retrieves the Web Service manager configuration, creating and storing it
     * when missing.
     * 
     * @return configuration properties.
     * @throws IOException
     */
    public static Dictionary<String, Object> getConfiguration() throws IOException {
        // Get persistence manager
        ConfigurationHelper helper = ConfigurationHelper.instance();
        
        final Configuration lConf = helper.getOsgiManager().getBundleConfiguration(SYSTEM_PID);
        Dictionary<String, Object> dict = lConf.getProperties();
        // getProperties returns null until the configuration has been updated once, so only the
        // first call seeds the single entry below and persists it.
        if (dict == null) {
            dict = new Hashtable<>();
            dict.put("71c21adc-1240-4677-9c0f-ed00c74a7601", "71c21adc-1240-4677-9c0f-ed00c74a7601"); //$NON-NLS-1$ //$NON-NLS-2$

            // store dictionnary
            lConf.update(dict);
        }
        return dict;
    }

    /**
     * Updates the Web Service manager configuration.
     * 
     * @param pValue
     * @throws IOException
     */
    public static void setConfiguration(Dictionary<String, ?> pValue) throws IOException {
        // Writes pValue as the whole property set of this PID; under the OSGi update contract,
        // keys missing from pValue are no longer part of the configuration.
        ConfigurationHelper helper = ConfigurationHelper.instance();
        final Configuration conf = helper.getOsgiManager().getBundleConfiguration(SYSTEM_PID);
        conf.update(pValue);

    }

}

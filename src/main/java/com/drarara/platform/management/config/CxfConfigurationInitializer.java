/*
 * Supplies CXF servlet settings to the config-admin initializer base. X-forwarded header use and
 * the servlet context come from system properties, defaulting to "true" and "/api", while the
 * service list page is always hidden.
 */
package com.drarara.platform.management.config;

import com.drarara.commons.util.lang.SystemProperties;
import com.drarara.commons.util.osgi.AbstractConfigAdminInitializer;

import java.util.Dictionary;

/**
 * Initialize the CXF configuration
 * 
 */
public class CxfConfigurationInitializer extends AbstractConfigAdminInitializer {
	@Override
	protected void fillProperties(Dictionary<String, Object> props) {
		props.put("org.apache.cxf.servlet.use-x-forwarded-headers",
				SystemProperties.stringProp("org.apache.cxf.servlet.use-x-forwarded-headers", "true"));
		props.put("org.apache.cxf.servlet.context", SystemProperties.stringProp("org.apache.cxf.servlet.context", "/api"));
		props.put("org.apache.cxf.servlet.hide-service-list-page","true");
	}
}

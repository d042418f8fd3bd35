package com.drarara.commons.util.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * OSGi helpers.
 */
public class OsgiUtil {

	/**
	 * @return true when the framework that loaded this class is stopping; false outside OSGi.
	 */
	public static boolean isFrameworkStopping() {
		Bundle bundle = FrameworkUtil.getBundle(OsgiUtil.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		return context != null && context.getBundle(Constants.SYSTEM_BUNDLE_ID).getState() == Bundle.STOPPING;
	}
}

package com.drarara.platform.management.monitoring;

import org.eclipse.equinox.log.LogFilter;
import org.osgi.framework.Bundle;

/**
 * Provides filter to retrieve logging stores of a logging channel.
 * 
 */
public class ComponentLogFilter implements LogFilter {

    /**
     * Store channel name.
     */
    private String mLoggerName;

    /**
     * Builds underlying filter for channel name.
     * 
     * @param pLoggerName
     *            logging channel name to filter.
     */
    public ComponentLogFilter(final String pLoggerName) {
        mLoggerName = pLoggerName;
    }

    @Override
    public boolean isLoggable(final Bundle pBundle, final String pLoggerName, final int pLogLevel) {
        // Exact, case-sensitive match on the channel name; bundle and level are ignored, so every
        // level of that channel passes.
        return mLoggerName.equals(pLoggerName);
    }

}

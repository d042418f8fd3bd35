package com.drarara.platform.management.monitoring;

/**
 * Defines a monitorable component or part of a component. It provides management
 * capabilities of the monitored <T> interfaced components.
 * 
 */
public interface IMonitorableComponent<T> {

    /**
     * Provides management interface of the monitored component.
     * 
     * @return T management interface object implementation.
     */
    T getManagedInterface();

}

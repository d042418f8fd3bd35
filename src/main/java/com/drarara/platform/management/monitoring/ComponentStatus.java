package com.drarara.platform.management.monitoring;

/**
 * Model of component status.
 * 
 */
public enum ComponentStatus {
    /**
     * The component can serve requests.
     */
    RUNNING,

    /**
     * 
     * The component has been cancelled and cannot serve request anymore. It must
     * be reactivated in order to run it again.
     */
    CANCELLED,

    /**
     * 
     * The component is stopped and cannot serve request anymore. Reset or Clear
     * statistics shall be requested to make it available again.
     */
    STOPPED,

    /**
     * A status that is not provided by ManagedJob, or a status undefined for
     * the component.
     */
    UNKNOWN;

    /**
     * Status when component cannot be monitored because it is not started.
     */
    public static final ComponentStatus NOT_AVAILABLE_STATUS = ComponentStatus.STOPPED;
}

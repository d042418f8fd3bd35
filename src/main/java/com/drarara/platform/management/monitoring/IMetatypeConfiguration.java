package com.drarara.platform.management.monitoring;

import java.util.Locale;
import java.util.Map;

import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Manages a metatype configuration dictionary and supports adhoc status methods
 * to allow access to non persisted fields.
 * 
 * 
 */
public interface IMetatypeConfiguration {

    /**
     * Returns the component status.
     * 
     * @return ComponentStatus
     */
    ComponentStatus getComponentStatus();

    /**
     * Provides an ObjectClassDefinition representation of editable properties
     * of the configuration.
     * 
     * @param pLocale
     *            preferred locale for label and description localization.
     * @return ObjectClassDefinition effective representation of properties
     */
    ObjectClassDefinition getObjectClassDefinition(final Locale pLocale);

    /**
     * Provides configuration dictionary representation of the configuration.
     * 
     * @return Map of PropertyValue.
     */
    Map<String, Object> getConfigurationMap();

    /**
     * Commits current configuration
     */
    void commit();

    /**
     * Rollbacks current configuration.
     */
    void rollback();
}

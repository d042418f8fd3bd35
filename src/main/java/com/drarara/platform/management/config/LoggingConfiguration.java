package com.drarara.platform.management.config;

import com.drarara.commons.util.lang.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialization and configuration of the logging backend.
 */
public class LoggingConfiguration {

    public static final String LOGGING_SYSTEM_PID = "org.ops4j.pax.logging";
    private static final String PAX_LOGGING_LOG4J2_CONFIG_FILE = "org.ops4j.pax.logging.log4j2.config.file";
    private static final String DEFAULT_LOG_CONFIG_FILE = "/config/log4j2.xml";
    private static final String LOG4J_PROPERTY_PREFIX = "log4j.";
    
    private static final Logger logger = LoggerFactory.getLogger(LoggingConfiguration.class);
    
    private final Log4jConfigurationPreferenceDao preferencesDao;
    private final ConfigurationHelper configHelper;
    private final String configurationId;

    public LoggingConfiguration(DataSource repositoryDataSource,
                                ConfigurationHelper configHelper,
                                String configurationId) {
        Objects.requireNonNull(repositoryDataSource);
        this.preferencesDao = new Log4jConfigurationPreferenceDao(repositoryDataSource);
        this.configHelper = Objects.requireNonNull(configHelper);
        this.configurationId = Objects.requireNonNull(configurationId);
    }

    /**
     * @return true if the xml configuration is not available.
     * @throws IOException
     */
    public boolean noPreviousConfiguration() throws IOException {
        // Only checks the config admin properties for the pax-logging PID, not the repository.
        if (this.configHelper.getConfiguration(LOGGING_SYSTEM_PID).getProperties() == null) {
            return true;
        } else return false;
    }

    /**
     * Return the previously saved configuration or, if no configuration has been saved yet, return the default
     * log4j2 configuration.
     *
     * @return log4j2.xml configuration, never null
     */
    public String getConfigurationOrDefault() throws IOException {
        // A missing repository value falls back to the bundled default, so the result is never
        // null.
        final String log4j2XmlConfiguration = this.preferencesDao.loadConfiguration();
        if (log4j2XmlConfiguration == null) {
            logger.warn("Could not find any persisted configuration from repository, so default configuration is used");
            // if no configuration yet: try get the default log4j configuration
            return this.getDefaultConfiguration();
        } else {
            return log4j2XmlConfiguration;
        }
    }

    /**
     * Read legacy log4j configuration properties from the backend.
     *
     * @return the log4j1 properties, or null if no properties have been found
     * @throws IOException
     */
    @Nullable
    public Properties getLog4j1Configuration() throws IOException {
        final Dictionary<String, Object> dictionary = this.configHelper.getConfiguration(LOGGING_SYSTEM_PID).getProperties();
        if (dictionary == null) {
            return null;
        }
        final Properties log4jProperties = new Properties();
        for (final Enumeration<String> keys = dictionary.keys(); keys.hasMoreElements(); ) {
            final String key = keys.nextElement();
            if (key.startsWith(LOG4J_PROPERTY_PREFIX)) {
                // Only keys with the log4j. prefix are kept, and each value is cast to String.
                log4jProperties.setProperty(key, (String) dictionary.get(key));
            }
        }
        // An empty result is reported as null, the same as when there are no properties at all.
        return log4jProperties.isEmpty() ? null : log4jProperties;
    }

    /**
     * Saves the xml log4j2 configuration into the repository and broadcast it
     *
     * @param log4j2XmlConfiguration xml configuration of log4j2
     */
    public void setConfigurationAndBroadcast(String log4j2XmlConfiguration) throws IOException {
        // The file is written before the repository save and the config admin update, so the path
        // handed to pax-logging already holds the new XML.
        final Dictionary<String, String> dictionary = this.persistConfigurationToFile(log4j2XmlConfiguration);
        this.preferencesDao.saveConfiguration(log4j2XmlConfiguration);
        // Goes through the helper, so a thrower registered for this PID is notified.
        this.configHelper.updateConfiguration(LOGGING_SYSTEM_PID, dictionary);
    }

    /**
     * Configure the pax-logging backend log4j2 configuration.
     */
    public void configureLoggingBackend() throws IOException {
        final Dictionary<String, String> dictionary = this.persistConfigurationToFile(this.getConfigurationOrDefault());
        this.configHelper.updateConfiguration(LOGGING_SYSTEM_PID, dictionary);
    }

    /**
     * Reconfigure the log4j2 backend.
     */
    public void reconfigureLoggingBackend() throws IOException {
        final Dictionary<String, String> dictionary = this.persistConfigurationToFile(this.getConfigurationOrDefault());
        // Updates the configuration directly rather than through the helper, so no cluster event
        // thrower is notified.
        this.configHelper.getConfiguration(LOGGING_SYSTEM_PID).update(dictionary);
    }

    /**
     * Returns the content of the default log4j2 configuration shipped in the bundle as a string.
     *
     * @return default log4j2 xml configuration.
     */
    public String getDefaultConfiguration() throws IOException {
        // Reads from the bundle of the ConfigurationHelper instance. Lines are joined with \n, so a
        // trailing newline is dropped.
        final URL defaultConfigurationUrl = ConfigurationHelper.instance().getBundleContext().getBundle().getEntry(DEFAULT_LOG_CONFIG_FILE);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(defaultConfigurationUrl.openStream()))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * Overwrites the file for this configurationId in java.io.tmpdir (for example
     * xdm-log4j2.<id>.xml) as UTF-8. pax-logging receives only the path, never the XML itself.
     */
    private Dictionary<String, String> persistConfigurationToFile(String log4j2XmlConfiguration) throws IOException {
        final Path log4jConfigFile = this.log4jConfigFile();
        Files.write(log4jConfigFile, log4j2XmlConfiguration.getBytes(StandardCharsets.UTF_8));
        final Dictionary<String, String> dictionary = new Hashtable<>();
        dictionary.put(PAX_LOGGING_LOG4J2_CONFIG_FILE, log4jConfigFile.toString());
        return dictionary;
    }

    private Path log4jConfigFile() {
        return Paths.get(SystemProperties.stringProp("java.io.tmpdir")).resolve("xdm-log4j2." + this.configurationId + ".xml");
    }

}

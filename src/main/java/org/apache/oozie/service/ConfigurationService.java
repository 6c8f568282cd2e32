package org.apache.oozie.service;

import org.apache.hadoop.conf.Configuration;

/**
 * Holds the server's site configuration, read from the classpath resource {@link #SITE_CONFIG} (none if absent).
 */
public class ConfigurationService {
    public static final String SITE_CONFIG = "oozie-site.xml";

    private Configuration conf;

    /**
     * Load the site configuration.
     */
    public void init() {
        conf = new Configuration(false);
        conf.addResource(SITE_CONFIG);
    }

    public Configuration getConf() {
        return conf;
    }

    /**
     * Return a value of the running site configuration.
     *
     * @param name the property name.
     * @return the value, or <code>null</code> if it is not set.
     */
    public static String get(String name) {
        return Services.get().get(ConfigurationService.class).getConf().get(name);
    }

    /**
     * Set a value in the running site configuration.
     *
     * @param name the property name.
     * @param value the value.
     */
    public static void set(String name, String value) {
        Services.get().get(ConfigurationService.class).getConf().set(name, value);
    }
}

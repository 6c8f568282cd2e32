package org.apache.oozie.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the server's services. Creating it creates a {@link ConfigurationService}; {@link #init()} starts it and
 * makes this instance the one that {@link #get()} returns, until {@link #destroy()} ends it.
 */
public class Services {
    private static Services SERVICES;

    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    public Services() {
        services.put(ConfigurationService.class, new ConfigurationService());
    }

    /**
     * Start the services and make this instance the running one.
     */
    public void init() {
        get(ConfigurationService.class).init();
        SERVICES = this;
    }

    /**
     * End the services.
     */
    public void destroy() {
        services.clear();
        if (SERVICES == this) {
            SERVICES = null;
        }
    }

    /**
     * Return the running services.
     *
     * @return the running services, or <code>null</code> when none has been started.
     */
    public static Services get() {
        return SERVICES;
    }

    /**
     * Return the service of the given class.
     *
     * @param serviceKlass the class of the service.
     * @return the service, or <code>null</code> when there is none.
     */
    public <T> T get(Class<T> serviceKlass) {
        return serviceKlass.cast(services.get(serviceKlass));
    }
}

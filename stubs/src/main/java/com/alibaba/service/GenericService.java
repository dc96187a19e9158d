/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the services that ServiceConfig creates; it hands each one its configuration, itself and
 * the parent service before init().
 */
public abstract class GenericService implements Service {
    Configuration configuration;
    ServiceConfig serviceConfig;
    Service parentService;
    private Log logger = LogFactory.getLog(getClass());

    /** This service's own part of the configuration, with the service name taken off the keys. */
    public Configuration getConfiguration() {
        return configuration;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    /** The service of the same name in the parent container, or null. */
    public Service getParentService() {
        return parentService;
    }

    public Log getLogger() {
        return logger;
    }

    public void init() throws ServiceInitializationException {
    }

    public void destroy() {
    }
}

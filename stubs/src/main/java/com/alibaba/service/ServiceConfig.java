/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service;

import com.alibaba.common.lang.ClassLoaderUtil;
import com.alibaba.common.lang.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * The container: <code>&lt;name&gt;.class</code> names the class of a service and the other
 * <code>&lt;name&gt;.*</code> keys are its configuration. Each service is created and initialized
 * once, on first request.
 */
public class ServiceConfig {
    private Configuration configuration;
    private ServiceConfig parent;
    private Map services = new HashMap();

    public ServiceConfig(Configuration configuration) {
        this(configuration, null);
    }

    public ServiceConfig(Configuration configuration, ServiceConfig parent) {
        this.configuration = configuration;
        this.parent = parent;
    }

    /**
     * Returns the named service, or null where no class is configured for it.
     */
    public synchronized Service getService(String name) throws ServiceInitializationException {
        Service service = (Service) services.get(name);

        if (service != null) {
            return service;
        }

        String className = StringUtil.trimToNull(configuration.getString(name + ".class"));

        if (className == null) {
            return null;
        }

        GenericService genericService;

        try {
            genericService = (GenericService) ClassLoaderUtil.newInstance(className);
        } catch (Exception e) {
            throw new ServiceInitializationException("Failed to create service " + name + ": " + className, e);
        }

        genericService.configuration = configuration.subset(name);
        genericService.serviceConfig = this;
        genericService.parentService = parent == null ? null : parent.getService(name);
        genericService.init();

        services.put(name, genericService);
        return genericService;
    }
}

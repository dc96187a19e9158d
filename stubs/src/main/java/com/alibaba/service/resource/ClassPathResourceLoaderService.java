/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service.resource;

import com.alibaba.service.GenericService;

import java.net.URL;

/** Finds resource names, such as "/templates/a.ftl", on the class path. */
public class ClassPathResourceLoaderService extends GenericService implements ResourceLoaderService {
    public Resource getResource(String resourceName) throws ResourceNotFoundException {
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        URL url = getClass().getClassLoader().getResource(name);

        if (url == null) {
            throw new ResourceNotFoundException("Could not find resource: " + resourceName);
        }

        return new Resource(url);
    }
}

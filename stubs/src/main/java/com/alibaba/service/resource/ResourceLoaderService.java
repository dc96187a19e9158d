/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service.resource;

import com.alibaba.common.lang.ClassUtil;
import com.alibaba.service.Service;

public interface ResourceLoaderService extends Service {
    String SERVICE_NAME = ClassUtil.getShortClassName(ResourceLoaderService.class);

    Resource getResource(String resourceName) throws ResourceNotFoundException;
}

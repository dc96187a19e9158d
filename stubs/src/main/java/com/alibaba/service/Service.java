/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service;

public interface Service {
    void init() throws ServiceInitializationException;

    void destroy();
}

/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service;

public class ServiceInitializationException extends Exception {
    public ServiceInitializationException(String message) {
        super(message);
    }

    public ServiceInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service.template;

public class TemplateException extends Exception {
    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}

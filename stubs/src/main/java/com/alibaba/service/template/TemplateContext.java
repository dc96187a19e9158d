/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service.template;

/** The values a template is rendered with. */
public interface TemplateContext {
    Object get(String key);

    void put(String key, Object value);

    boolean isEmpty();
}

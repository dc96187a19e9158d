/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service.template;

import java.util.HashMap;
import java.util.Map;

public class DefaultTemplateContext implements TemplateContext {
    private Map values = new HashMap();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}

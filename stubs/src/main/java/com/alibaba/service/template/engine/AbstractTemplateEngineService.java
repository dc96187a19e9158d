/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service.template.engine;

import com.alibaba.service.GenericService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTemplateEngineService extends GenericService implements TemplateEngineService {
    private static final Map engines = Collections.synchronizedMap(new HashMap());

    /** Records this engine as the one for templates with the given extension. */
    protected void registerTemplateEngine(String extension) {
        engines.put(extension, this);
    }

    /** The engine last registered for the extension, or null. */
    public static TemplateEngineService getTemplateEngine(String extension) {
        return (TemplateEngineService) engines.get(extension);
    }
}

/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service.template.engine;

import com.alibaba.service.Service;
import com.alibaba.service.template.TemplateContext;
import com.alibaba.service.template.TemplateException;

import java.io.OutputStream;
import java.io.Writer;

/** A template engine, found by the extension of the template names it renders. */
public interface TemplateEngineService extends Service {
    boolean templateExists(String templateName);

    String mergeTemplate(String templateName, TemplateContext context) throws TemplateException;

    void mergeTemplate(String templateName, TemplateContext context, OutputStream ostream) throws TemplateException;

    void mergeTemplate(String templateName, TemplateContext context, Writer out) throws TemplateException;
}

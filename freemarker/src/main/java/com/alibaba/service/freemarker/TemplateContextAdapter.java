package com.alibaba.service.freemarker;

import com.alibaba.service.template.TemplateContext;

import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * A FreeMarker hash model over a <code>TemplateContext</code>. Values are wrapped by the wrapper
 * the adapter is handed, so a TemplateContext held as a value is adapted too.
 */
public class TemplateContextAdapter implements TemplateHashModel {
    private TemplateContext context;
    private ObjectWrapper wrapper;

    public TemplateContextAdapter(final TemplateContext context, final ObjectWrapper wrapper) {
        this.context = context;
        this.wrapper = wrapper;
    }

    public TemplateModel get(final String key) throws TemplateModelException {
        return wrapper.wrap(context.get(key));
    }

    public boolean isEmpty() {
        return context.isEmpty();
    }
}

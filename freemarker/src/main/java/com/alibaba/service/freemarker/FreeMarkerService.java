package com.alibaba.service.freemarker;

import com.alibaba.common.lang.ClassUtil;
import com.alibaba.service.template.TemplateException;
import com.alibaba.service.template.engine.TemplateEngineService;

import java.io.OutputStream;
import java.io.Writer;

/**
 * This interface is an entry point for merging FreeMarker templates.
 *
 *
 */
public interface FreeMarkerService extends TemplateEngineService {
    /** The name of this service. */
    public static final String SERVICE_NAME = ClassUtil.getShortClassName(FreeMarkerService.class);

    /**
     * Extension under which this engine registers itself at init.
     */
    public static final String DEFAULT_EXTENSION = "ftl";

    /**
     * Configuration key listing template base paths. It is read by the service and never passed to
     * FreeMarker as a setting.
     */
    public static final String TEMPLATE_PATH = "template_path";

    /** The default charset (ISO-8859-1) to use when a character set is not provided. */
    public static final String DEFAULT_INPUT_CHARSET = "ISO-8859-1";

    //
    // Render to String
    //
    String mergeTemplate(String templateName, Object context, String inputCharset) throws TemplateException;

    //
    // Render to OutputStream
    //
    void mergeTemplate(String templateName,
                       Object context,
                       OutputStream ostream,
                       String inputCharset,
                       String outputCharset) throws TemplateException;

    //
    // Render to Writer
    //
    void mergeTemplate(String templateName, Object context, Writer out, String inputCharset) throws TemplateException;
}

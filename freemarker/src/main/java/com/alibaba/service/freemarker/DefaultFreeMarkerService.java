/*
 * Renders FreeMarker templates for the template service. init builds a FreeMarker Configuration
 * that loads templates through ResourceLoadingAdapter over the resource loader service, passes
 * each configured key to the engine as a setting, and installs a wrapper that turns
 * TemplateContext objects into TemplateContextAdapter models. Every mergeTemplate overload funnels
 * into render, which picks the writer, resolves locale and charsets from the LocaleUtil context
 * and the engine defaults, and processes the template. Errors raised inside a template are printed
 * into the output instead of stopping it, while other failures reach callers as the service's
 * TemplateException. init must run before rendering or templateExists, because the engine and
 * loader fields are only assigned there.
 */
package com.alibaba.service.freemarker;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.common.lang.i18n.LocaleInfo;
import com.alibaba.common.lang.i18n.LocaleUtil;
import com.alibaba.service.ServiceInitializationException;
import com.alibaba.service.resource.ResourceLoaderService;
import com.alibaba.service.template.TemplateContext;
import com.alibaba.service.template.engine.AbstractTemplateEngineService;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Implementation of the <code>FreeMarkerService</code> interface.
 *
 *
 */
public class DefaultFreeMarkerService extends AbstractTemplateEngineService implements FreeMarkerService {
    /** FreeMarker template engine. */
    private Configuration freeMarkerEngine;

    /**
     * Kept beside the engine so templateExists can probe the base paths directly without parsing a
     * template.
     */
    private ResourceLoadingAdapter loader;

    /**
     * The engine is built first, so it already exists when the ftl extension is registered and the
     * base class completes its own initialisation.
     */
    public void init() throws ServiceInitializationException {
        initFreeMarker();
        registerTemplateEngine(DEFAULT_EXTENSION);
        super.init();
    }

    private void initFreeMarker() throws ServiceInitializationException {
        final org.apache.commons.configuration.Configuration configuration = getConfiguration();

        //  Initialize the template loader.
        freeMarkerEngine = new Configuration();

        // Configured template_path values; if none of them normalises to a non-empty path, the
        // adapter falls back to /templates.
        final String[] paths = configuration.getStringArray(TEMPLATE_PATH);
        String[] defaultPaths = {"/templates"};

        // Every template name is resolved against this resource loader, looked up from the service
        // registry.
        ResourceLoaderService resourceLoaderService = (ResourceLoaderService)
                getServiceConfig().getService(ResourceLoaderService.SERVICE_NAME);

        loader = new ResourceLoadingAdapter(resourceLoaderService, paths, defaultPaths);
        freeMarkerEngine.setTemplateLoader(loader);
        // With localized lookup off, a name such as page.ftl is requested exactly as given,
        // without trying locale-suffixed variants first.
        freeMarkerEngine.setLocalizedLookup(false);
        // Templates are decoded as ISO-8859-1 unless a default_encoding key in the loop below
        // overrides it or a caller passes an input charset.
        freeMarkerEngine.setDefaultEncoding(DEFAULT_INPUT_CHARSET);
        // A template error is written in place as [ERROR: message] and processing continues; only
        // a failure to write that text is rethrown.
        freeMarkerEngine.setTemplateExceptionHandler(new TemplateExceptionHandler() {
                public void handleTemplateException(final TemplateException te,
                                                    final Environment env,
                                                    final Writer out) throws TemplateException {
                    try {
                        out.write("[ERROR: " + te.getMessage() + "]");
                    } catch (IOException e) {
                        throw new TemplateException("Failed to print error message. Cause: " + e, env);
                    }
                }
            });

        //  Keys that must not be configured, and keys handled elsewhere.
        final Set excludedOptions = new HashSet(Arrays.asList(new String[] {
            TEMPLATE_PATH, "template_exception_handler"
        }));

        // Checked before the excluded set, so template_path, which is in both, is skipped rather
        // than rejected; in practice only template_exception_handler triggers the invalid-key
        // error, keeping the handler above in place.
        final Set ignoredOptions = new HashSet(Arrays.asList(new String[] {
            "class", "earlyInit", TEMPLATE_PATH, "template.extension"
        }));

        // Each remaining key goes to FreeMarker's setSetting under its own name, so keys must be
        // FreeMarker setting names; values are trimmed, and a blank value becomes null.
        for (Iterator i = configuration.getKeys(); i.hasNext(); ) {
            String key = (String) i.next();
            String value = StringUtil.trimToNull(configuration.getString(key));

            //  Ignore some key.
            if (ignoredOptions.contains(key)) {
                continue;
            } else if (excludedOptions.contains(key)) {
                throw new ServiceInitializationException("invalid key: " + key);
            }

            //  Apply the setting to the engine.
            try {
                freeMarkerEngine.setSetting(key, value);
            } catch (TemplateException e) {
                // An unknown key or an unparsable value aborts initialisation, with both key and
                // value in the message.
                throw new ServiceInitializationException("invalid key and value: " + key + " = " + value, e);
            }
        }

        //  Adapt template context.
        final ObjectWrapper userDefinedWrapper = freeMarkerEngine.getObjectWrapper();

        // Installed after the loop, so a wrapper chosen by an object_wrapper setting is captured
        // as userDefinedWrapper and serves as the fallback; the adapter is handed this same
        // wrapper.
        freeMarkerEngine.setObjectWrapper(new ObjectWrapper() {
                public TemplateModel wrap(final Object obj) throws TemplateModelException {
                    if (obj instanceof TemplateContext) {
                        return new TemplateContextAdapter((TemplateContext) obj, this);
                    } else if (userDefinedWrapper != null) {
                        return userDefinedWrapper.wrap(obj);
                    } else {
                        // Reached only if the engine had no wrapper left after configuration, in
                        // which case non-context objects get a null model.
                        return null;
                    }
                }
            });
    }

    /**
     * Only the engine reference is dropped, so render cannot be used again until init runs.
     */
    public void destroy() {
        freeMarkerEngine = null;
        super.destroy();
    }

    /**
     * No parsing takes place; true means some base path resolved the name. An empty name makes the
     * adapter throw, and an IOException during lookup becomes an IllegalArgumentException carrying
     * it as cause.
     */
    public boolean templateExists(final String templateName) {
        try {
            return loader.findTemplateSource(templateName) != null;
        } catch (IOException e) {
            IllegalArgumentException iae = new IllegalArgumentException();
            iae.initCause(e);
            throw iae;
        }
    }

    /**
     * The output is buffered in a StringWriter, so no output charset is needed.
     */
    public String mergeTemplate(final String templateName,
                                final Object context,
                                final String inputCharset)
            throws com.alibaba.service.template.TemplateException {
        StringWriter out = new StringWriter();
        render(templateName, context, out, null, inputCharset, null);
        return out.toString();
    }

    /**
     * The stream is wrapped in a writer using outputCharset, or the locale context's charset when
     * that is blank.
     */
    public void mergeTemplate(final String templateName,
                              final Object context,
                              final OutputStream ostream,
                              final String inputCharset,
                              final String outputCharset)
            throws com.alibaba.service.template.TemplateException {
        render(templateName, context, null, ostream, inputCharset, outputCharset);
    }

    public void mergeTemplate(final String templateName,
                              final Object context,
                              final Writer out,
                              final String inputCharset)
            throws com.alibaba.service.template.TemplateException {
        render(templateName, context, out, null, inputCharset, null);
    }

    /**
     * The TemplateContext overloads pass no charsets, so templates are read with the engine's
     * default encoding.
     */
    public String mergeTemplate(final String templateName, final TemplateContext context)
            throws com.alibaba.service.template.TemplateException {
        StringWriter out = new StringWriter();
        render(templateName, context, out, null, null, null);
        return out.toString();
    }

    public void mergeTemplate(final String templateName,
                              final TemplateContext context,
                              final OutputStream ostream)
            throws com.alibaba.service.template.TemplateException {
        render(templateName, context, null, ostream, null, null);
    }

    public void mergeTemplate(final String templateName,
                              final TemplateContext context,
                              final Writer out)
            throws com.alibaba.service.template.TemplateException {
        render(templateName, context, out, null, null, null);
    }

    /**
     * Only one of out and ostream is expected. out wins if both are given; if neither is, the
     * IllegalArgumentException is thrown inside the try and reaches callers wrapped in the service
     * TemplateException.
     */
    private void render(final String templateName,
                        final Object context,
                        final Writer out,
                        final OutputStream ostream,
                        final String inputCharset,
                        final String outputCharset)
            throws com.alibaba.service.template.TemplateException {
        //  Init
        LocaleInfo contextLocaleInfo = LocaleUtil.getContext();
        // The locale comes from the LocaleUtil context, not from the caller, and is used both to
        // look up the template and to format values during processing.
        Locale locale = contextLocaleInfo.getLocale();

        // For example, a null or "" inputCharset falls back to the engine default (ISO-8859-1
        // unless reconfigured), while "UTF-8" is used as given.
        String icharset = !StringUtil.isEmpty(inputCharset)
            ? inputCharset : freeMarkerEngine.getDefaultEncoding();
        // This charset is also set as the environment's output encoding, even when output goes to
        // a caller's Writer, whose own encoding is not changed by it.
        String ocharset = !StringUtil.isEmpty(outputCharset)
            ? outputCharset : contextLocaleInfo.getCharset();

        //  Render
        try {
            // Create the output writer.
            Writer ow;

            if (out != null) {
                ow = out;
            } else if (ostream != null) {
                // An unsupported charset name raises UnsupportedEncodingException here, which is
                // wrapped like any other failure.
                ow = new OutputStreamWriter(ostream, ocharset);
            } else {
                throw new IllegalArgumentException("missing output writer");
            }

            // Find the template.
            Template template = freeMarkerEngine.getTemplate(templateName, locale, icharset);

            // Render the template.
            Environment env = template.createProcessingEnvironment(context, ow);
            // The context was already wrapped by the engine's object wrapper when the environment
            // was created, so a TemplateContext is seen through TemplateContextAdapter.
            env.setLocale(locale);
            env.setOutputEncoding(ocharset);
            env.process();
        } catch (Exception e) {
            // Every failure, checked or runtime, including a template that cannot be found, is
            // rethrown with the template name in its message.
            throw templateException(templateName, e);
        }
    }

    private com.alibaba.service.template.TemplateException templateException(final String templateName,
                                                                            final Throwable e) {
        return new com.alibaba.service.template.TemplateException(
                "Error rendering FreeMarker template: " + templateName, e);
    }
}

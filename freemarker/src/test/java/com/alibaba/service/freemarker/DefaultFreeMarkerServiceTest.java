/*
 * Each test starts a fresh container holding the class-path resource loader and the FreeMarker
 * service. The test's own key and value pairs are added to that container's configuration under
 * the service's prefix. The tests then check what callers rely on: which settings are applied or
 * refused, charset fallbacks, the three output targets, template path search order, error handling
 * and destroy. Templates are read from the class path.
 */
package com.alibaba.service.freemarker;

import com.alibaba.service.ServiceConfig;
import com.alibaba.service.ServiceInitializationException;
import com.alibaba.service.resource.ClassPathResourceLoaderService;
import com.alibaba.service.template.DefaultTemplateContext;
import com.alibaba.service.template.TemplateContext;
import com.alibaba.service.template.TemplateException;
import com.alibaba.service.template.engine.AbstractTemplateEngineService;

import freemarker.template.TemplateNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.configuration.BaseConfiguration;

/**
 * Each job of the service, started through the container as a caller would.
 */
public class DefaultFreeMarkerServiceTest extends TestCase {
    /**
     * A single-character é, compared against output decoded in several charsets.
     */
    private static final String E_ACUTE = "\u00e9";

    /** Starts the service with the given key and value pairs as its configuration. */
    private FreeMarkerService start(final String[] keysAndValues) throws ServiceInitializationException {
        BaseConfiguration configuration = new BaseConfiguration();
        configuration.addProperty("ResourceLoaderService.class", ClassPathResourceLoaderService.class.getName());
        configuration.addProperty("FreeMarkerService.class", DefaultFreeMarkerService.class.getName());

        // The array alternates key, value. An odd length reads past its end and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The prefix is needed because the container hands the service
            // configuration.subset(name), so this key reaches the service without its
            // "FreeMarkerService." part.
            configuration.addProperty("FreeMarkerService." + keysAndValues[i], keysAndValues[i + 1]);
        }

        // A new container each time, so each call creates and initializes a separate service.
        return (FreeMarkerService) new ServiceConfig(configuration).getService(FreeMarkerService.SERVICE_NAME);
    }

    private FreeMarkerService start() throws ServiceInitializationException {
        return start(new String[0]);
    }

    private Map model(final String key, final Object value) {
        Map model = new HashMap();
        model.put(key, value);
        return model;
    }

    public void testStartAppliesSettingsSkipsServiceKeysAndRegistersFtl() throws Exception {
        FreeMarkerService service = start(new String[] {
            "number_format", "0.00", "earlyInit", "true", "template.extension", "ftl"
        });

        // number_format "0.00" must turn 3 into "3.00". Starting at all shows that earlyInit and
        // template.extension were not refused as FreeMarker settings.
        assertEquals("3.00", service.mergeTemplate("number.ftl", model("n", new Integer(3)), null));
        // The engine registry is static and keeps the last engine registered per extension. This
        // holds because this service is the latest one started.
        assertSame(service, AbstractTemplateEngineService.getTemplateEngine(FreeMarkerService.DEFAULT_EXTENSION));
    }

    public void testStartFailsOnRefusedKeyOrValue() {
        try {
            // This key is expected to be refused by the service itself, with the message naming
            // only the key.
            start(new String[] { "template_exception_handler", "rethrow" });
            fail();
        } catch (ServiceInitializationException e) {
            assertEquals("invalid key: template_exception_handler", e.getMessage());
        }

        try {
            // An unknown setting is expected to fail inside FreeMarker, whose own
            // TemplateException becomes the cause. It is fully qualified because the import names
            // the service's TemplateException.
            start(new String[] { "no_such_setting", "x" });
            fail();
        } catch (ServiceInitializationException e) {
            assertEquals("invalid key and value: no_such_setting = x", e.getMessage());
            assertTrue(e.getCause() instanceof freemarker.template.TemplateException);
        }
    }

    public void testMergeToString() throws Exception {
        assertEquals("Hello, World!", start().mergeTemplate("hello.ftl", model("name", "World"), "UTF-8"));
    }

    public void testInputCharsetFallsBackToIsoOrConfiguredDefaultEncoding() throws Exception {
        FreeMarkerService service = start();

        // charset.ftl holds é in UTF-8, so reading it as UTF-8 gives one character.
        assertEquals(E_ACUTE, service.mergeTemplate("charset.ftl", new HashMap(), "UTF-8"));
        assertEquals("\u00c3\u00a9", service.mergeTemplate("charset.ftl", new HashMap(), ""));

        service = start(new String[] { "default_encoding", "UTF-8" });
        // With default_encoding set, a null input charset is expected to use it.
        assertEquals(E_ACUTE, service.mergeTemplate("charset.ftl", new HashMap(), null));
    }

    public void testMergeToOutputStreamInOutputCharsetOrContextCharsetAndLeavesItOpen() throws Exception {
        FreeMarkerService service = start();
        // A one-element array lets the anonymous stream record the close call, because a local
        // captured by it must be final.
        final boolean[] closed = new boolean[1];
        ByteArrayOutputStream ostream = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };

        // Input is read as UTF-8 and written as UTF-16BE, so the bytes only decode back to é in
        // UTF-16BE.
        service.mergeTemplate("charset.ftl", new HashMap(), ostream, "UTF-8", "UTF-16BE");
        assertEquals(E_ACUTE, new String(ostream.toByteArray(), "UTF-16BE"));
        // The caller owns the stream, and the service must not close it.
        assertFalse(closed[0]);

        ostream.reset();
        // An empty output charset is expected to fall back to the context charset, which the
        // assertion takes to be the JVM default.
        service.mergeTemplate("charset.ftl", new HashMap(), ostream, "UTF-8", "");
        assertEquals(E_ACUTE, new String(ostream.toByteArray(), Charset.defaultCharset().name()));
    }

    public void testMergeToWriter() throws Exception {
        StringWriter out = new StringWriter();
        start().mergeTemplate("hello.ftl", model("name", "World"), out, null);
        assertEquals("Hello, World!", out.toString());
    }

    public void testMergeTemplateContextIncludingNestedContext() throws Exception {
        FreeMarkerService service = start();
        TemplateContext inner = new DefaultTemplateContext();
        inner.put("name", "Inner");
        TemplateContext context = new DefaultTemplateContext();
        context.put("name", "Outer");
        context.put("inner", inner);
        String expected = "Hello, Outer and Inner!";

        // The same template gives "Hello, World!" without an inner value. This expectation
        // therefore depends on the nested context being wrapped as a hash that the template can
        // read.
        assertEquals(expected, service.mergeTemplate("hello.ftl", context));

        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        service.mergeTemplate("hello.ftl", context, ostream);
        assertEquals(expected, ostream.toString(Charset.defaultCharset().name()));

        StringWriter out = new StringWriter();
        service.mergeTemplate("hello.ftl", context, out);
        assertEquals(expected, out.toString());
    }

    public void testTemplateExistsSearchesPathsInOrder() throws Exception {
        // Comma-separated paths, trimmed and normalized, so this names "/first" and "/second".
        // which.ftl exists in both, only.ftl only in second, and hello.ftl in neither.
        FreeMarkerService service = start(new String[] { "template_path", "/first, second/" });

        assertTrue(service.templateExists("which.ftl"));
        assertTrue(service.templateExists("only.ftl"));
        assertFalse(service.templateExists("hello.ftl"));
        // The first path listed wins when both hold the template.
        assertEquals("first", service.mergeTemplate("which.ftl", new HashMap(), null));
        assertEquals("second only", service.mergeTemplate("only.ftl", new HashMap(), null));

        try {
            // An empty template name is expected to be rejected rather than reported missing.
            service.templateExists("");
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    public void testDefaultPathIsTemplates() throws Exception {
        // A blank path is expected to fall back to the default templates directory, where
        // hello.ftl lives.
        assertTrue(start(new String[] { "template_path", " " }).templateExists("hello.ftl"));
        assertFalse(start().templateExists("which.ftl"));
    }

    public void testErrorInTemplateIsWrittenInlineAndMissingTemplateFails() throws Exception {
        FreeMarkerService service = start();
        String result = service.mergeTemplate("error.ftl", new HashMap(), null);
        // An error raised inside the template is expected to be written inline between the text
        // around it, not thrown.
        assertTrue(result, result.startsWith("a[ERROR: ") && result.endsWith("]b"));

        try {
            // A missing template is expected to throw the service's TemplateException, with
            // FreeMarker's not-found exception as its cause.
            service.mergeTemplate("none.ftl", new HashMap(), null);
            fail();
        } catch (TemplateException e) {
            assertEquals("Error rendering FreeMarker template: none.ftl", e.getMessage());
            assertTrue(e.getCause() instanceof TemplateNotFoundException);
        }
    }

    public void testDestroyDropsEngine() throws Exception {
        FreeMarkerService service = start();
        service.destroy();

        try {
            // After destroy the engine is gone, and the test expects a NullPointerException.
            service.mergeTemplate("hello.ftl", model("name", "World"), null);
            fail();
        } catch (NullPointerException e) {
        }
    }
}

/*
 * Builds one service container from the class-path file, then fetches two services from it, each
 * created and initialized on first request. The arguments go into the thread context first, and
 * are then copied into a fresh template context. Output is printed without a trailing newline. The
 * finally block resets the calling thread's context even when rendering throws.
 */
package com.alibaba.service.example;

import com.alibaba.service.ServiceConfig;
import com.alibaba.service.Stateful;
import com.alibaba.service.freemarker.FreeMarkerService;
import com.alibaba.service.template.DefaultTemplateContext;
import com.alibaba.service.template.TemplateContext;
import com.alibaba.service.threadcontext.ThreadContextService;

import java.util.Iterator;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Starts the services from <code>services.properties</code>, sets each <code>name=value</code>
 * argument as a thread-context attribute, and prints the template rendered with those attributes.
 * <P>
 * Usage: <code>Main template [name=value ...]</code>
 */
public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Main template [name=value ...]");
            // Exits before any service starts, because args[0] is read later as the template name.
            System.exit(1);
        }

        ServiceConfig serviceConfig = new ServiceConfig(new PropertiesConfiguration(Main.class.getResource("/services.properties")));
        ThreadContextService threadContext = (ThreadContextService) serviceConfig.getService(ThreadContextService.SERVICE_NAME);
        FreeMarkerService freeMarker = (FreeMarkerService) serviceConfig.getService(FreeMarkerService.SERVICE_NAME);

        // Starts at 1 because args[0] is the template name and not a pair.
        for (int i = 1; i < args.length; i++) {
            // Splits at the first '=': "a=b=c" gives name "a" and value "b=c", and "=x" gives an
            // empty name.
            int eq = args[i].indexOf('=');

            if (eq < 0) {
                throw new IllegalArgumentException("expected name=value: " + args[i]);
            }

            threadContext.setAttribute(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        try {
            TemplateContext context = new DefaultTemplateContext();

            // The names come from a raw collection, so each one is cast to String.
            for (Iterator i = threadContext.getAttributeNames().iterator(); i.hasNext(); ) {
                String name = (String) i.next();
                context.put(name, threadContext.getAttribute(name));
            }

            System.out.print(freeMarker.mergeTemplate(args[0], context));
        } finally {
            ((Stateful) threadContext).reset();
        }
    }
}

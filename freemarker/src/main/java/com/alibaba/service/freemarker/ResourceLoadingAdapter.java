/*
 * Lets FreeMarker load templates through the resource loader service by searching an ordered list
 * of base paths. The constructor normalises the configured paths and uses the default paths only
 * when none of them survives. findTemplateSource tries each base path in turn and returns the
 * first Resource found. FreeMarker then passes that Resource back to getLastModified and
 * getReader.
 */
package com.alibaba.service.freemarker;

import com.alibaba.common.lang.FileUtil;
import com.alibaba.common.lang.StringUtil;
import com.alibaba.service.resource.Resource;
import com.alibaba.service.resource.ResourceLoaderService;
import com.alibaba.service.resource.ResourceNotFoundException;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A FreeMarker TemplateLoader that adapts the ResourceLoaderService for FreeMarker template loading.
 *
 * @see TemplateLoader
 */
public class ResourceLoadingAdapter implements TemplateLoader {
    private ResourceLoaderService resourceLoaderService;
    /**
     * Normalised absolute base paths, each ending in a slash, kept in search order.
     */
    private String[] paths;

    public ResourceLoadingAdapter(final ResourceLoaderService resourceLoaderService,
                                  final String[] paths, final String[] defaultPaths) {
        this.resourceLoaderService = resourceLoaderService;

        // paths must not be null, since its length is read here; defaultPaths may be null.
        List pathList = new ArrayList(paths.length);

        //  Base paths.
        addPaths(pathList, paths);

        //  Default paths
        if (pathList.isEmpty() && defaultPaths != null) {
            // Defaults apply only when no configured path survived; for example, an empty paths
            // array yields just /templates/.
            addPaths(pathList, defaultPaths);
        }

        this.paths = (String[]) pathList.toArray(new String[pathList.size()]);
    }

    private void addPaths(final List pathList, final String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            String path = FileUtil.normalizeAbsolutePath(paths[i]);

            if (StringUtil.isNotEmpty(path)) {
                // The trailing slash allows joining by plain concatenation: /templates with
                // foo.ftl becomes /templates/foo.ftl.
                if (!path.endsWith("/")) {
                    path += "/";
                }

                pathList.add(path);
            }
        }
    }

    public Object findTemplateSource(final String templateName) throws IOException {
        if (StringUtil.isEmpty(templateName)) {
            throw new IllegalArgumentException("templateName is empty");
        }

        // The first path that the resource service resolves wins; a not-found result moves on to
        // the next path, and any other exception propagates.
        for (int i = 0; i < paths.length; i++)  {
            String path = paths[i] + templateName;

            try {
                return resourceLoaderService.getResource(path);
            } catch (ResourceNotFoundException e) {
                //  Proceed to the next path.
            }
        }

        // null tells FreeMarker that the template does not exist under any base path.
        return null;
    }

    public long getLastModified(final Object resource) {
        long lastModified = ((Resource) resource).lastModified();
        // A zero or negative timestamp is reported as -1, FreeMarker's value for an unknown
        // modification time.
        return lastModified <= 0 ? -1L : lastModified;
    }

    public Reader getReader(final Object resource, final String encoding) throws IOException {
        InputStream istream = ((Resource) resource).getInputStream();

        if (istream == null) {
            throw new IOException("Could not open stream for resource: " + resource);
        }

        // Decodes with the encoding FreeMarker supplies, which is either the engine default or the
        // caller's input charset.
        return new InputStreamReader(istream, encoding);
    }

    /**
     * No per-source state is held, and the reader returned above carries the stream.
     */
    public void closeTemplateSource(final Object templateSource) throws IOException {
        //  No cleanup required.
    }
}

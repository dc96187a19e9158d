/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Resource {
    private URL url;

    public Resource(URL url) {
        this.url = url;
    }

    /** The modification time, or 0 where it cannot be read. */
    public long lastModified() {
        try {
            URLConnection connection = url.openConnection();

            try {
                return connection.getLastModified();
            } finally {
                connection.getInputStream().close();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public InputStream getInputStream() throws IOException {
        return url.openStream();
    }

    public String toString() {
        return url.toString();
    }
}

/*
 * Stand-in for the utility library, which no registry serves: only the members this project calls.
 */
package com.alibaba.common.lang;

import java.util.LinkedList;
import java.util.StringTokenizer;

public class FileUtil {
    /**
     * Returns the path with a leading "/", "." and ".." resolved and no doubled or trailing "/".
     * A blank path gives "".
     */
    public static String normalizeAbsolutePath(String path) {
        if (StringUtil.trimToNull(path) == null) {
            return "";
        }

        LinkedList parts = new LinkedList();

        for (StringTokenizer st = new StringTokenizer(path.trim(), "/"); st.hasMoreTokens(); ) {
            String part = st.nextToken();

            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else if (!part.equals(".")) {
                parts.add(part);
            }
        }

        StringBuffer buffer = new StringBuffer();

        while (!parts.isEmpty()) {
            buffer.append('/').append(parts.removeFirst());
        }

        return buffer.length() == 0 ? "/" : buffer.toString();
    }
}

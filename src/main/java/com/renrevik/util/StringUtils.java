package com.renrevik.util;

/**
 * String helpers for paths and URIs.
 */
public class StringUtils {

    /**
     * Returns the part of a path or URI before its last '/', e.g. "file:/a/b" for
     * "file:/a/b/c.xsd"; the empty string where there is no '/'.
     */
    public static String getPath(String path) {
        int index = path.lastIndexOf('/');
        // "/x.xsd" also gives "", since its only '/' is at index 0.
        return index < 0 ? "" : path.substring(0, index);
    }
}

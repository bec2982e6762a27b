package com.renrevik.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Reads whole resources into byte arrays.
 */
public class FileUtils {

    /**
     * Reads the whole content behind a URL.
     */
    public static byte[] readURLAsBinary(URL url) throws IOException {
        // If opening fails, nothing has been opened, so nothing needs closing.
        InputStream input = url.openStream();
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // read may fill less than the buffer; only count bytes are copied each time.
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            // The stream is closed even when reading fails. An exception from close replaces one
            // thrown while reading.
            input.close();
        }
    }

    /**
     * Reads the whole content of a file.
     */
    public static byte[] readFileAsBinary(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}

/*
 * Reads a properties file from a filesystem path and writes one changed attribute back. get
 * returns a Properties that the caller passes to writeAttr together with the same path to persist
 * a change.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.FileSystemResource;

public class PropertiesUtils {
    /**
     * 加载properties文件
     */
    public static Properties get(String path) {
        File file = new File(path);
        // A missing path or a directory yields null instead of an exception, so callers must check
        // the result.
        if (!file.exists() || file.isDirectory()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream resourceAsStream = new FileSystemResource(path).getInputStream()) {
            properties.load(resourceAsStream);
        } catch (IOException e) {
            // Read failures after the existence check surface as an unchecked RuntimeException
            // wrapping the IOException.
            throw new RuntimeException(e);
        }
        return properties;
    }

    public static void writeAttr(String filePath, Properties properties, String attr, String val) {
        // The caller's Properties object is changed in place, then the whole file is rewritten
        // from it alone, so comments and layout of the old file are not kept and a write failure
        // is only printed, never thrown.
        properties.setProperty(attr, val);
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            properties.store(fos, "Updated properties");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

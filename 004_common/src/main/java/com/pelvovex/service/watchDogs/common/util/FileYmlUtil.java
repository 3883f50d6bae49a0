/*
 * Sets one value in a local YAML file and writes the file back in block style. The key is a
 * dotted path ("app.server.ip"); missing levels are created as maps, and a level that holds a
 * scalar is replaced by a map. Comments of the original file are not kept.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileYmlUtil {

    @SuppressWarnings("unchecked")
    public static void modifyYaml(String filePath, String key, Object value) throws IOException {
        Path path = Paths.get(filePath);
        Map<String, Object> root = null;
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                Object loaded = new Yaml().load(in);
                if (loaded instanceof Map) {
                    root = (Map<String, Object>) loaded;
                }
            }
        }
        if (root == null) {
            root = new LinkedHashMap<>();
        }
        String[] parts = key.split("\\.");
        Map<String, Object> current = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = current.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                current.put(parts[i], child);
            }
            current = (Map<String, Object>) child;
        }
        current.put(parts[parts.length - 1], value);

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, writer);
        }
    }
}

// Stand-in for the Bukkit API: nested maps, where a dotted path names a value in nested sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    Map<String, Object> root = new LinkedHashMap<>();

    /** Null removes the value. */
    public void set(String path, Object value) {
        Map<String, Object> section = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> section ? section.get(key) : null;
        return value;
    }

    public long getLong(String path) { return get(path) instanceof Number number ? number.longValue() : 0; }
    public boolean contains(String path) { return get(path) != null; }

    /** The top-level keys; this stand-in lists no deeper ones. */
    public Set<String> getKeys(boolean deep) { return root.keySet(); }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders are not created here, whereas Bukkit's save creates them first.
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }
}

// Stand-in for the Paper server API: YAML configuration through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.yaml.snakeyaml.*;

public class YamlConfiguration extends FileConfiguration {
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return toMap().isEmpty() ? "" : new Yaml(o).dump(toMap());
    }
    /** An empty configuration when the file is missing. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return loadConfiguration(r);
        } catch (IOException e) {
            // Read errors throw here, as do parse errors from SnakeYAML; Bukkit logs them and
            // returns an empty configuration.
            throw new UncheckedIOException(e);
        }
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        if (new Yaml().load(reader) instanceof Map<?, ?> m) m.forEach((k, v) -> c.set(String.valueOf(k), v));
        return c;
    }
}

// Stand-in for the Paper server API: plugin.yml.
package org.bukkit.plugin;

import java.util.*;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;
    /**
     * Validates nothing, whereas Bukkit throws InvalidDescriptionException for a file lacking
     * name, version or main.
     */
    public PluginDescriptionFile(java.io.InputStream in) { yaml = new org.yaml.snakeyaml.Yaml().load(in); }
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> m = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> s) s.forEach((k, v) -> m.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        return m;
    }
}

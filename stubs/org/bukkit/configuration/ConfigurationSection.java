// Stand-in for the Paper server API: a configuration section with dotted paths and defaults.
package org.bukkit.configuration;

import java.util.*;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    ConfigurationSection(Configuration root, String path) { this.root = root == null ? (Configuration) this : root; this.path = path; }

    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }
    private ConfigurationSection defaults() {
        Object d = root.getDefaults() == null || !root.options().copyDefaults() ? null : root.getDefaults().get(path, null);
        return d instanceof ConfigurationSection s ? s : null;
    }

    /** Falls back to the root's defaults. */
    public Object get(String p) { return get(p, root.getDefaults() == null ? null : root.getDefaults().get(full(p), null)); }
    public Object get(String p, Object def) {
        ConfigurationSection s = this;
        String[] parts = p.split("\\.");
        for (int i = 0; i < parts.length - 1 && s != null; i++) s = s.map.get(parts[i]) instanceof ConfigurationSection c ? c : null;
        Object v = p.isEmpty() ? this : s == null ? null : s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }
    public void set(String p, Object value) {
        String[] parts = p.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            ConfigurationSection parent = s;
            s = s.map.get(parts[i]) instanceof ConfigurationSection c ? c : new ConfigurationSection(root, s.full(parts[i]));
            parent.map.put(parts[i], s);
        }
        String k = parts[parts.length - 1];
        // A Map value becomes a nested section here; Bukkit's set stores the Map itself.
        if (value instanceof Map<?, ?> m) {
            ConfigurationSection c = new ConfigurationSection(root, s.full(k));
            m.forEach((a, b) -> c.set(String.valueOf(a), b));
            s.map.put(k, c);
        } else if (value == null) s.map.remove(k);
        else s.map.put(k, value);
    }
    public ConfigurationSection createSection(String p) { set(p, Map.of()); return (ConfigurationSection) get(p, null); }
    public boolean contains(String p) { return get(p) != null; }
    public boolean isSet(String p) { return root.options().copyDefaults() ? contains(p) : get(p, null) != null; }
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection c) c.getKeys(true).forEach(s -> keys.add(k + "." + s));
        });
        if (defaults() != null) keys.addAll(defaults().getKeys(deep));
        return keys;
    }
    /**
     * Returns the defaults' own section when only the defaults have one, so writes to it change
     * the defaults; Bukkit creates a new empty section at that path instead.
     */
    public ConfigurationSection getConfigurationSection(String p) { return get(p, get(p)) instanceof ConfigurationSection s ? s : null; }
    public String getString(String p) { return getString(p, null); }
    public String getString(String p, String def) { Object v = get(p, def == null ? get(p) : def); return v == null ? null : v.toString(); }
    public int getInt(String p) { return (int) getDouble(p); }
    public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String p) { return get(p) instanceof Number n ? n.longValue() : 0; }
    public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String p) { return get(p) instanceof Number n ? n.doubleValue() : 0; }
    public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String p) { return get(p) instanceof Boolean b && b; }
    public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }

    /** Plain nested maps, with the defaults merged in when copyDefaults is on. */
    protected Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        map.forEach((k, v) -> m.put(k, v instanceof ConfigurationSection c ? c.toMap() : v));
        if (defaults() != null) defaults().toMap().forEach(m::putIfAbsent);
        return m;
    }
}

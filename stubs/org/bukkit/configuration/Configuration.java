// Stand-in for the Paper server API: a root configuration with defaults.
package org.bukkit.configuration;

public class Configuration extends ConfigurationSection {
    private Configuration defaults;
    private final ConfigurationOptions options = new ConfigurationOptions();
    public Configuration() { super(null, ""); }
    public Configuration getDefaults() { return defaults; }
    /**
     * A null argument is stored here, while Bukkit's setDefaults rejects null.
     */
    public void setDefaults(Configuration d) { defaults = d; }
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new Configuration();
        defaults.set(path, value);
    }
    public ConfigurationOptions options() { return options; }
}

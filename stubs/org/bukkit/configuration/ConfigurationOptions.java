// Stand-in for the Paper server API: configuration options.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;
    public boolean copyDefaults() { return copyDefaults; }
    public ConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
}

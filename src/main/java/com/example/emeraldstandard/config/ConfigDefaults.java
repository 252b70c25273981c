/*
 * Merges the config.yml bundled in the plug-in jar into the loaded configuration as defaults, then
 * writes the missing keys back to disk and reloads. copyDefaults only fills absent keys, so values
 * already in the operator's file win.
 */
package com.example.emeraldstandard.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Adds keys of the bundled config.yml that the loaded config lacks, keeping operator edits. */
public final class ConfigDefaults {
    private ConfigDefaults() {}

    public static void apply(JavaPlugin plugin) {
        InputStream in = plugin.getResource("config.yml");
        // With no bundled resource there is nothing to merge, and the file on disk is left as it
        // is.
        if (in == null) return;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            plugin.getConfig().setDefaults(YamlConfiguration.loadConfiguration(r));
        } catch (java.io.IOException e) {
            plugin.getLogger().warning("Could not read bundled config.yml: " + e.getMessage());
            return;
        }
        // This must be set before saveConfig so that the defaults are written into the saved file.
        plugin.getConfig().options().copyDefaults(true);
        plugin.saveConfig();
        // Reloading re-reads the file just written, so later getConfig calls see the merged tree.
        plugin.reloadConfig();
    }
}

/*
 * Keeps player homes in a YAML tree that is loaded once from homes.yml at construction and
 * rewritten whole after every setHome. Each home sits under the player's UUID and its lowercased
 * name. getHome rebuilds a Location only while the stored world is loaded. Every public method
 * synchronizes on the instance, so reads and writes of the shared tree never interleave.
 */
package com.example.emeraldstandard.home;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Named homes per player in homes.yml: &lt;uuid&gt;.&lt;name&gt;.{world,x,y,z,yaw,pitch}. */
public final class HomeService {
    private final Plugin plugin;
    private final File file;
    private final YamlConfiguration yaml;

    public HomeService(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "homes.yml");
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    public synchronized void setHome(UUID player, String name, Location loc) {
        String path = player + "." + name.toLowerCase(Locale.ROOT);
        yaml.set(path + ".world", loc.getWorld().getName());
        yaml.set(path + ".x", loc.getX());
        yaml.set(path + ".y", loc.getY());
        yaml.set(path + ".z", loc.getZ());
        // Location keeps yaw and pitch as floats; they are stored as doubles here and cast back to
        // float when read.
        yaml.set(path + ".yaw", (double) loc.getYaw());
        yaml.set(path + ".pitch", (double) loc.getPitch());
        save();
    }

    /** Null when the home or its world is unknown. */
    public synchronized Location getHome(UUID player, String name) {
        ConfigurationSection s = yaml.getConfigurationSection(player + "." + name.toLowerCase(Locale.ROOT));
        if (s == null) return null;
        // The world is found by its stored name, so a home in a world that is not loaded yields
        // null while its entry stays in the file.
        World w = Bukkit.getWorld(s.getString("world", ""));
        if (w == null) return null;
        return new Location(w, s.getDouble("x"), s.getDouble("y"), s.getDouble("z"), (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }

    public synchronized List<String> homes(UUID player) {
        ConfigurationSection s = yaml.getConfigurationSection(player.toString());
        // Returns only the direct keys under the player's UUID, as an unmodifiable copy; these are
        // the names as setHome lowercased them.
        return s == null ? List.of() : List.copyOf(s.getKeys(false));
    }

    public synchronized void save() {
        try {
            plugin.getDataFolder().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save homes.yml: " + e.getMessage());
        }
    }
}

// Stand-in for the Paper server API: base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Logger records print as the plain message; WARNING and SEVERE carry their level. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server; this.description = description; this.dataFolder = dataFolder;
        dataFolder.mkdirs();
        // Unlike Bukkit's PluginLogger, messages get no [plugin name] prefix.
        logger = new Logger(description.getName(), null) {};
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                server.print((r.getLevel().intValue() >= Level.WARNING.intValue() ? "[" + r.getLevel() + "] " : "") + r.getMessage() + (r.getThrown() != null ? ": " + r.getThrown() : ""));
            }
            public void flush() {}
            public void close() {}
        });
    }
    public void onEnable() {}
    public void onDisable() {}
    public final boolean isEnabled() { return enabled; }
    /**
     * Public here, but protected in Bukkit's JavaPlugin.
     */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }
    public final String getName() { return description.getName(); }
    public final File getDataFolder() { return dataFolder; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final Server getServer() { return server; }
    public final Logger getLogger() { return logger; }
    public final PluginCommand getCommand(String name) {
        // Looks the name up as given, without the lower-casing and the NAME:alias fallback that
        // Bukkit's JavaPlugin tries.
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }
    public final InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }
    private File configFile() { return new File(dataFolder, "config.yml"); }
    /** The data folder's config.yml, with the bundled config.yml as its defaults. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        try (InputStream in = getResource("config.yml")) {
            if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.severe("Could not save config to " + configFile() + ": " + e);
        }
    }
    public void saveDefaultConfig() {
        try (InputStream in = getResource("config.yml")) {
            // Without a bundled config.yml this does nothing, whereas Bukkit's saveResource throws
            // IllegalArgumentException.
            if (in != null && !configFile().exists()) Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}

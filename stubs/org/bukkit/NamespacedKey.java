// Stand-in for the Paper server API: a plug-in scoped key.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(org.bukkit.plugin.Plugin plugin, String key) { this(plugin.getName().toLowerCase(java.util.Locale.ROOT), key.toLowerCase(java.util.Locale.ROOT)); }
    public String toString() { return namespace + ":" + key; }
}

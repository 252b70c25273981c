// Stand-in for the Paper server API: a world with a difficulty.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private Difficulty difficulty = Difficulty.NORMAL;
    public World(String name) { this.name = name; }
    public String getName() { return name; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    /**
     * Only prints a line; Bukkit spawns a dropped item entity and returns it.
     */
    public void dropItemNaturally(Location l, ItemStack item) {
        Bukkit.getServer().print(String.format(java.util.Locale.ROOT, "[%s] dropped %d %s at %.1f,%.1f,%.1f", name, item.getAmount(), item.getType(), l.getX(), l.getY(), l.getZ()));
    }
}

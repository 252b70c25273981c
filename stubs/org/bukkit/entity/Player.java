// Stand-in for the Paper server API: a player, online or remembered from this run.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.*;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private boolean op;
    private Location location;
    private InventoryView view;

    public Player(Server server, String name, UUID id, Location location) { this.server = server; this.name = name; this.id = id; this.location = location; }
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public void sendMessage(Component message) { sendMessage(Server.text(message)); }
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }
    /**
     * Only plugin.yml defaults and the op flag count; Bukkit also applies permission attachments.
     */
    public boolean hasPermission(String perm) { return server.hasPermission(perm, op); }
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    public PlayerInventory getInventory() { return inventory; }
    public Location getLocation() { return location.clone(); }
    public boolean teleport(Location to) { location = to.clone(); return true; }
    public World getWorld() { return location.getWorld(); }
    public InventoryView openInventory(Inventory inv) { return view = new InventoryView(this, inv); }
    public void closeInventory() { view = null; }
    /** With no menu open: a view whose top is a small crafting grid held by the player. */
    public InventoryView getOpenInventory() { return view != null ? view : new InventoryView(this, new Inventory(this, 5, Component.text("Crafting"))); }
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    public boolean isOnline() { return server.getOnlinePlayers().contains(this); }
    public Player getPlayer() { return isOnline() ? this : null; }
    /**
     * True even on a first join; Bukkit gives false during a player's first join.
     */
    public boolean hasPlayedBefore() { return true; }
}

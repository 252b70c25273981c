// Stand-in for the Paper server API: the server (players, world, commands, permissions, maps, output).
package org.bukkit;

import java.io.File;
import java.util.*;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.map.MapView;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Consumer<String> out;
    private final Map<String, Player> known = new HashMap<>();
    private final List<Player> online = new ArrayList<>();
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Map<String, Object>> permissions = new HashMap<>();
    private final List<MapView> maps = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public String getName() { return "CONSOLE"; }
        public void sendMessage(Component m) { sendMessage(text(m)); }
        public void sendMessage(String m) { print("[console] " + m); }
        // True for every permission here; Bukkit's console is an operator, so a permission
        // declared with default false still gives false.
        public boolean hasPermission(String p) { return true; }
        public boolean isOp() { return true; }
    };
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        public boolean isOnline() { return false; }
        public Player getPlayer() { return null; }
        public boolean hasPlayedBefore() { return false; }
    }

    public Server(Consumer<String> out) { this.out = out; }
    public void print(String line) { out.accept(line); }
    public static String text(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }
    private static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
    private static String low(String s) { return s.toLowerCase(Locale.ROOT); }

    public JavaPlugin loadPlugin(PluginDescriptionFile d, File dataFolder) throws ReflectiveOperationException {
        JavaPlugin p = (JavaPlugin) Class.forName(d.getMain()).getDeclaredConstructor().newInstance();
        p.init(this, d, dataFolder);
        d.getCommands().forEach((name, c) -> commands.put(low(name), new PluginCommand(name, String.valueOf(c.getOrDefault("usage", "")), p)));
        permissions.putAll(d.getPermissions());
        return p;
    }
    public PluginCommand getPluginCommand(String name) { return commands.get(low(name)); }
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.trim().split("\\s+");
        PluginCommand c = getPluginCommand(w[0]);
        if (c == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try {
            return c.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            print("[SEVERE] Unhandled exception executing '" + line + "': " + e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }
    /** plugin.yml's default for the permission (op when declared without one), true when not declared. */
    public boolean hasPermission(String perm, boolean op) {
        Map<String, Object> p = permissions.get(perm);
        String d = p == null ? "true" : low(String.valueOf(p.getOrDefault("default", "op")));
        // An undeclared permission gives true for everyone here, whereas Bukkit treats it as
        // operator-only.
        return d.equals("op") ? op : d.equals("not op") || d.equals("!op") ? !op : !d.equals("false");
    }

    public Player join(String name) {
        Player p = known.computeIfAbsent(low(name), k -> new Player(this, name, offlineId(name), world.getSpawnLocation()));
        if (!online.contains(p)) online.add(p);
        return p;
    }
    public void quit(Player p) { p.closeInventory(); online.remove(p); }
    public void tick() { scheduler.tick(); }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    public Player getPlayerExact(String name) { return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public Player getPlayer(String name) {
        Player p = getPlayerExact(name);
        // The prefix match takes the first online player in join order; Bukkit picks the one whose
        // name is closest in length.
        return p != null ? p : online.stream().filter(o -> low(o.getName()).startsWith(low(name))).findFirst().orElse(null);
    }
    public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    public OfflinePlayer getOfflinePlayer(String name) { Player p = known.get(low(name)); return p != null ? p : new Offline(offlineId(name), name); }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return known.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().map(p -> (OfflinePlayer) p).orElse(new Offline(id, null));
    }
    public CommandSender getConsoleSender() { return console; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public List<World> getWorlds() { return List.of(world); }
    /**
     * The name must match exactly here; Bukkit looks worlds up case-insensitively.
     */
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    /**
     * Any size is accepted here; Bukkit requires a multiple of 9 from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(owner, size, title); }
    public int broadcast(Component message) {
        console.sendMessage(message);
        online.forEach(p -> p.sendMessage(message));
        return online.size() + 1;
    }
    public MapView createMap(World w) { MapView v = new MapView(maps.size()); maps.add(v); return v; }
    public MapView getMap(int id) { return id >= 0 && id < maps.size() ? maps.get(id) : null; }
}

// Stand-in for the Paper server API: the console host; loads the plug-in and runs typed lines, one tick after each.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Path;
import java.util.*;
import javax.imageio.ImageIO;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.map.*;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private static final String USAGE = "lines: join NAME [op] | quit NAME | NAME /command args | NAME say TEXT | NAME click SLOT | NAME give|hold MATERIAL [N]"
            + " | NAME inv | NAME at X Y Z | NAME where | NAME map | console /command args | wait SECONDS | stop";
    private final Path runDir;
    private final Server server;
    private final JavaPlugin plugin;
    private final List<String> log = new ArrayList<>();
    private boolean echo;

    /** Resets the server and enables plugin.yml's main class with runDir/plugins/NAME as its data folder. */
    public Console(Path runDir) throws Exception {
        this.runDir = runDir;
        server = new Server(this::print);
        Bukkit.setServer(server);
        PluginDescriptionFile d;
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream("plugin.yml")) { d = new PluginDescriptionFile(in); }
        plugin = server.loadPlugin(d, runDir.resolve("plugins").resolve(d.getName()).toFile());
        try {
            server.getPluginManager().enablePlugin(plugin);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            print("[SEVERE] Error occurred while enabling " + d.getName() + ": " + e);
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    public JavaPlugin plugin() { return plugin; }
    /** Everything printed since the start. */
    public List<String> log() { return log; }

    private void print(String s) {
        log.add(s);
        if (echo) System.out.println(s);
    }

    /** Runs one line, then one tick; returns what was printed meanwhile. */
    public List<String> line(String line) {
        int from = log.size();
        try {
            run(line.trim(), line.trim().split("\\s+"));
        } catch (RuntimeException e) {
            print("error: " + e);
        }
        server.tick();
        return new ArrayList<>(log.subList(from, log.size()));
    }

    private void run(String line, String[] w) {
        Player p = server.getPlayerExact(w[0]);
        switch (w[0]) {
            case "" -> {}
            case "join" -> {
                if (server.getPlayerExact(w[1]) != null) { print(w[1] + " is already online"); return; }
                p = server.join(w[1]);
                if (w.length > 2 && w[2].equals("op")) p.setOp(true);
                print(p.getName() + " joined the game");
                server.getPluginManager().callEvent(new PlayerJoinEvent(p));
            }
            case "quit" -> {
                if ((p = server.getPlayerExact(w[1])) == null) { print(w[1] + " is not online"); return; }
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                server.quit(p);
                print(p.getName() + " left the game");
            }
            case "console" -> server.dispatchCommand(server.getConsoleSender(), line.substring(line.indexOf('/') + 1));
            case "wait" -> { for (long t = Math.round(Double.parseDouble(w[1]) * 20); t > 0; t--) server.tick(); }
            case "stop" -> server.getPluginManager().disablePlugin(plugin);
            default -> {
                if (p == null || w.length < 2) print((p == null && w.length > 1 ? "no player " + w[0] + " online; " : "") + USAGE);
                else if (w[1].startsWith("/")) p.performCommand(line.substring(line.indexOf('/') + 1));
                else player(p, w, line.substring(w[0].length()).trim().substring(w[1].length()).trim());
            }
        }
    }

    private void player(Player p, String[] w, String rest) {
        switch (w[1]) {
            case "say" -> {
                // Fires the event on the console thread, whereas Paper fires AsyncChatEvent off
                // the main thread for player chat.
                AsyncChatEvent e = new AsyncChatEvent(p, Component.text(rest));
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) server.broadcast(Component.text("<" + p.getName() + "> ").append(e.message()));
            }
            case "click" -> {
                if (p.getOpenInventory().getTopInventory().getHolder() == p) print(p.getName() + " has no open menu");
                else server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(w[2])));
            }
            case "give", "hold" -> {
                ItemStack s = new ItemStack(Objects.requireNonNull(Material.matchMaterial(w[2]), "material"), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (w[1].equals("hold")) p.getInventory().setItemInMainHand(s);
                else p.getInventory().addItem(s).values().forEach(r -> p.getWorld().dropItemNaturally(p.getLocation(), r));
                print(p.getName() + (w[1].equals("hold") ? " holds " : " got ") + s.getAmount() + " " + s.getType());
            }
            case "inv" -> {
                for (int i = 0; i < 36; i++) item("slot " + i, p.getInventory().getItem(i));
                Inventory top = p.getOpenInventory().getTopInventory();
                if (top.getHolder() == p) return;
                print("menu \"" + Server.text(p.getOpenInventory().title()) + "\" (" + top.getSize() + " slots)");
                for (int i = 0; i < top.getSize(); i++) item("menu " + i, top.getItem(i));
            }
            case "at", "where" -> {
                if (w[1].equals("at")) p.teleport(new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                Location l = p.getLocation();
                print(String.format(Locale.ROOT, "%s is at %s %.1f %.1f %.1f", p.getName(), l.getWorld().getName(), l.getX(), l.getY(), l.getZ()));
            }
            case "map" -> map(p);
            default -> print(USAGE);
        }
    }

    private void item(String label, ItemStack s) {
        if (s == null) return;
        ItemMeta m = s.getItemMeta();
        print(label + ": " + s.getAmount() + " " + s.getType() + (m.hasDisplayName() ? " \"" + Server.text(m.displayName()) + "\"" : "")
                + (m.hasLore() ? " [" + String.join(" | ", m.lore().stream().map(Server::text).toList()) + "]" : ""));
    }

    /** Renders the held map through its renderers onto a fresh canvas, writes runDir/map-ID.png, prints the recorded texts. */
    private void map(Player p) {
        if (!(p.getInventory().getItemInMainHand().getItemMeta() instanceof MapMeta mm) || mm.getMapView() == null) { print(p.getName() + " holds no map"); return; }
        MapView view = mm.getMapView();
        MapCanvas canvas = new MapCanvas(view);
        view.getRenderers().forEach(r -> r.render(view, canvas, p));
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) if (canvas.getPixelColor(x, y) != null) img.setRGB(x, y, canvas.getPixelColor(x, y).getRGB());
        File f = runDir.resolve("map-" + view.getId() + ".png").toFile();
        try {
            ImageIO.write(img, "png", f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        print("map " + view.getId() + " written to " + f);
        canvas.texts().forEach(t -> print("text " + t));
    }

    /** Runs in ./run, reading lines from standard input until `stop` or the end of input. */
    public static void main(String[] args) throws Exception {
        Console c = new Console(Path.of("run"));
        c.log.forEach(System.out::println);
        c.echo = true;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = in.readLine()) != null && !l.trim().equals("stop"); ) c.line(l);
        c.line("stop");
    }
}

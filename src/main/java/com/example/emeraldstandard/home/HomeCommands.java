/*
 * Handles both /sethome and /home in one executor, choosing the branch by the command's registered
 * name. The sethome branch stores the player's current location under the lowercased name, and any
 * other command looks that name up in HomeService and teleports there. Tab completion offers the
 * player's stored home names.
 */
package com.example.emeraldstandard.home;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /sethome [name], /home [name]; the default name is "home". */
public final class HomeCommands implements CommandExecutor, TabCompleter {
    private final HomeService homes;

    public HomeCommands(HomeService homes) {
        this.homes = homes;
    }

    /**
     * Any command name other than sethome falls through to the teleport branch. The name is
     * lowercased with the root locale so "Base" and "base" reach the same home.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(TextUtil.warn("Players only."));
            return true;
        }
        String name = (args.length > 0 ? args[0] : "home").toLowerCase(Locale.ROOT);
        if (command.getName().equalsIgnoreCase("sethome")) {
            homes.setHome(p.getUniqueId(), name, p.getLocation());
            p.sendMessage(TextUtil.ok("Home '" + name + "' set."));
            return true;
        }
        Location loc = homes.getHome(p.getUniqueId(), name);
        if (loc == null) {
            // Reached when the home is not stored or its world is not loaded; the player's
            // existing names are listed so they can see what exists.
            List<String> names = homes.homes(p.getUniqueId());
            p.sendMessage(TextUtil.warn("Unknown home '" + name + "'." + (names.isEmpty() ? "" : " Your homes: " + String.join(", ", names))));
            return true;
        }
        p.teleport(loc);
        p.sendMessage(TextUtil.ok("Teleported to home '" + name + "'."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and a non-player sender gets an empty list.
        if (!(sender instanceof Player p) || args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return homes.homes(p.getUniqueId()).stream().filter(n -> n.startsWith(prefix)).toList();
    }
}

/*
 * Handles three commands with one executor, told apart by command name. /tpa records a request
 * from the sender to an online target through TpaManager and notifies both players. /tpaccept and
 * /tpdeny take the sender's pending requester and either teleport that player to the sender or
 * tell them the request was denied. Tab completion suggests online names for /tpa's single
 * argument.
 */
package com.example.emeraldstandard.tpa;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /tpa &lt;player&gt;, /tpaccept, /tpdeny. */
public final class TpaCommands implements CommandExecutor, TabCompleter {
    private final TpaManager tpa;

    public TpaCommands(TpaManager tpa) {
        this.tpa = tpa;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(TextUtil.warn("Players only."));
            return true;
        }
        // Switching on the registered command name rather than the typed label lets aliases reach
        // the same case.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "tpa" -> {
                if (args.length != 1) {
                    p.sendMessage(TextUtil.warn("Usage: /tpa <player>"));
                    return true;
                }
                // Needs an exact online player name. Partial names don't match.
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    p.sendMessage(TextUtil.warn("Player not online: " + args[0]));
                } else if (target.getUniqueId().equals(p.getUniqueId())) {
                    p.sendMessage(TextUtil.warn("You can't teleport to yourself."));
                } else {
                    // A new request to the same target replaces any earlier one.
                    tpa.request(p.getUniqueId(), target.getUniqueId());
                    p.sendMessage(TextUtil.ok("Teleport request sent to " + target.getName() + "."));
                    target.sendMessage(TextUtil.info(p.getName() + " wants to teleport to you. /tpaccept or /tpdeny (expires in " + tpa.timeoutSeconds() + "s)."));
                }
            }
            case "tpaccept", "tpdeny" -> {
                boolean accept = command.getName().equalsIgnoreCase("tpaccept");
                // take removes the request whether it is accepted or denied.
                UUID id = tpa.take(p.getUniqueId());
                // A requester who has gone offline gets the same reply as no request at all. The
                // request is still consumed.
                Player requester = id == null ? null : Bukkit.getPlayer(id);
                if (requester == null) {
                    p.sendMessage(TextUtil.warn("No pending teleport request."));
                } else if (accept) {
                    // The requester goes to where the accepting player stands at this moment.
                    requester.teleport(p.getLocation());
                    requester.sendMessage(TextUtil.ok("Teleported to " + p.getName() + "."));
                    p.sendMessage(TextUtil.ok("Accepted " + requester.getName() + "'s teleport request."));
                } else {
                    requester.sendMessage(TextUtil.warn(p.getName() + " denied your teleport request."));
                    p.sendMessage(TextUtil.info("Denied " + requester.getName() + "'s teleport request."));
                }
            }
            // Returning false makes Bukkit show the command's usage for an unknown name.
            default -> { return false; }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument of /tpa is completed. Everything else gets no suggestions.
        if (!command.getName().equalsIgnoreCase("tpa") || args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        // Case-insensitive prefix match, with the sender's own name excluded. For example, "st"
        // matches "Steve".
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> !n.equals(sender.getName()) && n.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}

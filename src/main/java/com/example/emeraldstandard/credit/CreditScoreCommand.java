/*
 * Shows a player's credit summary from CreditService.summary as three chat lines. With no argument
 * the sender must be a player and sees their own score. With a name, the sender needs
 * emeraldstandard.admin or operator status, and the name must belong to a player who is online or
 * has played before. Tab completion offers the names of online players.
 */
package com.example.emeraldstandard.credit;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /creditscore [player]: one's own score, or another player's for admins. */
public final class CreditScoreCommand implements CommandExecutor, TabCompleter {
    private final CreditService credit;

    public CreditScoreCommand(CreditService credit) { this.credit = credit; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        OfflinePlayer target;
        if (args.length == 0) {
            // The console has no score of its own, so without an argument it only gets the usage
            // line.
            if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.warn("Usage: /creditscore <player>")); return true; }
            target = p;
        } else {
            if (!(sender.hasPermission("emeraldstandard.admin") || sender.isOp())) { sender.sendMessage(TextUtil.warn("You don't have permission to view other players' scores.")); return true; }
            // Bukkit returns an OfflinePlayer even for a name never seen on this server; the check
            // below rejects those.
            target = Bukkit.getOfflinePlayer(args[0]);
            if (!target.isOnline() && !target.hasPlayedBefore()) { sender.sendMessage(TextUtil.warn("Unknown player: " + args[0])); return true; }
        }
        CreditService.Summary s = credit.summary(target.getUniqueId());
        // The name falls back to the typed argument when the profile carries no name.
        sender.sendMessage(TextUtil.info("Credit score of " + (target.getName() == null ? args[0] : target.getName()) + ": " + s.score() + " (" + s.tier() + ")"));
        // The plus sign is added only for positive trends; negative values carry their own minus
        // sign, and zero shows as 0.
        sender.sendMessage(TextUtil.info("7-day trend: " + (s.trend7d() > 0 ? "+" : "") + s.trend7d() + " | Active days: " + s.activeDays()
                + " | Maturity: " + String.format(Locale.ROOT, "x%.2f", s.maturityMultiplier())));
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale; 37.5
        // shows as 37.5%.
        sender.sendMessage(TextUtil.info("Next tier: " + s.nextTierLabel() + " | Progress: " + String.format(Locale.ROOT, "%.1f%%", s.nextTierProgressPct())));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument, the player name, is completed.
        if (args.length != 1) return List.of();
        String pre = args[0].toLowerCase(Locale.ROOT);
        // Case-insensitive prefix match; for example, "st" matches an online player named "Steve".
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(pre)).toList();
    }
}

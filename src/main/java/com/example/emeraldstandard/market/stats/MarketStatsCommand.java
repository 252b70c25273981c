/*
 * Handles /marketstats for players and opens the stats menu for the named material or for EMERALD
 * when none is given. Material lookup and the unknown-name warning come from
 * MarketCommand.material. Tab completion offers tradable material names for the first argument.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.gui.Category;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.util.TextUtil;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /marketstats [MATERIAL]: the stats menu, EMERALD by default. */
public final class MarketStatsCommand implements CommandExecutor, TabCompleter {
    private final MarketStatsGui gui;

    public MarketStatsCommand(MarketStatsGui gui) {
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players are refused; the command still reports as handled.
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.warn("Players only.")); return true; }
        // Extra arguments beyond the first are ignored; a null from the lookup means the warning
        // was already sent.
        Material mat = args.length == 0 ? Material.EMERALD : MarketCommand.material(p, args[0]);
        if (mat != null) gui.open(p, mat);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return args.length == 1 ? Category.complete(args[0]) : List.of();
    }
}

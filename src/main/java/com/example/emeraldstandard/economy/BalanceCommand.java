/*
 * Shows a player their balance after crediting any interest due, so the figure includes whole
 * compound periods that have elapsed; the console gets a warning instead.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /balance: the player's balance after interest. */
public final class BalanceCommand implements CommandExecutor {
    private final EconomyService economy;

    public BalanceCommand(EconomyService economy) { this.economy = economy; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.warn("Players only.")); return true; }
        // Crediting interest before the read keeps the displayed balance from leaving out interest
        // already earned.
        economy.applyInterest(p.getUniqueId());
        p.sendMessage(TextUtil.info("Balance: " + TextUtil.money(economy.getBalanceCents(p.getUniqueId()))));
        return true;
    }
}

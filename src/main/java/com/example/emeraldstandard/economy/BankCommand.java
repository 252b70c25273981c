/*
 * Routes /bank subcommands to EconomyService, which moves items and balance and returns null on
 * success or an error message. Interest is applied before any subcommand runs, so every operation
 * sees the current balance. A successful deposit, withdraw, note or cash prints a confirmation
 * followed by the new balance, and a failure prints the service's message. Withdrawing emeralds is
 * additionally gated by the allowWithdrawEmeralds constructor flag.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.Items;
import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /bank [deposit <n|all> | withdraw <n> | note <dollars> | cash], players only; interest is applied first. */
public final class BankCommand implements CommandExecutor, TabCompleter {
    private static final List<String> SUBS = List.of("deposit", "withdraw", "note", "cash");
    private final EconomyService economy; private final boolean allowWithdrawEmeralds;

    public BankCommand(EconomyService economy, boolean allowWithdrawEmeralds) { this.economy = economy; this.allowWithdrawEmeralds = allowWithdrawEmeralds; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.warn("Players only.")); return true; }
        economy.applyInterest(p.getUniqueId());
        // Without arguments the subcommand is empty, which selects the balance and emerald-rate
        // view.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT); String err;
        switch (sub) {
            case "" -> { p.sendMessage(TextUtil.info("Balance: " + TextUtil.money(economy.getBalanceCents(p.getUniqueId())) + " | Emerald rate: " + TextUtil.money(economy.emeraldPriceCents()))); return true; }
            case "deposit" -> {
                if (args.length < 2) { p.sendMessage(TextUtil.warn("Usage: /bank deposit <n|all>")); return true; }
                // "all" deposits every emerald counted in the inventory; non-numeric input becomes
                // -1, which depositEmeralds refuses.
                int n = args[1].equalsIgnoreCase("all") ? Items.count(p, Material.EMERALD) : parseInt(args[1]);
                // With "all" and no emeralds, this specific message replaces the service's generic
                // positive-amount error.
                err = n == 0 && args[1].equalsIgnoreCase("all") ? "You have no emeralds." : economy.depositEmeralds(p, n);
                if (err == null) p.sendMessage(TextUtil.ok("Deposited " + n + " emeralds."));
            }
            case "withdraw" -> {
                // The disabled check comes before the argument check, so a bare /bank withdraw
                // also reports it as disabled.
                if (!allowWithdrawEmeralds) { p.sendMessage(TextUtil.warn("Withdrawing emeralds is disabled.")); return true; }
                if (args.length < 2) { p.sendMessage(TextUtil.warn("Usage: /bank withdraw <n>")); return true; }
                int n = parseInt(args[1]); err = economy.withdrawEmeralds(p, n);
                if (err == null) p.sendMessage(TextUtil.ok("Withdrew " + n + " emeralds."));
            }
            case "note" -> {
                if (args.length < 2) { p.sendMessage(TextUtil.warn("Usage: /bank note <dollars>")); return true; }
                // withdrawNote refuses amounts of zero or less.
                long cents = TextUtil.parseCents(args[1]); err = economy.withdrawNote(p, cents);
                if (err == null) p.sendMessage(TextUtil.ok("Issued a banknote of " + TextUtil.money(cents) + "."));
            }
            case "cash" -> {
                // cashNotes returns 0 when no note was found, which is turned into an error here.
                long cents = economy.cashNotes(p); err = cents > 0 ? null : "You hold no banknotes.";
                if (err == null) p.sendMessage(TextUtil.ok("Cashed banknotes worth " + TextUtil.money(cents) + "."));
            }
            default -> { p.sendMessage(TextUtil.warn("Usage: /bank [deposit <n|all> | withdraw <n> | note <dollars> | cash]")); return true; }
        }
        // Only the deposit, withdraw, note and cash branches reach this line; every other branch
        // has already returned.
        p.sendMessage(err == null ? TextUtil.info("Balance: " + TextUtil.money(economy.getBalanceCents(p.getUniqueId()))) : TextUtil.warn(err));
        return true;
    }

    /** -1 for anything that is not a whole number, which the service refuses. */
    private static int parseInt(String s) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; } }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Subcommands are matched by lowercase prefix, so "de" offers deposit.
        if (args.length == 1) return SUBS.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        // "all" is suggested only as the amount for deposit.
        if (args.length == 2 && args[0].equalsIgnoreCase("deposit")) return List.of("all");
        return List.of();
    }
}

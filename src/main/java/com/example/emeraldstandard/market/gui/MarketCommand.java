/*
 * Handles the /market command for players, routing subcommands to the market service or the menus.
 * With no arguments it opens the category menu. buy and sell parse a quantity and a price and
 * place a limit order, while cancel, orders and limits act on the caller's own orders and credit.
 * book and stats open the order book or stats menu for a validated material. A subcommand with the
 * wrong argument count falls through to the usage line. Tab completion offers subcommand names,
 * then material names for subcommands that take a material.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.util.Items;
import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /market: the GUI, limit orders, cancel, own orders, order book, stats and credit limits. */
public final class MarketCommand implements CommandExecutor, TabCompleter {
    private static final List<String> SUBS = List.of("buy", "sell", "cancel", "orders", "book", "stats", "limits");
    private final MarketGui gui; private final MarketStatsGui statsGui; private final OrderBookGui bookGui; private final MarketService market;
    private final CreditService credit; private final CreditPolicyService policy;

    public MarketCommand(MarketGui gui, MarketStatsGui statsGui, OrderBookGui bookGui, MarketService market, CreditService credit, CreditPolicyService policy) {
        this.gui = gui; this.statsGui = statsGui; this.bookGui = bookGui; this.market = market; this.credit = credit; this.policy = policy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returns true even when refusing, so Bukkit does not also print the command's usage text.
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.warn("Players only.")); return true; }
        if (args.length == 0) { gui.open(p); return true; }
        String sub = args[0].toLowerCase(Locale.ROOT);
        UUID u = p.getUniqueId();
        // An order needs exactly four arguments, e.g. "/market buy DIAMOND 16 2.50" gives [buy,
        // DIAMOND, 16, 2.50]; any other count reaches the usage message.
        if ((sub.equals("buy") || sub.equals("sell")) && args.length == 4) {
            Material mat = material(p, args[1]);
            if (mat == null) return true;
            int qty;
            // A non-numeric quantity becomes 0, so the single check below rejects it together with
            // zero and negative quantities.
            try { qty = Integer.parseInt(args[2]); } catch (NumberFormatException e) { qty = 0; }
            long cents = TextUtil.parseCents(args[3]);
            if (qty <= 0 || cents < 0) { p.sendMessage(TextUtil.warn("Quantity must be a positive whole number and price a positive amount, e.g. 16 2.50.")); return true; }
            // placeOrder reports failure as a non-null message and success as null; only a failure
            // is echoed to the player.
            String err = market.placeOrder(p, mat, sub.equals("buy") ? Side.BUY : Side.SELL, qty, cents);
            if (err != null) p.sendMessage(TextUtil.warn(err));
        } else if (sub.equals("cancel") && args.length == 2) {
            long id;
            // Order ids are parsed as long; a malformed id is refused before the market service is
            // called.
            try { id = Long.parseLong(args[1]); } catch (NumberFormatException e) { p.sendMessage(TextUtil.warn("Invalid order id: " + args[1])); return true; }
            String err = market.cancelOrder(p, id);
            if (err != null) p.sendMessage(TextUtil.warn(err));
        } else if (sub.equals("orders")) {
            List<MarketService.Order> orders = market.openOrders(u);
            if (orders.isEmpty()) p.sendMessage(TextUtil.info("You have no open orders."));
            for (MarketService.Order o : orders) p.sendMessage(TextUtil.info("#" + o.id() + " " + o.side() + " " + o.remaining() + " " + o.material() + " @ " + TextUtil.money(o.priceCents())));
        } else if (sub.equals("book") && args.length == 2) {
            Material mat = material(p, args[1]);
            if (mat != null) bookGui.open(p, mat);
        } else if (sub.equals("stats") && args.length <= 2) {
            // Without a material argument the stats menu shows EMERALD.
            Material mat = args.length == 2 ? material(p, args[1]) : Material.EMERALD;
            if (mat != null) statsGui.open(p, mat);
        } else if (sub.equals("limits")) {
            p.sendMessage(TextUtil.info("Credit tier: " + policy.tierOf(u) + " (score " + credit.summary(u).score() + "), order limit: " + TextUtil.money(policy.maxOrderCents(u))));
        } else {
            p.sendMessage(TextUtil.info("Usage: /market [buy|sell <MATERIAL> <qty> <price> | cancel <orderId> | orders | book <MATERIAL> | stats [MATERIAL] | limits]"));
        }
        // Every path, including usage errors, reports the command as handled.
        return true;
    }

    /** Items.material, with the refusal sent when unknown; shared with /marketstats. */
    public static Material material(CommandSender s, String name) {
        // An unknown name and an air material are treated alike: the sender gets a warning and the
        // caller gets null, so callers only need a null check.
        Material m = Items.material(name);
        if (m == null || m.isAir()) s.sendMessage(TextUtil.warn("Unknown material: " + name));
        return m == null || m.isAir() ? null : m;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return SUBS.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        // Only the second argument of subcommands that take a material is completed, using the
        // tradable names from Category.ALL.
        if (args.length == 2 && List.of("buy", "sell", "book", "stats").contains(args[0].toLowerCase(Locale.ROOT))) return Category.complete(args[1]);
        return List.of();
    }
}

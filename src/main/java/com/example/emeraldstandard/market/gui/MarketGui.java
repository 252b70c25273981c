/*
 * Builds the three chest menus behind /market and handles clicks in them. The flow runs from
 * categories to a paged list of one category's materials to a menu of actions for a single
 * material. Each menu's holder record marks which menu the top inventory is and carries what the
 * click handler needs, so no per-player state is kept here. Buy and sell buttons close the menu,
 * ask for "qty price" in chat and replay the answer as a /market command. The menu is reopened
 * afterwards.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.util.Items;
import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The /market menus: categories, a category's materials with their quotes, one material's actions. */
public final class MarketGui implements Listener {
    /**
     * Materials fill the first 45 slots of a 54-slot chest; the bottom row (45, 48, 49, 53) holds
     * navigation and the balance.
     */
    private static final int PAGE = 45;
    private final MarketService market; private final EconomyService economy; private final ChatPromptManager prompts; private final MarketStatsGui statsGui;

    /**
     * The holders only tag menus for onClick and return no inventory; ListHolder keeps the
     * material list that was drawn, so a clicked slot maps back to the same entry.
     */
    private record CategoriesHolder() implements InventoryHolder { public Inventory getInventory(){return null;} }
    private record ListHolder(Category cat, int page, List<Material> mats) implements InventoryHolder { public Inventory getInventory(){return null;} }
    private record MaterialHolder(Material mat) implements InventoryHolder { public Inventory getInventory(){return null;} }

    public MarketGui(MarketService market, EconomyService economy, ChatPromptManager prompts, MarketStatsGui statsGui) {
        this.market = market; this.economy = economy; this.prompts = prompts; this.statsGui = statsGui;
    }

    public void open(Player p) {
        Inventory inv = Bukkit.createInventory(new CategoriesHolder(), 27, Component.text("Market", NamedTextColor.DARK_GREEN));
        Category[] cats = Category.values();
        // Category buttons occupy consecutive slots from 10, so the five categories fill 10 to 14,
        // matching the range onClick checks.
        for (int i = 0; i < cats.length; i++) inv.setItem(10 + i, Items.button(cats[i].icon, cats[i].name(), List.of("Browse " + cats[i].name().toLowerCase(Locale.ROOT) + " items")));
        inv.setItem(22, balanceBadge(p));
        p.openInventory(inv);
    }

    public void openCategory(Player p, Category cat, int page) {
        List<Material> mats = cat.materials();
        // Ceiling division with a floor of one page, e.g. 100 materials give (100 + 44) / 45 = 3
        // pages and an empty category still gets page 1.
        int pages = Math.max(1, (mats.size() + PAGE - 1) / PAGE);
        // Clamps the requested page, e.g. page 5 of 3 becomes index 2, so the unchecked "next"
        // click on the last page just redraws that page.
        page = Math.max(0, Math.min(page, pages - 1));
        Inventory inv = Bukkit.createInventory(new ListHolder(cat, page, mats), 54, Component.text("Market: " + cat.name() + " (" + (page + 1) + "/" + pages + ")", NamedTextColor.DARK_GREEN));
        // Slot i shows entry page * 45 + i and stops at the end of the list, leaving the rest of a
        // short last page empty.
        for (int i = 0; i < PAGE && page * PAGE + i < mats.size(); i++) {
            Material m = mats.get(page * PAGE + i);
            MarketService.Quote q = market.quote(m);
            inv.setItem(i, Items.button(m, m.name(), List.of("Bid: " + MarketStatsGui.moneyN(q.bestBidCents()), "Ask: " + MarketStatsGui.moneyN(q.bestAskCents()),
                    "Last: " + MarketStatsGui.moneyN(q.lastTradeCents()), "Click to trade")));
        }
        // Arrows appear only when there is a page to move to.
        if (page > 0) inv.setItem(45, Items.button(Material.ARROW, "Previous Page", List.of()));
        inv.setItem(48, balanceBadge(p));
        inv.setItem(49, Items.button(Material.BARRIER, "Back", List.of("Return to categories")));
        if (page < pages - 1) inv.setItem(53, Items.button(Material.ARROW, "Next Page", List.of()));
        p.openInventory(inv);
    }

    public void openMaterial(Player p, Material mat) {
        MarketService.Quote q = market.quote(mat);
        Inventory inv = Bukkit.createInventory(new MaterialHolder(mat), 27, Component.text("Market: " + mat.name(), NamedTextColor.DARK_GREEN));
        inv.setItem(4, Items.button(mat, mat.name(), List.of("Bid: " + MarketStatsGui.moneyN(q.bestBidCents()), "Ask: " + MarketStatsGui.moneyN(q.bestAskCents()),
                "Last: " + MarketStatsGui.moneyN(q.lastTradeCents()))));
        inv.setItem(10, Items.button(Material.LIME_CONCRETE, "Buy", List.of("Enter: <qty> <price>", "Example: 16 2.50")));
        inv.setItem(12, Items.button(Material.RED_CONCRETE, "Sell", List.of("Enter: <qty> <price>", "Items are taken from your inventory")));
        inv.setItem(14, Items.button(Material.BOOK, "Order Book", List.of("Asks, bids and your orders")));
        inv.setItem(16, Items.button(Material.MAP, "Stats", List.of("Quote, history and chart map")));
        inv.setItem(22, Items.button(Material.ARROW, "Back", List.of("Return to categories")));
        inv.setItem(26, balanceBadge(p));
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        InventoryHolder h = top.getHolder();
        // Clicks in inventories this class did not create are left alone.
        if (!(h instanceof CategoriesHolder) && !(h instanceof ListHolder) && !(h instanceof MaterialHolder)) return;
        // Cancelled before the slot checks, so clicks in the player's own inventory below a menu
        // are blocked too.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // A raw slot outside the top inventory (the player's own inventory, or a negative value)
        // has no action.
        if (raw < 0 || raw >= top.getSize()) return;
        if (h instanceof CategoriesHolder) {
            if (raw >= 10 && raw < 10 + Category.values().length) openCategory(p, Category.values()[raw - 10], 0);
        } else if (h instanceof ListHolder l) {
            // Maps the slot back to a list index, e.g. slot 3 on page 1 is entry 45 + 3 = 48.
            int idx = l.page() * PAGE + raw;
            if (raw < PAGE && idx < l.mats().size()) openMaterial(p, l.mats().get(idx));
            else if (raw == 45 && l.page() > 0) openCategory(p, l.cat(), l.page() - 1);
            else if (raw == 49) open(p);
            else if (raw == 53) openCategory(p, l.cat(), l.page() + 1);
        } else if (h instanceof MaterialHolder m) {
            switch (raw) {
                case 10 -> tradePrompt(prompts, p, m.mat(), Side.BUY, x -> openMaterial(x, m.mat()));
                case 12 -> tradePrompt(prompts, p, m.mat(), Side.SELL, x -> openMaterial(x, m.mat()));
                // Closes the menu and runs /market book, so the order book opens through the same
                // command path as when typed.
                case 14 -> { p.closeInventory(); p.performCommand("market book " + m.mat().name()); }
                case 16 -> statsGui.open(p, m.mat());
                case 22 -> open(p);
            }
        }
    }

    /** Prompts "qty price" and runs /market buy|sell; a blank or malformed answer is refused and the menu comes back. */
    static void tradePrompt(ChatPromptManager prompts, Player p, Material mat, Side side, Consumer<Player> reopen) {
        // Closes the menu so the player can type the answer in chat.
        p.closeInventory();
        String verb = side.name().toLowerCase(Locale.ROOT);
        prompts.begin(p, "Enter: <qty> <price> to " + verb + " " + mat.name() + " (e.g. 16 2.50).", input -> {
            prompts.end(p);
            // Splits on any run of whitespace after trimming, so "  16   2.50 " yields ["16",
            // "2.50"].
            String[] a = input.trim().split("\\s+");
            // Checking for one to nine digits before parseInt keeps the parse from throwing or
            // overflowing, since 999999999 fits in an int; the > 0 test then rejects "0".
            if (a.length != 2 || !a[0].matches("\\d{1,9}") || Integer.parseInt(a[0]) <= 0 || TextUtil.parseCents(a[1]) < 0) {
                p.sendMessage(TextUtil.warn("Enter a positive quantity and a price, e.g. 16 2.50."));
            } else {
                // Replaying the answer as a /market command means the price parsing and order
                // placement in MarketCommand apply unchanged.
                p.performCommand("market " + verb + " " + mat.name() + " " + a[0] + " " + a[1]);
            }
            // The menu comes back after both a refusal and a placed order; the second callback
            // given to begin also reopens it.
            reopen.accept(p);
        }, () -> reopen.accept(p));
    }

    private ItemStack balanceBadge(Player p) {
        return Items.button(Material.EMERALD, "Balance", List.of(TextUtil.money(economy.getBalanceCents(p.getUniqueId()))));
    }
}

/*
 * Builds a three-row stats menu for one material from the market quote and price history, the
 * emerald rate and the viewer's balance, and handles clicks in it. open renders the menu, and
 * onClick recognises it by its StatsHolder, cancels every click and acts by slot. The two toggle
 * slots flip a per-player flag and re-render, the map slot hands the current flags to the chart
 * map service, and the name-tag slot reopens the menu through a chat prompt. Toggle state is kept
 * in memory by player UUID. A player with no entry uses the configured defaults.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.util.Items;
import com.example.emeraldstandard.util.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

/** A material's quote, history range, the emerald rate and the player's balance; chart map toggles and the chart map itself. */
public final class MarketStatsGui implements Listener {
    private final MarketService market; private final EconomyService economy; private final DynamicEmeraldRateService emeraldRate;
    private final ChatPromptManager prompts; private final ChartMapService chartMaps; private final boolean axesDefault, legendDefault;
    /**
     * Per-player overrides of axesDefault and legendDefault. An entry is written only when that
     * player clicks a toggle, so a missing entry means the default applies.
     */
    private final Map<UUID, Boolean> axes = new HashMap<>(), legend = new HashMap<>();

    /**
     * Tags the top inventory as this menu and carries the material, so a click can reopen or chart
     * the same material. getInventory returns null because the holder only serves as a marker.
     */
    private record StatsHolder(Material mat) implements InventoryHolder { public Inventory getInventory(){return null;} }

    public MarketStatsGui(MarketService market, EconomyService economy, DynamicEmeraldRateService emeraldRate, ChatPromptManager prompts,
                          ChartMapService chartMaps, boolean axesDefault, boolean legendDefault) {
        this.market = market; this.economy = economy; this.emeraldRate = emeraldRate; this.prompts = prompts; this.chartMaps = chartMaps;
        this.axesDefault = axesDefault; this.legendDefault = legendDefault;
    }

    public void open(Player p, Material mat) {
        UUID u = p.getUniqueId();
        MarketService.Quote q = market.quote(mat);
        List<MarketService.PricePoint> hist = market.history(mat);
        // lo and hi are null when the history is empty, and moneyN then shows "-". For example,
        // points of 120, 95 and 140 cents give lo 95 and hi 140.
        Long lo = hist.stream().map(MarketService.PricePoint::priceCents).min(Long::compare).orElse(null);
        Long hi = hist.stream().map(MarketService.PricePoint::priceCents).max(Long::compare).orElse(null);
        // 27 slots makes three rows. The slot numbers set below must match the cases in onClick.
        Inventory inv = Bukkit.createInventory(new StatsHolder(mat), 27, Component.text("Stats: " + mat.name(), NamedTextColor.DARK_GREEN));
        inv.setItem(10, Items.button(mat, mat.name(), List.of("Bid: " + moneyN(q.bestBidCents()), "Ask: " + moneyN(q.bestAskCents()),
                "Last: " + moneyN(q.lastTradeCents()), "Mark: " + moneyN(q.markCents()), "Smoothed: " + moneyN(q.smoothedCents()))));
        inv.setItem(11, Items.button(Material.CLOCK, "History", List.of("Low: " + moneyN(lo), "High: " + moneyN(hi), "Points: " + hist.size())));
        inv.setItem(12, Items.button(Material.EMERALD, "Emerald Rate", List.of(TextUtil.money(emeraldRate.currentEmeraldPriceCents()) + " per emerald")));
        inv.setItem(13, Items.button(Material.GOLD_INGOT, "Balance", List.of(TextUtil.money(economy.getBalanceCents(u)))));
        // The label shows the effective value: the stored override if there is one, otherwise the
        // default.
        inv.setItem(14, Items.button(Material.COMPASS, "Axes: " + onOff(axes.getOrDefault(u, axesDefault)), List.of("Click to toggle")));
        inv.setItem(15, Items.button(Material.OAK_SIGN, "Legend: " + onOff(legend.getOrDefault(u, legendDefault)), List.of("Click to toggle")));
        inv.setItem(16, Items.button(Material.MAP, "Get Chart Map", List.of("A map of the price history")));
        inv.setItem(22, Items.button(Material.NAME_TAG, "Choose Item", List.of("Chat prompt: material name")));
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Clicks by anything other than a player are ignored.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getView().getTopInventory().getHolder() instanceof StatsHolder h)) return;
        // Cancelling happens for any click while this menu is on top, including clicks in the
        // player's own inventory below it, so no items can be moved.
        e.setCancelled(true);
        UUID u = p.getUniqueId();
        // Raw slots 0–26 are this menu. Bottom-inventory slots have higher raw numbers and match
        // no case.
        switch (e.getRawSlot()) {
            // With axesDefault true and no entry, this stores false, and the reopened menu then
            // reads "Axes: OFF".
            case 14 -> { axes.put(u, !axes.getOrDefault(u, axesDefault)); open(p, h.mat()); }
            case 15 -> { legend.put(u, !legend.getOrDefault(u, legendDefault)); open(p, h.mat()); }
            case 16 -> {
                // The chart uses the same effective flags that the labels display.
                Items.give(p, chartMaps.createChartMap(h.mat(), axes.getOrDefault(u, axesDefault), legend.getOrDefault(u, legendDefault)));
                p.sendMessage(TextUtil.ok("Chart map for " + h.mat().name() + " added to your inventory."));
            }
            case 22 -> {
                p.closeInventory();
                // On input the prompt is ended first and the text is resolved to a material. A
                // null result reopens the menu for the previous material. The second callback also
                // reopens the previous material.
                prompts.begin(p, "Enter a material name, e.g. DIAMOND.", input -> {
                    prompts.end(p);
                    Material m = MarketCommand.material(p, input.trim());
                    open(p, m == null ? h.mat() : m);
                }, () -> open(p, h.mat()));
            }
        }
    }

    /** Money, or "-" when there is no price. */
    public static String moneyN(Long cents) {
        // A null amount means no price is known. It prints as "-" rather than a money value.
        return cents == null ? "-" : TextUtil.money(cents);
    }

    private static String onOff(boolean b) { return b ? "ON" : "OFF"; }
}

/*
 * Polls the EMERALD market quote on the server scheduler and caches a clamped price in a volatile
 * field that currentEmeraldPriceCents reads. The fixed price is used while the feature is disabled
 * or before any quote has produced a value. useForBankConversion is true only when both the
 * enabled and useForBankConversion settings are on.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.market.MarketService;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** Emerald price that follows the EMERALD market quote (smoothed, else mark, else last trade), clamped to [min, max]. */
public final class DynamicEmeraldRateService {
    private final Plugin plugin; private final MarketService market; private final long fixedPriceCents;
    private final boolean enabled, useForBank; private final long everySeconds, minCents, maxCents;
    private volatile Long marketCents;

    public DynamicEmeraldRateService(Plugin plugin, MarketService market, FileConfiguration cfg, long fixedPriceCents) {
        this.plugin = plugin; this.market = market; this.fixedPriceCents = fixedPriceCents;
        this.enabled = cfg.getBoolean("economy.dynamicRate.enabled", false);
        this.useForBank = cfg.getBoolean("economy.dynamicRate.useForBankConversion", false);
        // At least 1 second; the scheduler runs at 20 ticks per second, so 60 seconds becomes 1200
        // ticks.
        this.everySeconds = Math.max(1L, cfg.getLong("economy.dynamicRate.updateEverySeconds", 60));
        this.minCents = Math.round(cfg.getDouble("economy.dynamicRate.minDollars", 5.0) * 100.0);
        // maxCents is raised to minCents when configured lower, so the clamp range is never empty.
        this.maxCents = Math.max(minCents, Math.round(cfg.getDouble("economy.dynamicRate.maxDollars", 100.0) * 100.0));
    }

    /** First update at once, then every updateEverySeconds. */
    public void start() { if (enabled) plugin.getServer().getScheduler().runTaskTimer(plugin, this::update, 0L, everySeconds * 20L); }

    private void update() {
        MarketService.Quote q = market.quote(Material.EMERALD); if (q == null) return;
        // Takes the first non-null of the smoothed, mark and last-trade prices.
        Long c = q.smoothedCents() != null ? q.smoothedCents() : q.markCents() != null ? q.markCents() : q.lastTradeCents();
        // When all three are null the previous cached price stays; with bounds of 500–10000 cents,
        // a market price of 12000 is stored as 10000.
        if (c != null) marketCents = Math.max(minCents, Math.min(maxCents, c));
    }

    /**
     * The volatile field is copied to a local so that the null check and the return use the same
     * value.
     */
    public long currentEmeraldPriceCents() { Long c = marketCents; return enabled && c != null ? c : fixedPriceCents; }
    public boolean useForBankConversion() { return enabled && useForBank; }
}

package com.example.emeraldstandard.fees;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Percent fees taken from market trades (seller side) and store sales, rounded to the cent and
 * never negative. 2% of 1250 cents gives 25.
 */
public final class FeePolicy {
    private final double marketPercent, storeTaxPercent;

    public FeePolicy(FileConfiguration cfg) {
        this.marketPercent = cfg.getDouble("fees.market.percent", 2.0);
        this.storeTaxPercent = cfg.getDouble("fees.store.taxPercent", 5.0);
    }

    public long marketFeeCents(long grossCents) { return pct(grossCents, marketPercent); }
    public long storeTaxCents(long grossCents) { return pct(grossCents, storeTaxPercent); }
    private static long pct(long gross, double pct) { return Math.max(0L, Math.round(gross * pct / 100.0)); }
}

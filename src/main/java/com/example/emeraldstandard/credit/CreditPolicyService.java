/*
 * Caps the size of an order a player may place. Any active flag from CreditService imposes the
 * flagged limit; otherwise the limit for the player's tier from CreditService.summary applies.
 * Dollar amounts from the config are converted to cents once, in the constructor.
 */
package com.example.emeraldstandard.credit;

import com.example.emeraldstandard.util.TextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

/** The largest order a player may place: by credit tier, or the flagged limit while a flag is active. */
public final class CreditPolicyService {
    private final CreditService credit; private final Map<String, Long> tierMaxCents = new HashMap<>(); private final long flaggedMaxCents;

    public CreditPolicyService(CreditService credit, FileConfiguration cfg) {
        this.credit = credit;
        Map<String, Double> defaults = Map.of("POOR", 500.0, "FAIR", 2000.0, "GOOD", 10000.0, "VERY_GOOD", 50000.0, "EXCELLENT", 250000.0);
        // Each tier reads credit.policy.maxOrderDollars.<TIER> with the default shown; for
        // example, FAIR at 2000.0 dollars becomes 200000 cents.
        defaults.forEach((tier, d) -> tierMaxCents.put(tier, Math.round(cfg.getDouble("credit.policy.maxOrderDollars." + tier, d) * 100)));
        this.flaggedMaxCents = Math.round(cfg.getDouble("credit.policy.flaggedMaxOrderDollars", 100.0) * 100);
    }

    public String tierOf(UUID u) { return credit.summary(u).tier(); }

    public long maxOrderCents(UUID u) {
        // The flag check comes first, so a flagged player gets the flagged limit whatever their
        // tier.
        if (!credit.flags(u).activeFlags().isEmpty()) return flaggedMaxCents;
        // A tier name with no entry in the map gives 0, which refuses every positive order.
        return tierMaxCents.getOrDefault(tierOf(u), 0L);
    }

    public String checkOrder(UUID u, long totalCents) {
        long max = maxOrderCents(u);
        // Null means the order is allowed, and a total exactly equal to the limit passes; the tier
        // in the message comes from a second summary lookup.
        return totalCents <= max ? null : "Order of " + TextUtil.money(totalCents) + " exceeds your credit limit of " + TextUtil.money(max) + " (" + tierOf(u) + ").";
    }
}

package com.example.emeraldstandard.util;

import java.math.BigDecimal;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** Player-facing messages ("[ES] " prefix and a colour) and money formatting. */
public final class TextUtil {
    private static final String PREFIX = "[ES] ";

    private TextUtil() {}

    public static Component info(String msg) { return Component.text(PREFIX + msg, NamedTextColor.AQUA); }
    public static Component warn(String msg) { return Component.text(PREFIX + msg, NamedTextColor.RED); }
    public static Component ok(String msg) { return Component.text(PREFIX + msg, NamedTextColor.GREEN); }

    /** 1250 gives "$12.50". */
    public static String money(long cents) {
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    /** Dollars with at most two decimals to cents; -1 when not a positive amount ("12.5" gives 1250). */
    public static long parseCents(String dollars) {
        try {
            BigDecimal d = new BigDecimal(dollars.trim());
            if (d.signum() <= 0 || d.scale() > 2) return -1;
            return d.movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}

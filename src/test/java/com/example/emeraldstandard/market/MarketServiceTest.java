/*
 * Exercises the order-matching market end to end: placing and filling limit orders, seller fees,
 * cancellation, offline delivery, price snapshots, refusals and smoothing. Each test starts a
 * Console on a temp directory, first writing a market section into config.yml when one is given.
 * It then reads results from chat lines, inventories, balances and the /esdiag output. The db
 * helper opens the plugin's market.db SQLite file directly to seed or count price_history rows,
 * and it is only called after start, because it expects that database and its table to exist.
 * Prices are stored in cents and shown in dollars.
 */
package com.example.emeraldstandard.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.util.Items;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class MarketServiceTest {
    @TempDir Path dir;

    /**
     * Bob's ten emeralds give him $250. Buying 3 with a $12 limit reserves $36; the order fills at
     * Alice's $10 ask for $30 and refunds $6, leaving $220. Alice pays a 2% fee, $0.60 of $30, and
     * the treasury books it.
     */
    @Test void sellBuyFeeAndCancel() throws Exception {
        Console c = start(dir, null);
        run(c, "join Alice", "join Bob", "Alice give DIAMOND 5", "Bob give EMERALD 10", "Bob /bank deposit 10");
        assertTrue(out(c, "Alice /market sell DIAMOND 5 10").contains("[Alice] [ES] Order #1 placed: SELL 5 DIAMOND at $10.00 each."));
        String fill = out(c, "Bob /market buy DIAMOND 3 12");
        assertTrue(fill.contains("[Bob] [ES] Bought 3 DIAMOND at $10.00 for $30.00 (refunded $6.00)."), fill);
        assertTrue(fill.contains("[Alice] [ES] Sold 3 DIAMOND at $10.00: +$29.40 after a $0.60 fee."), fill);
        assertEquals(3, Items.count(Bukkit.getPlayerExact("Bob"), Material.DIAMOND));
        assertTrue(out(c, "Bob /balance").contains("$220.00"));
        assertTrue(out(c, "console /esdiag treasury").contains("fees=$0.60"));
        assertTrue(out(c, "Alice /market orders").contains("#1"));
        // Cancelling order #1 returns the 2 unfilled diamonds, and the book is empty afterwards.
        assertTrue(out(c, "Alice /market cancel 1").contains("returned 2 DIAMOND"));
        assertEquals(2, Items.count(Bukkit.getPlayerExact("Alice"), Material.DIAMOND));
        assertTrue(out(c, "console /esdiag market DIAMOND").contains("buys=0, sells=0"));
    }

    /**
     * Bob's bid of 2 at $10 rests while he is offline. Alice's $9 ask fills at the resting $10, so
     * she nets $20 minus a $0.40 fee, and the diamonds wait until Bob joins again.
     */
    @Test void offlineBuyerGetsItemsOnJoin() throws Exception {
        Console c = start(dir, null);
        run(c, "join Alice", "join Bob", "Bob give EMERALD 1", "Bob /bank deposit 1", "Bob /market buy DIAMOND 2 10", "quit Bob", "Alice give DIAMOND 2");
        assertTrue(out(c, "Alice /market sell DIAMOND 2 9").contains("[Alice] [ES] Sold 2 DIAMOND at $10.00: +$19.60 after a $0.40 fee."));
        assertTrue(out(c, "join Bob").contains("[Bob] [ES] Market delivery: 2 DIAMOND"));
        assertEquals(2, Items.count(Bukkit.getPlayerExact("Bob"), Material.DIAMOND));
    }

    /**
     * A $10 bid and a $12 ask don't cross, so no trade happens and last stays empty. The mark is
     * their midpoint, $11.
     */
    @Test void snapshotWritesMarkAndPrunesOldBuckets() throws Exception {
        Console c = start(dir, null);
        run(c, "join Alice", "join Bob", "Alice give DIAMOND 1", "Bob give EMERALD 1", "Bob /bank deposit 1", "Alice /market sell DIAMOND 1 12", "Bob /market buy DIAMOND 1 10");
        // Seeds a bucket-1 row with an outlying price so that pruning can be checked.
        db(dir, "INSERT INTO price_history VALUES('DIAMOND', 1, 99999)");
        run(c, "wait 60");
        assertTrue(out(c, "console /esdiag market DIAMOND").contains("bid=$10.00 ask=$12.00 last=- mark=$11.00 smooth=$11.00"));
        // The test expects exactly one row after the 60-second wait, so the seeded row is gone,
        // and the smoothed $11.00 carries none of its value.
        assertEquals(1, db(dir, "SELECT COUNT(*) FROM price_history"));
    }

    @Test void refusals() throws Exception {
        // The config sets a $1.00 minimum price and allows one open order per player. Its lines
        // are indented to sit under market:.
        Console c = start(dir, "  minPriceDollars: 1.0\n  maxOpenOrdersPerPlayer: 1\n");
        run(c, "join Alice", "Alice give DIAMOND 3");
        // The five diamonds renamed Shiny carry custom data, so only Alice's 3 plain diamonds
        // count toward a sell.
        ItemStack named = new ItemStack(Material.DIAMOND, 5); ItemMeta m = named.getItemMeta(); m.displayName(Component.text("Shiny")); named.setItemMeta(m);
        Bukkit.getPlayerExact("Alice").getInventory().addItem(named);
        assertTrue(out(c, "Alice /market sell DIAMOND 1 0.50").contains("Price must be at least $1.00."));
        assertTrue(out(c, "Alice /market sell DIAMOND 4 2").contains("You need 4 DIAMOND without custom data"));
        // Alice's balance is $0 for both bids. The $3000 bid is refused for going over the $2000
        // order limit, and only the $2 bid gets the money message.
        assertTrue(out(c, "Alice /market buy DIAMOND 1 3000").contains("exceeds your credit limit"));
        assertTrue(out(c, "Alice /market buy DIAMOND 1 2").contains("Not enough money"));
        assertTrue(out(c, "Alice /market sell DIAMOND 3 2").contains("Order #1 placed"));
        // The named stack is still in the inventory, yet the expected count is 0, so Items.count
        // leaves it out.
        assertEquals(0, Items.count(Bukkit.getPlayerExact("Alice"), Material.DIAMOND));
        assertTrue(out(c, "Alice /market sell DIAMOND 1 2").contains("You already have 1 open orders."));
    }

    /**
     * The asks are Alice 2 at $11, then Carol 2 at $10, then Alice 2 at $10. Bob's buy of 5 takes
     * the $10 level oldest first (Carol, then Alice) and only 1 of Alice's $11. The fees are 2%:
     * $0.40 on $20 and $0.22 on $11.
     */
    @Test void priceTimePriorityPartialFillsAndNoSelfMatch() throws Exception {
        Console c = start(dir, null);
        run(c, "join Alice", "join Bob", "join Carol", "Alice give DIAMOND 4", "Carol give DIAMOND 2", "Bob give EMERALD 4", "Bob /bank deposit 4",
                "Alice /market sell DIAMOND 2 11", "Carol /market sell DIAMOND 2 10", "Alice /market sell DIAMOND 2 10");
        List<String> sold = c.line("Bob /market buy DIAMOND 5 12").stream().filter(s -> s.contains("Sold")).toList();
        assertEquals(List.of("[Carol] [ES] Sold 2 DIAMOND at $10.00: +$19.60 after a $0.40 fee.", "[Alice] [ES] Sold 2 DIAMOND at $10.00: +$19.60 after a $0.40 fee.",
                "[Alice] [ES] Sold 1 DIAMOND at $11.00: +$10.78 after a $0.22 fee."), sold);
        // Alice's $11 bid could match her own remaining $11 ask, but it does not, so both rest and
        // the book shows one buy and one sell at $11.
        assertFalse(out(c, "Alice /market buy DIAMOND 1 11").contains("Sold"));
        String q = out(c, "console /esdiag market DIAMOND");
        assertTrue(q.contains("bid=$11.00 ask=$11.00 last=$11.00") && q.contains("buys=1, sells=1"), q);
    }

    @Test void smoothingEmaVersusSma() throws Exception {
        String ema = smoothed("EMA"), sma = smoothed("SMA");
        assertTrue(ema.contains("smooth=$55.00"), ema);
        assertTrue(sma.contains("smooth=$46.67"), sma);
    }

    /** History 10, 20, 40, 80 dollars over window 3: SMA (20+40+80)/3; EMA alpha 0.5 seeded with 20: 30, then 55. */
    private String smoothed(String type) throws Exception {
        // Each smoothing type gets its own directory, so the two configs and databases stay apart.
        Path d = dir.resolve(type);
        Console c = start(d, "  pricing:\n    smoothing:\n      type: " + type + "\n      smaWindowBuckets: 3\n      emaWindowBuckets: 3\n");
        // Prices are in cents, so 1000 means $10.00, and the rows use buckets 1 to 4.
        long[] prices = {1000, 2000, 4000, 8000};
        for (int i = 0; i < prices.length; i++) db(d, "INSERT INTO price_history VALUES('GOLD_INGOT', " + (i + 1) + ", " + prices[i] + ")");
        return out(c, "console /esdiag market GOLD_INGOT");
    }

    /**
     * Writes config.yml only when a market section is given and wraps it under market:. With null,
     * no file is written.
     */
    private static Console start(Path d, String marketYaml) throws Exception {
        Path cfg = d.resolve("plugins/EmeraldStandard"); Files.createDirectories(cfg);
        if (marketYaml != null) Files.writeString(cfg.resolve("config.yml"), "market:\n" + marketYaml);
        return new Console(d);
    }

    private static void run(Console c, String... lines) { for (String l : lines) c.line(l); }

    private static String out(Console c, String line) { return String.join("\n", c.line(line)); }

    /**
     * Runs one SQL statement against market.db. A statement with no result set returns its update
     * count, and a query returns the first column of its first row.
     */
    private static long db(Path d, String sql) throws Exception {
        try (Connection k = DriverManager.getConnection("jdbc:sqlite:" + d.resolve("plugins/EmeraldStandard/market.db")); Statement st = k.createStatement()) {
            if (!st.execute(sql)) return st.getUpdateCount();
            try (ResultSet rs = st.getResultSet()) { rs.next(); return rs.getLong(1); }
        }
    }
}

/*
 * Covers the credit score: the /creditscore report and who may view other players, active days
 * counted per UTC date, wash-trading flags from repeated trades within one pair, the credit limit
 * on market orders and store purchases, and how score changes are scaled and bounded. The last
 * test builds its own CreditService from a one-key config and calls it directly; the others go
 * through player commands.
 */
package com.example.emeraldstandard.credit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class CreditTest {
    @TempDir Path dir;

    private static String run(Console c, String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) c.line(l).forEach(s -> sb.append(s).append('\n'));
        return sb.toString();
    }

    @Test
    void creditScoreShowsOwnAndOthersForOpsOnly() throws Exception {
        Console c = new Console(dir);
        run(c, "join Alice", "join Bob op");
        String own = run(c, "Alice /creditscore");
        assertTrue(own.contains("[Alice] [ES] Credit score of Alice: 500 (FAIR)"), own);
        assertTrue(own.contains("7-day trend: 0 | Active days: 1 | Maturity: x0.52"), own);
        // A score of 500 shows 50.0% toward GOOD at 600, while a score of 0 further below shows
        // 0.0% toward FAIR at 400.
        assertTrue(own.contains("Next tier: GOOD (600) | Progress: 50.0%"), own);
        assertTrue(run(c, "Alice /creditscore Bob").contains("[Alice] [ES] You don't have permission"));
        assertTrue(run(c, "Bob /creditscore Alice").contains("[Bob] [ES] Credit score of Alice: 500 (FAIR)"));
        assertTrue(run(c, "Bob /creditscore Nobody").contains("[Bob] [ES] Unknown player: Nobody"));
    }

    @Test
    void joinOnANewDayAddsAnActiveDay() throws Exception {
        Console c = new Console(dir);
        UUID alice = Bukkit.getOfflinePlayer("Alice").getUniqueId();
        // Yesterday's UTC date is inserted as an active day before Alice joins; credit.db already
        // exists because constructing the Console enables the plugin.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/EmeraldStandard/credit.db"));
             PreparedStatement ps = db.prepareStatement("INSERT INTO credit_days(uuid, day) VALUES(?,?)")) {
            ps.setString(1, alice.toString()); ps.setString(2, LocalDate.now(ZoneOffset.UTC).minusDays(1).toString()); ps.executeUpdate();
        }
        // Joining adds today's date, which gives 2; a rejoin on the same day adds nothing.
        assertTrue(run(c, "join Alice", "Alice /creditscore").contains("Active days: 2"));
        assertTrue(run(c, "quit Alice", "join Alice", "Alice /creditscore").contains("Active days: 2"));
    }

    @Test
    void washTradingFlagsBothAndIsShownByEsdiag() throws Exception {
        Console c = new Console(dir);
        run(c, "join Alice", "join Bob", "Alice give DIAMOND 6", "Bob hold EMERALD 4", "Bob /bank deposit 4");
        // Five sell/buy pairs between the same two players at $10 raise Alice to 505 and flag both
        // with pairTrades=5; Bob's funds are the $100 from his four deposited emeralds.
        for (int i = 0; i < 5; i++) run(c, "Alice /market sell DIAMOND 1 10", "Bob /market buy DIAMOND 1 10");
        String diag = run(c, "console /esdiag credit Alice");
        assertTrue(diag.contains("score=505") && diag.contains("Flags=[WASH_TRADING]") && diag.contains("Metrics={pairTrades=5}"), diag);
        assertTrue(run(c, "console /esdiag credit Bob").contains("Flags=[WASH_TRADING]"));
        // Flagged: trades no longer raise the score, and orders are capped at the flagged limit.
        run(c, "Alice /market sell DIAMOND 1 10", "Bob /market buy DIAMOND 1 10");
        assertTrue(run(c, "console /esdiag credit Alice").contains("score=505"));
        // While flagged, a further trade leaves the score at 505, and Bob's limit drops to $100
        // even though his tier is still FAIR.
        assertTrue(run(c, "Bob /market buy DIAMOND 1 150").contains("Order of $150.00 exceeds your credit limit of $100.00 (FAIR)."));
    }

    @Test
    void creditLimitRefusesMarketOrderAndStorePurchase() throws Exception {
        Console c = new Console(dir);
        run(c, "join Alice", "join Bob");
        // The unflagged FAIR limit is $2000, so one cent over is refused; Alice's held diamond,
        // listed through store slot 48 at $2500, is refused to Bob in the same way.
        assertTrue(run(c, "Alice /market buy DIAMOND 1 2000.01").contains("[Alice] [ES] Order of $2000.01 exceeds your credit limit of $2000.00 (FAIR)."));
        run(c, "Alice hold DIAMOND 1", "Alice /store", "Alice click 48", "Alice say 2500");
        assertTrue(run(c, "Bob /store", "Bob click 0").contains("[Bob] [ES] Order of $2500.00 exceeds your credit limit of $2000.00 (FAIR)."));
    }

    @Test
    void positiveDeltasScaleWithMaturityNegativesApplyInFullWithinBounds() throws Exception {
        Console c = new Console(dir);
        YamlConfiguration cfg = new YamlConfiguration();
        // Full maturity after 2 active days makes the multiplier x0.50 with no active days and
        // x0.75 with one.
        cfg.set("credit.maturity.fullAfterActiveDays", 2);
        CreditService credit = new CreditService(c.plugin(), cfg);
        credit.init();
        UUID u = UUID.randomUUID();
        credit.adjustScore(u, 10, "test", null);                    // 0 active days: x0.50
        credit.adjustScore(u, 1, "test", null);                     // rounded, never below 1
        // 10 x 0.5 gives 5 and 1 x 0.5 gives 1, so 500 + 6 = 506.
        assertEquals(506, credit.summary(u).score());
        credit.recordActivity(u);                                   // 1 of 2 days: x0.75
        credit.adjustScore(u, 100, "test", null);
        // 100 x 0.75 = 75 on top of 506.
        assertEquals(581, credit.summary(u).score());
        credit.adjustScore(u, -81, "test", null);
        credit.setFlag(u, "WASH_TRADING", System.currentTimeMillis() + 60000, Map.of("pairTrades", 5L));
        credit.adjustScore(u, 50, "test", null);
        // After -81 is applied in full (581 to 500), the +50 made under an active wash-trading
        // flag adds nothing, so the summary still reads 500 FAIR.
        assertEquals(new CreditService.Summary(500, "FAIR", 0, 1, 0.75, "GOOD (600)", 50.0), credit.summary(u));
        // Setting the flag with an expiry already in the past removes it from the active flags.
        credit.setFlag(u, "WASH_TRADING", System.currentTimeMillis() - 1, Map.of());
        assertTrue(credit.flags(u).activeFlags().isEmpty());
        credit.adjustScore(u, -9999, "test", null);
        // The score stays within 0 to 1200: -9999 stops at 0 (POOR, trend -500), and +5000, scaled
        // to 3750, stops at 1200 (EXCELLENT, MAX, trend 700).
        assertEquals(new CreditService.Summary(0, "POOR", -500, 1, 0.75, "FAIR (400)", 0.0), credit.summary(u));
        credit.adjustScore(u, 5000, "test", null);
        assertEquals(new CreditService.Summary(1200, "EXCELLENT", 700, 1, 0.75, "MAX", 100.0), credit.summary(u));
        credit.close();
    }
}

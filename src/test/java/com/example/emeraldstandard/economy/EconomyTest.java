/*
 * Tests the bank at the default rate of $25 per emerald: deposits, withdrawals, banknotes,
 * refusals, interest and a market-driven dynamic rate. Each Console starts on the same temporary
 * folder after an optional economy section is written to config.yml. passTime moves interest
 * clocks back in economy.db so that periods elapse without waiting.
 */
package com.example.emeraldstandard.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.emeraldstandard.util.Items;

import standin.Console;

class EconomyTest {
    @TempDir Path dir;

    private Console console(String yaml) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/EmeraldStandard"));
        // The yaml argument must be indented under the economy key it is appended to; null writes
        // no config file.
        if (yaml != null) Files.writeString(data.resolve("config.yml"), "economy:\n" + yaml);
        return new Console(dir);
    }

    private static void has(List<String> out, String text) { assertTrue(out.stream().anyMatch(s -> s.contains(text)), () -> "missing '" + text + "' in " + out); }

    @Test void balanceAndBankMoves() throws Exception {
        Console c = console(null);
        c.line("join Alice"); c.line("Alice give EMERALD 10");
        has(c.line("Alice /balance"), "[Alice] [ES] Balance: $0.00");
        // Depositing 4 emeralds at $25 gives $100; 'all' then deposits the remaining 6 for $250,
        // and withdrawing 3 leaves $175 with 3 emeralds held.
        has(c.line("Alice /bank deposit 4"), "Balance: $100.00");
        has(c.line("Alice /bank deposit all"), "Balance: $250.00");
        has(c.line("Alice /bank withdraw 3"), "Balance: $175.00");
        assertEquals(3, Items.count(Bukkit.getPlayerExact("Alice"), Material.EMERALD));
        // A $12.50 note is moved from the balance into a Banknote item, and cashing it restores
        // $175.
        has(c.line("Alice /bank note 12.50"), "Balance: $162.50");
        has(c.line("Alice inv"), "Banknote $12.50");
        has(c.line("Alice /bank cash"), "Balance: $175.00");
        has(c.line("Alice /bank"), "Balance: $175.00 | Emerald rate: $25.00");
    }

    @Test void refusalsMoveNothing() throws Exception {
        Console c = console("  allowWithdrawEmeralds: false\n");
        c.line("join Alice"); c.line("Alice give EMERALD 1");
        // Each refused request leaves both balance and emeralds unchanged, so only the single
        // 1-emerald deposit counts: $25 and 0 emeralds at the end.
        has(c.line("Alice /bank deposit 2"), "You don't have 2 emeralds.");
        has(c.line("Alice /bank deposit x"), "positive number");
        has(c.line("Alice /bank deposit 1"), "Balance: $25.00");
        has(c.line("Alice /bank withdraw 1"), "Withdrawing emeralds is disabled.");
        has(c.line("Alice /bank note 30"), "Not enough balance");
        has(c.line("Alice /bank note 1.234"), "Enter a dollar amount");
        has(c.line("Alice /bank cash"), "You hold no banknotes.");
        has(c.line("Alice /balance"), "Balance: $25.00");
        assertEquals(0, Items.count(Bukkit.getPlayerExact("Alice"), Material.EMERALD));
    }

    /** Moves every running interest clock back (stopped clocks, at 0, stay). */
    private void passTime(long ms) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/EmeraldStandard/economy.db"))) {
            db.createStatement().executeUpdate("UPDATE accounts SET last_interest_at = last_interest_at - " + ms + " WHERE last_interest_at > 0");
        }
    }

    /** 36500% APY compounded daily is 100% a day; only above $30, on at most $50; nothing while it was off. */
    @Test void interestPerWholePeriodWithinCaps() throws Exception {
        Console c = console(null);
        // Carol deposits $50 while interest is off, and the server stops before two days are
        // passed, so the restart shows that time with interest off earns nothing.
        c.line("join Carol"); c.line("Carol give EMERALD 2"); c.line("Carol /bank deposit 2"); c.line("stop");
        // The extra 5 seconds makes sure two whole daily periods have elapsed rather than slightly
        // fewer.
        passTime(2 * 86400000L + 5000);
        c = console("  interest:\n    enabled: true\n    apyPercent: 36500.0\n    compoundPeriodSeconds: 86400\n    minBalanceDollars: 30.0\n    maxBalanceDollars: 50.0\n");
        c.line("join Alice"); c.line("join Bob"); c.line("join Carol"); c.line("Alice give EMERALD 4"); c.line("Bob give EMERALD 1");
        c.line("Alice /bank deposit 4"); c.line("Bob /bank deposit 1");
        has(c.line("Carol /balance"), "Balance: $50.00"); // the time interest was off earns nothing
        passTime(2 * 86400000L + 5000);
        has(c.line("Alice /balance"), "Balance: $250.00"); // 100 + 50 * (2^2 - 1)
        has(c.line("Alice /balance"), "Balance: $250.00"); // the clock moved on by the two periods
        // Bob's $25 is below the $30 minimum and earns nothing; Carol's $50 sits at the cap and
        // doubles twice, 50 x 4 = $200.
        has(c.line("Bob /balance"), "Balance: $25.00");
        has(c.line("Carol /balance"), "Balance: $200.00");
    }

    @Test void dynamicRateFollowsMarketWithinBounds() throws Exception {
        // Rates are bounded to $5-$20 and refreshed every second, so each 'wait 2' lets the price
        // of a trade move the rate.
        Console c = console("  dynamicRate:\n    enabled: true\n    useForBankConversion: true\n    updateEverySeconds: 1\n    minDollars: 5.0\n    maxDollars: 20.0\n");
        c.line("join Alice"); c.line("join Bob"); c.line("join Admin op");
        c.line("Alice give EMERALD 3"); c.line("Bob give EMERALD 2"); c.line("Bob /bank deposit 2");
        has(c.line("Admin /esdiag status"), "Emerald rate now=$25.00 (bank conversion provider=true)");
        c.line("Alice /market sell EMERALD 1 30"); c.line("Bob /market buy EMERALD 1 30"); c.line("wait 2");
        // A trade at $30 is clamped down to the $20 maximum.
        has(c.line("Admin /esdiag status"), "Emerald rate now=$20.00");
        has(c.line("Alice /bank deposit 1"), "Balance: $49.40"); // $29.40 from the sale (2% fee) + one emerald at $20
        c.line("Alice /market sell EMERALD 1 1"); c.line("Bob /market buy EMERALD 1 1"); c.line("wait 2");
        // A trade at $1 is clamped up to the $5 minimum.
        has(c.line("Alice /bank"), "Emerald rate: $5.00");
    }
}

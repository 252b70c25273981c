/*
 * Checks the treasury report in its two modes, the internal ledger and a player account. It also
 * tests the minting cap, the disabled switch and fee rounding. Each test writes config.yml before
 * the Console is created. LOW_SCORE enables loans and lets an unsecured loan pass at any credit
 * score. has passes when any output line contains the text.
 */
package com.example.emeraldstandard.treasury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.fees.FeePolicy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

class TreasuryTest {
    @TempDir Path dir;
    static final String LOW_SCORE = "loans:\n  enabled: true\n  unsecured:\n    minCreditScore: 0\n";

    private Console console(String yaml) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("plugins/EmeraldStandard")).resolve("config.yml"), yaml);
        return new Console(dir);
    }
    private static void has(List<String> out, String text) { assertTrue(out.stream().anyMatch(s -> s.contains(text)), () -> "missing '" + text + "' in " + out); }

    @Test void infoFromInternalLedger() throws Exception {
        Console c = console(LOW_SCORE);
        c.line("join Op op"); c.line("join Alice"); c.line("join Bob");
        has(c.line("Alice /treasury"), "[Alice] [ES] You don't have permission.");
        c.line("Alice /loan apply unsecured 100 14");        // empty treasury: mints $100, pays it out
        c.line("Alice /loan apply securedcash 50 14 100");   // $100 held, $50 paid out
        c.line("Bob give DIAMOND"); c.line("Bob /market sell DIAMOND 1 10");
        c.line("Alice /market buy DIAMOND 1 10");            // 2% fee: $0.20
        List<String> out = c.line("Op /treasury info");
        has(out, "Mode: INTERNAL_LEDGER");
        // The balance is the $50 kept from the secured loan plus the $0.20 fee. The reserve is 20%
        // of that, $10.04, and the remaining $40.16 is spendable.
        has(out, "Balance: $50.20 | Reserve: $10.04 | Spendable: $40.16");
        has(out, "7d Income - Fees: $0.20, Taxes: $0.00, Loan interest: $0.00");
        has(out, "7d Minted: $100.00 | Mint outstanding: $100.00");
    }

    @Test void infoFromPlayerAccount() throws Exception {
        UUID bank = UUID.nameUUIDFromBytes("OfflinePlayer:Bank".getBytes(StandardCharsets.UTF_8));
        // Bank's offline-mode UUID is set as the treasury account.
        Console c = console(LOW_SCORE + "economy:\n  treasuryAccount: \"" + bank + "\"\n");
        c.line("join Op op"); c.line("join Bank"); c.line("join Alice");
        c.line("Bank give EMERALD 4"); c.line("Bank /bank deposit 4");
        List<String> out = c.line("Op /treasury");
        has(out, "Mode: PLAYER_ACCOUNT (" + bank + ")");
        // Four emeralds make $100, and 20% of it, $20, is held in reserve.
        has(out, "Balance: $100.00 | Reserve: $20.00 | Spendable: $80.00");
        has(c.line("Alice /loan apply unsecured 50 14"), "Loan approved");
        // The loan is paid from Bank's $100, leaving $50, and nothing is minted.
        has(c.line("Bank /balance"), "$50.00");
        has(c.line("Op /treasury"), "7d Minted: $0.00");
    }

    @Test void disabled() throws Exception {
        Console c = console("treasury:\n  enabled: false\n");
        c.line("join Op op");
        has(c.line("Op /treasury"), "Treasury is disabled in config.");
        has(c.line("Op /loan info"), "Loans are disabled");
        // When the treasury is disabled, its database file is never created.
        assertFalse(Files.exists(dir.resolve("plugins/EmeraldStandard/treasury.db")));
    }

    @Test void mintingStopsAtItsCap() throws Exception {
        // Outstanding mint is capped at $50. $100 is refused, $50 fits exactly, and a further $25
        // would bring it to $75.
        Console c = console(LOW_SCORE + "treasury:\n  minting:\n    maxOutstandingDollars: 50.0\n");
        c.line("join Alice");
        has(c.line("Alice /loan apply unsecured 100 14"), "Treasury lacks liquid funds.");
        has(c.line("Alice /loan apply unsecured 50 14"), "Loan approved");
        has(c.line("Alice /loan apply unsecured 25 14"), "Treasury lacks liquid funds.");
    }

    @Test void feesArePercentsRoundedToTheCent() {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("fees.market.percent", 2.0); cfg.set("fees.store.taxPercent", 5.0);
        FeePolicy f = new FeePolicy(cfg);
        // 2% of $12.50 is exactly 25 cents. 5% of 10 cents is 0.5 and rounds up to 1, while 5% of
        // 9 cents is 0.45 and rounds down to 0, so halves round up.
        assertEquals(25, f.marketFeeCents(1250));
        assertEquals(1, f.storeTaxCents(10));
        assertEquals(0, f.storeTaxCents(9));
    }
}

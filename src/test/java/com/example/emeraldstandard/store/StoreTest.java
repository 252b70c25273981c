/*
 * Tests the player store: listing the held stack through the menu and a chat price, then buying,
 * removing, paging and the refusals. start writes an optional config.yml, creates the Console and
 * joins Alice and Bob, so every test has those two online. sell runs the whole listing sequence in
 * one call, and run collects all of the output. Money comes from emeralds deposited at $25 each,
 * and the 5% store tax goes to the treasury or to a configured treasury account.
 */
package com.example.emeraldstandard.store;

import static org.junit.jupiter.api.Assertions.*;

import com.example.emeraldstandard.util.Items;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class StoreTest {
    @TempDir Path dir;

    private Console start(String config) throws Exception {
        if (config != null) {
            Path d = Files.createDirectories(dir.resolve("plugins/EmeraldStandard"));
            Files.writeString(d.resolve("config.yml"), config);
        }
        Console c = new Console(dir);
        run(c, "join Alice", "join Bob");
        return c;
    }

    private static String run(Console c, String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) c.line(l).forEach(s -> sb.append(s).append('\n'));
        return sb.toString();
    }

    /** Holds the stack, opens /store, clicks "Sell Held Item" and types the price. */
    private static String sell(Console c, String who, String material, String price) {
        return run(c, who + " hold " + material, who + " /store", who + " click 48", who + " say " + price);
    }

    @Test
    void listShowsTheHeldStackInTheStore() throws Exception {
        Console c = start(null);
        assertTrue(sell(c, "Alice", "DIAMOND 4", "10").contains("Listed 4x DIAMOND for $10.00"));
        // Listing takes the whole stack out of the main hand.
        assertTrue(Bukkit.getPlayerExact("Alice").getInventory().getItemInMainHand().getType().isAir());
        String menu = run(c, "Bob /store", "Bob inv");
        assertTrue(menu.contains("Price: $10.00") && menu.contains("Seller: Alice") && menu.contains("Click to buy"), menu);
    }

    @Test
    void buyPaysSellerLessTaxToTreasuryAndGivesItem() throws Exception {
        Console c = start(null);
        sell(c, "Alice", "DIAMOND 4", "10");
        run(c, "Bob hold EMERALD 1", "Bob /bank deposit 1", "Bob /store");
        String out = run(c, "Bob click 0");
        assertTrue(out.contains("Bought 4x DIAMOND for $10.00") && out.contains("[Alice] [ES] Sold 4x DIAMOND to Bob"), out);
        assertEquals(4, Items.count(Bukkit.getPlayerExact("Bob"), Material.DIAMOND));
        assertTrue(run(c, "Bob /balance").contains("$15.00"));
        assertTrue(run(c, "Alice /balance").contains("$9.50"));
        assertTrue(run(c, "console /treasury").contains("Taxes: $0.50"));
        // The sold listing is gone from the store.
        assertFalse(run(c, "Bob /store", "Bob inv").contains("Click to buy"));
    }

    @Test
    void removeFromMyListingsGivesTheItemBack() throws Exception {
        Console c = start(null);
        sell(c, "Alice", "DIAMOND 4", "10");
        // Slot 50 opens the player's own listings, where clicking a listing removes it.
        assertTrue(run(c, "Alice /store", "Alice click 50", "Alice inv").contains("Click to remove"));
        assertTrue(run(c, "Alice click 0").contains("Removed your listing of 4x DIAMOND"));
        assertEquals(4, Items.count(Bukkit.getPlayerExact("Alice"), Material.DIAMOND));
        assertFalse(run(c, "Alice inv").contains("Click to remove"));
    }

    @Test
    void pagesHold45ListingsEach() throws Exception {
        // maxListingsPerPlayer is raised to 50 so that Alice can hold 46 listings priced $1 to
        // $46.
        Console c = start("store:\n  maxListingsPerPlayer: 50\n");
        for (int i = 1; i <= 46; i++) sell(c, "Alice", "STONE", String.valueOf(i));
        String page1 = run(c, "Bob /store", "Bob inv");
        // Page 1 shows the first 45, $1 through $45. The 46th sits alone on page 2, reached
        // through the Next Page button at slot 53.
        assertTrue(page1.contains("Price: $45.00") && !page1.contains("Price: $46.00") && page1.contains("Next Page"), page1);
        String page2 = run(c, "Bob click 53", "Bob inv");
        assertTrue(page2.contains("Price: $46.00") && !page2.contains("Price: $1.00") && page2.contains("Previous Page"), page2);
    }

    @Test
    void refusals() throws Exception {
        // Allows one listing per player and blocks illegal items such as BEDROCK.
        Console c = start("store:\n  maxListingsPerPlayer: 1\n  blockIllegalItems: true\n");
        // Nothing is held yet, so the prompt is refused.
        assertTrue(run(c, "Alice /store", "Alice click 48", "Alice say 10").contains("Hold the item to sell"));
        assertTrue(sell(c, "Alice", "BEDROCK", "10").contains("can't be sold"));
        assertTrue(sell(c, "Alice", "DIAMOND", "abc").contains("Invalid price"));
        assertTrue(run(c, "Alice click 48", "Alice say 0").contains("Invalid price"));
        // The diamond from the refused attempts is still in hand, so this listing needs no new
        // hold.
        assertTrue(run(c, "Alice click 48", "Alice say 10").contains("Listed 1x DIAMOND"));
        // The one-listing limit refuses a second listing, and the iron stays in the inventory, as
        // the last assertion checks.
        assertTrue(sell(c, "Alice", "IRON_INGOT", "5").contains("You already have 1 listings"));
        assertTrue(run(c, "Alice /store", "Alice click 0").contains("You can't buy your own listing"));
        // Bob has no money, so he can't buy Alice's $10 diamond.
        assertTrue(run(c, "Bob /store", "Bob click 0").contains("Not enough money"));
        sell(c, "Bob", "GOLD_INGOT", "2500");
        // Bob's $2500 gold sits in slot 1 after Alice's diamond. Alice is refused by the credit
        // limit rather than for lack of money.
        assertTrue(run(c, "Alice /store", "Alice click 1").contains("credit limit"));
        assertEquals(1, Items.count(Bukkit.getPlayerExact("Alice"), Material.IRON_INGOT));
    }

    @Test
    void disabledStoreRefusesListing() throws Exception {
        // With the store disabled, nothing is listed and the diamond stays with Alice.
        Console c = start("store:\n  enabled: false\n");
        assertTrue(sell(c, "Alice", "DIAMOND", "10").contains("The store is disabled"));
        assertEquals(1, Items.count(Bukkit.getPlayerExact("Alice"), Material.DIAMOND));
    }

    @Test
    void taxGoesToTheTreasuryAccountWithoutTreasuryAccounting() throws Exception {
        // Builds Carol's offline-mode UUID from her name, so the configured account is hers once
        // she joins.
        UUID carol = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes(StandardCharsets.UTF_8));
        // The treasury is switched off, yet the tax still reaches the treasury account.
        Console c = start("treasury:\n  enabled: false\neconomy:\n  treasuryAccount: \"" + carol + "\"\n");
        sell(c, "Alice", "DIAMOND", "10");
        run(c, "Bob hold EMERALD 1", "Bob /bank deposit 1", "Bob /store", "Bob click 0", "join Carol");
        assertTrue(run(c, "Carol /balance").contains("$0.50"));
        assertTrue(run(c, "Alice /balance").contains("$9.50"));
    }
}

/*
 * Drives the market menus through scripted Console lines and checks the rendered inventory text,
 * and also calls tab completion and the Category filters directly. Each test builds a fresh
 * Console over its own temp directory, so players, balances and order numbers start over in every
 * test. The scripts depend on order: players join before acting, emeralds are deposited at $25
 * each before any buying, and a menu click only means something once the menu it belongs to is
 * open. MarketStatsTest imports the shared out helper.
 */
package com.example.emeraldstandard.market;

import static org.junit.jupiter.api.Assertions.*;

import com.example.emeraldstandard.market.gui.Category;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.util.Items;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class MarketGuiTest {
    @TempDir Path dir;

    /**
     * Walks the buy path from the main menu through the ORES category, the item list, the item
     * view and the chat prompt, then on to the order book. Bob's ask of 3 at $2.50 is the only
     * order, so it sets both the listed Ask and the fill price.
     */
    @Test void categoriesMaterialPromptAndBookButton() throws Exception {
        Console c = new Console(dir);
        out(c, "join Alice", "join Bob", "Alice give EMERALD 1", "Alice /bank deposit 1", "Bob give DIAMOND 3", "Bob /market sell DIAMOND 3 2.50");
        String menu = out(c, "Alice /market", "Alice inv");
        // Slot 11 is the ORES category, and the balance is the one deposited emerald at $25.00.
        assertTrue(menu.contains("menu 11: 1 DIAMOND \"ORES\"") && menu.contains("\"Balance\" [$25.00]"), menu);
        String list = out(c, "Alice click 11", "Alice inv");
        // The list holds only ORES items, so WHEAT must not appear.
        assertTrue(list.contains("DIAMOND \"DIAMOND\" [Bid: - | Ask: $2.50 | Last: - | Click to trade]") && !list.contains("WHEAT"), list);
        // The slot is read from the menu line: splitting "menu 11: 1 DIAMOND ..." on spaces or
        // colons gives menu, 11, and so on, so index 1 holds the slot number.
        String slot = list.lines().filter(l -> l.contains("\"DIAMOND\"")).findFirst().orElseThrow().split("[ :]")[1];
        // Clicking the item and then slot 10 arms a chat prompt, which reads the next message as a
        // quantity and a price.
        out(c, "Alice click " + slot, "Alice click 10");
        // Each bad reply is refused and reopens the Market: DIAMOND menu: an empty one, a
        // non-numeric price, and a zero quantity. Slot 10 is then clicked again to re-arm the
        // prompt before the next try.
        for (String bad : List.of("", "2 abc", "0 1")) {
            String o = out(c, "Alice say " + bad, "Alice inv");
            assertTrue(o.contains("[Alice] [ES] Enter a positive quantity and a price, e.g. 16 2.50.") && o.contains("menu \"Market: DIAMOND\""), o);
            out(c, "Alice click 10");
        }
        // A $3 limit reserves 2 x $3 = $6. The fill at the ask costs 2 x $2.50 = $5.00, so $1.00
        // comes back.
        assertTrue(out(c, "Alice say 2 3").contains("[Alice] [ES] Bought 2 DIAMOND at $2.50 for $5.00 (refunded $1.00)."));
        assertEquals(2, Items.count(Bukkit.getPlayerExact("Alice"), Material.DIAMOND));
        // Slot 14 of the item view opens that item's order book.
        assertTrue(out(c, "Alice click 14", "Alice inv").contains("menu \"Order Book: DIAMOND\""));
    }

    /**
     * Order numbers follow placement: Bob's asks are #1 at $4 and #2 at $3, and Alice's bids are
     * #3 at $1 and #4 at $2. The book sorts asks upward from slot 0, bids downward from slot 18,
     * and lists the viewer's own orders from slot 36.
     */
    @Test void orderBookSidesBadgeAndCancel() throws Exception {
        Console c = new Console(dir);
        out(c, "join Alice", "join Bob", "Alice give EMERALD 1", "Alice /bank deposit 1", "Bob give DIAMOND 5",
                "Bob /market sell DIAMOND 2 4", "Bob /market sell DIAMOND 3 3", "Alice /market buy DIAMOND 2 1", "Alice /market buy DIAMOND 1 2");
        String book = out(c, "Alice /market book DIAMOND", "Alice inv");
        for (String s : List.of("menu 0: 1 RED_CONCRETE \"Ask $3.00\" [Quantity: 3", "menu 1: 1 RED_CONCRETE \"Ask $4.00\" [Quantity: 2",
                "menu 18: 1 LIME_CONCRETE \"Bid $2.00\" [Quantity: 1", "menu 19: 1 LIME_CONCRETE \"Bid $1.00\" [Quantity: 2",
                "menu 36: 1 DIAMOND \"Your BUY #3 $1.00\"", "\"Your Credit\" [Tier: FAIR | Score: 500 | Order limit: $2000.00]"))
            assertTrue(book.contains(s), s + "\n" + book);
        // Clicking one of your own orders cancels it. The $1.00 bid then leaves the book and #4
        // moves up into slot 36.
        String cancel = out(c, "Alice click 36", "Alice inv");
        assertTrue(cancel.contains("[Alice] [ES] Order #3 cancelled") && !cancel.contains("Bid $1.00") && cancel.contains("menu 36: 1 DIAMOND \"Your BUY #4"), cancel);
        // Alice has no trading history and gets tier FAIR, score 500 and a $2000.00 limit, both in
        // the menu badge and in the /market limits text.
        assertTrue(out(c, "Alice /market limits").contains("[Alice] [ES] Credit tier: FAIR (score 500), order limit: $2000.00"));
        assertTrue(out(c, "Alice /market orders").contains("[Alice] [ES] #4 BUY 1 DIAMOND @ $2.00"));
    }

    /**
     * Slot 10 opens the ALL category and slot 53 turns to page 2, which shows a Previous Page
     * button.
     */
    @Test void pagingTabCompletionAndRefusals() throws Exception {
        Console c = new Console(dir);
        String page2 = out(c, "join Alice", "Alice /market", "Alice click 10", "Alice click 53", "Alice inv");
        assertTrue(page2.contains("menu \"Market: ALL (2/") && page2.contains("\"Previous Page\""), page2);
        assertTrue(out(c, "Alice /market book NOPE").contains("[Alice] [ES] Unknown material: NOPE"));
        assertTrue(out(c, "Alice /market buy DIAMOND x 2").contains("Quantity must be a positive whole number"));
        assertTrue(out(c, "Alice /market frobnicate").contains("Usage: /market"));
        // The test expects these completions to work while every dependency is null.
        MarketCommand cmd = new MarketCommand(null, null, null, null, null, null);
        // Subcommands are matched by prefix and come back in the order buy, then book.
        assertEquals(List.of("buy", "book"), cmd.onTabComplete(null, null, "market", new String[]{"b"}));
        // Material names match regardless of case and are returned in upper case.
        List<String> dia = cmd.onTabComplete(null, null, "market", new String[]{"sell", "diamond_"});
        assertTrue(dia.contains("DIAMOND_SWORD") && dia.stream().allMatch(s -> s.startsWith("DIAMOND_")), dia.toString());
        // BEDROCK is not offered, which matches its absence from Category.ALL in the next test.
        assertEquals(List.of(), cmd.onTabComplete(null, null, "market", new String[]{"book", "BEDR"}));
    }

    /**
     * Categories sort materials by name pattern. ALL leaves out AIR, BEDROCK and FILLED_MAP but
     * keeps ordinary items such as PAPER.
     */
    @Test void categoriesFilterByNamePattern() {
        assertTrue(Category.ORES.filter.test(Material.IRON_INGOT) && Category.FARMING.filter.test(Material.WHEAT_SEEDS)
                && Category.BLOCKS.filter.test(Material.SPRUCE_LOG) && Category.COMBAT.filter.test(Material.DIAMOND_SWORD));
        assertFalse(Category.ORES.filter.test(Material.WHEAT) || Category.ALL.filter.test(Material.AIR));
        assertTrue(Category.ALL.materials().contains(Material.PAPER));
        assertFalse(Category.ALL.materials().contains(Material.BEDROCK) || Category.ALL.materials().contains(Material.FILLED_MAP));
    }

    /**
     * Runs each line in order and joins all of the output, one message per line with a trailing
     * newline, so callers can search across a whole script.
     */
    static String out(Console c, String... lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) c.line(l).forEach(s -> b.append(s).append('\n'));
        return b.toString();
    }
}

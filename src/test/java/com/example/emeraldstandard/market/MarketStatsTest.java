/*
 * Checks the market statistics menu and the chart map it hands out, using price_history rows
 * written straight into market.db. The tests open the menu with /marketstats or /market stats and
 * click its toggles. They then render the map item and inspect both the written image and any
 * legend text lines. The legend toggle is kept per player, as Bob's part of the first test shows.
 */
package com.example.emeraldstandard.market;

import static com.example.emeraldstandard.market.MarketGuiTest.out;
import static org.junit.jupiter.api.Assertions.*;

import com.example.emeraldstandard.market.stats.MarketStatsCommand;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class MarketStatsTest {
    @TempDir Path dir;

    @Test void statsMenuTogglesAndChartMap() throws Exception {
        Console c = new Console(dir);
        try (Connection k = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/EmeraldStandard/market.db"))) {
            // Three buckets at 100, 300 and 200 cents give low $1.00, high $3.00 and last $2.00.
            k.createStatement().executeUpdate("INSERT INTO price_history VALUES('DIAMOND', 1, 100), ('DIAMOND', 2, 300), ('DIAMOND', 3, 200)");
        }
        String menu = out(c, "join Alice", "join Bob", "Alice /marketstats DIAMOND", "Alice inv");
        // With no orders, bid, ask, last and mark show a dash, while the smoothed value still
        // comes from history. Alice has deposited nothing, so her balance is $0.00.
        for (String s : List.of("menu \"Stats: DIAMOND\"", "\"History\" [Low: $1.00 | High: $3.00 | Points: 3]", "\"Emerald Rate\" [$25.00 per emerald]",
                "\"Balance\" [$0.00]", "\"Axes: ON\"", "\"Legend: ON\"", "[Bid: - | Ask: - | Last: - | Mark: - | Smoothed: $"))
            assertTrue(menu.contains(s), s + "\n" + menu);
        // Slot 15 toggles the legend and slot 16 hands out the chart map.
        assertTrue(out(c, "Alice click 15", "Alice inv").contains("\"Legend: OFF\""));
        assertTrue(out(c, "Alice click 16").contains("[Alice] [ES] Chart map for DIAMOND added to your inventory."));
        String map = out(c, "Alice map");
        // With the legend off, the render writes no text lines.
        assertFalse(map.contains("text "), map);
        // The image path is whatever follows " written to " on the map line.
        BufferedImage img = ImageIO.read(new File(map.lines().filter(l -> l.startsWith("map ")).findFirst().orElseThrow().split(" written to ")[1].trim()));
        // Oldest point (low) at the left bottom, the high in the middle at the top; axes on the left and bottom edges.
        assertEquals(java.awt.Color.GREEN.getRGB(), img.getRGB(8, 119));
        assertEquals(java.awt.Color.GREEN.getRGB(), img.getRGB(65, 6));
        assertEquals(java.awt.Color.BLACK.getRGB(), img.getRGB(6, 60));
        assertEquals(java.awt.Color.BLACK.getRGB(), img.getRGB(60, 121));
        // Bob never touched the toggle, so his legend is still ON and his map carries the text.
        String bob = out(c, "Bob /market stats DIAMOND", "Bob click 16", "Bob inv", "Bob map");
        assertTrue(bob.contains("\"Legend: ON\"") && bob.contains("1 FILLED_MAP \"Chart: DIAMOND\""), bob);
        for (String s : List.of("text 2,2: DIAMOND", "low $1.00", "high $3.00", "last $2.00")) assertTrue(bob.contains(s), s + "\n" + bob);
    }

    @Test void chooseItemDefaultAndRefusals() throws Exception {
        Console c = new Console(dir);
        // Without a material, the menu opens on EMERALD.
        assertTrue(out(c, "join Alice", "Alice /market stats", "Alice inv").contains("menu \"Stats: EMERALD\""));
        // Slot 22 asks for a material in chat. An unknown name is refused and the same menu comes
        // back, while a valid lower-case name is accepted in upper case.
        String bad = out(c, "Alice click 22", "Alice say NOPE", "Alice inv");
        assertTrue(bad.contains("[Alice] [ES] Unknown material: NOPE") && bad.contains("menu \"Stats: EMERALD\""), bad);
        assertTrue(out(c, "Alice click 22", "Alice say gold_ingot", "Alice inv").contains("menu \"Stats: GOLD_INGOT\""));
        assertTrue(out(c, "Alice /marketstats NOPE").contains("[Alice] [ES] Unknown material: NOPE"));
        List<String> gold = new MarketStatsCommand(null).onTabComplete(null, null, "marketstats", new String[]{"gold_"});
        assertTrue(gold.contains("GOLD_INGOT") && gold.stream().allMatch(s -> s.startsWith("GOLD_")), gold.toString());
    }
}

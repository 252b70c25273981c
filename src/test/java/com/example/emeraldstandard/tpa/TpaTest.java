/*
 * Runs one script through /tpa, /tpaccept and /tpdeny. It covers refusals for yourself and for
 * offline targets, an accepted request that moves Alice to Bob's position, a denial, and a request
 * that lapses after 60 seconds. The where line checks each result, and tab completion is called
 * directly on the registered tpa command.
 */
package com.example.emeraldstandard.tpa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class TpaTest {
    @Test
    void requestAcceptDenyExpire(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.line("join Alice");
        c.line("join Bob");
        c.line("join Bert");
        // Bob is moved away so that an accepted teleport shows in Alice's position.
        c.line("Bob at 100 64 -30");
        assertTrue(c.line("Alice /tpa Alice").contains("[Alice] [ES] You can't teleport to yourself."));
        assertTrue(c.line("Alice /tpa Carol").contains("[Alice] [ES] Player not online: Carol"));

        List<String> out = c.line("Alice /tpa Bob");
        assertTrue(out.contains("[Bob] [ES] Alice wants to teleport to you. /tpaccept or /tpdeny (expires in 60s)."), out.toString());
        out = c.line("Bob /tpaccept");
        assertTrue(out.contains("[Alice] [ES] Teleported to Bob."), out.toString());
        assertTrue(c.line("Alice where").contains("Alice is at world 100.0 64.0 -30.0"));
        // An accepted request is used up, so a second accept finds nothing.
        assertTrue(c.line("Bob /tpaccept").contains("[Bob] [ES] No pending teleport request."));

        c.line("Alice at 0 64 0");
        c.line("Alice /tpa Bob");
        assertTrue(c.line("Bob /tpdeny").contains("[Alice] [ES] Bob denied your teleport request."));
        assertTrue(c.line("Alice where").contains("Alice is at world 0.0 64.0 0.0"));

        c.line("Alice /tpa Bob");
        // Waiting 61 seconds passes the 60-second expiry, so the accept finds nothing and Alice
        // stays put.
        c.line("wait 61");
        assertTrue(c.line("Bob /tpaccept").contains("[Bob] [ES] No pending teleport request."));
        assertTrue(c.line("Alice where").contains("Alice is at world 0.0 64.0 0.0"));

        PluginCommand tpa = c.plugin().getCommand("tpa");
        // The lower-case prefix b matches Bob and Bert regardless of case, and they come back in
        // that order.
        assertEquals(List.of("Bob", "Bert"), tpa.getTabCompleter().onTabComplete(Bukkit.getPlayerExact("Alice"), tpa, "tpa", new String[]{"b"}));
    }
}

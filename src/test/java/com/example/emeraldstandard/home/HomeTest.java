/*
 * Sets homes, teleports to them, and checks that they survive a restart on the same folder, belong
 * to each player separately, and complete by prefix.
 */
package com.example.emeraldstandard.home;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class HomeTest {
    @Test
    void homesSurviveRestart(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.line("join Alice");
        c.line("Alice at 10 64 10");
        assertTrue(c.line("Alice /sethome").contains("[Alice] [ES] Home 'home' set."));
        c.line("Alice at 50 70 -20");
        // Home names are stored lower-case, so 'Mine' is saved and later found as 'mine'; /sethome
        // without a name uses 'home'.
        assertTrue(c.line("Alice /sethome Mine").contains("[Alice] [ES] Home 'mine' set."));
        c.line("Alice at 0 64 0");
        assertTrue(c.line("Alice /home mine").contains("[Alice] [ES] Teleported to home 'mine'."));
        assertTrue(c.line("Alice where").contains("Alice is at world 50.0 70.0 -20.0"));
        c.line("stop");

        c = new Console(dir);
        c.line("join Alice");
        c.line("join Bob");
        c.line("Alice /home");
        assertTrue(c.line("Alice where").contains("Alice is at world 10.0 64.0 10.0"));
        // An unknown name lists the player's homes; Bob has none, so his message ends after the
        // name.
        assertTrue(c.line("Alice /home nope").contains("[Alice] [ES] Unknown home 'nope'. Your homes: home, mine"));
        assertTrue(c.line("Bob /home mine").contains("[Bob] [ES] Unknown home 'mine'."));

        PluginCommand home = c.plugin().getCommand("home");
        // Completing the prefix 'm' offers only mine, not home.
        assertEquals(List.of("mine"), home.getTabCompleter().onTabComplete(Bukkit.getPlayerExact("Alice"), home, "home", new String[]{"m"}));
    }
}

/*
 * Checks the timed difficulty draw: with only hard weighted and a 5-second period, hard is
 * announced to players and set on the world, and saving keeps the operator's values while adding
 * missing default keys.
 */
package com.example.emeraldstandard.difficulty;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class DifficultyTest {
    @Test
    void drawnByWeightsAndAnnounced(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("plugins/EmeraldStandard/config.yml");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "difficulty:\n  periodSeconds: 5\n  weights:\n    easy: 0\n    normal: 0\n    hard: 1\n");
        Console c = new Console(dir);
        c.line("join Alice");
        // Three seconds is inside the 5-second period, so no difficulty message appears yet; after
        // six seconds the draw has run.
        assertEquals(List.of(), c.line("wait 3").stream().filter(l -> l.contains("difficulty")).toList());
        List<String> out = c.line("wait 3");
        assertTrue(out.contains("[Alice] [ES] The difficulty is now hard."), out.toString());
        assertEquals(Difficulty.HARD, Bukkit.getWorld("world").getDifficulty());
        // The operator's values stay; keys the file lacked are added from the bundled config.
        String saved = Files.readString(cfg);
        assertTrue(saved.contains("periodSeconds: 5") && saved.contains("timeoutSeconds: 60"), saved);
    }
}

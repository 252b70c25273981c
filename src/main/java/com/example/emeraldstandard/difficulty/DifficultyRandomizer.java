package com.example.emeraldstandard.difficulty;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Each run draws EASY, NORMAL or HARD by the weights, sets it on every world and announces it. */
public final class DifficultyRandomizer implements Runnable {
    private final double easy, normal, hard;

    /** The plug-in is not needed by a run; it stays in the signature that onEnable calls. */
    public DifficultyRandomizer(Plugin plugin, double easy, double normal, double hard) {
        this.easy = Math.max(0, easy);
        this.normal = Math.max(0, normal);
        this.hard = Math.max(0, hard);
    }

    @Override
    public void run() {
        double total = easy + normal + hard;
        if (total <= 0) return;
        double r = ThreadLocalRandom.current().nextDouble(total);
        Difficulty d = r < easy ? Difficulty.EASY : r < easy + normal ? Difficulty.NORMAL : Difficulty.HARD;
        for (World w : Bukkit.getWorlds()) w.setDifficulty(d);
        Bukkit.broadcast(TextUtil.info("The difficulty is now " + d.name().toLowerCase(Locale.ROOT) + "."));
    }
}

// Stand-in for the Paper server API: a tick scheduler (20 ticks a second; async tasks run on the same thread).
package org.bukkit.scheduler;

import java.util.*;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;
    private int nextId = 1;

    /** A delay of 0 runs on the next tick; period -1 runs once. */
    private BukkitTask add(Plugin plugin, Runnable r, long delay, long period) {
        // Accepts tasks from a disabled plugin, which Paper refuses with
        // IllegalPluginAccessException.
        BukkitTask t = new BukkitTask(nextId++, plugin, r, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }
    public BukkitTask runTask(Plugin plugin, Runnable r) { return add(plugin, r, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return add(plugin, r, delay, -1); }
    /**
     * Any period below 1 becomes 1, so a negative period repeats every tick, whereas Paper's
     * scheduler runs a task with a negative period only once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) { return add(plugin, r, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable r) { return runTask(plugin, r); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable r, long delay, long period) { return runTaskTimer(plugin, r, delay, period); }
    public void cancelTask(int id) { tasks.forEach(t -> t.cancelled |= t.id == id); }
    public void cancelTasks(Plugin plugin) { tasks.forEach(t -> t.cancelled |= t.owner == plugin); }

    public void tick() {
        tick++;
        for (BukkitTask t : List.copyOf(tasks)) {
            if (t.cancelled || t.next > tick) continue;
            if (t.period < 0) t.cancelled = true; else t.next += t.period;
            try {
                t.task.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
                Bukkit.getServer().print("[WARNING] Task #" + t.id + " for " + t.owner.getName() + " generated an exception: " + e);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}

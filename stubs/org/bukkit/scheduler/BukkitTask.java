// Stand-in for the Paper server API: a scheduled task.
package org.bukkit.scheduler;

/**
 * Lacks Paper's getOwner, isSync and isCancelled methods.
 */
public class BukkitTask {
    final int id;
    final org.bukkit.plugin.Plugin owner;
    final Runnable task;
    final long period;
    long next;
    boolean cancelled;
    BukkitTask(int id, org.bukkit.plugin.Plugin owner, Runnable task, long next, long period) { this.id = id; this.owner = owner; this.task = task; this.next = next; this.period = period; }
    public int getTaskId() { return id; }
    public void cancel() { cancelled = true; }
}

package com.example.emeraldstandard.tpa;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Pending teleport requests: one per target, each dropped by a scheduler task after the timeout. */
public final class TpaManager {
    private record Request(UUID requester) {}

    private final Plugin plugin;
    private final long timeoutSeconds;
    private final Map<UUID, Request> pending = new ConcurrentHashMap<>();

    public TpaManager(Plugin plugin, long timeoutSeconds) {
        this.plugin = plugin;
        this.timeoutSeconds = Math.max(1L, timeoutSeconds);
    }

    public long timeoutSeconds() { return timeoutSeconds; }

    /** A new request replaces the target's previous one. */
    public void request(UUID requester, UUID target) {
        Request r = new Request(requester);
        pending.put(target, r);
        // Identity check: a newer request to the same target outlives this one's expiry.
        Bukkit.getScheduler().runTaskLater(plugin, () -> pending.computeIfPresent(target, (k, v) -> v == r ? null : v), timeoutSeconds * 20L);
    }

    /** Removes and returns the target's pending requester, or null. */
    public UUID take(UUID target) {
        Request r = pending.remove(target);
        return r == null ? null : r.requester();
    }
}

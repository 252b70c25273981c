package com.example.emeraldstandard.credit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Each join records the day (UTC) as an active day of the player. */
public final class CreditActivityListener implements Listener {
    private final CreditService credit;

    public CreditActivityListener(CreditService credit) { this.credit = credit; }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) { credit.recordActivity(e.getPlayer().getUniqueId()); }
}

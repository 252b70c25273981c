package com.example.emeraldstandard.market;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Hands a joining player the items the market bought for them while they were away. */
public final class MarketDeliveryListener implements Listener {
    private final MarketService market;

    public MarketDeliveryListener(MarketService market) { this.market = market; }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) { market.deliverPending(e.getPlayer()); }
}

// Stand-in for the Paper server API: the open menu (top) over the player's inventory (bottom).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    public InventoryView(HumanEntity player, Inventory top) { this.player = player; this.top = top; }
    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public PlayerInventory getBottomInventory() { return player.getInventory(); }
    public Component title() { return top.title; }
    /** Raw slots past the top are the player's: rows 9-35 first, then the hotbar 0-8. */
    public ItemStack getItem(int raw) {
        int i = raw - top.getSize();
        return raw < 0 || i >= 36 ? null : i < 0 ? top.getItem(raw) : getBottomInventory().getItem(i < 27 ? i + 9 : i - 27);
    }
}

// Stand-in for the Paper server API: a player's 36 slots; slot 0 is the main hand.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder owner) { super(owner, 36, null); }
    public ItemStack getItemInMainHand() { ItemStack s = getItem(0); return s != null ? s : new ItemStack(org.bukkit.Material.AIR, 0); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}

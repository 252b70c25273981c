// Stand-in for the Paper server API: owner of an inventory (menus use it as a marker).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}

// Stand-in for the Paper server API: a human entity with an inventory and an open view.
package org.bukkit.entity;

import org.bukkit.inventory.*;

public interface HumanEntity extends InventoryHolder {
    String getName();
    java.util.UUID getUniqueId();
    @Override PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    InventoryView getOpenInventory();
}

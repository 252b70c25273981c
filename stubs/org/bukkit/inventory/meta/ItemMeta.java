// Stand-in for the Paper server API: display name, lore and persistent data of an item.
package org.bukkit.inventory.meta;

import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class in this stub, unlike the Paper API, where ItemMeta is an interface the server
 * implements.
 */
public class ItemMeta implements Cloneable {
    private Component name;
    private List<Component> lore;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public Component displayName() { return name; }
    public void displayName(Component name) { this.name = name; }
    public boolean hasDisplayName() { return name != null; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    public boolean hasLore() { return lore != null; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public boolean isEmpty() { return name == null && lore == null && pdc.isEmpty(); }
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.pdc = new PersistentDataContainer();
            pdc.copyTo(c.pdc, true);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
    public boolean equals(Object o) { return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(name, m.name) && Objects.equals(lore, m.lore) && pdc.equals(m.pdc); }
    public int hashCode() { return Objects.hash(name, lore, pdc); }
}

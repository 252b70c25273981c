package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** The banknote: a PAPER item whose value in cents sits in its persistent data container. */
public final class MoneyItem {
    private final NamespacedKey key;

    public MoneyItem(Plugin plugin) { this.key = new NamespacedKey(plugin, "note_cents"); }

    public ItemStack create(long cents) {
        ItemStack it = new ItemStack(Material.PAPER); ItemMeta m = it.getItemMeta();
        m.displayName(Component.text("Banknote " + TextUtil.money(cents), NamedTextColor.GREEN));
        m.getPersistentDataContainer().set(key, PersistentDataType.LONG, cents); it.setItemMeta(m); return it;
    }

    /** Value of one note in cents, 0 when the item is not a banknote. */
    public long valueOf(ItemStack it) {
        if (it == null || it.getType() != Material.PAPER || !it.hasItemMeta()) return 0L;
        Long v = it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.LONG); return v == null ? 0L : v;
    }
}

package com.example.emeraldstandard.util;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Menu buttons and counting, taking and giving plain items. */
public final class Items {
    private Items() {}

    public static ItemStack button(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(name, NamedTextColor.YELLOW));
            meta.lore(lore.stream().map(s -> (Component) Component.text(s, NamedTextColor.GRAY)).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Plain stacks only: an item with meta (a banknote, a named item) is not counted. */
    public static int count(Player p, Material mat) {
        int n = 0;
        for (ItemStack it : p.getInventory().getContents()) {
            if (plain(it, mat)) n += it.getAmount();
        }
        return n;
    }

    /** Removes n plain items; false and nothing removed when the player has fewer. */
    public static boolean take(Player p, Material mat, int n) {
        if (n <= 0 || count(p, mat) < n) return false;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize() && n > 0; i++) {
            ItemStack it = inv.getItem(i);
            if (!plain(it, mat)) continue;
            int use = Math.min(n, it.getAmount());
            n -= use;
            if (use == it.getAmount()) inv.setItem(i, null);
            else { it.setAmount(it.getAmount() - use); inv.setItem(i, it); }
        }
        return true;
    }

    /** Adds to the inventory; what doesn't fit drops at the player's feet. */
    public static void give(Player p, ItemStack item) {
        for (ItemStack left : p.getInventory().addItem(item).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), left);
        }
    }

    public static Material material(String name) {
        return name == null ? null : Material.matchMaterial(name);
    }

    private static boolean plain(ItemStack it, Material mat) {
        return it != null && it.getType() == mat && !it.hasItemMeta();
    }
}

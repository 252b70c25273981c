// Stand-in for the Paper server API: a row of item slots.
package org.bukkit.inventory;

import java.util.*;
import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }
    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    /** The stored stack (changes show in the slot). */
    public ItemStack getItem(int slot) {
        if (items[slot] != null && (items[slot].getType().isAir() || items[slot].getAmount() <= 0)) items[slot] = null;
        return items[slot];
    }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null ? null : item.clone(); getItem(slot); }
    public ItemStack[] getContents() { for (int i = 0; i < items.length; i++) getItem(i); return items.clone(); }
    public void clear() { Arrays.fill(items, null); }
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) { return move(stacks, true); }
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) { return move(stacks, false); }

    private HashMap<Integer, ItemStack> move(ItemStack[] stacks, boolean add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < stacks.length; k++) {
            // A null stack throws NullPointerException here, while Bukkit rejects it with
            // IllegalArgumentException.
            ItemStack s = stacks[k];
            // Stacks fill up to the item's own maximum only, while Bukkit also caps them at the
            // inventory's maximum stack size.
            int n = s.getAmount(), max = s.getMaxStackSize();
            for (int i = 0; i < items.length && n > 0; i++) {
                ItemStack cur = getItem(i);
                if (cur == null || !cur.isSimilar(s)) continue;
                int d = Math.max(0, Math.min(n, add ? max - cur.getAmount() : cur.getAmount()));
                cur.setAmount(cur.getAmount() + (add ? d : -d));
                n -= d;
                getItem(i);
            }
            for (int i = 0; add && i < items.length && n > 0; i++) {
                if (getItem(i) != null) continue;
                items[i] = s.clone();
                items[i].setAmount(Math.min(n, max));
                n -= items[i].getAmount();
            }
            if (n > 0) { ItemStack r = s.clone(); r.setAmount(n); left.put(k, r); }
        }
        return left;
    }
}

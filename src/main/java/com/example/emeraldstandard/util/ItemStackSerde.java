package com.example.emeraldstandard.util;

import org.bukkit.inventory.ItemStack;

/** Item stacks to bytes and back (loan collateral, store listings); null stays null. */
public final class ItemStackSerde {
    private ItemStackSerde() {}

    public static byte[] serialize(ItemStack item) {
        return item == null ? null : item.serializeAsBytes();
    }

    public static ItemStack deserialize(byte[] data) {
        return data == null || data.length == 0 ? null : ItemStack.deserializeBytes(data);
    }
}

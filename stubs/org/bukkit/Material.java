// Stand-in for the Paper server API: item types (the ones the project names plus a few per market category).
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    EMERALD, EMERALD_BLOCK, DIAMOND, DIAMOND_BLOCK, IRON_INGOT, IRON_BLOCK, GOLD_INGOT, GOLD_BLOCK, GOLD_NUGGET, COAL, COPPER_INGOT,
    NETHERITE_INGOT, LAPIS_LAZULI, REDSTONE, QUARTZ, RAW_IRON, RAW_GOLD, COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, EMERALD_ORE,
    WHEAT, WHEAT_SEEDS, CARROT, POTATO, BEETROOT, BREAD, APPLE, SUGAR_CANE, PUMPKIN, MELON_SLICE, COOKED_BEEF, EGG(16),
    OAK_LOG, SPRUCE_LOG, OAK_PLANKS, STONE, COBBLESTONE, DIRT, SAND, GRAVEL, GLASS, BRICKS, OBSIDIAN,
    IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1), IRON_AXE(1), DIAMOND_PICKAXE(1), BOW(1), CROSSBOW(1), ARROW, SHIELD(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), DIAMOND_CHESTPLATE(1),
    BEDROCK, BARRIER, COMMAND_BLOCK, SPAWNER, FILLED_MAP, MAP, PAPER, BOOK, WRITABLE_BOOK(1), KNOWLEDGE_BOOK(1), BOOKSHELF, CHEST,
    CLOCK, COMPASS, COMPARATOR, HOPPER, SPONGE, NAME_TAG, OAK_SIGN(16), LIME_CONCRETE, RED_CONCRETE, GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE, STICK, STRING, LEATHER, BONE, GUNPOWDER, SLIME_BALL, ENDER_PEARL(16), EXPERIENCE_BOTTLE, TORCH;

    private final int maxStack;
    Material() { this(64); }
    Material(int maxStack) { this.maxStack = maxStack; }
    public int getMaxStackSize() { return maxStack; }
    public boolean isAir() { return this == AIR; }
    public static Material matchMaterial(String name) {
        try {
            // Only single spaces become underscores here; Bukkit also turns runs of whitespace
            // into one underscore and strips other non-word characters.
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

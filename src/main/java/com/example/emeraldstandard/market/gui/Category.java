package com.example.emeraldstandard.market.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;

/** Market categories by material name; a pattern starting with "_" is a suffix, any other an exact name. */
public enum Category {
    ALL(Material.CHEST),
    ORES(Material.DIAMOND, "_INGOT", "_ORE", "_NUGGET", "DIAMOND", "EMERALD", "COAL", "LAPIS_LAZULI", "REDSTONE", "QUARTZ", "AMETHYST_SHARD", "NETHERITE_SCRAP", "RAW_IRON", "RAW_GOLD", "RAW_COPPER"),
    FARMING(Material.WHEAT, "_SEEDS", "WHEAT", "CARROT", "POTATO", "BEETROOT", "BREAD", "APPLE", "PUMPKIN", "MELON_SLICE", "SUGAR_CANE", "EGG", "COCOA_BEANS"),
    BLOCKS(Material.OAK_LOG, "_LOG", "_PLANKS", "_BLOCK", "_WOOL", "_CONCRETE", "STONE", "COBBLESTONE", "DIRT", "SAND", "GRAVEL", "GLASS", "CLAY", "BRICKS", "OBSIDIAN"),
    COMBAT(Material.IRON_SWORD, "_SWORD", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS", "BOW", "CROSSBOW", "ARROW", "SHIELD", "TRIDENT");

    /** Unobtainable or technical materials the market never lists. */
    private static final Set<String> HIDDEN = Set.of("BEDROCK", "BARRIER", "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK",
            "COMMAND_BLOCK_MINECART", "SPAWNER", "FILLED_MAP", "STRUCTURE_BLOCK", "STRUCTURE_VOID", "JIGSAW", "LIGHT", "DEBUG_STICK", "END_PORTAL_FRAME");

    public final Material icon;
    public final Predicate<Material> filter;

    Category(Material icon, String... patterns) {
        this.icon = icon;
        this.filter = m -> !m.isAir() && (patterns.length == 0
                || Arrays.stream(patterns).anyMatch(s -> s.startsWith("_") ? m.name().endsWith(s) : m.name().equals(s)));
    }

    /** The category's tradable materials in enum order. */
    public List<Material> materials() {
        return Arrays.stream(Material.values()).filter(m -> filter.test(m) && !m.name().startsWith("LEGACY_") && !HIDDEN.contains(m.name())).toList();
    }

    /** Tab completion: tradable material names starting with the typed text. */
    public static List<String> complete(String prefix) {
        String up = prefix.toUpperCase(Locale.ROOT);
        return ALL.materials().stream().map(Material::name).filter(n -> n.startsWith(up)).toList();
    }
}

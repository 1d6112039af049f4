// Part of the stand-in for the Minecraft server: block and item types, each with its flags.
package org.bukkit;

import java.util.Locale;

public enum Material {
    // Flags: a = air, s = solid block, b = other block, i = has an item form, t = tile entity, l = legacy.
    AIR("a"), CAVE_AIR("a"), BEDROCK("si"), STONE("si"), DIRT("si"), GRASS_BLOCK("si"), COBBLESTONE("si"),
    NETHERRACK("si"), END_STONE("si"), SAND("si"), OAK_LOG("si"), OAK_PLANKS("si"), GLASS("si"),
    OBSIDIAN("si"), MAGMA_BLOCK("si"), CACTUS("si"), OAK_DOOR("si"), BARRIER("si"), LIME_CONCRETE("si"),
    RED_CONCRETE("si"), YELLOW_CONCRETE("si"), WATER("b"), LAVA("b"), FIRE("b"), SOUL_FIRE("b"),
    SWEET_BERRY_BUSH("b"), POWDER_SNOW("b"), WITHER_ROSE("bi"), BLACK_STAINED_GLASS_PANE("si"),
    CYAN_STAINED_GLASS_PANE("si"), GRAY_STAINED_GLASS_PANE("si"), LIME_STAINED_GLASS_PANE("si"),
    ORANGE_STAINED_GLASS_PANE("si"), PURPLE_STAINED_GLASS_PANE("si"), CHEST("sit"), TRAPPED_CHEST("sit"),
    ENDER_CHEST("sit"), BARREL("sit"), HOPPER("sit"), FURNACE("sit"), DISPENSER("sit"), DROPPER("sit"),
    SPAWNER("sit"), PLAYER_HEAD("sit"), SKELETON_SKULL("sit"), ARROW("i"), BOOK("i"), WRITABLE_BOOK("i"),
    CLOCK("i"), COMPASS("i"), ENDER_PEARL("i"), GRAY_DYE("i"), NETHER_STAR("i"), PAPER("i"), DIAMOND("i"),
    IRON_INGOT("i"), BREAD("i"), DIAMOND_SWORD("i"), DIAMOND_PICKAXE("i"), DIAMOND_HELMET("i"),
    DIAMOND_CHESTPLATE("i"), DIAMOND_LEGGINGS("i"), DIAMOND_BOOTS("i"), SHIELD("i"), OAK_BOAT("i"),
    ARMOR_STAND("i"), MINECART("i"), LEGACY_STONE("l");

    private final String flags;

    Material(String flags) {
        this.flags = flags;
    }

    public boolean isAir() { return flags.contains("a"); }
    public boolean isSolid() { return flags.contains("s"); }
    public boolean isItem() { return flags.contains("i"); }
    public boolean isLegacy() { return flags.contains("l"); }

    /** Stand-in: whether a placed block of this type is a tile entity (chest, hopper, spawner...). */
    public boolean isTileEntity() { return flags.contains("t"); }

    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            Material m = valueOf(key);
            return m.isLegacy() ? null : m;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

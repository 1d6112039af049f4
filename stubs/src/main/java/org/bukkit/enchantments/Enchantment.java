// Part of the stand-in for the Minecraft server: enchantments.
package org.bukkit.enchantments;

public enum Enchantment {
    UNBREAKING
}

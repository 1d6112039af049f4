// Part of the stand-in for the Minecraft server: particle types.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public enum Particle {
    SNOWFLAKE(Void.class), CLOUD(Void.class), FLAME(Void.class), HAPPY_VILLAGER(Void.class),
    END_ROD(Void.class), PORTAL(Void.class), ITEM(ItemStack.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }
}

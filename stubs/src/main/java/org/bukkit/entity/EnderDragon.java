// Part of the stand-in for the Minecraft server: the ender dragon.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends Mob {
    public EnderDragon(EntityType type, Location location) {
        super(type, location);
    }
}

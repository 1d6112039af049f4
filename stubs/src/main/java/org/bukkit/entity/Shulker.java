// Part of the stand-in for the Minecraft server: a shulker.
package org.bukkit.entity;

import org.bukkit.Location;

public class Shulker extends Mob {
    public Shulker(EntityType type, Location location) {
        super(type, location);
    }
}

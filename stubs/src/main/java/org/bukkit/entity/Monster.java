// Part of the stand-in for the Minecraft server: a hostile mob.
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends Mob {
    public Monster(EntityType type, Location location) {
        super(type, location);
    }
}

// Part of the stand-in for the Minecraft server: a mob (animals and others).
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends Entity {
    public Mob(EntityType type, Location location) {
        super(type, location);
    }
}

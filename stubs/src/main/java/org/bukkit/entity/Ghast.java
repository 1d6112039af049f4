// Part of the stand-in for the Minecraft server: a ghast.
package org.bukkit.entity;

import org.bukkit.Location;

public class Ghast extends Mob {
    public Ghast(EntityType type, Location location) {
        super(type, location);
    }
}

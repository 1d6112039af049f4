// Part of the stand-in for the Minecraft server: a slime or magma cube.
package org.bukkit.entity;

import org.bukkit.Location;

public class Slime extends Mob {
    public Slime(EntityType type, Location location) {
        super(type, location);
    }
}

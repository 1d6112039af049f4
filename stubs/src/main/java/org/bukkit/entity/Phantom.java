// Part of the stand-in for the Minecraft server: a phantom.
package org.bukkit.entity;

import org.bukkit.Location;

public class Phantom extends Mob {
    public Phantom(EntityType type, Location location) {
        super(type, location);
    }
}

// Part of the stand-in for the Minecraft server: an experience orb.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType type, Location location) {
        super(type, location);
    }
}

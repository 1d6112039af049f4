// Part of the stand-in for the Minecraft server: a human entity (the player is the only one).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

public abstract class HumanEntity extends Entity implements InventoryHolder {
    protected HumanEntity(EntityType type, Location location) {
        super(type, location);
    }
}

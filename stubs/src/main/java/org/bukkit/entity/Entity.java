// Part of the stand-in for the Minecraft server: an entity in a world (no physics, no AI).
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private volatile Location location;
    private volatile String customName;
    private volatile boolean removed;

    /** Stand-in: entities are made by the server, which adds them to their world. */
    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { this.customName = name; }
    /** Nothing rides anything in the stand-in. */
    public boolean isInsideVehicle() { return false; }
    public boolean isValid() { return !removed; }

    public String getName() {
        if (customName != null) {
            return customName;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : type.name().toLowerCase(Locale.ROOT).split("_")) {
            sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    public void remove() {
        removed = true;
        location.getWorld().removeEntity(this);
    }

    /** Stand-in: moves the entity without an event or a print. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }
}

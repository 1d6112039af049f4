// Part of the stand-in for the Minecraft server: a creature is about to be added to its world.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class CreatureSpawnEvent extends CancellableEvent {
    public enum SpawnReason { NATURAL, BREEDING, SPAWNER_EGG, SPAWNER, CUSTOM, EGG, COMMAND, DEFAULT }

    private final Entity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(Entity entity, SpawnReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public Entity getEntity() { return entity; }
    public SpawnReason getSpawnReason() { return reason; }
}

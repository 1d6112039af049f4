// Part of the stand-in for the Minecraft server: a player places an entity (a boat, an armour stand...).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class EntityPlaceEvent extends CancellableEvent {
    private final Entity entity;
    private final Player player;

    public EntityPlaceEvent(Entity entity, Player player) {
        this.entity = entity;
        this.player = player;
    }

    public Entity getEntity() { return entity; }
    public Player getPlayer() { return player; }
}

/*
 * Enforces per-chunk entity caps from the health config, both per type and for a shared ANIMALS
 * group. A spawn with any reason other than CUSTOM is cancelled when the chunk is already at its
 * limit, unless a player with the bypass permission is within 16 blocks. A player placement is
 * cancelled unless the placer has that permission, and the placer is told the count and the limit.
 * The limits and flags are re-read from the loaded config on every event, so changes to it apply
 * at once.
 */
package mc.ollie.listeners;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mc.ollie.App;

import org.bukkit.Chunk;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPlaceEvent;

public class EntityLimitListener implements Listener {
    private final App plugin;
    /**
     * Types in this set are checked against the shared "ANIMALS" limit as well as against their
     * own type limit.
     */
    private static final Set<EntityType> ANIMALS = new HashSet<>(Arrays.asList(
        EntityType.COW, EntityType.PIG, EntityType.SHEEP, EntityType.CHICKEN,
        EntityType.HORSE, EntityType.DONKEY, EntityType.MULE, EntityType.LLAMA,
        EntityType.RABBIT, EntityType.GOAT, EntityType.CAMEL, EntityType.SNIFFER,
        EntityType.CAT, EntityType.WOLF, EntityType.PARROT, EntityType.FOX,
        EntityType.BEE, EntityType.FROG, EntityType.TURTLE, EntityType.AXOLOTL,
        EntityType.PANDA, EntityType.MOOSHROOM
    ));

    public EntityLimitListener(App plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!isEnabled()) return;
        // Spawns with the CUSTOM reason, which Bukkit uses for plugin-made spawns, are never
        // limited.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) return;
        
        Entity entity = event.getEntity();
        if (isOverLimit(entity)) {
            boolean bypassed = false;
            for (Player p : entity.getWorld().getPlayers()) {
                // 256 is 16 squared, so one player with the bypass permission within 16 blocks
                // lets the spawn through.
                if (p.getLocation().distanceSquared(entity.getLocation()) < 256 && 
                    p.hasPermission("Axentra.entitylimit.bypass")) {
                    bypassed = true;
                    break;
                }
            }
            if (!bypassed) {
                event.setCancelled(true);
                // When remove-excess is on, the entity is also removed explicitly, on top of
                // cancelling the spawn.
                if (shouldRemoveExcess()) {
                    entity.remove();
                }
            }
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        if (!isEnabled()) return;
        
        Player player = event.getPlayer();
        if (player != null && player.hasPermission("Axentra.entitylimit.bypass")) return;
        
        Entity entity = event.getEntity();
        if (isOverLimit(entity)) {
            event.setCancelled(true);
            if (player != null) {
                String type = entity.getType().name();
                int[] info = getChunkCount(entity);
                int limit = getLimit(entity.getType().name());
                player.sendMessage(plugin.getMessageManager().getMessage("entity-limit-reached")
                    .replace("%type%", type)
                    .replace("%count%", String.valueOf(info[0]))
                    .replace("%limit%", String.valueOf(limit)));
            }
        }
    }

    /**
     * A limit of zero or less, or a missing key (which reads as -1), turns that check off, and
     * either check alone can refuse the entity. The count is compared with >=, so a chunk where 10
     * cows are counted against a COW limit of 10 reports over limit.
     */
    private boolean isOverLimit(Entity entity) {
        String typeName = entity.getType().name();
        int specificLimit = getLimit(typeName);
        
        int groupLimit = -1;
        if (ANIMALS.contains(entity.getType())) {
            groupLimit = getLimit("ANIMALS");
        }
        
        Chunk chunk = entity.getLocation().getChunk();
        
        if (specificLimit > 0) {
            int count = countInChunk(chunk, entity.getType());
            if (count >= specificLimit) return true;
        }
        
        if (groupLimit > 0 && ANIMALS.contains(entity.getType())) {
            int count = countAnimalsInChunk(chunk);
            if (count >= groupLimit) return true;
        }
        
        return false;
    }

    /**
     * Reads "entity-limits.limits." plus the type or group name, with -1 when absent. There is no
     * case folding, so keys must match the upper-case enum names exactly.
     */
    private int getLimit(String typeOrGroup) {
        FileConfiguration health = plugin.getFileManager().getHealth();
        return health.getInt("entity-limits.limits." + typeOrGroup, -1);
    }

    private int countInChunk(Chunk chunk, EntityType type) {
        int count = 0;
        for (Entity e : chunk.getEntities()) {
            if (e.getType() == type) count++;
        }
        return count;
    }

    private int countAnimalsInChunk(Chunk chunk) {
        int count = 0;
        for (Entity e : chunk.getEntities()) {
            if (ANIMALS.contains(e.getType())) count++;
        }
        return count;
    }

    /**
     * Returns a one-element array holding the same-type count in the entity's chunk, which feeds
     * the %count% placeholder. It reports that type count even when the ANIMALS group limit was
     * what refused the entity.
     */
    private int[] getChunkCount(Entity entity) {
        Chunk chunk = entity.getLocation().getChunk();
        int count = countInChunk(chunk, entity.getType());
        return new int[]{count};
    }

    /**
     * Limiting is on unless the config sets it off, while remove-excess is off unless the config
     * sets it on.
     */
    private boolean isEnabled() {
        return plugin.getFileManager().getHealth().getBoolean("entity-limits.enabled", true);
    }

    private boolean shouldRemoveExcess() {
        return plugin.getFileManager().getHealth().getBoolean("entity-limits.remove-excess", false);
    }
}

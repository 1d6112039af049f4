/*
 * Reports player-caused placements and spawns of configured block and entity types to the plugin's
 * ChunkActivityTracker. The tracked type names are read once from the health config when the
 * listener is built. Every handler runs at MONITOR with ignoreCancelled, so it only sees actions
 * that no other listener cancelled. Each handler also returns early when the plugin has no
 * tracker.
 */
package mc.ollie.listeners;

import java.util.HashSet;
import java.util.Set;

import mc.ollie.App;
import mc.ollie.health.ChunkActivityTracker;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPlaceEvent;

public class ChunkActivityListener implements Listener {
    private final App plugin;
    private final Set<String> trackedBlocks = new HashSet<>();
    private final Set<String> trackedEntities = new HashSet<>();

    public ChunkActivityListener(App plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Names are upper-cased so that a config entry like "hopper" matches the enum name HOPPER.
     * Clearing first makes each load replace the sets rather than merge into them. This private
     * method is only called from the constructor, so config edits take effect only when a new
     * listener is built.
     */
    private void loadConfig() {
        FileConfiguration health = plugin.getFileManager().getHealth();
        trackedBlocks.clear();
        for (String s : health.getStringList("lag-chunks.tracked-blocks")) {
            trackedBlocks.add(s.toUpperCase());
        }
        trackedEntities.clear();
        for (String s : health.getStringList("lag-chunks.tracked-entities")) {
            trackedEntities.add(s.toUpperCase());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ChunkActivityTracker tracker = plugin.getChunkActivityTracker();
        if (tracker == null) return;
        
        String blockType = event.getBlock().getType().name();
        if (trackedBlocks.contains(blockType)) {
            tracker.record(event.getPlayer(), "PLACE", blockType);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        ChunkActivityTracker tracker = plugin.getChunkActivityTracker();
        if (tracker == null) return;
        
        Player player = event.getPlayer();
        // A placement with no player attached is skipped, because the tracker records every action
        // against a player.
        if (player == null) return;
        
        Entity entity = event.getEntity();
        String entityType = entity.getType().name();
        
        if (trackedEntities.contains(entityType)) {
            tracker.record(player, "SPAWN", entityType);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        ChunkActivityTracker tracker = plugin.getChunkActivityTracker();
        if (tracker == null) return;
        
        // Only breeding and spawn-egg spawns are counted; natural, spawner and all other spawn
        // reasons are ignored.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.BREEDING 
            && event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.SPAWNER_EGG) {
            return;
        }
        
        Entity entity = event.getEntity();
        
        Player nearest = null;
        double nearestDist = Double.MAX_VALUE;
        // Finds the closest player in the entity's world by squared distance, which avoids taking
        // square roots.
        for (Player p : entity.getWorld().getPlayers()) {
            double dist = p.getLocation().distanceSquared(entity.getLocation());
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = p;
            }
        }
        
        // The limit of 256 is 16 squared, so only a player within 16 blocks is credited. Chunk
        // coordinates use an arithmetic shift, which floors: block x -37 >> 4 gives -3, whereas
        // -37 / 16 would give -2.
        if (nearest != null && nearestDist < 256) {
            int chunkX = entity.getLocation().getBlockX() >> 4;
            int chunkZ = entity.getLocation().getBlockZ() >> 4;
            tracker.record(nearest, entity.getWorld().getName(), chunkX, chunkZ, "SPAWN", entity.getType().name());
        }
    }
}

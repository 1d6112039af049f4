/*
 * Aggregates per-player activity counts by chunk in memory and periodically writes them to the
 * database in one batch. Callers invoke record for each event. start schedules a synchronous
 * sampler that records a TIME event for every online player every 400 ticks, and an asynchronous
 * flush every 1200 ticks. Both paths share the concurrent buffer map, where each distinct
 * combination of player, world, chunk, action type and detail owns one counter, so time samples
 * and flushes only happen after start has run.
 */
package mc.ollie.health;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ChunkActivityTracker {

    private final App plugin;
    /**
     * Keyed by the joined uuid, world, chunk coordinates, action type and detail. It is concurrent
     * because records arrive on the main thread while flush takes its entries out from an async
     * task.
     */
    private final Map<String, BufferedActivity> buffer = new ConcurrentHashMap<>();

    public ChunkActivityTracker(App plugin) {
        this.plugin = plugin;
    }

    public void start() {
        new BukkitRunnable() {
            @Override
            public void run() {
                flush();
            }
        }.runTaskTimerAsynchronously(plugin, 1200L, 1200L);

        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    trackTimeInChunk(p);
                }
            }
        }.runTaskTimer(plugin, 400L, 400L);
    }

    public void record(Player player, String actionType, String detail) {
        // Shifting block coordinates right by 4 divides by 16 rounding toward negative infinity,
        // so block x -1 maps to chunk -1 and block 31 maps to chunk 1.
        int chunkX = player.getLocation().getBlockX() >> 4;
        int chunkZ = player.getLocation().getBlockZ() >> 4;
        String world = player.getWorld().getName();
        String uuid = player.getUniqueId().toString();

        String key = uuid + ":" + world + ":" + chunkX + ":" + chunkZ + ":" + actionType + ":" + detail;
        // compute makes the create-or-increment step atomic per key, so two records of the same
        // event become one entry with count 2 rather than two entries of 1.
        buffer.compute(key, (k, existing) -> {
            if (existing == null) {
                return new BufferedActivity(uuid, player.getName(), world, chunkX, chunkZ, actionType, detail, 1);
            }
            existing.count++;
            return existing;
        });
    }

    /**
     * Same aggregation as the location-based overload, for callers that already know the chunk;
     * the player supplies only the uuid and name.
     */
    public void record(Player player, String world, int chunkX, int chunkZ, String actionType, String detail) {
        String uuid = player.getUniqueId().toString();
        String key = uuid + ":" + world + ":" + chunkX + ":" + chunkZ + ":" + actionType + ":" + detail;
        buffer.compute(key, (k, existing) -> {
            if (existing == null) {
                return new BufferedActivity(uuid, player.getName(), world, chunkX, chunkZ, actionType, detail, 1);
            }
            existing.count++;
            return existing;
        });
    }

    private void trackTimeInChunk(Player player) {
        // A null detail becomes the text "null" in the buffer key, so all time samples for one
        // chunk share a counter; at 400 ticks per sample each count step stands for about 20
        // seconds.
        record(player, "TIME", null);
    }

    private void flush() {
        if (buffer.isEmpty()) return;
        List<DatabaseManager.ChunkActivityEntry> entries = new ArrayList<>();
        // Every entry in one flush carries this same timestamp, taken once before copying, and
        // each is given id 0.
        long now = System.currentTimeMillis();
        // Each entry is taken out before its count is read, so a record made meanwhile either
        // counts in the entry taken or starts a new one for the next flush.
        buffer.keySet().forEach(key -> {
            BufferedActivity activity = buffer.remove(key);
            entries.add(new DatabaseManager.ChunkActivityEntry(
                    0, activity.uuid, activity.playerName,
                    activity.world, activity.chunkX, activity.chunkZ,
                    activity.actionType, activity.detail, activity.count, now
            ));
        });
        plugin.getDatabaseManager().batchInsertChunkActivity(entries);
    }

    private static class BufferedActivity {
        final String uuid;
        final String playerName;
        final String world;
        final int chunkX;
        final int chunkZ;
        final String actionType;
        final String detail;
        /**
         * The only mutable field, changed solely inside buffer.compute when a matching key is
         * recorded again.
         */
        int count;

        BufferedActivity(String uuid, String playerName, String world, int chunkX, int chunkZ,
                         String actionType, String detail, int count) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.actionType = actionType;
            this.detail = detail;
            this.count = count;
        }
    }
}

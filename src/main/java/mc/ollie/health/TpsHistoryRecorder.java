/*
 * Saves a snapshot of profiler readings, memory, health score and online player count to the
 * database every minute. Once an hour it deletes TPS history and chunk activity older than the
 * configured retention. Both timers run off the main thread. record hops to the main thread only
 * to read the score and player count, then hops back off it for the write.
 */
package mc.ollie.health;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically writes a TPS health snapshot to the database for historical
 * trend tracking. Runs every 60 seconds and purges old records once an hour.
 *
 * <p><b>Threading:</b> All DatabaseManager calls are made off the main thread.
 * The health score and online player count are read on the main thread.</p>
 */
public class TpsHistoryRecorder {

    private final App plugin;

    public TpsHistoryRecorder(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the recorder. Runs every 60 seconds (1200 ticks).
     */
    public void start() {
        new BukkitRunnable() {
            @Override
            public void run() {
                record();
            }
        }.runTaskTimerAsynchronously(plugin, 1200L, 1200L); // initial delay 60s, then every 60s

        // Hourly purge
        new BukkitRunnable() {
            @Override
            public void run() {
                purge();
            }
        }.runTaskTimerAsynchronously(plugin, 72000L, 72000L); // 1 hour delay, then every hour
    }

    private void record() {
        TickProfiler profiler = plugin.getTickProfiler();
        HealthScoreService healthService = plugin.getHealthScoreService();
        // A missing profiler skips the snapshot entirely, while a missing health service is
        // recorded as a score of 100.
        if (profiler == null) return;

        // getOnlinePlayers() and the health score are read on the main thread,
        // then the snapshot is written asynchronously.
        Bukkit.getScheduler().runTask(plugin, () -> {
            int score = healthService != null ? healthService.calculate() : 100;
            int online = Bukkit.getOnlinePlayers().size();

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // The profiler getters are read here, on the async thread, from fields that the
                // tick task writes on the main thread.
                plugin.getDatabaseManager().insertTpsHistory(
                        System.currentTimeMillis(),
                        profiler.getTps1m(),
                        profiler.getTps5m(),
                        profiler.getTps15m(),
                        profiler.getMsptAvg(),
                        profiler.getMsptMax(),
                        profiler.getMemoryUsed(),
                        profiler.getMemoryMax(),
                        score,
                        online
                );
            });
        });
    }

    private void purge() {
        // Retention defaults to 30 days, and the same value applies to both tables.
        int days = plugin.getFileManager().getHealth().getInt("tps.history-retention-days", 30);
        plugin.getDatabaseManager().purgeTpsHistory(days);
        plugin.getDatabaseManager().purgeChunkActivity(days);
    }
}

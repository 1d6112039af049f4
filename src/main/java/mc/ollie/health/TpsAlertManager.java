/*
 * Checks the profiler's 1-minute TPS every 5 seconds and runs a small state machine over
 * lowTpsSince, alertActive and lastAlertTime. A drop starts a timer, and a drop that lasts the
 * configured duration fires one alert, subject to a cooldown. Recovery clears the timer and, if an
 * alert fired, resolves it. Firing writes a database row off the main thread, scores loaded chunks
 * with ChunkScorer to find the heaviest, and sends permitted players the alert text with clickable
 * buttons. Threshold, duration and cooldown are read from the health configuration on every check
 * rather than cached.
 */
package mc.ollie.health;

import mc.ollie.App;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically checks the 1-minute TPS average against a threshold. If TPS
 * stays below the threshold for longer than the configured duration, an alert
 * is broadcast to all players with the {@code Axentra.lag.alerts} permission,
 * including the heaviest chunk's clickable teleport button.
 *
 * <p><b>Duration tracking:</b> When TPS drops below the threshold, a timestamp
 * is recorded. Every check interval we compare the current time to that
 * timestamp. Once the elapsed time exceeds the configured duration, the alert
 * fires. When TPS recovers, a recovery message is broadcast.</p>
 *
 * <p><b>Threading:</b> Runs a repeating {@link BukkitRunnable} every 5 seconds
 * on the main thread. Database writes are done asynchronously.</p>
 */
public class TpsAlertManager {

    private final App plugin;

    /** Timestamp (ms) when TPS first dropped below threshold, or 0 if healthy. */
    private long lowTpsSince = 0;

    /** Timestamp of the last alert that was fired (for cooldown). */
    private long lastAlertTime = 0;

    /** ID of the active (unresolved) DB alert, or -1 if none. */
    private volatile int activeAlertId = -1;

    /** Whether an alert is currently active (broadcast has fired). */
    private boolean alertActive = false;

    /**
     * Set by findHeaviestChunk as a side effect, so triggerAlert calls that method before building
     * buttons. It stays null when no chunk scores above zero.
     */
    private String heaviestTpCommand = null;

    public TpsAlertManager(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the periodic TPS check. Runs every 100 ticks (5 seconds).
     */
    public void start() {
        new BukkitRunnable() {
            @Override
            public void run() {
                check();
            }
        }.runTaskTimer(plugin, 200L, 100L); // initial delay 10s, then every 5s
    }

    private void check() {
        TickProfiler profiler = plugin.getTickProfiler();
        // Returns early with no profiler, leaving all alert state unchanged.
        if (profiler == null) return;

        FileConfiguration health = plugin.getFileManager().getHealth();
        double threshold = health.getDouble("alerts.threshold", 15.0);
        int requiredDuration = health.getInt("alerts.duration-seconds", 30);
        int cooldown = health.getInt("alerts.cooldown-seconds", 300);

        double tps = profiler.getTps1m();
        long now = System.currentTimeMillis();

        if (tps < threshold) {
            // The first low reading only starts the clock. With checks 5 s apart and the default
            // 30 s duration, the earliest alert comes on the seventh consecutive low check.
            if (lowTpsSince == 0) {
                // TPS just dropped below threshold
                lowTpsSince = now;
                return;
            }

            // Whole seconds, truncated.
            int elapsed = (int) ((now - lowTpsSince) / 1000);
            // alertActive keeps one continuous low period from producing repeat alerts.
            if (elapsed >= requiredDuration && !alertActive) {
                // Check cooldown
                if (now - lastAlertTime < cooldown * 1000L) return;

                triggerAlert(tps, elapsed);
                lastAlertTime = now;
                alertActive = true;
            }
        } else {
            // TPS recovered
            if (alertActive) {
                resolveAlert(tps);
                alertActive = false;
            }
            // Any reading at or above the threshold resets the timer, so a single good reading
            // restarts the duration count.
            lowTpsSince = 0;
        }
    }

    private void triggerAlert(double tps, int durationSeconds) {
        HealthScoreService hs = plugin.getHealthScoreService();
        // -1 stands for a missing health service and goes into both the message and the database
        // row.
        int healthScore = hs != null ? hs.calculate() : -1;

        // Record in database (async to avoid blocking the tick loop)
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The insert runs off the main thread. The id it returns is what resolveAlert later
            // uses to resolve the row.
            activeAlertId = plugin.getDatabaseManager()
                    .insertLagAlert(System.currentTimeMillis(), tps, durationSeconds, healthScore);
        });

        // Find the heaviest chunk and broadcast
        String heaviestInfo = findHeaviestChunk();
        // &c is the colour used when there is no health service.
        String healthColor = color(hs != null ? hs.getLabelColor(healthScore) : "&c");

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("Axentra.lag.alerts")) continue;

            // Placeholders are filled with plain String.replace, so a template that omits one
            // simply does not show that value.
            String msg = plugin.getMessageManager().getMessage("lag-alert")
                    .replace("%tps%", String.format("%.1f", tps))
                    .replace("%duration%", String.valueOf(durationSeconds))
                    .replace("%health_color%", healthColor)
                    .replace("%health%", String.valueOf(healthScore));
            player.sendMessage(msg);

            if (heaviestInfo != null) {
                player.sendMessage(color(heaviestInfo));
            }

            // Clickable buttons
            TextComponent actions = new TextComponent(color("  "));
            // Without a heaviest chunk, the first button opens /lag chunks instead of teleporting.
            TextComponent tp = heaviestTpCommand != null
                    ? makeButton("&a[Teleport]", heaviestTpCommand, "Teleport to the heaviest chunk")
                    : makeButton("&a[Chunks]", "/lag chunks", "View heaviest chunks");
            TextComponent lag = makeButton("&e[Lag]", "/lag", "Server performance");
            actions.addExtra(tp);
            actions.addExtra(new TextComponent(" "));
            actions.addExtra(lag);
            // Goes through spigot() because the plain string sendMessage cannot carry click and
            // hover events.
            player.spigot().sendMessage(actions);
        }

        // With cleanup.only-on-alert the cleanup runs no timer of its own and waits for an alert.
        CleanupManager cleanup = plugin.getCleanupManager();
        if (cleanup != null && plugin.getFileManager().getHealth().getBoolean("cleanup.only-on-alert", false)) {
            cleanup.scheduleCleanup();
        }
    }

    private void resolveAlert(double tps) {
        FileConfiguration health = plugin.getFileManager().getHealth();

        // Resolve in database
        if (activeAlertId > 0) {
            // Copied to a final local because the lambda runs later, after activeAlertId is set
            // back to -1 below.
            final int alertId = activeAlertId;
            Bukkit.getScheduler().runTaskAsynchronously(plugin,
                    () -> plugin.getDatabaseManager().resolveLagAlert(alertId));
        }
        activeAlertId = -1;
        // Only the message can be switched off; the alert is resolved above either way.
        if (!health.getBoolean("alerts.recovery-message", true)) return;

        String msg = plugin.getMessageManager().getMessage("lag-alert-recovery")
                .replace("%tps%", String.format("%.1f", tps));

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("Axentra.lag.alerts")) {
                player.sendMessage(msg);
            }
        }
    }

    /**
     * Scores every loaded chunk and builds the alert line for the heaviest one,
     * also remembering the teleport command for it.
     */
    private String findHeaviestChunk() {
        // Starting at 0 means only a chunk with a positive score can win. On a tie, the chunk
        // found first is kept.
        double maxScore = 0;
        String result = null;
        heaviestTpCommand = null;
        ChunkScorer scorer = new ChunkScorer(plugin);
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                ChunkScorer.Result r = scorer.score(chunk);
                double score = r.score;
                if (score > maxScore) {
                    maxScore = score;
                    // Block coordinates of the chunk centre: chunk 3 gives 3*16+8 = 56, and chunk
                    // -1 gives -8.
                    int bx = chunk.getX() * 16 + 8;
                    int bz = chunk.getZ() * 16 + 8;
                    String player = r.player;
                    heaviestTpCommand = "/lag tp " + world.getName() + " " + bx + " " + bz;

                    result = plugin.getMessageManager().getMessage("lag-alert-chunk")
                            .replace("%world%", world.getName())
                            .replace("%x%", String.valueOf(bx))
                            .replace("%z%", String.valueOf(bz))
                            .replace("%score%", String.format("%.0f", score));
                    // The contributor line is added only when the scorer named a player.
                    if (player != null) {
                        result += "\n" + plugin.getMessageManager().getMessage("lag-alert-contributor")
                                .replace("%player%", player);
                    }
                }
            }
        }
        return result;
    }

    private TextComponent makeButton(String text, String command, String hover) {
        TextComponent btn = new TextComponent(color(text));
        // RUN_COMMAND makes the client run the command as the player who clicks.
        btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(color(hover)).create()));
        return btn;
    }

    private String color(String msg) {
        // Turns &-prefixed codes such as &a into Minecraft colour codes, for both message and
        // button text.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    /**
     * @return {@code true} if an alert is currently active (broadcast fired).
     */
    public boolean isAlertActive() {
        return alertActive;
    }

    /**
     * @return the active alert's database ID, or -1 if no active alert.
     */
    public int getActiveAlertId() {
        return activeAlertId;
    }
}

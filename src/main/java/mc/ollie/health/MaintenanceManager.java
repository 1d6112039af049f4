/*
 * Runs the server's maintenance mode, which turns away players who lack the bypass permission or a
 * whitelist entry. It can start with an optional countdown, and it expires on its own once its
 * duration is over. load() must run first: it restores the state saved in the database and reads
 * the whitelist from config. After that, start() and enable() turn the mode on, and disable()
 * turns it off. The fields active, activatedAt, durationMinutes, activatedBy and reason are shared
 * by three parts of the class: the countdown task, the per-minute expiry timer (which reads them
 * off the main thread), and format(). format() uses them to fill placeholders in every message, in
 * the MOTD and in the login denial.
 */
package mc.ollie.health;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MaintenanceManager implements Listener {

    private final App plugin;
    private volatile boolean active = false;
    /**
     * Holds lower-cased player names and UUID strings. canBypass() compares against it in the same
     * lower case.
     */
    private final Set<String> whitelist = new HashSet<>();
    private volatile long activatedAt = 0;
    private volatile int durationMinutes = 0;
    private String activatedBy = null;
    private String reason = null;
    /**
     * Non-null while a countdown, or the two-tick-second delay after it, is still pending.
     * isPending() depends on this.
     */
    private BukkitTask countdownTask = null;
    private BossBar bossBar = null;

    public MaintenanceManager(App plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Load persisted maintenance state from the database
        DatabaseManager.MaintenanceInfo info = plugin.getDatabaseManager().getMaintenance();
        if (info != null && info.active) {
            active = true;
            activatedAt = info.activatedAt;
            durationMinutes = info.durationMinutes;
            activatedBy = info.activatedBy;
            reason = info.reason;

            // Check if duration has expired
            if (durationMinutes > 0) {
                // Elapsed time is counted in whole minutes, rounded down. For example, if
                // maintenance started 90 minutes ago with a 60-minute duration, elapsed is 90,
                // which is at least 60, so the restored state is switched off straight away.
                long elapsed = (System.currentTimeMillis() - activatedAt) / 60000;
                if (elapsed >= durationMinutes) {
                    // Expired — deactivate and clear DB
                    disable();
                }
            }

            // disable() may have cleared active just above, so the mode is checked again before
            // logging it as restored.
            if (active) plugin.logInfo("Maintenance mode is active (restored from DB).");
        }

        // Load whitelist from config
        FileConfiguration health = plugin.getFileManager().getHealth();
        for (String entry : health.getStringList("maintenance.whitelist")) {
            // Entries are lower-cased because canBypass() looks up lower-cased names.
            // UUID.toString() already gives lower-case hex, so UUID entries still match.
            whitelist.add(entry.toLowerCase());
        }

        // Schedule auto-expire check (every minute)
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs every 1200 ticks, which is about once a minute, off the main thread. It
                // does nothing when maintenance is off or has no time limit (a duration of 0 or
                // less).
                if (!active || durationMinutes <= 0) return;
                long elapsed = (System.currentTimeMillis() - activatedAt) / 60000;
                if (elapsed >= durationMinutes) {
                    // The actual disable() runs as a task on the main thread, because it touches
                    // the database and the logging.
                    Bukkit.getScheduler().runTask(plugin, () -> disable());
                }
            }
        }.runTaskTimerAsynchronously(plugin, 1200L, 1200L);
    }

    // ---- Start / Stop ----

    /**
     * Start maintenance. Any pending countdown is cancelled first; if the
     * countdown is > 0, a warning countdown runs before maintenance is enabled.
     */
    public void start(String activatedBy, int durationMinutes, String reason, int countdownSeconds) {
        // Starting again replaces any countdown already running, so only one countdown and one
        // boss bar ever exist at a time.
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
            removeBossBar();
        }

        FileConfiguration health = plugin.getFileManager().getHealth();
        // A negative countdownSeconds means "use the configured default". An explicit 0 enables
        // maintenance at once.
        int seconds = countdownSeconds >= 0 ? countdownSeconds : health.getInt("maintenance.countdown-seconds", 0);

        if (seconds <= 0) {
            enable(activatedBy, durationMinutes, reason);
            return;
        }

        // These values are stored before enable() so that format() can show the pending reason and
        // duration during the countdown. activatedAt is set to the expected start time, so %since%
        // shows when maintenance will begin.
        this.activatedBy = activatedBy;
        this.durationMinutes = durationMinutes;
        this.reason = reason;
        this.activatedAt = System.currentTimeMillis() + seconds * 1000L;

        int titleLast = health.getInt("maintenance.title-last-seconds", 10);
        int soundLast = health.getInt("maintenance.sound-last-seconds", 10);
        Sound tickSound = parseSound(health.getString("maintenance.sound", "BLOCK_NOTE_BLOCK_PLING"), Sound.BLOCK_NOTE_BLOCK_PLING);
        Sound endSound = parseSound(health.getString("maintenance.end-sound", "ENTITY_ENDER_DRAGON_GROWL"), Sound.ENTITY_ENDER_DRAGON_GROWL);

        if (health.getBoolean("maintenance.bossbar", true)) {
            BarColor barColor;
            try { barColor = BarColor.valueOf(health.getString("maintenance.bossbar-color", "RED")); }
            catch (Exception e) { barColor = BarColor.RED; }
            bossBar = Bukkit.createBossBar("", barColor, BarStyle.SOLID);
        }

        // Ticks once a second (every 20 ticks), starting at once. It counts left down from seconds
        // and does the final step when left reaches 0.
        countdownTask = new BukkitRunnable() {
            int left = seconds;
            @Override
            public void run() {
                if (left <= 0) {
                    cancel();
                    removeBossBar();

                    String title = format(plugin.getMessageManager().getMessage("maintenance-start-title"));
                    String subtitle = format(plugin.getMessageManager().getMessage("maintenance-start-subtitle"));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.sendTitle(title, subtitle, 0, 50, 10);
                        if (endSound != null) p.playSound(p.getLocation(), endSound, 1f, 1f);
                    }

                    // After the final title, enabling waits 40 ticks (two seconds). countdownTask
                    // is pointed at this delayed task, so isPending() stays true and
                    // cancelCountdown() can still abort it.
                    countdownTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        countdownTask = null;
                        enable(activatedBy, durationMinutes, reason);
                    }, 40L);
                    return;
                }

                if (bossBar != null) {
                    bossBar.setTitle(format(plugin.getMessageManager().getMessage("maintenance-bossbar").replace("%seconds%", String.valueOf(left))));
                    // Progress is left divided by seconds, clamped to the range 0 to 1. With 60
                    // seconds and 15 left, the bar is a quarter full.
                    bossBar.setProgress(Math.max(0, Math.min(1, (double) left / seconds)));
                    // Players who join during the countdown are added to the bar on the next tick.
                    for (Player p : Bukkit.getOnlinePlayers()) if (!bossBar.getPlayers().contains(p)) bossBar.addPlayer(p);
                }

                // With a 60-second countdown, chat is told at 60, 30, 10, 5, 4, 3, 2 and 1. Zero
                // is covered by the final-step branch above.
                if (left == seconds || left % 30 == 0 || left == 10 || left <= 5) {
                    Bukkit.broadcastMessage(format(plugin.getMessageManager().getMessage("maintenance-countdown").replace("%seconds%", String.valueOf(left))));
                }

                if (left <= titleLast) {
                    String title = format(plugin.getMessageManager().getMessage("maintenance-countdown-title"));
                    String subtitle = format(plugin.getMessageManager().getMessage("maintenance-countdown-subtitle").replace("%seconds%", String.valueOf(left)));
                    for (Player p : Bukkit.getOnlinePlayers()) p.sendTitle(title, subtitle, 0, 25, 5);
                }

                if (left <= soundLast && tickSound != null) {
                    // In the last three seconds the pitch is raised to 2.0 as an audible cue.
                    for (Player p : Bukkit.getOnlinePlayers()) p.playSound(p.getLocation(), tickSound, 1f, left <= 3 ? 2f : 1f);
                }
                left--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Returns null, which means no sound, for a null, empty or "none" name. An unknown name falls
     * back to the given default instead of failing.
     */
    private Sound parseSound(String name, Sound fallback) {
        if (name == null || name.isEmpty() || name.equalsIgnoreCase("none")) return null;
        try { return Sound.valueOf(name.toUpperCase()); }
        catch (Exception e) { return fallback; }
    }

    private void removeBossBar() {
        if (bossBar != null) { bossBar.removeAll(); bossBar = null; }
    }

    public boolean isPending() {
        return countdownTask != null;
    }

    /**
     * Does nothing unless a countdown or its delayed enable is pending. Otherwise it clears the
     * bar, resets players' titles and announces the cancellation.
     */
    public void cancelCountdown() {
        if (countdownTask == null) return;
        countdownTask.cancel();
        countdownTask = null;
        removeBossBar();
        for (Player p : Bukkit.getOnlinePlayers()) p.resetTitle();
        Bukkit.broadcastMessage(plugin.getMessageManager().getMessage("maintenance-cancelled"));
    }

    /**
     * Starts maintenance immediately. It stores and persists the state, logs the action, and kicks
     * every online player who cannot bypass. The log detail reads, for example, "Duration: 30m |
     * Reason: Update" or "Indefinite".
     */
    public void enable(String activatedBy, int durationMinutes, String reason) {
        this.active = true;
        this.activatedAt = System.currentTimeMillis();
        this.durationMinutes = durationMinutes;
        this.activatedBy = activatedBy;
        this.reason = reason;

        // Persist to DB
        plugin.getDatabaseManager().setMaintenance(true, activatedBy, durationMinutes, reason);
        plugin.getDatabaseManager().logAction(activatedBy, activatedBy, "MAINTENANCE_ON", null,
                (durationMinutes > 0 ? "Duration: " + durationMinutes + "m" : "Indefinite")
                + (reason != null ? " | Reason: " + reason : ""));

        // Kick non-bypassing players
        FileConfiguration health = plugin.getFileManager().getHealth();
        String kickMsg = format(health.getString("maintenance.kick-message", "&cMaintenance mode."));
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!canBypass(p)) p.kickPlayer(kickMsg);
        }
    }

    /**
     * Only clears the active flag and the database record. The other fields keep their last
     * values, so the getters still return them afterwards.
     */
    public void disable() {
        this.active = false;
        plugin.getDatabaseManager().clearMaintenance();

        plugin.getDatabaseManager().logAction("SYSTEM", "SYSTEM", "MAINTENANCE_OFF", null, null);
    }

    public boolean isActive() { return active; }
    public long getActivatedAt() { return activatedAt; }
    public int getDurationMinutes() { return durationMinutes; }
    public String getActivatedBy() { return activatedBy; }
    public String getReason() { return reason; }

    /**
     * Format a message string with maintenance-specific placeholders.
     */
    public String format(String text) {
        // A missing message becomes an empty string, so callers never pass null to broadcasts or
        // titles.
        if (text == null) return "";
        FileConfiguration health = plugin.getFileManager().getHealth();
        FileConfiguration settings = plugin.getFileManager().getSettings();
        String unknown = health.getString("maintenance.unknown-duration-text", "Unknown");
        String shownReason = reason != null && !reason.isEmpty() ? reason : health.getString("maintenance.default-reason", "Scheduled maintenance");
        String duration = durationMinutes > 0 ? formatMinutes(durationMinutes) : unknown;
        String remaining = unknown;
        String ends = unknown;

        if (durationMinutes > 0) {
            long endsAt = activatedAt + durationMinutes * 60000L;
            // Remaining time is counted in whole minutes, clamped at 0. For example, with a start
            // at 10:00 and a 90-minute duration, %ends% is 11:30, and at 10:45 %remaining% is 45m.
            // Under one minute shows "<1m".
            long left = Math.max(0, (endsAt - System.currentTimeMillis()) / 60000);
            remaining = left > 0 ? formatMinutes(left) : "<1m";
            // The times are formatted in the JVM's default time zone.
            ends = new SimpleDateFormat("HH:mm").format(new Date(endsAt));
        }

        return ChatColor.translateAlternateColorCodes('&', text
                .replace("%reason%", shownReason)
                .replace("%by%", activatedBy != null ? activatedBy : "Staff")
                .replace("%since%", new SimpleDateFormat("HH:mm").format(new Date(activatedAt)))
                .replace("%duration%", duration)
                .replace("%remaining%", remaining)
                .replace("%ends%", ends)
                .replace("%discord%", settings.getString("social-links.discord", ""))
                .replace("%website%", settings.getString("social-links.website", "")));
    }

    /**
     * Splits minutes into hours and minutes and leaves out zero parts: 125 becomes "2h 5m", 60
     * becomes "1h", 45 becomes "45m", and 0 becomes "0m".
     */
    private String formatMinutes(long minutes) {
        long h = minutes / 60;
        long m = minutes % 60;
        if (h > 0 && m > 0) return h + "h " + m + "m";
        if (h > 0) return h + "h";
        return m + "m";
    }

    /**
     * A player passes on any of three checks: the bypass permission, a whitelisted lower-cased
     * name, or a whitelisted UUID.
     */
    public boolean canBypass(Player player) {
        // Check bypass permission
        if (player.hasPermission("Axentra.maintenance.bypass")) return true;
        // Check whitelist by name (lowercase)
        if (whitelist.contains(player.getName().toLowerCase())) return true;
        // Check whitelist by UUID
        if (whitelist.contains(player.getUniqueId().toString())) return true;
        return false;
    }

    /**
     * Changes only the in-memory set. Nothing here writes it back to config, so load() rebuilds it
     * from config alone.
     */
    public void addToWhitelist(String nameOrUuid) {
        whitelist.add(nameOrUuid.toLowerCase());
    }

    public void removeFromWhitelist(String nameOrUuid) {
        whitelist.remove(nameOrUuid.toLowerCase());
    }

    // ---- Events ----

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        // HIGHEST priority makes this run after lower-priority listeners. The ALLOWED check keeps
        // a denial already set by someone else, along with its message.
        if (!active) return;
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) return;
        if (canBypass(event.getPlayer())) return;

        event.disallow(PlayerLoginEvent.Result.KICK_OTHER, joinDeniedMessage());
    }

    private String joinDeniedMessage() {
        FileConfiguration health = plugin.getFileManager().getHealth();
        // Uses the join-denied text, falls back to the kick message, and then to a built-in
        // default.
        return format(health.getString("maintenance.join-denied", health.getString("maintenance.kick-message", "&cServer is under maintenance.")));
    }

    @EventHandler
    public void onPing(ServerListPingEvent event) {
        if (!active) return;
        FileConfiguration health = plugin.getFileManager().getHealth();
        String motd = format(health.getString("maintenance.motd", "&c&lMaintenance Mode"));
        event.setMotd(motd);
        if (health.getBoolean("maintenance.hide-players", true)) {
            // Reporting a maximum of 0 players is what the hide-players option does in the server
            // list.
            event.setMaxPlayers(0);
        }
    }
}

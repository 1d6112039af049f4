/*
 * Counts the server down to a restart with a boss bar, chat warnings, titles and sounds, and then
 * restarts or shuts it down. A restart can be triggered by hand through scheduleRestart(). It can
 * also come from a repeating check, started by start(), that watches the configured daily times.
 * The fields secondsRemaining and restarting are shared between that check, the countdown task and
 * cancelRestart(), and they keep only one countdown alive at a time. stop() ends both tasks.
 */
package mc.ollie.health;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class RestartManager {

    private final App plugin;
    private BukkitTask countdownTask;
    private BukkitTask dailyCheckTask;
    private BossBar bossBar;
    /**
     * A value of -1 means no countdown is running. During a countdown it holds the seconds still
     * to go, and it stays at 0 after a restart has fired.
     */
    private int secondsRemaining = -1;
    private boolean restarting = false;

    public RestartManager(App plugin) {
        this.plugin = plugin;
    }

    public void start() {
        FileConfiguration health = plugin.getFileManager().getHealth();
        List<String> dailyTimes = health.getStringList("restarts.daily");
        // With no daily times configured at startup, no schedule check is ever created.
        if (dailyTimes.isEmpty()) return;

        // Checks every 600 ticks, about every 30 seconds. The config is read again on each check.
        dailyCheckTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkDailySchedule();
            }
        }.runTaskTimer(plugin, 600L, 600L);
    }

    private void checkDailySchedule() {
        if (restarting) return;

        FileConfiguration health = plugin.getFileManager().getHealth();
        List<String> dailyTimes = health.getStringList("restarts.daily");
        String tzName = health.getString("restarts.timezone", "UTC");
        ZoneId zone = ZoneId.of(tzName);
        LocalTime now = LocalTime.now(zone);

        for (String timeStr : dailyTimes) {
            try {
                LocalTime target = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));
                // The gap is counted within a single day. For example, with the time now 03:40 and
                // a target of 04:00, diff is 1200, which is inside the 30-minute window, so a
                // 1200-second countdown starts.
                long diff = Duration.between(now, target).getSeconds();
                // secondsRemaining below 0 means no countdown is running, so later checks inside
                // the same window don't start a second one.
                if (diff > 0 && diff <= 1800 && secondsRemaining < 0) {
                    scheduleRestart((int) diff);
                    return;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Invalid daily restart time: " + timeStr);
            }
        }
    }

    public void scheduleRestart(int seconds) {
        // Only the first call takes effect until cancelRestart() clears the flag again.
        if (restarting) return;
        secondsRemaining = seconds;

        FileConfiguration health = plugin.getFileManager().getHealth();
        List<Integer> warnings = health.getIntegerList("restarts.warnings");
        int soundLast = health.getInt("restarts.sound-last-seconds", 10);
        String soundName = health.getString("restarts.sound", "BLOCK_NOTE_BLOCK_PLING");

        BarColor barColor;
        try {
            barColor = BarColor.valueOf(health.getString("restarts.bossbar-color", "RED"));
        } catch (Exception e) {
            barColor = BarColor.RED;
        }

        BarStyle barStyle;
        try {
            barStyle = BarStyle.valueOf(health.getString("restarts.bossbar-style", "SOLID"));
        } catch (Exception e) {
            barStyle = BarStyle.SOLID;
        }

        bossBar = Bukkit.createBossBar(ChatColor.RED + "Server restarting in " + formatTime(seconds), barColor, barStyle);
        for (Player p : Bukkit.getOnlinePlayers()) bossBar.addPlayer(p);

        Sound sound;
        try {
            sound = Sound.valueOf(soundName);
        } catch (Exception e) {
            sound = Sound.BLOCK_NOTE_BLOCK_PLING;
        }
        final Sound finalSound = sound;

        // Ticks once a second, starting at once. secondsRemaining is decremented after each tick's
        // effects, so the restart itself fires on the tick where it has reached 0.
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (secondsRemaining <= 0) {
                    performRestart();
                    cancel();
                    return;
                }

                if (bossBar != null) {
                    bossBar.setTitle(ChatColor.RED + "Server restarting in " + formatTime(secondsRemaining));
                    // Progress is the remaining time over the starting time, clamped to 0..1. For
                    // example, 300 of 600 seconds left shows half a bar.
                    bossBar.setProgress(Math.max(0, Math.min(1, (double) secondsRemaining / seconds)));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (!bossBar.getPlayers().contains(p)) bossBar.addPlayer(p);
                    }
                }

                // Warnings fire only at exactly the configured seconds. For example, with the list
                // [60, 30, 10, 5], nothing is sent at 59.
                if (warnings.contains(secondsRemaining)) {
                    String msg = plugin.getMessageManager().getMessage("restart-warning")
                            .replace("%time%", formatTime(secondsRemaining));
                    Bukkit.broadcastMessage(msg);

                    // Titles are added only for warnings at 10 seconds or fewer.
                    if (secondsRemaining <= 10) {
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            p.sendTitle(ChatColor.RED + "" + ChatColor.BOLD + "RESTARTING",
                                    ChatColor.YELLOW + "in " + secondsRemaining + "s", 0, 25, 5);
                        }
                    }
                }

                if (secondsRemaining <= soundLast) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.playSound(p.getLocation(), finalSound, 1f, secondsRemaining <= 3 ? 2f : 1f);
                    }
                }

                secondsRemaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);

        restarting = true;
    }

    /**
     * Resets the state so that both scheduleRestart() and the daily check can start a fresh
     * countdown.
     */
    public void cancelRestart() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
        secondsRemaining = -1;
        restarting = false;
    }

    public boolean isRestarting() { return restarting; }
    public int getSecondsRemaining() { return secondsRemaining; }

    /**
     * The steps run in this order: the configured console commands, the log entry, kicking all
     * players, and removing the bar. The restart or shutdown itself is delayed 20 ticks (one
     * second), so the kicks go out first.
     */
    private void performRestart() {
        FileConfiguration health = plugin.getFileManager().getHealth();
        List<String> preCommands = health.getStringList("restarts.pre-commands");
        String kickMessage = ChatColor.translateAlternateColorCodes('&', health.getString("restarts.kick-message", "&cServer is restarting!"));
        boolean useSpigotRestart = health.getBoolean("restarts.use-spigot-restart", false);

        for (String cmd : preCommands) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        plugin.getDatabaseManager().logAction("CONSOLE", "CONSOLE", "RESTART", null, "Scheduled restart");

        for (Player p : Bukkit.getOnlinePlayers()) {
            p.kickPlayer(kickMessage);
        }

        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (useSpigotRestart) Bukkit.spigot().restart();
            else Bukkit.shutdown();
        }, 20L);
    }

    public void stop() {
        cancelRestart();
        if (dailyCheckTask != null) {
            dailyCheckTask.cancel();
            dailyCheckTask = null;
        }
    }

    /**
     * Shows hours and minutes at an hour or more, minutes and seconds at a minute or more, and
     * otherwise seconds. For example, 3725 gives "1h 2m", 90 gives "1m 30s", 120 gives "2m" and 45
     * gives "45s".
     */
    public static String formatTime(int seconds) {
        if (seconds >= 3600) {
            int h = seconds / 3600;
            int m = (seconds % 3600) / 60;
            return h + "h " + m + "m";
        } else if (seconds >= 60) {
            int m = seconds / 60;
            int s = seconds % 60;
            return s > 0 ? m + "m " + s + "s" : m + "m";
        }
        return seconds + "s";
    }
}

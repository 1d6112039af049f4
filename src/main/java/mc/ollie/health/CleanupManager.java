/*
 * Removes dropped item entities from all worlds, optionally after a countdown of broadcast
 * warnings. start sets up a repeating timer from the health config that calls scheduleCleanup.
 * scheduleCleanup schedules one warning task per configured second count and a final task that
 * runs performCleanup and announces the removed count. The warningActive flag, set while a
 * countdown is pending, makes extra calls no-ops until the final task clears it.
 */
package mc.ollie.health;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.ollie.App;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class CleanupManager {

    private final App plugin;
    /**
     * -1 means no repeating timer is running.
     */
    private int taskId = -1;
    private boolean warningActive = false;

    public CleanupManager(App plugin) {
        this.plugin = plugin;
    }

    public void start() {
        FileConfiguration health = plugin.getFileManager().getHealth();
        if (!health.getBoolean("cleanup.enabled", true)) return;

        int intervalMinutes = health.getInt("cleanup.interval-minutes", 10);
        boolean onlyOnAlert = health.getBoolean("cleanup.only-on-alert", false);
        // With only-on-alert set or a non-positive interval no timer is created, so cleanup then
        // happens only when scheduleCleanup or performCleanup is called directly.
        if (onlyOnAlert || intervalMinutes <= 0) return;

        // Minutes to ticks at 20 ticks a second: 10 minutes gives 12000 ticks.
        long intervalTicks = intervalMinutes * 60L * 20L;
        taskId = new BukkitRunnable() {
            @Override
            public void run() {
                scheduleCleanup();
            }
        }.runTaskTimer(plugin, intervalTicks, intervalTicks).getTaskId();
    }

    public void scheduleCleanup() {
        if (warningActive) return;
        warningActive = true;

        FileConfiguration health = plugin.getFileManager().getHealth();
        List<Integer> warnings = health.getIntegerList("cleanup.warnings");
        String mode = health.getString("cleanup.warning-mode", "both");

        // With no warnings configured the cleanup runs at once and no done message is broadcast.
        if (warnings.isEmpty()) {
            performCleanup();
            warningActive = false;
            return;
        }

        int maxWarning = warnings.stream().mapToInt(i -> i).max().orElse(60);

        for (int seconds : warnings) {
            // Warnings are timed back from the largest value: for 60, 30 and 10 the messages go
            // out after 0, 600 and 1000 ticks and the cleanup after 1200, so each message shows
            // the seconds actually left.
            long delay = (maxWarning - seconds) * 20L;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                String msg = plugin.getMessageManager().getMessage("cleanup-warning")
                        .replace("%seconds%", String.valueOf(seconds));
                broadcastWarning(msg, mode);
            }, delay);
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            int removed = performCleanup();
            String msg = plugin.getMessageManager().getMessage("cleanup-done")
                    .replace("%count%", String.valueOf(removed));
            Bukkit.broadcastMessage(msg);
            warningActive = false;
        }, maxWarning * 20L);
    }

    public int performCleanup() {
        FileConfiguration health = plugin.getFileManager().getHealth();
        boolean skipNamed = health.getBoolean("cleanup.skip-named-items", true);
        List<String> whitelist = health.getStringList("cleanup.whitelist");
        Set<String> whitelistSet = new HashSet<>(whitelist);
        int removed = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Only dropped items are touched; mobs and other entities are never removed here.
                if (!(entity instanceof Item item)) continue;
                if (skipNamed && item.getItemStack().getItemMeta() != null
                        && item.getItemStack().getItemMeta().hasDisplayName()) continue;
                // Whitelist entries must match Material names exactly, including case.
                if (whitelistSet.contains(item.getItemStack().getType().name())) continue;
                item.remove();
                removed++;
            }
        }
        return removed;
    }

    private void broadcastWarning(String message, String mode) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Mode both sends each message twice, on the action bar and in chat; any other unknown
            // mode sends nothing. Action bar text has & color codes translated, while chat gets
            // the message as given.
            if ("actionbar".equals(mode) || "both".equals(mode)) {
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacy(
                                ChatColor.translateAlternateColorCodes('&', message)));
            }
            if ("chat".equals(mode) || "both".equals(mode)) {
                p.sendMessage(message);
            }
        }
    }

    public void stop() {
        // Only the repeating timer is cancelled; warning and cleanup tasks already queued by
        // scheduleCleanup still run.
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }
}

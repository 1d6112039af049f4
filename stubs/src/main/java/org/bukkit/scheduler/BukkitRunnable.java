// Part of the stand-in for the Minecraft server: a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Only the two timer methods exist here; Bukkit's class also offers one-shot and delayed
 * scheduling and getTaskId.
 */
public abstract class BukkitRunnable implements Runnable {
    private volatile BukkitTask task;

    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return set(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public synchronized BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        return set(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period));
    }

    public void cancel() {
        BukkitTask t = task;
        if (t == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        t.cancel();
    }

    private BukkitTask set(BukkitTask t) {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        task = t;
        return t;
    }
}

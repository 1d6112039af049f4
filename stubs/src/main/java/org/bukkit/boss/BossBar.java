// Part of the stand-in for the Minecraft server: a boss bar; prints its title and progress when they change.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import standin.Out;

/**
 * Unlike Bukkit, where this is an interface, the bar prints its title and rounded percent when
 * made with a non-blank title and on each change.
 */
public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile double progress = 1.0;

    /** Stand-in: made by Bukkit.createBossBar. */
    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title == null ? "" : title;
        if (!Out.strip(this.title).isBlank()) {
            show();
        }
    }

    public void setTitle(String title) {
        String t = title == null ? "" : title;
        if (!t.equals(this.title)) {
            this.title = t;
            show();
        }
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        if (progress != this.progress) {
            this.progress = progress;
            show();
        }
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void removeAll() {
        players.clear();
        Out.line("[bossbar removed]");
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    private void show() {
        Out.line("[bossbar] " + title + " " + Math.round(progress * 100) + "%");
    }
}

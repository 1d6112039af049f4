// Part of the stand-in for the Minecraft server: a scoreboard team (prefix and entries).
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private String prefix = "";

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    public synchronized String getPrefix() { return prefix; }
    /**
     * A null prefix becomes empty here; Bukkit rejects null with an exception.
     */
    public synchronized void setPrefix(String prefix) { this.prefix = prefix == null ? "" : prefix; }
    public synchronized boolean hasEntry(String entry) { return entries.contains(entry); }

    public void addEntry(String entry) {
        Team old = board.getEntryTeam(entry);
        if (old != null && old != this) {
            old.removeEntry(entry);
        }
        synchronized (this) {
            entries.add(entry);
        }
    }

    public synchronized boolean removeEntry(String entry) {
        return entries.remove(entry);
    }
}

// Part of the stand-in for the Minecraft server: a scoreboard with its teams.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only teams are kept here; Bukkit's scoreboard also holds objectives and scores.
 */
public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public synchronized Team getEntryTeam(String entry) {
        for (Team team : teams.values()) {
            if (team.hasEntry(entry)) {
                return team;
            }
        }
        return null;
    }
}

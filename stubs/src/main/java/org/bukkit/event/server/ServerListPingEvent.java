// Part of the stand-in for the Minecraft server: a server-list ping.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/**
 * Unlike Bukkit's event, this stub holds no client address and takes no server icon.
 */
public class ServerListPingEvent extends Event {
    private final int numPlayers;
    private String motd;
    private int maxPlayers;

    public ServerListPingEvent(String motd, int numPlayers, int maxPlayers) {
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }
    public int getNumPlayers() { return numPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
}

// Part of the stand-in for the Minecraft server: a player chats (fired off the main thread; the stand-in
// always fires it asynchronously).
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class AsyncPlayerChatEvent extends CancellableEvent {
    private final Player player;
    private final Set<Player> recipients;
    private final String message;
    private final String format = "<%1$s> %2$s";

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        this.player = who;
        this.message = message;
        this.recipients = players;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
    public String getFormat() { return format; }
    public Set<Player> getRecipients() { return recipients; }
}

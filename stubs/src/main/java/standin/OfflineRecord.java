// Part of the stand-in for the Minecraft server: a player the server has never seen online.
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;

final class OfflineRecord implements OfflinePlayer {
    private final String name;
    private final UUID uuid;

    OfflineRecord(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return false; }
}

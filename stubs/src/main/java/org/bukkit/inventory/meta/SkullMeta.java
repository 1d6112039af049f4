// Part of the stand-in for the Minecraft server: a player head's meta, with its owner.
package org.bukkit.inventory.meta;

import java.util.Objects;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;
    private UUID owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        this.owner = player == null ? null : player.getUniqueId();
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owner, ((SkullMeta) o).owner);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(owner);
    }
}

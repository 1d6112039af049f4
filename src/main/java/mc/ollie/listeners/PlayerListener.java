/*
 * Hands player joins, quits, moves and deaths to the parts that act on them: the freeze keeps a
 * frozen player at the anchor and carries the effects over a rejoin, each death stores a DEATH
 * snapshot before the items leave the inventory, restores queued while a player was offline are
 * carried out at the next join (an inventory restore first takes a MANUAL snapshot, as online), and
 * every join records the player's name for the lookups by name.
 */
package mc.ollie.listeners;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final App plugin;

    public PlayerListener(App plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        plugin.getDatabaseManager().savePlayer(uuid, player.getName());
        plugin.getFreezeManager().handleJoin(player);

        for (DatabaseManager.PendingRestore pending : plugin.getDatabaseManager().getPendingRestores(uuid)) {
            DatabaseManager.SnapshotInfo snapshot = plugin.getDatabaseManager().getSnapshot(pending.snapshotId);
            if (snapshot != null) {
                if (pending.type.equals("ENDERCHEST")) {
                    plugin.getSnapshotManager().restoreEnderchest(player, snapshot);
                } else {
                    plugin.getSnapshotManager().createSnapshot(player, "MANUAL", null);
                    plugin.getSnapshotManager().restoreInventory(player, snapshot);
                }
            }
            plugin.getDatabaseManager().removePendingRestore(pending.id);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getFreezeManager().handleQuit(event.getPlayer());
    }

    /**
     * Only a move to another block is undone, so a frozen player can still turn the head.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location anchor = plugin.getFreezeManager().getAnchor(event.getPlayer().getUniqueId());
        if (anchor == null || !plugin.getFreezeManager().isFrozen(event.getPlayer().getUniqueId())) return;

        Location to = event.getTo();
        if (to.getBlockX() != anchor.getBlockX() || to.getBlockY() != anchor.getBlockY()
                || to.getBlockZ() != anchor.getBlockZ()) {
            event.setTo(anchor);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent event) {
        plugin.getSnapshotManager().createSnapshot(event.getEntity(), "DEATH", event.getDeathMessage());
    }
}

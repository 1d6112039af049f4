/*
 * Handles /restoreinv <player>: reads that player's inventory snapshots off the main thread,
 * newest first, and opens RestoreInvGUI's list of them for the staff member on the main thread.
 * The player may be offline; the stored name-to-UUID lookup finds them then.
 */
package mc.ollie.command;

import java.util.List;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.gui.RestoreInvGUI;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RestoreInvCommand implements CommandExecutor {

    private final App plugin;

    public RestoreInvCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.restoreinv")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }
        // The snapshot list opens as a menu for the sender, so only a player can use it; the
        // console gets the shared rtp-player-only text.
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("rtp-player-only"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().getMessage("restoreinv-usage"));
            return true;
        }

        // An exact online match supplies the correctly cased name for messages and the menu;
        // otherwise the typed text is used as it stands.
        Player online = Bukkit.getPlayerExact(args[0]);
        String name = online != null ? online.getName() : args[0];
        // An online player's UUID is read here, on the main thread; for anyone offline it stays
        // null and the async task looks it up in the database by name.
        String onlineUuid = online != null ? online.getUniqueId().toString() : null;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A name the database does not know gives a null UUID and an empty list, so it ends in
            // the same restoreinv-none reply as a player with no snapshots.
            String uuid = onlineUuid != null ? onlineUuid : plugin.getDatabaseManager().getUuidByName(name);
            List<DatabaseManager.SnapshotInfo> snapshots = uuid != null
                    ? plugin.getDatabaseManager().getSnapshots(uuid) : List.of();

            // Sending messages and opening an inventory use the Bukkit API, so the result is
            // handed back to the main thread before either happens.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (snapshots.isEmpty()) {
                    staff.sendMessage(plugin.getMessageManager().getMessage("restoreinv-none")
                            .replace("%player%", name));
                    return;
                }
                new RestoreInvGUI(plugin, name).open(staff, snapshots, 0);
            });
        });
        return true;
    }
}

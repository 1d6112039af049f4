/*
 * Handles /back. RtpCommand and WarpCommand hand the player to saveLocation right before each
 * teleport, so the stored spot is where the player stood before the last warp or random
 * teleport. Locations are kept in memory only, one per player.
 */
package mc.ollie.command;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mc.ollie.App;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BackCommand implements CommandExecutor {

    private final App plugin;
    private final Map<UUID, Location> lastLocations = new ConcurrentHashMap<>();

    public BackCommand(App plugin) {
        this.plugin = plugin;
    }

    public void saveLocation(Player player) {
        // Cloned so the stored spot does not follow the player's later moves.
        lastLocations.put(player.getUniqueId(), player.getLocation().clone());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.back")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("rtp-player-only"));
            return true;
        }

        Location target = lastLocations.get(player.getUniqueId());
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("back-none"));
            return true;
        }

        // The spot being left is saved in turn, so a second /back returns to it.
        saveLocation(player);
        player.teleport(target);
        player.sendMessage(plugin.getMessageManager().getMessage("back-teleporting"));
        return true;
    }
}

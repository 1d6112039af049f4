/*
 * Handles /freeze <player> [duration] and /unfreeze <player>, choosing the handler from the label
 * that was typed. The freezing itself, its effects and its storage are FreezeManager's; this class
 * only checks the arguments and answers the staff member. A frozen player who is offline is found
 * for /unfreeze through the stored name, since FreezeManager keeps freezes by UUID.
 */
package mc.ollie.command;

import java.util.UUID;

import mc.ollie.App;
import mc.ollie.FreezeManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FreezeCommand implements CommandExecutor {

    private final App plugin;

    public FreezeCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.freeze")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }
        if (label.equalsIgnoreCase("unfreeze")) {
            return handleUnfreeze(sender, args);
        }
        return handleFreeze(sender, args);
    }

    // --- /freeze <player> [duration] ---
    private boolean handleFreeze(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().getMessage("freeze-usage"));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("player-not-found"));
            return true;
        }

        // No duration freezes until /unfreeze; parseDuration gives -1 for text it cannot read.
        long duration = 0;
        if (args.length >= 2) {
            duration = FreezeManager.parseDuration(args[1]);
            if (duration < 0) {
                sender.sendMessage(plugin.getMessageManager().getMessage("freeze-usage"));
                return true;
            }
        }

        plugin.getFreezeManager().freeze(target, sender, duration);
        sender.sendMessage(plugin.getMessageManager().getMessage("freeze-staff-frozen")
                .replace("%player%", target.getName())
                .replace("%duration%", duration > 0 ? FreezeManager.formatDuration(duration) : "-"));
        return true;
    }

    // --- /unfreeze <player> ---
    private boolean handleUnfreeze(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().getMessage("unfreeze-usage"));
            return true;
        }
        String name = args[0];
        Player online = Bukkit.getPlayerExact(name);
        String uuid = online != null
                ? online.getUniqueId().toString()
                : plugin.getDatabaseManager().getUuidByName(name);

        if (uuid == null || !plugin.getFreezeManager().isFrozen(UUID.fromString(uuid))) {
            sender.sendMessage(plugin.getMessageManager().getMessage("freeze-not-frozen")
                    .replace("%player%", name));
            return true;
        }

        plugin.getFreezeManager().unfreeze(UUID.fromString(uuid), name, sender);
        sender.sendMessage(plugin.getMessageManager().getMessage("freeze-staff-unfrozen")
                .replace("%player%", name));
        return true;
    }
}

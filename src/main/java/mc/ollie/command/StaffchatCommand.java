/*
 * Handles /staffchat. Without arguments it toggles staff chat for the player, so ChatListener
 * diverts their chat lines here; with arguments it sends them as one staff message. A staff
 * message goes to every online holder of Axentra.staffchat and to the console.
 */
package mc.ollie.command;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffchatCommand implements CommandExecutor {

    private final App plugin;

    public StaffchatCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.staffchat")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }

        if (args.length > 0) {
            sendStaffMessage(sender.getName(), String.join(" ", args));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("staffchat-usage"));
            return true;
        }

        boolean on = plugin.toggleStaffChat(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().getMessage(on ? "staffchat-on" : "staffchat-off"));
        return true;
    }

    /**
     * May be called from the async chat thread, so the sending is handed to the main thread.
     */
    public void sendStaffMessage(String senderName, String message) {
        String line = plugin.getMessageManager().getMessage("staffchat-format")
                .replace("%player%", senderName)
                .replace("%message%", message);
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("Axentra.staffchat")) {
                    online.sendMessage(line);
                }
            }
            Bukkit.getConsoleSender().sendMessage(line);
        });
    }
}

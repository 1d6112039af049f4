/*
 * Handles /mutechat, which toggles the global chat mute, and /slowchat <seconds>, which sets the
 * slow-chat delay (0 ends it), choosing the handler from the label that was typed. ChatListener
 * reads both settings from App and honours the bypass permissions.
 */
package mc.ollie.command;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Any label other than slowchat, in any case, falls through to the mute toggle, so only an exact
 * /slowchat label reaches handleSlowChat, which does its own permission check.
 */
public class ChatControlCommand implements CommandExecutor {

    private final App plugin;

    public ChatControlCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (label.equalsIgnoreCase("slowchat")) {
            return handleSlowChat(sender, args);
        }

        if (!sender.hasPermission("Axentra.mutechat")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }
        // The new state is the inverse of the current one, so each successful /mutechat flips it,
        // and %player% in the broadcast names whoever ran it, including the console.
        boolean muted = !plugin.isChatMuted();
        plugin.setChatMuted(muted);
        Bukkit.broadcastMessage(plugin.getMessageManager().getMessage(muted ? "mutechat-on" : "mutechat-off")
                .replace("%player%", sender.getName()));
        return true;
    }

    private boolean handleSlowChat(CommandSender sender, String[] args) {
        if (!sender.hasPermission("Axentra.slowchat")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }
        int seconds;
        try {
            // A missing argument throws ArrayIndexOutOfBoundsException and text such as "abc"
            // throws NumberFormatException; both only show the usage message and change nothing.
            seconds = Integer.parseInt(args[0]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            sender.sendMessage(plugin.getMessageManager().getMessage("slowchat-usage"));
            return true;
        }

        // Every parsed value is stored, so 0 and a negative such as -3 both broadcast
        // slowchat-off, while 10 broadcasts slowchat-on with %seconds% filled as 10.
        plugin.setSlowChatSeconds(seconds);
        Bukkit.broadcastMessage(seconds > 0
                ? plugin.getMessageManager().getMessage("slowchat-on").replace("%seconds%", String.valueOf(seconds))
                : plugin.getMessageManager().getMessage("slowchat-off"));
        return true;
    }
}

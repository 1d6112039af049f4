/*
 * Hands out the texts of messages.yml for the commands and managers that share one lookup. The
 * file is read through the file manager on every call, so a reload takes effect at once.
 */
package mc.ollie;

import org.bukkit.ChatColor;

public class MessageManager {
    private final App plugin;

    public MessageManager(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Fills %prefix% (empty when no prefix is set) and translates & colour codes. A missing key
     * gives "Message not found: " and the path, so callers can chain replace without a null check.
     */
    public String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix");
        if (prefix == null) prefix = "";

        String message = plugin.getFileManager().getMessages().getString(path);
        if (message == null) return "Message not found: " + path;

        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}

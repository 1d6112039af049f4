/*
 * Screens asynchronous chat through a fixed chain of checks and keeps a short per-player chat log.
 * It also stops muted players from running configured commands. A chat message passes, in order,
 * the per-player mute, the staff-chat diversion, the global chat mute and the slow-chat cooldown.
 * The first check that applies cancels the event and returns, so only messages that clear all four
 * are logged. The log is a concurrent map of per-player lists, each guarded by locking the list
 * itself, because getChatSnapshot may read it from another thread.
 */
package mc.ollie.listeners;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mc.ollie.App;
import mc.ollie.command.StaffchatCommand;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class ChatListener implements Listener {
    private final App plugin;
    private final StaffchatCommand staffchatCommand;
    private static final int MAX_CHAT_HISTORY = 20;
    private final Map<UUID, LinkedList<String>> chatHistory = new ConcurrentHashMap<>();

    public ChatListener(App plugin, StaffchatCommand staffchatCommand) {
        this.plugin = plugin;
        this.staffchatCommand = staffchatCommand;
    }

    /**
     * Looks the key up in the messages file, fills %prefix% (empty when no prefix is set) and
     * translates & colour codes. A missing key returns a visible "Message not found" string rather
     * than null, so callers can chain replace without a null check.
     */
    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix");
        if (prefix == null) prefix = "";
        
        String message = plugin.getFileManager().getMessages().getString(path);
        if (message == null) return "Message not found: " + path;
        
        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Returns the logged lines oldest first, joined with newlines, or null when the player has
     * none. It joins under the list's lock so a concurrent append or trim cannot change the list
     * mid-join.
     */
    public String getChatSnapshot(UUID playerUuid) {
        LinkedList<String> history = chatHistory.get(playerUuid);
        if (history == null || history.isEmpty()) return null;
        
        synchronized (history) {
            return String.join("\n", history);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // The mute check comes first, so a muted player with staff chat toggled is blocked instead
        // of being routed to staff chat.
        if (plugin.getDatabaseManager().isMuted(uuid.toString())) {
            event.setCancelled(true);
            player.sendMessage(getMessage("mute-blocked"));
            return;
        }

        if (plugin.isStaffChatToggled(uuid)) {
            event.setCancelled(true);
            staffchatCommand.sendStaffMessage(player.getName(), event.getMessage());
            return;
        }

        if (plugin.isChatMuted() && !player.hasPermission("Axentra.mutechat.bypass")) {
            event.setCancelled(true);
            player.sendMessage(getMessage("mutechat-blocked"));
            return;
        }

        int slowSeconds = plugin.getSlowChatSeconds();
        if (slowSeconds > 0 && !player.hasPermission("Axentra.slowchat.bypass")) {
            Long lastTime = plugin.getLastChatTime().get(uuid);
            long now = System.currentTimeMillis();
            if (lastTime != null) {
                // This is the wait left in milliseconds. For example, with slowSeconds 5 and a
                // last message 3200 ms ago, 5000 - 3200 = 1800 ms, which is shown as ceil(1.8) = 2
                // seconds.
                long remaining = (slowSeconds * 1000L) - (now - lastTime);
                if (remaining > 0) {
                    event.setCancelled(true);
                    player.sendMessage(getMessage("slowchat-wait").replace("%seconds%", String.valueOf((int) Math.ceil(remaining / 1000.0))));
                    return;
                }
            }
            // The timestamp is only stored when the message is let through, so a blocked attempt
            // does not restart the cooldown.
            plugin.getLastChatTime().put(uuid, now);
        }
        
        // Track chat for snapshot
        chatHistory.computeIfAbsent(uuid, k -> new LinkedList<>());
        // Each line is stored as "name: message". The trim loop keeps only the newest
        // MAX_CHAT_HISTORY lines by dropping from the front.
        LinkedList<String> history = chatHistory.get(uuid);
        synchronized (history) {
            history.addLast(player.getName() + ": " + event.getMessage());
            while (history.size() > MAX_CHAT_HISTORY) {
                history.removeFirst();
            }
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getDatabaseManager().isMuted(player.getUniqueId().toString())) return;

        List<String> blockedCommands = plugin.getFileManager().getSettings().getStringList("mute-blocked-commands");
        // Drops the leading slash, lower-cases and keeps the first word. For example, "/MSG Bob
        // hi" becomes "msg", which is then compared with each configured name after lower-casing
        // it too.
        String commandLine = event.getMessage().substring(1).toLowerCase();
        String commandName = commandLine.split(" ")[0];

        for (String blocked : blockedCommands) {
            if (commandName.equals(blocked.toLowerCase())) {
                event.setCancelled(true);
                player.sendMessage(getMessage("mute-command-blocked"));
                return;
            }
        }
    }
}

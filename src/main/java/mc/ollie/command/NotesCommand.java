/*
 * Lets a permitted sender list the stored notes for a player name. onCommand fetches the notes
 * from the DatabaseManager on an asynchronous task, then returns to the main server thread with
 * runTask before showNotes writes the output. This keeps the database query off the main thread
 * while all messaging happens on it. Players get clickable lines with a remove button, and other
 * senders get plain coloured text. Tab completion suggests online names first, then known names
 * from the database.
 */
package mc.ollie.command;

import java.util.ArrayList;
import java.util.List;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command to view player notes.
 */
public class NotesCommand implements CommandExecutor, TabCompleter {

    private final App plugin;

    public NotesCommand(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Gets a message from the messages file with prefix replacement.
     */
    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix");
        // A missing prefix becomes empty so the %prefix% replacement below still runs.
        if (prefix == null) prefix = "";
        
        String message = plugin.getFileManager().getMessages().getString(path);
        // A missing key returns visible text naming the path instead of null, and that text skips
        // colour translation.
        if (message == null) {
            return "Message not found: " + path;
        }
        
        message = message.replace("%prefix%", prefix);
        // Colour codes are translated after the prefix is inserted, so codes inside the prefix are
        // converted too.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();

        // Only the first argument, the player name, gets suggestions; later arguments get an empty
        // list.
        if (args.length == 1) {
            // Tab complete online player names first
            String input = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Matching is case-insensitive, but the name is added in its original case.
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
            // Also add known players from database
            for (String name : plugin.getDatabaseManager().getKnownPlayerNames()) {
                // The duplicate check is exact-case, so a database name differing only in case
                // from an online name is listed twice.
                if (name.toLowerCase().startsWith(input) && !completions.contains(name)) {
                    completions.add(name);
                }
            }
        }

        return completions;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.note")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        // /notes - show usage
        if (args.length == 0) {
            sender.sendMessage(getMessage("notes-usage"));
            return true;
        }

        // Used as typed both for the database lookup and in the displayed header.
        String playerName = args[0];

        // The lookup runs off the main thread; the nested runTask switches back before any message
        // is sent, so the sender is only messaged from the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.NoteInfo> notes = plugin.getDatabaseManager().getNotesByPlayer(playerName);

            Bukkit.getScheduler().runTask(plugin, () -> {
                showNotes(sender, playerName, notes);
            });
        });

        return true;
    }

    private void showNotes(CommandSender sender, String playerName, List<DatabaseManager.NoteInfo> notes) {
        // An empty result prints only the notes-empty message, with no header or separator lines.
        if (notes.isEmpty()) {
            sender.sendMessage(getMessage("notes-empty").replace("%player%", playerName));
            return;
        }

        // Header
        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "                                                ");
        sender.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "  Notes for " + playerName + ChatColor.GRAY + " (" + notes.size() + ")");
        sender.sendMessage("");

        for (DatabaseManager.NoteInfo note : notes) {
            // Only players receive chat components; other senders get the same id, text, author
            // and date as one plain coloured string.
            if (sender instanceof Player player) {
                TextComponent line = new TextComponent("  ");

                TextComponent noteText = new TextComponent("#" + note.id + " ");
                noteText.setColor(net.md_5.bungee.api.ChatColor.YELLOW);

                TextComponent content = new TextComponent(note.note);
                content.setColor(net.md_5.bungee.api.ChatColor.WHITE);

                TextComponent meta = new TextComponent(" - " + note.addedBy + " " + formatDate(note.addedAt));
                meta.setColor(net.md_5.bungee.api.ChatColor.GRAY);

                TextComponent removeBtn = new TextComponent(" [X]");
                removeBtn.setColor(net.md_5.bungee.api.ChatColor.RED);
                // Clicking makes the player run the note remove command with this note's id, so
                // removal rules are those of that command.
                removeBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/note remove " + note.id));
                removeBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Content[]{new Text(ChatColor.RED + "Click to remove this note")}));

                line.addExtra(noteText);
                line.addExtra(content);
                line.addExtra(meta);
                line.addExtra(removeBtn);

                player.spigot().sendMessage(line);
            } else {
                sender.sendMessage(ChatColor.YELLOW + "  #" + note.id + " " + ChatColor.WHITE + note.note
                        + ChatColor.GRAY + " - " + note.addedBy + " " + formatDate(note.addedAt));
            }
        }

        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "                                                ");
    }

    /**
     * Keeps the first ten characters of the stored timestamp; null becomes an empty string and
     * shorter values are shown unchanged.
     */
    private String formatDate(String timestamp) {
        if (timestamp == null) return "";
        if (timestamp.length() >= 10) return timestamp.substring(0, 10);
        return timestamp;
    }
}

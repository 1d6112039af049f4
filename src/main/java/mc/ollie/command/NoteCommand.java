/*
 * Handles /note add <player> <text> and /note remove <id>, the writing side of the notes that
 * NotesCommand lists; its [X] button runs /note remove. The database work runs off the main thread
 * and the reply is sent back on it, as in NotesCommand. Tab completion lists the subcommands, then
 * the online player names after add.
 */
package mc.ollie.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class NoteCommand implements CommandExecutor, TabCompleter {

    private final App plugin;

    public NoteCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.note")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }

        if (args.length >= 3 && args[0].equalsIgnoreCase("add")) {
            String playerName = args[1];
            String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // The UUID is stored when the server has seen the player, and left empty otherwise.
                String uuid = plugin.getDatabaseManager().getUuidByName(playerName);
                int id = plugin.getDatabaseManager().addNote(playerName, uuid, sender.getName(), text);
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                        plugin.getMessageManager().getMessage("note-added")
                                .replace("%player%", playerName).replace("%id%", String.valueOf(id))));
            });
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            int id;
            try {
                id = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getMessageManager().getMessage("note-usage"));
                return true;
            }
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean removed = plugin.getDatabaseManager().removeNote(id);
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                        plugin.getMessageManager().getMessage(removed ? "note-removed" : "note-not-found")
                                .replace("%id%", String.valueOf(id))));
            });
            return true;
        }

        sender.sendMessage(plugin.getMessageManager().getMessage("note-usage"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.note")) return Collections.emptyList();
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList("add", "remove"));
            subs.removeIf(s -> !s.startsWith(args[0].toLowerCase()));
            return subs;
        }
        // null lets the server complete the online player names.
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) return null;
        return Collections.emptyList();
    }
}

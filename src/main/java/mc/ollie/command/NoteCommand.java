/*
 * Handles /note add <player> <text> and /note remove <id>, the writing side of the notes that
 * NotesCommand lists; its [X] button runs /note remove. The database work runs off the main thread
 * and the reply is sent back on it, as in NotesCommand.
 */
package mc.ollie.command;

import java.util.Arrays;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class NoteCommand implements CommandExecutor {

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
}

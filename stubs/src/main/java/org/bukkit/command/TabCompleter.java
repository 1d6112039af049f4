// Part of the stand-in for the Minecraft server: completes the last word of a command; null means player names.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}

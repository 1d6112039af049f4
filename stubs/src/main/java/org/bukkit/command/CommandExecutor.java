// Part of the stand-in for the Minecraft server: runs a command; false prints its usage.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

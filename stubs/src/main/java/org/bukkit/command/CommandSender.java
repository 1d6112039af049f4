// Part of the stand-in for the Minecraft server: who runs a command (a player or the console).
package org.bukkit.command;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String name);
}

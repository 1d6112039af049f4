// Part of the stand-in for the Minecraft server: the console; what it is sent is printed as it is.
package org.bukkit.command;

import standin.Out;

public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { Out.line(message); }
    @Override public boolean hasPermission(String name) { return true; }
}

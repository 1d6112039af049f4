// Part of the stand-in for the Minecraft server: a plug-in's command; the plug-in runs it unless an executor is set.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Stand-in: made from plugin.yml when the plug-in loads. */
    public PluginCommand(String name, String usage, String permission, JavaPlugin plugin) {
        super(name, usage, permission);
        this.plugin = plugin;
    }

    public CommandExecutor getExecutor() { return executor != null ? executor : plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}

// Part of the stand-in for the Minecraft server: the server as the API sees it (standin.StandinServer is it).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    int broadcastMessage(String message);
    void shutdown();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    World getWorld(String name);
    List<World> getWorlds();
    int getMaxPlayers();
    ScoreboardManager getScoreboardManager();
    BossBar createBossBar(String title, BarColor color, BarStyle style);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    Spigot spigot();

    /** The server's restart command. */
    class Spigot {
        public void restart() {
            standin.Out.line("[server] restart asked: the stand-in stops instead");
            Bukkit.shutdown();
        }
    }
}

/*
 * Shows a staff member's moderation stats, or a top-10 case leaderboard, by running database
 * queries off the main thread and sending the chat lines from main-thread tasks. The argument
 * picks the mode: none means the sender, "top" means the leaderboard, anything else is a player
 * name. Case and report counts are looked up by name, while duty time is looked up by the resolved
 * UUID string.
 */
package mc.ollie.command;

import java.util.ArrayList;
import java.util.List;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class StaffstatsCommand implements CommandExecutor, TabCompleter {

    private final App plugin;

    public StaffstatsCommand(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Messages come from the messages file with %prefix% replaced and & color codes translated; a
     * missing prefix counts as empty, and a missing message returns an uncolored "Message not
     * found: path" text.
     */
    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix");
        if (prefix == null) {
            prefix = "";
        }
        String message = plugin.getFileManager().getMessages().getString(path);
        if (message == null) {
            return "Message not found: " + path;
        }
        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.staffstats")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        // "top" is only taken as a keyword when it is the only argument; otherwise the first
        // argument is read as a player name and further arguments are ignored.
        if (args.length == 1 && args[0].equalsIgnoreCase("top")) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                List<DatabaseManager.LeaderboardEntry> entries =
                        plugin.getDatabaseManager().getStaffLeaderboard(10);
                Bukkit.getScheduler().runTask(plugin, () -> showLeaderboard(sender, entries));
            });
            return true;
        }

        // Target is the sender or a named staff member
        final String targetName;
        final String targetUuid;

        // With no argument the sender must be a player, since their own name and UUID are the
        // target.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(getMessage("staffstats-usage"));
                return true;
            }
            targetName = player.getName();
            targetUuid = player.getUniqueId().toString();
        } else {
            targetName = args[0];
            Player target = Bukkit.getPlayerExact(targetName);
            // An offline or unknown name leaves the UUID null here, to be resolved off the main
            // thread.
            targetUuid = target != null ? target.getUniqueId().toString() : null;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // look up uuid by name if not found earlier (target could be offline)
            String resolvedUuid = targetUuid != null ? targetUuid : plugin.getDatabaseManager().getUuidByName(targetName);
            // When the database has no UUID for the name, the name string is passed on as the
            // UUID, so the value handed to showStats from here is never null.
            if (resolvedUuid == null) resolvedUuid = targetName; // fallback to treating as name

            showStats(sender, targetName, resolvedUuid);
        });

        return true;
    }

    /**
     * Called off the main thread: all queries run on the calling thread, and only the chat output
     * is scheduled back with runTask. Duty minutes fall back to 0 when the UUID is null.
     */
    private void showStats(CommandSender sender, String staffName, String staffUuid) {
        int totalCases = plugin.getDatabaseManager().getStaffCaseCount(staffName);
        int bans = plugin.getDatabaseManager().getStaffCaseCountByType(staffName, "BAN");
        int tempBans = plugin.getDatabaseManager().getStaffCaseCountByType(staffName, "TEMPBAN");
        int kicks = plugin.getDatabaseManager().getStaffCaseCountByType(staffName, "KICK");
        int mutes = plugin.getDatabaseManager().getStaffCaseCountByType(staffName, "MUTE");
        int warns = plugin.getDatabaseManager().getStaffCaseCountByType(staffName, "WARN");
        int reportsClosed = plugin.getDatabaseManager().getStaffReportsClosed(staffName);
        long dutyDay = staffUuid != null ? plugin.getDatabaseManager().getStaffDutyMinutes(staffUuid, "day") : 0;
        long dutyWeek = staffUuid != null ? plugin.getDatabaseManager().getStaffDutyMinutes(staffUuid, "week") : 0;
        long dutyTotal = staffUuid != null ? plugin.getDatabaseManager().getStaffDutyMinutes(staffUuid, "total") : 0;

        Bukkit.getScheduler().runTask(plugin, () -> {
            sender.sendMessage(ChatColor.DARK_GRAY.toString() + ChatColor.STRIKETHROUGH + "                                                ");
            sender.sendMessage(ChatColor.AQUA.toString() + ChatColor.BOLD + "  Staff Stats: " + ChatColor.WHITE + staffName);
            sender.sendMessage("");
            sender.sendMessage(ChatColor.GRAY + "  Total Cases:     " + ChatColor.WHITE + totalCases);
            // Bans and temporary bans are separate type counts; temp bans are shown beside
            // permanent ones as "(+N temp)".
            sender.sendMessage(ChatColor.GRAY + "  Bans:            " + ChatColor.WHITE + bans + ChatColor.DARK_GRAY + " (+" + tempBans + " temp)");
            sender.sendMessage(ChatColor.GRAY + "  Kicks:           " + ChatColor.WHITE + kicks);
            sender.sendMessage(ChatColor.GRAY + "  Mutes:           " + ChatColor.WHITE + mutes);
            sender.sendMessage(ChatColor.GRAY + "  Warns:           " + ChatColor.WHITE + warns);
            sender.sendMessage(ChatColor.GRAY + "  Reports Closed:  " + ChatColor.WHITE + reportsClosed);
            sender.sendMessage("");
            sender.sendMessage(ChatColor.GRAY + "  Duty Time (Today):  " + ChatColor.WHITE + formatMinutes(dutyDay));
            sender.sendMessage(ChatColor.GRAY + "  Duty Time (Week):   " + ChatColor.WHITE + formatMinutes(dutyWeek));
            sender.sendMessage(ChatColor.GRAY + "  Duty Time (Total):  " + ChatColor.WHITE + formatMinutes(dutyTotal));
            sender.sendMessage(ChatColor.DARK_GRAY.toString() + ChatColor.STRIKETHROUGH + "                                                ");
        });
    }

    private void showLeaderboard(CommandSender sender, List<DatabaseManager.LeaderboardEntry> entries) {
        sender.sendMessage(ChatColor.DARK_GRAY.toString() + ChatColor.STRIKETHROUGH + "                                                ");
        // The "Top 10" header matches the limit of 10 passed to getStaffLeaderboard.
        sender.sendMessage(ChatColor.AQUA.toString() + ChatColor.BOLD + "  Staff Leaderboard " + ChatColor.GRAY + "(Top 10 by cases)");
        sender.sendMessage("");

        if (entries.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "  No data available yet.");
        } else {
            int rank = 1;
            for (DatabaseManager.LeaderboardEntry entry : entries) {
                String rankColor;
                // Ranks 1 to 3 get gold, gray and red names; all others are white.
                if (rank == 1) {
                    rankColor = ChatColor.GOLD.toString();
                } else if (rank == 2) {
                    rankColor = ChatColor.GRAY.toString();
                } else if (rank == 3) {
                    rankColor = ChatColor.RED.toString();
                } else {
                    rankColor = ChatColor.WHITE.toString();
                }
                sender.sendMessage(ChatColor.DARK_GRAY + "  #" + rank + " " + rankColor + entry.staffName + ChatColor.GRAY + " - " + ChatColor.WHITE + entry.caseCount + " cases");
                rank++;
            }
        }
        sender.sendMessage(ChatColor.DARK_GRAY.toString() + ChatColor.STRIKETHROUGH + "                                                ");
    }

    /**
     * Zero or negative gives "0m"; otherwise, for example, 135 gives "2h 15m" and 45 gives "45m".
     */
    private String formatMinutes(long minutes) {
        if (minutes <= 0) return "0m";
        long hours = minutes / 60;
        long mins = minutes % 60;
        if (hours > 0) {
            return hours + "h " + mins + "m";
        }
        return mins + "m";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            String beginning = args[0].toLowerCase();
            completions.add("top");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(beginning)) {
                    completions.add(player.getName());
                }
            }
            // "top" is added without a prefix check, so this filter drops it when it does not
            // match what was typed, e.g. typing "x" leaves only matching player names.
            completions.removeIf(s -> !s.toLowerCase().startsWith(beginning));
        }
        return completions;
    }
}

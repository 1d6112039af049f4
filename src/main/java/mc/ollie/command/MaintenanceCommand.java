/*
 * Handles the maintenance admin command. After a permission check and a check that the
 * MaintenanceManager is present, the first argument selects one of these actions: turning
 * maintenance on or off, showing its status, or adding or removing a whitelist name. Each action
 * is handed to the manager. For "on", the remaining arguments are split into an optional duration
 * in minutes, an optional countdown and free-text reason words, then passed to start in one call.
 * parseSeconds turns compact time strings into seconds for both options, and tab completion offers
 * the subcommands plus duration, countdown and reason hints.
 */
package mc.ollie.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mc.ollie.App;
import mc.ollie.health.MaintenanceManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class MaintenanceCommand implements CommandExecutor, TabCompleter {

    private final App plugin;

    public MaintenanceCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before anything else, so a sender without the permission gets no information
        // about maintenance state.
        if (!sender.hasPermission("Axentra.maintenance")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }

        MaintenanceManager mm = plugin.getMaintenanceManager();
        // A null manager is treated as the feature being switched off and is answered with the
        // lag-disabled message.
        if (mm == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("lag-disabled"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-usage"));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "on":
                // A pending countdown counts as already on, so a second start cannot overlap a
                // running countdown.
                if (mm.isActive() || mm.isPending()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-already-on"));
                    return true;
                }
                // duration is in minutes and stays 0 when no duration argument parses; countdown
                // stays -1 unless a countdown flag with a following value is given.
                int duration = 0;
                int countdown = -1;
                List<String> reasonParts = new ArrayList<>();
                for (int i = 1; i < args.length; i++) {
                    String arg = args[i];
                    // The flag is only taken when a value follows it. A trailing flag falls
                    // through to the other branches: "on -c" makes "-c" fail parseSeconds and
                    // become the reason.
                    if ((arg.equalsIgnoreCase("-c") || arg.equalsIgnoreCase("--countdown")) && i + 1 < args.length) {
                        try {
                            String value = args[++i];
                            // Bare digits are read as seconds here, unlike parseSeconds, which
                            // reads them as minutes: "-c 30" gives 30 seconds and "-c 2m" gives
                            // 120.
                            countdown = value.matches("\\d+") ? Integer.parseInt(value) : parseSeconds(value);
                        } catch (NumberFormatException e) {
                            sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-invalid-time")
                                    .replace("%input%", args[i]));
                            return true;
                        }
                    } else if (i == 1) {
                        try {
                            // Converts back to whole minutes: "1h30m" gives 5400 seconds and so 90
                            // minutes, while "45s" truncates to 0.
                            duration = parseSeconds(arg) / 60;
                        } catch (NumberFormatException ignored) {
                            reasonParts.add(arg);
                        }
                    } else {
                        reasonParts.add(arg);
                    }
                }
                // No reason words yields null rather than an empty string.
                String reason = reasonParts.isEmpty() ? null : String.join(" ", reasonParts);
                mm.start(sender.getName(), duration, reason, countdown);
                // Checked after start, so the on message is sent only when the manager did not go
                // into a pending countdown.
                if (!mm.isPending()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-on"));
                }
                break;
            case "off":
                // A pending countdown is cancelled instead of disabling, and this path sends no
                // message of its own.
                if (mm.isPending()) {
                    mm.cancelCountdown();
                    return true;
                }
                if (!mm.isActive()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-already-off"));
                    return true;
                }
                mm.disable();
                sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-off"));
                break;
            case "status":
                if (mm.isActive()) {
                    // getActivatedAt is read as epoch milliseconds for Date, and the pattern is
                    // formatted in the JVM default time zone.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String since = fmt.format(new Date(mm.getActivatedAt()));
                    // The %since% placeholder is filled first, then the manager's format is
                    // applied to the resulting text.
                    sender.sendMessage(mm.format(plugin.getMessageManager().getMessage("maintenance-status-on")
                            .replace("%since%", since)));
                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-status-off"));
                }
                break;
            case "add":
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-usage"));
                    return true;
                }
                // The name is passed exactly as typed, with no check that such a player exists,
                // and is echoed back in the reply.
                mm.addToWhitelist(args[1]);
                sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-added")
                        .replace("%player%", args[1]));
                break;
            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-usage"));
                    return true;
                }
                mm.removeFromWhitelist(args[1]);
                sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-removed")
                        .replace("%player%", args[1]));
                break;
            default:
                sender.sendMessage(plugin.getMessageManager().getMessage("maintenance-usage"));
                break;
        }
        return true;
    }

    /**
     * Returns seconds. A bare number means minutes ("5" gives 300). Otherwise one or more
     * number-unit pairs using s, m, h or d are summed ("1h30m" gives 3600 + 1800 = 5400). Anything
     * else, including an empty string, throws NumberFormatException.
     */
    private int parseSeconds(String input) {
        // Lowercasing lets inputs such as "1H" match the lowercase unit pattern.
        input = input.toLowerCase();
        if (input.matches("\\d+")) return Integer.parseInt(input) * 60;
        // The whole-string match rejects stray characters, so the find loop below only sums pairs
        // that cover the entire input.
        if (!input.matches("(\\d+[smhd])+")) throw new NumberFormatException(input);
        int total = 0;
        Matcher m = Pattern.compile("(\\d+)([smhd])").matcher(input);
        while (m.find()) {
            int value = Integer.parseInt(m.group(1));
            switch (m.group(2)) {
                case "s": total += value; break;
                case "m": total += value * 60; break;
                case "h": total += value * 3600; break;
                case "d": total += value * 86400; break;
            }
        }
        return total;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("Axentra.maintenance")) return Collections.emptyList();
        if (args.length == 1) return filter(Arrays.asList("on", "off", "status", "add", "remove"), args[0]);
        // Returning null instead of a list lets Bukkit fall back to its default player-name
        // completion for the whitelist target.
        if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) return null;
        if (args[0].equalsIgnoreCase("on")) {
            // args has at least two entries here because single-argument input returned above, so
            // the previous word always exists.
            String prev = args[args.length - 2];
            if (prev.equalsIgnoreCase("-c") || prev.equalsIgnoreCase("--countdown"))
                return filter(Arrays.asList("0s", "10s", "30s", "1m", "2m", "5m"), args[args.length - 1]);
            List<String> options = new ArrayList<>();
            if (args.length == 2) options.addAll(Arrays.asList("15m", "30m", "1h", "2h", "1h30m"));
            // Offers -c only when it is not already among the completed arguments; the last entry
            // is excluded because it is the word being typed.
            if (!Arrays.asList(args).subList(1, args.length - 1).contains("-c")) options.add("-c");
            options.add("<reason>");
            return filter(options, args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps options whose lowercase form starts with the lowercase input, working on a copy so the
     * passed list is left unchanged.
     */
    private List<String> filter(List<String> options, String input) {
        List<String> result = new ArrayList<>(options);
        result.removeIf(s -> !s.toLowerCase().startsWith(input.toLowerCase()));
        return result;
    }
}

/*
 * Handles the /setwarp, /delwarp, /warp and /editwarp commands and their tab completion, choosing
 * the handler from the label that was typed. Database reads and writes run in async scheduler
 * tasks, and every reply, world lookup and teleport is passed back to the main thread with
 * runTask. A teleport happens at once or after a per-second countdown. A set of player UUIDs stops
 * countdowns from overlapping, and the countdown ends if the player leaves their starting block or
 * goes offline. Before each teleport the player's location goes to the BackCommand executor when
 * the back module is on. Renaming and icon checks are public static methods that take the plugin
 * as an argument.
 */
package mc.ollie.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class WarpCommand implements CommandExecutor, TabCompleter {

    private final App plugin;
    /**
     * Holds the UUIDs of players with a running countdown. It is touched only on the main thread,
     * because countdowns are started from runTask and the timer runs synchronously. Every way a
     * countdown ends (quit, move or finish) removes the entry, or that player could never warp
     * with a delay again.
     */
    private final Set<UUID> warmingUp = new HashSet<>();

    public WarpCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matches the lowercased label. Returning false for anything else makes Bukkit show the
        // command's usage text.
        switch (label.toLowerCase()) {
            case "setwarp":
                return handleSetWarp(sender, args);
            case "delwarp":
                return handleDelWarp(sender, args);
            case "warp":
                return handleWarp(sender, args);
            case "editwarp":
                return handleEditWarp(sender, args);
            default:
                return false;
        }
    }

    // --- /setwarp <name> ---
    private boolean handleSetWarp(CommandSender sender, String[] args) {
        if (!sender.hasPermission("Axentra.setwarp")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("rtp-player-only"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().getMessage("prefix") + ChatColor.RED + "Usage: /setwarp <name>");
            return true;
        }

        String name = args[0];
        // The location is read on the main thread before the async task starts, so the database
        // write uses a fixed snapshot of where the player stood.
        Location loc = player.getLocation();
        // New warps get the configured default icon, or ENDER_PEARL if the setting is missing.
        String defaultIcon = plugin.getFileManager().getSettings().getString("warps.default-icon", "ENDER_PEARL");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getDatabaseManager().setWarp(name, loc.getWorld().getName(),
                    loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(),
                    defaultIcon, player.getName(), null);

            // The log detail casts each coordinate to int, which truncates toward zero. For
            // example, x = -12.7 is logged as -12, not -13.
            plugin.getDatabaseManager().logAction(player.getName(), player.getUniqueId().toString(),
                    "SET_WARP", name, loc.getWorld().getName() + " " + (int)loc.getX() + " " + (int)loc.getY() + " " + (int)loc.getZ());

            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.getMessageManager().getMessage("warp-set").replace("%name%", name));
            });
        });
        return true;
    }

    // --- /delwarp <name> ---
    private boolean handleDelWarp(CommandSender sender, String[] args) {
        // Unlike /setwarp and /warp, there is no player check, so the console can delete warps.
        if (!sender.hasPermission("Axentra.delwarp")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().getMessage("prefix") + ChatColor.RED + "Usage: /delwarp <name>");
            return true;
        }

        String name = args[0];

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The warp is looked up first so that a missing name gets warp-not-found instead of a
            // silent delete.
            DatabaseManager.WarpInfo warp = plugin.getDatabaseManager().getWarp(name);
            if (warp == null) {
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                        plugin.getMessageManager().getMessage("warp-not-found").replace("%name%", name)));
                return;
            }

            plugin.getDatabaseManager().deleteWarp(name);

            // Console and other non-player senders are logged with the literal UUID "CONSOLE".
            String uuid = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
            plugin.getDatabaseManager().logAction(sender.getName(), uuid,
                    "DEL_WARP", name, null);

            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(plugin.getMessageManager().getMessage("warp-deleted").replace("%name%", name));
            });
        });
        return true;
    }

    // --- /warp <name> ---
    private boolean handleWarp(CommandSender sender, String[] args) {
        if (!sender.hasPermission("Axentra.warp")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("rtp-player-only"));
            return true;
        }
        // A bare /warp lists the warps instead of printing usage.
        if (args.length < 1) {
            showWarpList(sender);
            return true;
        }

        String name = args[0];

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            DatabaseManager.WarpInfo warp = plugin.getDatabaseManager().getWarp(name);
            if (warp == null) {
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(
                        plugin.getMessageManager().getMessage("warp-not-found").replace("%name%", name)));
                return;
            }

            // A null or empty permission string means anyone with Axentra.warp can use the warp.
            if (warp.permission != null && !warp.permission.isEmpty() && !player.hasPermission(warp.permission)) {
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(
                        plugin.getMessageManager().getMessage("warp-no-permission")));
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                // The world is resolved on the main thread. If the stored world is not loaded, the
                // player gets the same warp-not-found message as for an unknown name.
                World world = Bukkit.getWorld(warp.world);
                if (world == null) {
                    player.sendMessage(plugin.getMessageManager().getMessage("warp-not-found").replace("%name%", name));
                    return;
                }

                Location target = new Location(world, warp.x, warp.y, warp.z, warp.yaw, warp.pitch);
                // The delay defaults to 3 seconds. Zero or a negative value teleports at once and
                // skips the countdown and the warmingUp guard.
                int delay = plugin.getFileManager().getSettings().getInt("warps.teleport-delay", 3);

                if (delay <= 0) {
                    teleportToWarp(player, target, name);
                } else {
                    startWarpCountdown(player, target, name, delay);
                }
            });
        });
        return true;
    }

    private void startWarpCountdown(Player player, Location target, String name, int seconds) {
        // A second /warp during a countdown is ignored without any message, and the first target
        // stays in effect.
        if (warmingUp.contains(player.getUniqueId())) return;
        warmingUp.add(player.getUniqueId());

        // The location is cloned so the snapshot stays fixed while the player moves.
        Location startLoc = player.getLocation().clone();
        player.sendMessage(plugin.getMessageManager().getMessage("warp-countdown")
                .replace("%name%", name).replace("%seconds%", String.valueOf(seconds)));

        // The timer first fires after 20 ticks and then every 20 ticks, which is about once per
        // second.
        new BukkitRunnable() {
            int remaining = seconds;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    warmingUp.remove(player.getUniqueId());
                    cancel();
                    return;
                }

                // Only block coordinates are compared, so turning the head or moving inside the
                // same block does not cancel. The world is not compared.
                if (player.getLocation().getBlockX() != startLoc.getBlockX()
                        || player.getLocation().getBlockY() != startLoc.getBlockY()
                        || player.getLocation().getBlockZ() != startLoc.getBlockZ()) {
                    player.sendMessage(plugin.getMessageManager().getMessage("warp-cancelled"));
                    warmingUp.remove(player.getUniqueId());
                    cancel();
                    return;
                }

                // Example: with seconds = 3, the runs leave remaining at 2, 1 and 0. The teleport
                // happens on the third run, about three seconds after the command.
                remaining--;
                if (remaining <= 0) {
                    teleportToWarp(player, target, name);
                    warmingUp.remove(player.getUniqueId());
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void teleportToWarp(Player player, Location target, String name) {
        // The back module counts as enabled when the setting is absent.
        if (plugin.getFileManager().getSettings().getBoolean("enabled-modules.back", true)) {
            // Any exception while saving the back location is swallowed, so a failure there never
            // blocks the teleport.
            try {
                PluginCommand backCmd = plugin.getCommand("back");
                // The location is saved only when the executor registered for "back" really is a
                // BackCommand.
                if (backCmd != null && backCmd.getExecutor() instanceof BackCommand bc) {
                    bc.saveLocation(player);
                }
            } catch (Exception ignored) {}
        }
        // Saving comes before the teleport so that /back returns to the spot before the warp, not
        // the warp itself.
        player.teleport(target);
        player.sendMessage(plugin.getMessageManager().getMessage("warp-teleporting").replace("%name%", name));
    }

    private void showWarpList(CommandSender sender) {
        // Names are fetched off the main thread and shown comma-separated, in the order
        // getWarpNames returns them.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String> names = plugin.getDatabaseManager().getWarpNames();
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (names.isEmpty()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("warp-no-warps"));
                    return;
                }
                String header = plugin.getMessageManager().getMessage("warp-list-header");
                sender.sendMessage(header);
                sender.sendMessage(ChatColor.GRAY + String.join(", ", names));
            });
        });
    }

    // --- /editwarp <name> <icon|permission|order|rename> <value> ---
    private boolean handleEditWarp(CommandSender sender, String[] args) {
        if (!sender.hasPermission("Axentra.editwarp")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }
        // All three arguments are required for every field. Only args[2] is used as the value, so
        // any extra words are ignored.
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessageManager().getMessage("prefix") + ChatColor.RED + "Usage: /editwarp <name> <icon|permission|order|rename> <value>");
            return true;
        }

        String name = args[0];
        String field = args[1].toLowerCase();
        String value = args[2];

        // The icon is checked synchronously before the async task, because "hand" reads the
        // player's inventory. For other fields icon stays null and is never used.
        Material icon = null;
        if (field.equals("icon")) {
            if (value.equalsIgnoreCase("hand")) {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("rtp-player-only"));
                    return true;
                }
                icon = player.getInventory().getItemInMainHand().getType();
            } else {
                // matchMaterial returns null when nothing matches, and isValidIcon rejects null.
                icon = Material.matchMaterial(value);
            }

            if (!isValidIcon(icon)) {
                sender.sendMessage(plugin.getMessageManager().getMessage("warp-invalid-icon")
                        .replace("%icon%", value));
                return true;
            }
        }

        // This is an effectively final copy, so the async lambda can capture it.
        final Material newIcon = icon;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The lookup runs before any field is handled. A missing warp therefore reports
            // warp-not-found even when the field name is also wrong.
            DatabaseManager.WarpInfo warp = plugin.getDatabaseManager().getWarp(name);
            if (warp == null) {
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                        plugin.getMessageManager().getMessage("warp-not-found").replace("%name%", name)));
                return;
            }

            // Because field was lowercased, "ICON" or "Rename" are accepted too.
            switch (field) {
                case "icon" -> {
                    plugin.getDatabaseManager().updateWarpIcon(name, newIcon.name());
                    Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                            plugin.getMessageManager().getMessage("warp-icon-set")
                                    .replace("%name%", name)
                                    .replace("%icon%", newIcon.name())));
                }
                case "order" -> {
                    int position;
                    try {
                        position = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                                plugin.getMessageManager().getMessage("prefix") + ChatColor.RED
                                        + "Order must be a number (1 = first)."));
                        return;
                    }
                    // Users give 1-based positions and moveWarp takes a 0-based index. For
                    // example, "order 1" passes 0. The reply shows the returned index plus one, so
                    // it reports where the warp actually ended up.
                    int newIndex = plugin.getDatabaseManager().moveWarp(name, position - 1);
                    Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                            plugin.getMessageManager().getMessage("warp-order-set")
                                    .replace("%name%", name)
                                    .replace("%position%", String.valueOf(newIndex + 1))));
                }
                case "rename" -> {
                    // The stored warp.name is passed as the old name, not the name as the user
                    // typed it.
                    String result = renameWarp(plugin, sender, warp.name, value);
                    Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(result));
                }
                case "permission" -> {
                    // The value "none", in any case, clears the permission by storing null.
                    String perm = value.equalsIgnoreCase("none") ? null : value;
                    plugin.getDatabaseManager().updateWarpPermission(name, perm);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (perm == null) {
                            sender.sendMessage(plugin.getMessageManager().getMessage("warp-permission-removed")
                                    .replace("%name%", name));
                        } else {
                            sender.sendMessage(plugin.getMessageManager().getMessage("warp-permission-set")
                                    .replace("%name%", name)
                                    .replace("%permission%", perm));
                        }
                    });
                }
                default -> Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                        plugin.getMessageManager().getMessage("prefix") + ChatColor.RED
                                + "Unknown field. Use 'icon', 'permission', 'order' or 'rename'."));
            }
        });
        return true;
    }

    /**
     * Renames a warp. Validates the new name, checks for conflicts and logs the action.
     * @return a ready-to-send message (success or failure)
     */
    public static String renameWarp(App plugin, CommandSender sender, String oldName, String newName) {
        // The new name must be 1 to 32 letters, digits, underscores or hyphens. For example, "my
        // warp" is rejected because of the space.
        if (!newName.matches("[A-Za-z0-9_\\-]{1,32}")) {
            return plugin.getMessageManager().getMessage("warp-invalid-name").replace("%name%", newName);
        }
        DatabaseManager.WarpInfo existing = plugin.getDatabaseManager().getWarp(newName);
        // A match is ignored when it is the same name apart from case, which allows renaming
        // "spawn" to "Spawn".
        if (existing != null && !newName.equalsIgnoreCase(oldName)) {
            return plugin.getMessageManager().getMessage("warp-name-taken").replace("%name%", newName);
        }
        // A false result from the database is reported as warp-not-found, using the old name.
        if (!plugin.getDatabaseManager().renameWarp(oldName, newName)) {
            return plugin.getMessageManager().getMessage("warp-not-found").replace("%name%", oldName);
        }
        String uuid = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        // The action is logged only after the rename succeeded.
        plugin.getDatabaseManager().logAction(sender.getName(), uuid, "RENAME_WARP", oldName, "to " + newName);
        return plugin.getMessageManager().getMessage("warp-renamed")
                .replace("%old%", oldName).replace("%name%", newName);
    }

    public static boolean isValidIcon(Material material) {
        // Air and materials that are not items (block-only types) are rejected, because they
        // cannot be shown as an icon.
        return material != null && material.isItem() && !material.isAir();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The alias is used here, so completion matches the same literal names that onCommand
        // switches on.
        String cmd = alias.toLowerCase();

        if ((cmd.equals("warp") || cmd.equals("delwarp")) && args.length == 1) {
            List<String> names = plugin.getDatabaseManager().getWarpNames();
            // removeIf changes the returned list in place, so getWarpNames must return a
            // modifiable list. The filter is a case-insensitive prefix match.
            names.removeIf(n -> !n.toLowerCase().startsWith(args[0].toLowerCase()));
            return names;
        }

        if (cmd.equals("editwarp")) {
            if (args.length == 1) {
                List<String> names = plugin.getDatabaseManager().getWarpNames();
                names.removeIf(n -> !n.toLowerCase().startsWith(args[0].toLowerCase()));
                return names;
            }
            if (args.length == 2) {
                List<String> fields = new ArrayList<>(Arrays.asList("icon", "permission", "order", "rename"));
                // Only the typed text is lowercased, because the candidate field names are already
                // lowercase.
                fields.removeIf(f -> !f.startsWith(args[1].toLowerCase()));
                return fields;
            }
            if (args.length == 3 && args[1].equalsIgnoreCase("icon")) {
                String typed = args[2].toLowerCase();
                List<String> icons = new ArrayList<>();
                if ("hand".startsWith(typed)) icons.add("hand");
                // The full Material list is scanned only after at least one character is typed.
                // With empty input, only "hand" is offered.
                if (!typed.isEmpty()) {
                    for (Material m : Material.values()) {
                        // Legacy materials are skipped, so only the modern names are suggested.
                        if (m.isLegacy()) continue;
                        if (!isValidIcon(m)) continue;
                        String key = m.name().toLowerCase();
                        if (key.startsWith(typed)) icons.add(key);
                    }
                }
                return icons;
            }
            if (args.length == 3 && args[1].equalsIgnoreCase("order")) {
                List<String> positions = new ArrayList<>();
                // Offers every position from 1 to the warp count that starts with the typed text.
                // For example, with 12 warps, typing "1" suggests 1, 10, 11 and 12.
                int count = plugin.getDatabaseManager().getWarpNames().size();
                for (int i = 1; i <= count; i++) {
                    if (String.valueOf(i).startsWith(args[2])) positions.add(String.valueOf(i));
                }
                return positions;
            }
        }

        // An empty list, unlike null, stops Bukkit from falling back to suggesting online player
        // names.
        return Collections.emptyList();
    }
}

/*
 * Handles a random-teleport command: it checks permission, the target world and a per-player
 * cooldown on the main thread, then searches for a standing spot there too, since blocks and
 * chunks may only be read on the main thread, and hands the result on in a task. A found spot
 * is either used at once or after a countdown that the player cancels by changing block. The
 * warmingUp set, used only from main-thread tasks, keeps one countdown per player. The cooldown
 * is stored only after an actual teleport, so failed searches and cancelled countdowns never start
 * it.
 */
package mc.ollie.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RtpCommand implements CommandExecutor, TabCompleter {

    private final App plugin;
    /**
     * UUIDs of players whose countdown timer is running; entries are removed on completion,
     * movement or logout.
     */
    private final Set<UUID> warmingUp = new HashSet<>();

    /**
     * Materials that are never accepted as the block to stand on, even when solid.
     */
    private static final Set<Material> UNSAFE_BLOCKS = new HashSet<>(Arrays.asList(
            Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.MAGMA_BLOCK,
            Material.CACTUS, Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW,
            Material.WITHER_ROSE
    ));

    public RtpCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("Axentra.rtp")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("rtp-player-only"));
            return true;
        }

        // Determine the target world
        World world;
        // An unknown world name gets the same reply as a world with RTP switched off.
        if (args.length >= 1) {
            world = Bukkit.getWorld(args[0]);
            if (world == null) {
                player.sendMessage(plugin.getMessageManager().getMessage("rtp-disabled-world"));
                return true;
            }
        } else {
            world = player.getWorld();
        }

        // Check if RTP is enabled for this world
        ConfigurationSection worldSection = plugin.getFileManager().getSettings()
                .getConfigurationSection("rtp.worlds." + world.getName());
        // A world with no section, or with no enabled key, counts as disabled.
        if (worldSection == null || !worldSection.getBoolean("enabled", false)) {
            player.sendMessage(plugin.getMessageManager().getMessage("rtp-disabled-world"));
            return true;
        }

        // Check cooldown (bypass with Axentra.rtp.bypass)
        if (!player.hasPermission("Axentra.rtp.bypass")) {
            int cooldownSeconds = plugin.getFileManager().getSettings().getInt("rtp.cooldown-seconds", 300);
            long lastUsed = plugin.getDatabaseManager().getRtpCooldown(player.getUniqueId().toString());
            long elapsed = System.currentTimeMillis() - lastUsed;
            // Integer division truncates, so with 300 seconds configured and 120500 ms elapsed
            // this gives (300000 - 120500) / 1000 = 179; under one second left rounds to 0 and is
            // let through.
            long remaining = ((cooldownSeconds * 1000L) - elapsed) / 1000L;
            if (remaining > 0) {
                String timeStr = formatTime(remaining);
                player.sendMessage(plugin.getMessageManager().getMessage("rtp-cooldown")
                        .replace("%time%", timeStr));
                return true;
            }
        }

        player.sendMessage(plugin.getMessageManager().getMessage("rtp-searching"));

        // Read world settings
        int minRadius = worldSection.getInt("min-radius", 500);
        // Read here, before the search, which only uses these values.
        int maxRadius = worldSection.getInt("max-radius", 10000);
        int centerX = worldSection.getInt("center-x", 0);
        int centerZ = worldSection.getInt("center-z", 0);
        int maxY = worldSection.getInt("max-y", -1);

        // The search reads blocks, so it runs here on the main thread, and its result is handed on
        // with runTask to the messages, countdown and teleport.
        Location safeLoc = findSafeLocation(world, minRadius, maxRadius, centerX, centerZ, maxY);

        Bukkit.getScheduler().runTask(plugin, () -> {
            if (safeLoc == null) {
                player.sendMessage(plugin.getMessageManager().getMessage("rtp-failed"));
                return;
            }

            int delaySeconds = plugin.getFileManager().getSettings().getInt("rtp.teleport-delay", 5);
            if (delaySeconds <= 0) {
                performRtp(player, safeLoc);
            } else {
                startCountdown(player, safeLoc, delaySeconds);
            }
        });

        return true;
    }

    /**
     * Tries up to 50 random points in a ring around the center and returns the first whose floor
     * is solid and not in UNSAFE_BLOCKS with two air blocks above, or null. Requires minRadius <=
     * maxRadius, as nextInt(origin, bound) throws when the origin is not below the bound.
     */
    private Location findSafeLocation(World world, int minRadius, int maxRadius, int centerX, int centerZ, int maxY) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        boolean isNether = world.getEnvironment() == World.Environment.NETHER;

        for (int attempt = 0; attempt < 50; attempt++) {
            double angle = random.nextDouble() * 2.0 * Math.PI;
            int distance = random.nextInt(minRadius, maxRadius + 1);

            // The point is picked by polar coordinates: angle pi/2 and distance 1000 around 0,0
            // give cos near 0, truncated to X 0, and sin 1, giving Z 1000.
            int targetX = centerX + (int) (Math.cos(angle) * distance);
            int targetZ = centerZ + (int) (Math.sin(angle) * distance);

            int targetY;
            if (isNether) {
                // Nether: search for a safe Y
                targetY = findNetherSafe(world, targetX, targetZ, maxY > 0 ? maxY : 120);
            } else {
                targetY = world.getHighestBlockYAt(targetX, targetZ);
                // Overworld-style columns whose highest block is at or below 0 are skipped.
                if (targetY <= 0) continue;
            }

            // A max-y above 0 rejects spots higher than it; 0 or the default -1 means no limit.
            if (maxY > 0 && targetY > maxY) continue;

            Block standBlock = world.getBlockAt(targetX, targetY, targetZ);
            Block feetBlock = world.getBlockAt(targetX, targetY + 1, targetZ);
            Block headBlock = world.getBlockAt(targetX, targetY + 2, targetZ);

            if (standBlock.getType().isSolid()
                    && feetBlock.getType().isAir()
                    && headBlock.getType().isAir()
                    && !UNSAFE_BLOCKS.contains(standBlock.getType())) {
                // Adding 0.5 centers the player on the block, and Y + 1 puts the feet on top of
                // the floor block.
                return new Location(world, targetX + 0.5, targetY + 1, targetZ + 0.5);
            }
        }

        return null; // no safe location found after 50 attempts
    }

    /**
     * Scans downward from maxY to y = 5 and returns the highest y with a solid, allowed floor and
     * two air blocks above it, or -1 when the column has none.
     */
    private int findNetherSafe(World world, int x, int z, int maxY) {
        for (int y = maxY; y > 4; y--) {
            Block stand = world.getBlockAt(x, y, z);
            Block feet = world.getBlockAt(x, y + 1, z);
            Block head = world.getBlockAt(x, y + 2, z);
            if (stand.getType().isSolid()
                    && !UNSAFE_BLOCKS.contains(stand.getType())
                    && feet.getType().isAir()
                    && head.getType().isAir()) {
                return y;
            }
        }
        return -1;
    }

    private void startCountdown(Player player, Location target, int seconds) {
        // A second request while a countdown runs is dropped without a message, after its search
        // has already finished.
        if (warmingUp.contains(player.getUniqueId())) return;
        warmingUp.add(player.getUniqueId());

        // Cloned so later comparisons use the position at the start of the countdown.
        Location startLoc = player.getLocation().clone();
        player.sendMessage(plugin.getMessageManager().getMessage("rtp-countdown")
                .replace("%seconds%", String.valueOf(seconds)));

        new BukkitRunnable() {
            int remaining = seconds;

            // First runs 20 ticks after start and then every 20 ticks; with 5 seconds remaining
            // goes 4, 3, 2, 1, 0 and the teleport happens on the fifth run, about five seconds
            // later.
            @Override
            public void run() {
                if (!player.isOnline()) {
                    warmingUp.remove(player.getUniqueId());
                    cancel();
                    return;
                }

                // Check if player moved (cancel if they did)
                if (player.getLocation().getBlockX() != startLoc.getBlockX()
                        || player.getLocation().getBlockY() != startLoc.getBlockY()
                        || player.getLocation().getBlockZ() != startLoc.getBlockZ()) {
                    player.sendMessage(plugin.getMessageManager().getMessage("rtp-cancelled"));
                    warmingUp.remove(player.getUniqueId());
                    cancel();
                    return;
                }

                remaining--;
                if (remaining <= 0) {
                    performRtp(player, target);
                    warmingUp.remove(player.getUniqueId());
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void performRtp(Player player, Location target) {
        // Save the current location for /back before teleporting
        if (plugin.getFileManager().getSettings().getBoolean("enabled-modules.back", true)) {
            try {
                PluginCommand backCmd = plugin.getCommand("back");
                if (backCmd != null && backCmd.getExecutor() instanceof BackCommand bc) {
                    bc.saveLocation(player);
                }
            } catch (Exception ignored) {
            }
        }

        player.teleport(target);
        player.sendMessage(plugin.getMessageManager().getMessage("rtp-teleporting")
                .replace("%x%", String.valueOf(target.getBlockX()))
                .replace("%y%", String.valueOf(target.getBlockY()))
                .replace("%z%", String.valueOf(target.getBlockZ()))
                .replace("%world%", target.getWorld().getName()));

        // Set cooldown after successful teleport
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getDatabaseManager().setRtpCooldown(player.getUniqueId().toString());
        });
    }

    /**
     * Seconds of 60 or more become minutes and seconds, for example 179 gives "2m 59s"; smaller
     * values give e.g. "45s".
     */
    private String formatTime(long seconds) {
        if (seconds >= 60) {
            long minutes = seconds / 60;
            long secs = seconds % 60;
            return minutes + "m " + secs + "s";
        }
        return seconds + "s";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests loaded world names matching the typed prefix, ignoring case, for the first
        // argument only.
        if (args.length == 1) {
            List<String> worlds = new ArrayList<>();
            for (World w : Bukkit.getWorlds()) {
                if (w.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    worlds.add(w.getName());
                }
            }
            return worlds;
        }
        return Collections.emptyList();
    }
}

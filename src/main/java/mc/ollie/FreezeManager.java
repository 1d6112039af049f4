/*
 * Keeps players frozen, both in memory and through the database manager, and shows it with a
 * title, a tab-list and name-tag prefix, chat reminders, an action bar and particles. The frozen
 * map holds each UUID's expiry in epoch milliseconds, where 0 means no expiry; isFrozen treats a
 * past expiry as unfrozen even before the per-second task removes it. applyEffects saves an anchor
 * location, the previous list name and the previous team, and clearEffects restores them, so the
 * calls must pair up: freeze, join and start apply the effects, while unfreeze, quit and stop
 * clear them. Settings are read from the protection file on every use, so a reload takes effect
 * without restarting the tasks.
 */
package mc.ollie;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class FreezeManager {

    /**
     * Each unit is optional but must come in d, h, m, s order, so "1h30m" matches and "30m1h" does
     * not; an empty string matches with every group null.
     */
    private static final Pattern DURATION_PATTERN =
            Pattern.compile("(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?");
    private static final String TEAM_NAME = "axentra_frozen";

    private final App plugin;
    /**
     * Maps UUID to expiry in milliseconds, with 0 meaning permanent; it is a concurrent map
     * because tickSecond removes entries while iterating it.
     */
    private final Map<UUID, Long> frozen = new ConcurrentHashMap<>();
    private final Map<UUID, Location> anchors = new ConcurrentHashMap<>();
    /**
     * The saved team name and tab-list name hold what the player had before the frozen prefix, and
     * they are removed again when restored.
     */
    private final Map<UUID, String> previousTeams = new ConcurrentHashMap<>();
    private final Map<UUID, String> previousListNames = new ConcurrentHashMap<>();
    private BukkitTask secondTask;
    private BukkitTask particleTask;
    /**
     * Counts runs of secondTask and sets when reminders fire.
     */
    private long secondsElapsed = 0;

    public FreezeManager(App plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stored entries whose key does not parse as a UUID are skipped, and the remaining values
        // become in-memory expiries as they stand.
        for (Map.Entry<String, Long> entry : plugin.getDatabaseManager().getFrozenPlayers().entrySet()) {
            try {
                frozen.put(UUID.fromString(entry.getKey()), entry.getValue());
            } catch (IllegalArgumentException ignored) {
            }
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isFrozen(player.getUniqueId())) {
                applyEffects(player);
            }
        }

        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickSecond, 20L, 20L);

        FileConfiguration protection = config();
        if (protection.getBoolean("freeze.particles.enabled", true)) {
            // Clamped to at least one tick, so a zero or negative setting becomes the fastest rate
            // instead of an invalid period.
            long interval = Math.max(1L, protection.getLong("freeze.particles.interval-ticks", 10L));
            particleTask = Bukkit.getScheduler().runTaskTimer(plugin, this::spawnParticles, interval, interval);
        }
    }

    public void stop() {
        if (secondTask != null) {
            secondTask.cancel();
        }
        if (particleTask != null) {
            particleTask.cancel();
        }

        // Only the visible effects are removed; the frozen map and stored rows stay, so a later
        // start applies them again.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isFrozen(player.getUniqueId())) {
                clearEffects(player);
            }
        }
    }

    public boolean isFrozen(UUID uuid) {
        Long expiresAt = frozen.get(uuid);
        // Zero means frozen with no end; any other value counts only while it is still in the
        // future.
        return expiresAt != null && (expiresAt == 0L || expiresAt > System.currentTimeMillis());
    }

    public long getExpiry(UUID uuid) {
        // Returns -1 when not frozen, 0 for permanent, and otherwise the epoch-millisecond expiry.
        return isFrozen(uuid) ? frozen.get(uuid) : -1L;
    }

    public Location getAnchor(UUID uuid) {
        return anchors.get(uuid);
    }

    public void freeze(Player target, CommandSender issuer, long durationMillis) {
        UUID uuid = target.getUniqueId();
        // A duration of zero or less gives a permanent freeze; 90000 at time N gives N + 90000.
        long expiresAt = durationMillis > 0 ? System.currentTimeMillis() + durationMillis : 0L;

        // The check happens before the put, so re-freezing only updates the expiry and message.
        // Applying the effects again would save the already tagged list name as the "previous"
        // one.
        boolean alreadyFrozen = isFrozen(uuid);
        frozen.put(uuid, expiresAt);

        plugin.getDatabaseManager().freezePlayer(uuid.toString(), issuer.getName(), expiresAt);

        if (durationMillis > 0) {
            target.sendMessage(getMessage("freeze-tempfrozen")
                    .replace("%duration%", formatDuration(durationMillis)));
        } else {
            target.sendMessage(getMessage("freeze-frozen"));
        }

        if (!alreadyFrozen) {
            applyEffects(target);
        }

        // Issuers that are not players are logged with "CONSOLE" in place of a UUID.
        String issuerUuid = issuer instanceof Player p
                ? p.getUniqueId().toString()
                : "CONSOLE";
        plugin.getDatabaseManager().logAction(issuer.getName(), issuerUuid, "FREEZE",
                target.getName(), durationMillis > 0 ? "Temp: " + formatDuration(durationMillis) : "");
    }

    /**
     * The target may be offline; effects are cleared only for an online player. A null issuer
     * means tickSecond found the expiry, and the action is logged as CONSOLE with that reason.
     */
    public void unfreeze(UUID uuid, String targetName, CommandSender issuer) {
        frozen.remove(uuid);
        plugin.getDatabaseManager().unfreezePlayer(uuid.toString());

        Player target = Bukkit.getPlayer(uuid);
        if (target != null) {
            clearEffects(target);
            target.sendMessage(getMessage("freeze-unfrozen"));
        }

        String issuerName = issuer != null ? issuer.getName() : "CONSOLE";
        String issuerUuid = issuer instanceof Player p
                ? p.getUniqueId().toString()
                : "CONSOLE";
        plugin.getDatabaseManager().logAction(issuerName, issuerUuid, "UNFREEZE", targetName,
                issuer == null ? "Temp freeze expired" : "");
    }

    /**
     * Drops only the in-memory state; the stored freeze is not touched here.
     */
    public void forget(UUID uuid) {
        frozen.remove(uuid);
        anchors.remove(uuid);
    }

    /**
     * Effects were cleared on quit, so a returning frozen player gets them again, with a fresh
     * anchor at the join location.
     */
    public void handleJoin(Player player) {
        if (!isFrozen(player.getUniqueId())) {
            return;
        }

        player.sendMessage(getMessage("freeze-still-frozen"));
        applyEffects(player);
    }

    public void handleQuit(Player player) {
        if (isFrozen(player.getUniqueId())) {
            clearEffects(player);
        }
    }

    private void applyEffects(Player player) {
        UUID uuid = player.getUniqueId();
        // The location is cloned so the stored anchor does not follow later changes to the
        // Location object.
        anchors.put(uuid, player.getLocation().clone());

        sendTitle(player, 100);

        FileConfiguration protection = config();
        String tag = color(protection.getString("freeze.tag", "&b&l[Frozen] &r"));

        if (protection.getBoolean("freeze.tag-display.tablist", true)) {
            // The list name is saved before the tag is added, so clearEffects can put back the
            // name without the prefix.
            previousListNames.put(uuid, player.getPlayerListName());
            player.setPlayerListName(tag + player.getPlayerListName());
        }

        if (protection.getBoolean("freeze.tag-display.nametag", true)) {
            Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();

            Team current = board.getEntryTeam(player.getName());
            // Only a team other than the frozen team is remembered, so a repeat apply cannot
            // overwrite the player's original team.
            if (current != null && !current.getName().equals(TEAM_NAME)) {
                previousTeams.put(uuid, current.getName());
            }

            Team team = board.getTeam(TEAM_NAME);
            if (team == null) {
                team = board.registerNewTeam(TEAM_NAME);
            }
            // The prefix is set on every apply, so an edited tag setting reaches the shared team
            // the next time anyone is frozen.
            team.setPrefix(tag);
            team.addEntry(player.getName());
        }
    }

    private void clearEffects(Player player) {
        UUID uuid = player.getUniqueId();
        anchors.remove(uuid);
        player.resetTitle();

        String listName = previousListNames.remove(uuid);
        if (listName != null) {
            player.setPlayerListName(listName);
        }

        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = board.getTeam(TEAM_NAME);
        // Teams are restored only for a player actually on the frozen team. If the saved team was
        // deleted meanwhile, the player is left with no team.
        if (team != null && team.hasEntry(player.getName())) {
            team.removeEntry(player.getName());

            String previous = previousTeams.remove(uuid);
            Team previousTeam = previous != null ? board.getTeam(previous) : null;
            if (previousTeam != null) {
                previousTeam.addEntry(player.getName());
            }
        }
    }

    private void sendTitle(Player player, int stay) {
        // The title has no fade-in, stays for the given number of ticks and fades out over 10.
        player.sendTitle(getMessage("freeze-title"), getMessage("freeze-subtitle"), 0, stay, 10);
    }

    private void tickSecond() {
        secondsElapsed++;
        long now = System.currentTimeMillis();

        // An expired entry is unfrozen inside the loop, which removes it from the map; the
        // concurrent map's iterator allows this. A player with no known name is logged by UUID
        // string.
        for (Map.Entry<UUID, Long> entry : frozen.entrySet()) {
            long expiresAt = entry.getValue();
            if (expiresAt > 0 && expiresAt <= now) {
                UUID uuid = entry.getKey();
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                unfreeze(uuid, name != null ? name : uuid.toString(), null);
            }
        }

        FileConfiguration protection = config();
        // The seconds key is read first, with the older key as fallback and 5 as the default. With
        // 5, reminders fire when secondsElapsed is 5, 10, 15 and so on; zero or negative turns
        // them off.
        int interval = protection.getInt("freeze.message-interval-seconds",
                protection.getInt("freeze.message-interval", 5));
        boolean remind = interval > 0 && secondsElapsed % interval == 0;
        boolean actionbar = protection.getBoolean("freeze.actionbar", true);

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            if (!isFrozen(uuid)) {
                continue;
            }

            if (remind) {
                player.sendMessage(getMessage("freeze-reminder"));
                sendTitle(player, 40);
            }

            if (actionbar) {
                // getOrDefault covers an entry removed between the isFrozen check and this read; 0
                // selects the message without a time.
                long expiresAt = frozen.getOrDefault(uuid, 0L);
                String bar = expiresAt > 0
                        ? getMessage("freeze-actionbar-temp")
                        .replace("%time%", formatDuration(expiresAt - now))
                        : getMessage("freeze-actionbar");
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(bar));
            }
        }
    }

    private void spawnParticles() {
        FileConfiguration protection = config();
        Particle particle = resolveParticle(protection.getString("freeze.particles.type", "SNOWFLAKE"));
        int count = protection.getInt("freeze.particles.count", 8);
        double offset = protection.getDouble("freeze.particles.offset", 0.4);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isFrozen(player.getUniqueId())) {
                continue;
            }

            // Particles appear one block above the feet, spread by offset horizontally and 0.6
            // vertically, with speed 0.
            Location loc = player.getLocation().add(0, 1, 0);
            player.getWorld().spawnParticle(particle, loc, count, offset, 0.6, offset, 0);
        }
    }

    /**
     * Accepts only particles that need no extra data, because spawnParticles passes none; an
     * unknown name or one that needs data falls back to SNOWFLAKE.
     */
    private Particle resolveParticle(String name) {
        try {
            Particle particle = Particle.valueOf(name.toUpperCase());
            if (particle.getDataType() == Void.class) {
                return particle;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return Particle.SNOWFLAKE;
    }

    private FileConfiguration config() {
        return plugin.getFileManager().getProtection();
    }

    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix", "");
        String message = plugin.getFileManager().getMessages().getString(path, "Message not found: " + path);
        // %prefix% is replaced before the colour translation, so & codes inside the prefix are
        // translated as well. A missing path yields "Message not found: " followed by the path.
        return color(message.replace("%prefix%", prefix));
    }

    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * "1d2h" gives (86400 + 7200) * 1000 = 93600000. Input that does not match, or that sums to
     * zero such as "" or "0s", returns -1.
     */
    public static long parseDuration(String input) {
        Matcher matcher = DURATION_PATTERN.matcher(input.toLowerCase());
        if (!matcher.matches()) {
            return -1;
        }

        long days = matcher.group(1) != null ? Long.parseLong(matcher.group(1)) : 0;
        long hours = matcher.group(2) != null ? Long.parseLong(matcher.group(2)) : 0;
        long minutes = matcher.group(3) != null ? Long.parseLong(matcher.group(3)) : 0;
        long seconds = matcher.group(4) != null ? Long.parseLong(matcher.group(4)) : 0;

        long millis = (days * 86400L + hours * 3600L + minutes * 60L + seconds) * 1000L;
        return millis > 0 ? millis : -1;
    }

    public static String formatDuration(long millis) {
        // Rounds up to whole seconds, so 1001 ms shows as 2s, and zero or negative input shows as
        // "0s". 93600000 becomes "1d 2h", since zero units are left out and seconds appear only
        // when nonzero or when nothing else was written.
        long totalSeconds = Math.max(0L, (millis + 999) / 1000);
        long days = totalSeconds / 86400;
        totalSeconds %= 86400;
        long hours = totalSeconds / 3600;
        totalSeconds %= 3600;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (minutes > 0) {
            sb.append(minutes).append("m ");
        }
        if (seconds > 0 || sb.length() == 0) {
            sb.append(seconds).append("s");
        }
        return sb.toString().trim();
    }
}

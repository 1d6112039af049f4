/*
 * Implements the /lag command, which shows live server performance and can clear entities or
 * teleport to busy spots. onCommand checks the base permission, then sends the first argument to
 * one handler per view: overview, chunks, entities, history, clear, tp or player. The overview
 * reads the tick profiler and the health service. The chunk and entity views scan every loaded
 * world on the main thread. History and player views query the database on an async task, then
 * send their output from a task back on the main thread. Players get clickable chat buttons that
 * re-run /lag subcommands, and the console gets plain text.
 */
package mc.ollie.command;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.gui.TpsHistoryGUI;
import mc.ollie.health.ChunkScorer;
import mc.ollie.health.HealthScoreService;
import mc.ollie.health.TickProfiler;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;

public class LagCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to the profiler, health service, config files, messages, database and scheduler
     * owner used by every subcommand.
     */
    private final App plugin;

    public LagCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand, including clear and tp, needs this node first. clear also checks its
        // own node, and tab completion uses this same node.
        if (!sender.hasPermission("Axentra.lag")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            showOverview(sender);
            return true;
        }

        // Matching is case-insensitive. An unknown subcommand falls back to the overview rather
        // than showing a usage error.
        switch (args[0].toLowerCase()) {
            case "chunks" -> showChunks(sender);
            case "entities" -> showEntities(sender);
            case "history" -> showHistory(sender, args);
            case "clear" -> handleClear(sender, args);
            case "tp" -> handleTp(sender, args);
            case "player" -> {
                // Without a name there is nothing to look up, so the usage message is sent and no
                // async task is started.
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("lag-player-usage"));
                    return true;
                }
                showPlayerLag(sender, args[1]);
            }
            default -> showOverview(sender);
        }

        return true;
    }

    // --- Overview ---

    private void showOverview(CommandSender sender) {
        // A null profiler means performance tracking is off. The whole overview is skipped because
        // TPS, MSPT and memory all come from it.
        TickProfiler tick = plugin.getTickProfiler();
        if (tick == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("lag-disabled"));
            return;
        }

        sender.sendMessage("");
        sender.sendMessage(color("&b&l  Server Performance Overview"));
        sender.sendMessage(color("&8  ─────────────────────────────────"));

        // TPS
        double tps1 = tick.getTps1m();
        double tps5 = tick.getTps5m();
        double tps15 = tick.getTps15m();
        // Each of the three averages is coloured on its own by tpsColor. For example,
        // 19.8/17.2/14.0 shows green, yellow and red with the default thresholds.
        String tpsStr = tpsColor(tps1) + String.format("%.1f", tps1) + "&7/" +
                tpsColor(tps5) + String.format("%.1f", tps5) + "&7/" +
                tpsColor(tps15) + String.format("%.1f", tps15) + " &8(1m/5m/15m)";
        sender.sendMessage(color("&7  TPS: " + tpsStr));

        // MSPT
        double mspt = tick.getMsptAvg();
        // 50 ms is one full tick at 20 TPS, so anything up to that is green, up to two ticks is
        // yellow, and more is red.
        String msptColor = mspt <= 50 ? "&a" : (mspt <= 100 ? "&e" : "&c");
        sender.sendMessage(color("&7  MSPT: " + msptColor + String.format("%.1f", mspt) +
                " &7avg, &c" + String.format("%.1f", tick.getMsptMax()) + " &7max"));

        // Memory
        long memUsed = tick.getMemoryUsed();
        long memMax = tick.getMemoryMax();
        int memPct = tick.getMemoryPercent();
        // Memory is green up to 70 %, yellow up to 85 % and red above that. The same colour is
        // used for the used figure and the percentage.
        String memColor = memPct <= 70 ? "&a" : (memPct <= 85 ? "&e" : "&c");
        sender.sendMessage(color("&7  Memory: " + memColor + memUsed + "MB &7/ &f" + memMax + "MB &8(" + memColor + memPct + "%&8)"));

        // Uptime
        long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
        String uptime = formatDuration(uptimeMs);
        sender.sendMessage(color("&7  Uptime: &f" + uptime));

        // Players
        int online = Bukkit.getOnlinePlayers().size();
        int max = Bukkit.getMaxPlayers();
        sender.sendMessage(color("&7  Players: &f" + online + "&7/&f" + max));

        sender.sendMessage(color("&8  ─────────────────────────────────"));

        // World summary
        for (World world : Bukkit.getWorlds()) {
            int entities = world.getEntities().size();
            int chunks = world.getLoadedChunks().length;
            sender.sendMessage(color("&7  " + world.getName() + "&8: &f" + entities + " &7entities, &f" + chunks + " &7chunks"));
        }

        // Health score
        HealthScoreService healthSvc = plugin.getHealthScoreService();
        if (healthSvc != null) {
            // The score is recalculated on each call. Its colour and label both come from the
            // service for that same score.
            int score = healthSvc.calculate();
            String scoreColor = healthSvc.getLabelColor(score);
            sender.sendMessage(color("&8  ─────────────────────────────────"));
            sender.sendMessage(color("&7  Health: " + scoreColor + score + "/100 &8(" + scoreColor + healthSvc.getLabel(score) + "&8)"));
        }

        // Clickable buttons
        if (sender instanceof Player player) {
            sender.sendMessage(color("&8  ─────────────────────────────────"));
            TextComponent btnChunks = makeButton("&b[Chunks]", "/lag chunks", "View heaviest chunks");
            TextComponent btnEntities = makeButton("&e[Entities]", "/lag entities", "Entity breakdown");
            TextComponent btnHistory = makeButton("&a[History]", "/lag history", "TPS history graph");
            // The buttons are joined as extras of one component, so they arrive as a single chat
            // line separated by spaces.
            TextComponent line = new TextComponent("  ");
            line.addExtra(btnChunks);
            line.addExtra(new TextComponent(" "));
            line.addExtra(btnEntities);
            line.addExtra(new TextComponent(" "));
            line.addExtra(btnHistory);
            player.spigot().sendMessage(line);
        }

        sender.sendMessage("");
    }

    // --- Chunks ---

    private void showChunks(CommandSender sender) {
        sender.sendMessage(color("&b&l  Top 10 Heaviest Chunks"));
        sender.sendMessage(color("&8  ─────────────────────────────────"));

        List<ChunkScore> allChunks = new ArrayList<>();
        FileConfiguration health = plugin.getFileManager().getHealth();
        // All three thresholds come from the health config. The defaults are 10 to be listed, 100
        // for yellow and 250 for red.
        int minScore = health.getInt("lag-chunks.min-score", 10);
        int warnScore = health.getInt("lag-chunks.warning-score", 100);
        int critScore = health.getInt("lag-chunks.critical-score", 250);

        // A new scorer is created for each command run, and every loaded chunk in every world is
        // scored on the calling thread.
        ChunkScorer scorer = new ChunkScorer(plugin);
        int scanned = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                scanned++;
                ChunkScorer.Result result = scorer.score(chunk);
                // A chunk must reach the configured minimum and also be above zero, so zero-score
                // chunks are left out even when min-score is set to 0 or less.
                if (result.score >= minScore && result.score > 0) {
                    allChunks.add(new ChunkScore(world.getName(), chunk.getX(), chunk.getZ(), result));
                }
            }
        }

        // The sort is descending by score, so index 0 is the heaviest chunk.
        allChunks.sort((a, b) -> Double.compare(b.result.score, a.result.score));

        int count = Math.min(10, allChunks.size());
        if (count == 0) {
            // scanned counts every chunk visited, so this line reports all loaded chunks even
            // though none made the list.
            sender.sendMessage(color("  &a✔ No busy chunks. &7All " + scanned + " loaded chunks score below " + minScore + "."));
            sender.sendMessage("");
            return;
        }

        for (int i = 0; i < count; i++) {
            ChunkScore cs = allChunks.get(i);
            ChunkScorer.Result r = cs.result;
            // Chunk coordinates are turned into the centre block of the chunk. For example, chunk
            // 3 gives 3*16+8 = 56, and chunk -2 gives -24.
            int blockX = cs.chunkX * 16 + 8;
            int blockZ = cs.chunkZ * 16 + 8;
            // Colour steps use the warning and critical scores. With the defaults, 120 is yellow,
            // 260 is red and 40 is green.
            String scoreColor = r.score >= critScore ? "&c" : (r.score >= warnScore ? "&e" : "&a");
            String line = String.format("  &e#%d &7%s &f(%d, %d) &7Score: %s%.0f &8[E:%d T:%d]",
                    i + 1, cs.world, blockX, blockZ, scoreColor, r.score, r.entityCount, r.tileCount);

            if (sender instanceof Player player) {
                TextComponent text = new TextComponent(color(line));
                // The hover text is the per-type breakdown. It uses the same thresholds so its
                // Low/Medium/High label matches the score colour.
                text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(color(breakdown(r, warnScore, critScore))).create()));
                // The Result's player field, when set, is shown after the line. Console output
                // appends it as plain text instead.
                if (r.player != null) {
                    text.addExtra(color(" &7by &b" + r.player));
                }
                // The button runs /lag tp with the world name and block-centre coordinates, which
                // handleTp parses back as integers.
                TextComponent tpBtn = makeButton(" &a[TP]", "/lag tp " + cs.world + " " + blockX + " " + blockZ, "Teleport to this chunk");
                text.addExtra(tpBtn);
                player.spigot().sendMessage(text);
            } else {
                sender.sendMessage(color(line + (r.player != null ? " by " + r.player : "")));
            }
        }

        sender.sendMessage(color("&8  ─────────────────────────────────"));
        // The number below the minimum is the total scanned minus the number kept. It includes
        // chunks beyond the top ten only if they were filtered out, not those that were merely cut
        // from the display.
        sender.sendMessage(color("  &7Scanned &f" + scanned + " &7loaded chunks, &f" + (scanned - allChunks.size()) + " &7score below " + minScore + " &8(no problem)"));
        sender.sendMessage(color("  &8E = entities, T = active tile entities (hover for details)"));
        sender.sendMessage("");
    }

    /**
     * Builds multi-line hover text: the load level, then each count followed by its top five
     * types.
     */
    private String breakdown(ChunkScorer.Result r, int warnScore, int critScore) {
        StringBuilder sb = new StringBuilder();
        String level = r.score >= critScore ? "&cHigh" : (r.score >= warnScore ? "&eMedium" : "&aLow");
        sb.append("&7Load: ").append(level);
        sb.append("\n\n&eEntities: &f").append(r.entityCount);
        appendTop(sb, r.entityTypes);
        sb.append("\n&eActive tile entities: &f").append(r.tileCount);
        appendTop(sb, r.tileTypes);
        return sb.toString();
    }

    private void appendTop(StringBuilder sb, Map<String, Integer> types) {
        // Sorts types by count, highest first, and keeps at most five. Types with equal counts
        // have no set order.
        types.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5)
                .forEach(e -> sb.append("\n  &7").append(e.getKey()).append(": &f").append(e.getValue()));
    }

    // --- Entities ---

    private void showEntities(CommandSender sender) {
        sender.sendMessage(color("&b&l  Entity Breakdown by Type"));
        sender.sendMessage(color("&8  ─────────────────────────────────"));

        // Tally per entity type across all loaded worlds (players excluded)
        Map<EntityType, Integer> typeCounts = new HashMap<>();
        // Caches the category of each entity type, so the first entity seen of a type decides that
        // type's category and bar colour.
        Map<EntityType, String> typeCategory = new HashMap<>();
        // The insertion order fixes the display order Hostile, Animals, Items, Other. The maps are
        // seeded with zero so that order holds whichever category is seen first.
        Map<String, Integer> categoryTotals = new LinkedHashMap<>();
        categoryTotals.put("&cHostile", 0);
        categoryTotals.put("&aAnimals", 0);
        categoryTotals.put("&fItems", 0);
        categoryTotals.put("&7Other", 0);

        int total = 0;
        int loadedChunks = 0;
        int busiestChunk = 0;
        String busiestWhere = null;

        for (World world : Bukkit.getWorlds()) {
            // The loaded chunk count is summed across worlds and used only as the divisor for the
            // average entities per chunk.
            loadedChunks += world.getLoadedChunks().length;
            // Per-chunk tally for the "busiest chunk" line:
            // key packs (chunkX, chunkZ) into one long.
            Map<Long, Integer> perChunk = new HashMap<>();
            for (Entity e : world.getEntities()) {
                if (e instanceof Player) continue;
                typeCounts.merge(e.getType(), 1, Integer::sum);
                String cat = typeCategory.computeIfAbsent(e.getType(), t -> category(e));
                categoryTotals.merge(cat, 1, Integer::sum);
                total++;

                // Shifting right by 4 is floor division by 16, so negative positions land in the
                // right chunk. For example, block -1 maps to chunk -1, not 0.
                int cx = e.getLocation().getBlockX() >> 4;
                int cz = e.getLocation().getBlockZ() >> 4;
                // cx goes in the high 32 bits and cz in the low 32. The mask stops a negative cz
                // from sign-extending over cx.
                int here = perChunk.merge(((long) cx << 32) | (cz & 0xFFFFFFFFL), 1, Integer::sum);
                // Only a strictly higher count replaces the busiest chunk, so on a tie the first
                // chunk to reach that count is kept.
                if (here > busiestChunk) {
                    busiestChunk = here;
                    busiestWhere = world.getName() + " " + (cx * 16 + 8) + ", " + (cz * 16 + 8);
                }
            }
        }

        // This early return also ensures sorted.get(0) below has at least one entry.
        if (total == 0) {
            sender.sendMessage(color("  &7No entities loaded."));
            sender.sendMessage("");
            return;
        }

        List<Map.Entry<EntityType, Integer>> sorted = typeCounts.entrySet().stream()
                .sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed())
                .collect(Collectors.toList());

        // Relative bars: the top entity is a full bar, the rest scale against it
        int barLen = 10;
        // The most common type sets the full bar. For example, with a maximum of 40, a count of 20
        // fills 5 of 10 cells and a count of 3 rounds to 1.
        int max = sorted.get(0).getValue();
        int shown = Math.min(15, sorted.size());
        for (int i = 0; i < shown; i++) {
            Map.Entry<EntityType, Integer> entry = sorted.get(i);
            int count = entry.getValue();
            // e.g. "&cHostile" -> "&c"
            String catColor = typeCategory.get(entry.getKey()).substring(0, 2);
            // Even the rarest type shows at least one filled cell. filled never exceeds barLen
            // because count is never above max.
            int filled = Math.max(1, (int) Math.round((double) count / max * barLen));
            // The percent is of all non-player entities, so the rounded values may not add up to
            // exactly 100.
            int percent = (int) Math.round(count * 100.0 / total);

            StringBuilder bar = new StringBuilder("  ");
            bar.append(catColor).append("■".repeat(filled)).append("&8").append("■".repeat(barLen - filled));
            bar.append(" &f").append(prettyName(entry.getKey().name()));
            bar.append(" &7").append(count).append(" &8(").append(percent).append("%)");
            sender.sendMessage(color(bar.toString()));
        }
        if (sorted.size() > shown) {
            sender.sendMessage(color("  &8... and " + (sorted.size() - shown) + " more types"));
        }

        sender.sendMessage(color("&8  ─────────────────────────────────"));

        StringBuilder cats = new StringBuilder("  ");
        for (Map.Entry<String, Integer> cat : categoryTotals.entrySet()) {
            // Categories with no entities are left out of the summary line.
            if (cat.getValue() == 0) continue;
            cats.append(cat.getKey()).append(": &f").append(cat.getValue()).append("  ");
        }
        // Each entry ends with two spaces, so the trailing ones are stripped from the last entry.
        sender.sendMessage(color(cats.toString().stripTrailing()));
        sender.sendMessage(color("  &7Total: &f" + total + " &7entities &8(players not counted)"));

        // Status is the worse of the average density and the busiest chunk
        FileConfiguration health = plugin.getFileManager().getHealth();
        double avgWarn = health.getDouble("lag-chunks.avg-entities-warning", 8.0);
        double avgCrit = health.getDouble("lag-chunks.avg-entities-critical", 20.0);
        int chunkWarn = health.getInt("lag-chunks.warning-score", 100);
        int chunkCrit = health.getInt("lag-chunks.critical-score", 250);
        double avg = loadedChunks > 0 ? (double) total / loadedChunks : 0;
        // Each side maps to 0 normal, 1 warning or 2 critical, and the worse one wins. For
        // example, an average of 10 with defaults gives 1, a busiest count of 30 gives 0, so the
        // status is Elevated.
        int status = Math.max(avg >= avgCrit ? 2 : avg >= avgWarn ? 1 : 0,
                busiestChunk >= chunkCrit ? 2 : busiestChunk >= chunkWarn ? 1 : 0);
        String statusText = status == 2 ? "&c⚠ High" : status == 1 ? "&e⚠ Elevated" : "&a✔ Normal";
        sender.sendMessage(color("  &7Status: " + statusText));
        sender.sendMessage(color(String.format("  &7Avg per chunk: &f%.1f &8| &7Busiest chunk: &f%d &8(%s)",
                avg, busiestChunk, busiestWhere != null ? busiestWhere : "-")));

        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        if (onlinePlayers > 0) {
            // Total entities divided by online players, rounded to a whole number. The line is
            // skipped with nobody online, which also avoids dividing by zero.
            sender.sendMessage(color(String.format("  &7Per player: &f%.0f &7entities", (double) total / onlinePlayers)));
        }
        sender.sendMessage("");
    }

    // Rough category for an entity
    private String category(Entity e) {
        // Hostile types are checked before Mob, because monsters are also mobs and would otherwise
        // be counted as Animals.
        if (e instanceof Monster || e instanceof Slime || e instanceof Ghast
                || e instanceof Phantom || e instanceof Shulker || e instanceof EnderDragon) {
            return "&cHostile";
        }
        if (e instanceof Item || e instanceof ExperienceOrb) {
            return "&fItems";
        }
        // Any other living mob that is not hostile is counted as Animals. Entities that are not
        // mobs, such as vehicles or projectiles, fall to Other.
        if (e instanceof Mob) {
            return "&aAnimals";
        }
        return "&7Other";
    }

    // "EXPERIENCE_ORB" -> "Experience Orb"
    private String prettyName(String enumName) {
        StringBuilder sb = new StringBuilder();
        // Each underscore-separated word is lower-cased and then has its first letter upper-cased.
        // Empty pieces from doubled underscores are skipped.
        for (String part : enumName.toLowerCase().split("_")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    // --- History ---

    private void showHistory(CommandSender sender, String[] args) {
        int hours = 1;
        if (args.length >= 2) {
            try {
                // Input that is not a number leaves the default of 1 hour. Numbers are clamped, so
                // 0 becomes 1 and 100 becomes 72.
                hours = Integer.parseInt(args[1]);
                hours = Math.max(1, Math.min(72, hours));
            } catch (NumberFormatException ignored) {}
        }

        // Players get the history GUI. The text chart below is used only for senders that cannot
        // open an inventory.
        if (sender instanceof Player player) {
            new TpsHistoryGUI(plugin).open(player, hours);
            return;
        }

        // Console/command block: text representation, computed async
        long since = System.currentTimeMillis() - (hours * 3_600_000L);
        int finalHours = hours;
        // The database read runs off the main thread. Output is then sent from a task scheduled
        // back on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.TpsHistoryEntry> entries =
                    plugin.getDatabaseManager().getTpsHistory(since, 60);
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(color("&b&l  TPS History &7(last " + finalHours + "h)"));
                sender.sendMessage(color("&8  ─────────────────────────────────"));

                if (entries.isEmpty()) {
                    sender.sendMessage(color("  &7No history data yet. Data is recorded every minute."));
                    return;
                }

                // Reverse the query order before printing
                Collections.reverse(entries);
                int barWidth = 30;
                for (DatabaseManager.TpsHistoryEntry entry : entries) {
                    double tps = entry.tps1m;
                    // TPS is scaled to a 30-cell bar and clamped, so values above 20 cannot
                    // overflow it. For example, 15.0 fills round(22.5) = 23 cells.
                    int filled = (int) Math.round((tps / 20.0) * barWidth);
                    filled = Math.max(0, Math.min(barWidth, filled));
                    String bar = tpsColor(tps) + "█".repeat(filled) + "&8" + "░".repeat(barWidth - filled);
                    long ago = System.currentTimeMillis() - entry.time;
                    long minutesAgo = ago / 60000;
                    // The age is whole minutes since the row's timestamp, so anything under a
                    // minute old is labelled now.
                    String label = minutesAgo < 1 ? "now" : minutesAgo + "m";
                    sender.sendMessage(color(String.format("  &7%4s %s &7%.1f", label, bar, tps)));
                }

                sender.sendMessage(color("&8  ─────────────────────────────────"));
                double lowest = entries.stream().mapToDouble(e -> e.tps1m).min().orElse(20.0);
                sender.sendMessage(color("  &7Lowest TPS: " + tpsColor(lowest) + String.format("%.1f", lowest)));
                sender.sendMessage("");
            });
        });
    }

    // --- Clear ---

    private void handleClear(CommandSender sender, String[] args) {
        // Clearing removes entities, so it needs its own permission on top of the base lag node.
        if (!sender.hasPermission("Axentra.lag.clear")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return;
        }

        // With no type given, only ground items are cleared.
        String type = args.length >= 2 ? args[1].toLowerCase() : "items";
        int removed = 0;

        switch (type) {
            case "items" -> {
                removed = clearGroundItems();
                sender.sendMessage(plugin.getMessageManager().getMessage("lag-clear-items")
                        .replace("%count%", String.valueOf(removed)));
            }
            case "mobs" -> {
                removed = clearMobs();
                sender.sendMessage(plugin.getMessageManager().getMessage("lag-clear-mobs")
                        .replace("%count%", String.valueOf(removed)));
            }
            case "all" -> {
                // all runs the item pass, then the mob pass, and reports both counts in one
                // message.
                int items = clearGroundItems();
                int mobs = clearMobs();
                sender.sendMessage(plugin.getMessageManager().getMessage("lag-clear-all")
                        .replace("%items%", String.valueOf(items))
                        .replace("%mobs%", String.valueOf(mobs)));
            }
            default -> sender.sendMessage(plugin.getMessageManager().getMessage("lag-clear-usage"));
        }
    }

    private int clearGroundItems() {
        FileConfiguration health = plugin.getFileManager().getHealth();
        // Named items are kept by default. The whitelist holds material enum names matched exactly
        // against the stack's type.
        boolean skipNamed = health.getBoolean("cleanup.skip-named-items", true);
        List<String> whitelist = health.getStringList("cleanup.whitelist");
        Set<String> whitelistSet = new HashSet<>(whitelist);

        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item)) continue;

                // The item meta is null-checked first so stacks without meta fall through to the
                // whitelist test.
                if (skipNamed && item.getItemStack().getItemMeta() != null && item.getItemStack().getItemMeta().hasDisplayName()) {
                    continue;
                }
                if (whitelistSet.contains(item.getItemStack().getType().name())) {
                    continue;
                }

                item.remove();
                removed++;
            }
        }
        return removed;
    }

    private int clearMobs() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Only Monster and Slime entities are removed. Anything with a custom name or
                // riding a vehicle is spared. This set is narrower than the Hostile category used
                // in the entity view.
                if ((entity instanceof Monster || entity instanceof Slime)
                        && entity.getCustomName() == null
                        && !entity.isInsideVehicle()) {
                    entity.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    // --- TP ---

    private void handleTp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("rtp-player-only"));
            return;
        }
        // /lag tp <world> <x> <z>
        if (args.length < 4) return;
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("prefix") + color("&cWorld not found."));
            return;
        }
        try {
            int x = Integer.parseInt(args[2]);
            int z = Integer.parseInt(args[3]);
            // The player is placed one block above the highest block at that column and centred on
            // it with the 0.5 offsets.
            int y = world.getHighestBlockYAt(x, z) + 1;
            player.teleport(new Location(world, x + 0.5, y, z + 0.5));
            player.sendMessage(color("&7Teleported to &e" + x + ", " + y + ", " + z + " &7in &e" + world.getName()));
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getMessageManager().getMessage("prefix") + color("&cInvalid coordinates."));
        }
    }

    // --- Player Lag ---

    private void showPlayerLag(CommandSender sender, String playerName) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The stored name-to-UUID lookup is tried first. An online player with that exact name
            // is the fallback.
            String uuid = plugin.getDatabaseManager().getUuidByName(playerName);
            if (uuid == null) {
                Player player = Bukkit.getPlayerExact(playerName);
                if (player != null) {
                    uuid = player.getUniqueId().toString();
                }
            }

            if (uuid == null) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(plugin.getMessageManager().getMessage("player-not-found")));
                return;
            }

            // Look at activity from the last 7 days
            long since = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000);
            List<DatabaseManager.ChunkActivityEntry> activities = plugin.getDatabaseManager().getPlayerChunkActivity(uuid, since);

            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(color("&b&l  Lag Activity: " + playerName));
                sender.sendMessage(color("&8  ─────────────────────────────────"));

                if (activities.isEmpty()) {
                    sender.sendMessage(color("  &7No lag-relevant activity recorded."));
                    return;
                }

                // Group by type
                Map<String, Integer> grouped = new LinkedHashMap<>();
                for (DatabaseManager.ChunkActivityEntry entry : activities) {
                    String key = entry.actionType + (entry.detail != null ? ":" + entry.detail : "");
                    grouped.merge(key, entry.count, Integer::sum);
                }

                int totalScore = 0;
                for (Map.Entry<String, Integer> entry : grouped.entrySet()) {
                    sender.sendMessage(color("  &7" + entry.getKey() + ": &f" + entry.getValue()));
                    // The total is the plain sum of all grouped counts, with no weighting per
                    // action type.
                    totalScore += entry.getValue();
                }

                sender.sendMessage(color("&8  ─────────────────────────────────"));
                sender.sendMessage(color("  &7Total activity score: &f" + totalScore));
                sender.sendMessage("");
            });
        });
    }

    // --- Helpers ---

    private String tpsColor(double tps) {
        // Thresholds are re-read from the health config on every call. With the defaults, 19.5 is
        // green, 17.3 is yellow and 12.0 is red.
        FileConfiguration health = plugin.getFileManager().getHealth();
        double greenTh = health.getDouble("tps.green-threshold", 19.0);
        double yellowTh = health.getDouble("tps.yellow-threshold", 15.0);
        if (tps >= greenTh) return "&a";
        if (tps >= yellowTh) return "&e";
        return "&c";
    }

    private TextComponent makeButton(String text, String command, String hover) {
        TextComponent btn = new TextComponent(color(text));
        // RUN_COMMAND makes the client send the command as the clicking player, so onCommand
        // checks that player's permissions again.
        btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(color(hover)).create()));
        return btn;
    }

    private String color(String msg) {
        // Converts the & colour codes used throughout this class into Minecraft section-sign
        // codes.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    private String formatDuration(long ms) {
        // Seconds are dropped. For example, 3,725,000 ms is 3725 s, which shows as 1h 2m, and 59 s
        // shows as 0m.
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("Axentra.lag")) return Collections.emptyList();

        if (args.length == 1) {
            // tp is handled by onCommand but is not suggested here. Suggestions are filtered by
            // case-insensitive prefix.
            List<String> subs = new ArrayList<>(Arrays.asList("chunks", "entities", "history", "clear", "player"));
            subs.removeIf(s -> !s.startsWith(args[0].toLowerCase()));
            return subs;
        }

        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("clear")) {
                List<String> opts = new ArrayList<>(Arrays.asList("items", "mobs", "all"));
                opts.removeIf(s -> !s.startsWith(args[1].toLowerCase()));
                return opts;
            }
            if (args[0].equalsIgnoreCase("player")) {
                // Returning null lets Bukkit fall back to its default completion of online player
                // names.
                return null; // online players
            }
        }

        return Collections.emptyList();
    }

    /**
     * Holds chunk coordinates, not block coordinates, with the world name and score result. The
     * block centre is worked out only when a line is printed.
     */
    private static class ChunkScore {
        final String world;
        final int chunkX, chunkZ;
        final ChunkScorer.Result result;

        ChunkScore(String world, int chunkX, int chunkZ, ChunkScorer.Result result) {
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.result = result;
        }
    }
}

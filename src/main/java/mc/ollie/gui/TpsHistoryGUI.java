/*
 * Builds and serves a 54-slot chest menu that charts recorded server TPS over a chosen number of
 * hours. open reads the history on an async task, then hops back to the main thread to build the
 * inventory and record this instance in the static openGUIs map under the player's UUID. build
 * splits the period into 28 equal time blocks, one per content slot, and also places a summary, a
 * legend, period buttons and a close button. handleClick maps a clicked slot back to closing or to
 * a fresh open for another period. Colour bands come from two thresholds read from the health
 * config on each use.
 */
package mc.ollie.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TpsHistoryGUI {

    public static final String GUI_TITLE = ChatColor.DARK_GRAY + "✦ " + ChatColor.AQUA + ChatColor.BOLD + "TPS History" + ChatColor.DARK_GRAY + " ✦";

    private final App plugin;

    // inner 4x7 area for the blocks
    private static final int[] CONTENT_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    // period selector along the bottom
    private static final int[] PERIOD_SLOTS = {46, 47, 48, 50, 51};
    /**
     * Parallel to PERIOD_SLOTS by index, so slot 46 opens 1 hour and slot 51 opens 72 hours; both
     * arrays must keep the same length and order, and slot 49 is left as a bar pane.
     */
    private static final int[] PERIOD_HOURS = {1, 6, 12, 24, 72};

    /**
     * Holds one instance per player UUID, and a later open replaces the earlier one; an entry
     * stays until removeOpenGUI is called.
     */
    private static final Map<UUID, TpsHistoryGUI> openGUIs = new HashMap<>();

    public TpsHistoryGUI(App plugin) {
        this.plugin = plugin;
    }

    public static TpsHistoryGUI getOpenGUI(Player player) {
        return openGUIs.get(player.getUniqueId());
    }

    public static void removeOpenGUI(Player player) {
        openGUIs.remove(player.getUniqueId());
    }

    /**
     * The window is fixed here, before the async hop, and the long literal keeps hours * 3_600_000
     * out of int overflow. The row limit allows one sample per minute plus 10 spare, so 1 hour
     * asks for 70 rows.
     */
    public void open(Player player, int hours) {
        long now = System.currentTimeMillis();
        long since = now - hours * 3_600_000L;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.TpsHistoryEntry> entries =
                plugin.getDatabaseManager().getTpsHistory(since, hours * 60 + 10);
            // The inventory is built and opened back on the main thread, and it is skipped if the
            // player logged off while the query ran.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                player.openInventory(build(entries, hours, since, now));
                openGUIs.put(player.getUniqueId(), this);
            });
        });
    }

    /**
     * Slot 53 closes the menu, a period slot reruns the whole query even if that period is already
     * shown, and any other slot does nothing.
     */
    public void handleClick(Player player, int slot) {
        if (slot == 53) {
            player.closeInventory();
            return;
        }
        for (int i = 0; i < PERIOD_SLOTS.length; i++) {
            if (PERIOD_SLOTS[i] == slot) {
                open(player, PERIOD_HOURS[i]);
                return;
            }
        }
    }

    /**
     * Order matters: the black fill covers all 54 slots, then the cyan top and bottom rows and the
     * grey side columns (9, 17 … 36, 44) overwrite it, and the later content and buttons overwrite
     * those.
     */
    private Inventory build(List<DatabaseManager.TpsHistoryEntry> entries, int hours, long since, long now) {
        Inventory inv = MenuHolder.create(54, GUI_TITLE);
        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) inv.setItem(i, bg);
        ItemStack bar = createItem(Material.CYAN_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++) inv.setItem(i, bar);
        for (int i = 45; i < 54; i++) inv.setItem(i, bar);
        ItemStack side = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int row = 1; row <= 4; row++) {
            inv.setItem(row * 9, side);
            inv.setItem(row * 9 + 8, side);
        }

        // bucket the samples into 28 equal slices of the period
        int blocks = CONTENT_SLOTS.length;
        // Integer division. For 1 hour, 3,600,000 / 28 = 128,571 ms per block, and the 12 ms left
        // over fall past the last block.
        long blockMs = (now - since) / blocks;
        List<List<DatabaseManager.TpsHistoryEntry>> buckets = new ArrayList<>();
        for (int i = 0; i < blocks; i++) buckets.add(new ArrayList<>());
        for (DatabaseManager.TpsHistoryEntry e : entries) {
            // A sample whose computed index falls outside 0..27 is left out of every block.
            int index = (int) ((e.time - since) / blockMs);
            if (index >= 0 && index < blocks) buckets.get(index).add(e);
        }
        // Longer periods get the day in the label because a 72-hour block spans about 2.6 hours
        // and can cross midnight.
        SimpleDateFormat timeFormat = new SimpleDateFormat(hours > 24 ? "dd-MM HH:mm" : "HH:mm");
        for (int i = 0; i < blocks; i++) {
            // i * blockMs is done in long because blockMs is long, so large periods cannot
            // overflow.
            long from = since + i * blockMs;
            long to = from + blockMs;
            String range = timeFormat.format(new Date(from)) + " - " + timeFormat.format(new Date(to));
            inv.setItem(CONTENT_SLOTS[i], createBlockItem(buckets.get(i), range));
        }

        inv.setItem(4, createSummary(entries, hours));
        inv.setItem(45, createItem(Material.BOOK,
            ChatColor.AQUA.toString() + ChatColor.BOLD + "ℹ How to read",
            ChatColor.GRAY + "Each block is a piece of time,",
            ChatColor.GRAY + "oldest top-left, newest bottom-right.", "",
            ChatColor.GREEN + "■ " + ChatColor.GRAY + "Good  " + ChatColor.YELLOW + "■ " + ChatColor.GRAY + "Lag  " + ChatColor.RED + "■ " + ChatColor.GRAY + "Heavy lag",
            ChatColor.DARK_GRAY + "■ " + ChatColor.GRAY + "No data (server offline)", "",
            ChatColor.GRAY + "Stack size = average TPS.",
            ChatColor.GRAY + "Colour = lowest TPS in that block.",
            ChatColor.GRAY + "Hover a block for details."));

        for (int i = 0; i < PERIOD_SLOTS.length; i++) {
            int h = PERIOD_HOURS[i];
            boolean selected = h == hours;
            String label = h < 24 ? h + (h == 1 ? " hour" : " hours") : (h / 24) + (h == 24 ? " day" : " days");
            ItemStack item = createItem(selected ? Material.CLOCK : Material.GRAY_DYE,
                (selected ? ChatColor.AQUA : ChatColor.GRAY).toString() + ChatColor.BOLD + "Last " + label,
                selected ? ChatColor.GREEN + "▸ Selected" : ChatColor.YELLOW + "▶ Click to view");
            if (selected) glow(item);
            inv.setItem(PERIOD_SLOTS[i], item);
        }

        inv.setItem(53, createItem(Material.BARRIER, ChatColor.RED.toString() + ChatColor.BOLD + "✕ Close", ChatColor.GRAY + "Close this menu."));
        return inv;
    }

    // one inventory slot = one block of time, coloured by its lowest TPS
    private ItemStack createBlockItem(List<DatabaseManager.TpsHistoryEntry> bucket, String range) {
        // An empty block means no samples were stored for that slice, which the legend presents as
        // the server being offline.
        if (bucket.isEmpty()) {
            return createItem(Material.GRAY_STAINED_GLASS_PANE, ChatColor.DARK_GRAY + range, ChatColor.GRAY + "No data recorded.");
        }
        // The orElse defaults cannot apply here because the empty case has already returned.
        double avgTps = bucket.stream().mapToDouble(e -> e.tps1m).average().orElse(20.0);
        double minTps = bucket.stream().mapToDouble(e -> e.tps1m).min().orElse(20.0);
        double avgMspt = bucket.stream().mapToDouble(e -> e.msptAvg).average().orElse(0.0);
        double maxMspt = bucket.stream().mapToDouble(e -> e.msptMax).max().orElse(0.0);
        double avgHealth = bucket.stream().mapToInt(e -> e.healthScore).average().orElse(0.0);
        int maxPlayers = bucket.stream().mapToInt(e -> e.onlinePlayers).max().orElse(0);
        // Memory comes from the newest sample by time rather than from list order, since it is a
        // snapshot and not something to average.
        DatabaseManager.TpsHistoryEntry last = bucket.get(0);
        for (DatabaseManager.TpsHistoryEntry e : bucket) if (e.time > last.time) last = e;

        // The colour follows the minimum, not the average: with the default thresholds, one sample
        // at 14.2 makes the block red even if the average is 19.5.
        Material material = minTps >= greenThreshold() ? Material.LIME_CONCRETE
            : minTps >= yellowThreshold() ? Material.YELLOW_CONCRETE : Material.RED_CONCRETE;
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + "TPS: " + tpsColor(avgTps) + String.format("%.1f", avgTps) + ChatColor.GRAY
            + " avg, lowest " + tpsColor(minTps) + String.format("%.1f", minTps));
        lore.add(ChatColor.GRAY + "MSPT: " + ChatColor.WHITE + String.format("%.1f", avgMspt) + ChatColor.GRAY
            + " avg, peak " + ChatColor.WHITE + String.format("%.1f", maxMspt));
        lore.add(ChatColor.GRAY + "Memory: " + ChatColor.WHITE + last.memoryUsed + "MB" + ChatColor.GRAY + " / " + last.memoryMax + "MB");
        lore.add(ChatColor.GRAY + "Health: " + ChatColor.WHITE + Math.round(avgHealth) + "/100");
        lore.add(ChatColor.GRAY + "Players: " + ChatColor.WHITE + maxPlayers + ChatColor.GRAY + " max");
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + "" + bucket.size() + " measurement" + (bucket.size() == 1 ? "" : "s"));

        ItemStack item = createItem(material, tpsColor(minTps) + ChatColor.BOLD.toString() + range, lore);
        // stack size shows the average TPS, clamped to 1..20
        item.setAmount(Math.max(1, Math.min(20, (int) Math.round(avgTps))));
        return item;
    }

    private ItemStack createSummary(List<DatabaseManager.TpsHistoryEntry> entries, int hours) {
        // Gives 6 as "6h" and 72 as "3d"; 24 becomes "1d".
        String period = hours < 24 ? hours + "h" : (hours / 24) + "d";
        if (entries.isEmpty()) {
            return createItem(Material.NETHER_STAR,
                ChatColor.AQUA.toString() + ChatColor.BOLD + "⏱ Last " + period,
                ChatColor.GRAY + "No history data yet.", ChatColor.GRAY + "Data is recorded every minute.");
        }
        double avgTps = entries.stream().mapToDouble(e -> e.tps1m).average().orElse(20.0);
        // The orElse is only a formality, since entries is non-empty at this point.
        DatabaseManager.TpsHistoryEntry lowest = entries.stream().min(Comparator.comparingDouble(e -> e.tps1m)).orElse(entries.get(0));
        double peakMspt = entries.stream().mapToDouble(e -> e.msptMax).max().orElse(0.0);
        double avgHealth = entries.stream().mapToInt(e -> e.healthScore).average().orElse(0.0);
        int maxPlayers = entries.stream().mapToInt(e -> e.onlinePlayers).max().orElse(0);
        // Counts samples below the yellow threshold, which is the same cut that makes a block red,
        // and the lore below calls each one a minute on the basis of the one-per-minute recording
        // it states.
        long laggy = entries.stream().filter(e -> e.tps1m < yellowThreshold()).count();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm");

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + "Average TPS: " + tpsColor(avgTps) + String.format("%.1f", avgTps));
        lore.add(ChatColor.GRAY + "Lowest TPS: " + tpsColor(lowest.tps1m) + String.format("%.1f", lowest.tps1m)
            + ChatColor.DARK_GRAY + " (" + sdf.format(new Date(lowest.time)) + ")");
        lore.add(ChatColor.GRAY + "Peak MSPT: " + ChatColor.WHITE + String.format("%.1f", peakMspt));
        lore.add(ChatColor.GRAY + "Average health: " + ChatColor.WHITE + Math.round(avgHealth) + "/100");
        lore.add(ChatColor.GRAY + "Most players: " + ChatColor.WHITE + maxPlayers);
        lore.add("");
        lore.add(laggy == 0
            ? ChatColor.GREEN + "✔ No lag in this period"
            : ChatColor.RED + "⚠ " + laggy + " minute" + (laggy == 1 ? "" : "s") + " of heavy lag");
        return createItem(Material.NETHER_STAR, ChatColor.AQUA.toString() + ChatColor.BOLD + "⏱ Last " + period, lore);
    }

    /**
     * Read on every call, so config edits apply on the next build. The defaults are 19.0 for green
     * and 15.0 for yellow.
     */
    private double greenThreshold() {
        return plugin.getFileManager().getHealth().getDouble("tps.green-threshold", 19.0);
    }

    private double yellowThreshold() {
        return plugin.getFileManager().getHealth().getDouble("tps.yellow-threshold", 15.0);
    }

    /**
     * Uses the same bands as the block material, so a block's name colour always matches its
     * concrete colour.
     */
    private ChatColor tpsColor(double tps) {
        if (tps >= greenThreshold()) return ChatColor.GREEN;
        if (tps >= yellowThreshold()) return ChatColor.YELLOW;
        return ChatColor.RED;
    }

    /**
     * Adds a hidden enchantment only for the glint, marking the selected period.
     */
    private void glow(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
    }

    private ItemStack createItem(Material material, String name, String... loreLines) {
        return createItem(material, name, Arrays.asList(loreLines));
    }

    /**
     * Lore is set only when there is at least one line, so filler panes end up with a blank name
     * and no tooltip text.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}

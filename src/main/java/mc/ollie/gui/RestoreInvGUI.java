/*
 * Builds three 54-slot chest menus for staff: a paged list of one player's stored snapshots, a
 * view of one snapshot's inventory, armor and offhand, and a view of its enderchest, plus the
 * click handlers that act on each. Every open method fills the inventory, registers this instance
 * in a static map keyed by the exact menu title, then shows it; click handling finds the instance
 * again through those maps by title. One instance carries the snapshot list, the current page and
 * the previewed snapshot from menu to menu, so moving between menus keeps that state. Restore
 * buttons act at once when the target is online and otherwise queue a pending restore for their
 * next login.
 */
package mc.ollie.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.SnapshotManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class RestoreInvGUI {

    private final App plugin;
    private final String playerName;
    /**
     * Set only by open; stays null if a preview is opened first, and then Back from the preview
     * closes the menu instead of returning to a list.
     */
    private List<DatabaseManager.SnapshotInfo> snapshots;
    /**
     * Zero-based page, always clamped by open; handleListClick uses it to turn a clicked slot back
     * into a list index.
     */
    private int currentPage;
    /**
     * Equals CONTENT_SLOTS.length, so one page exactly fills the 28 inner slots.
     */
    private static final int ITEMS_PER_PAGE = 28;
    // Inner 7x4 area of the 54-slot menu, inside the borders
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Keys are the full colored titles. The list title holds only the player name and preview
     * titles only the snapshot id, so two menus with the same title share one key and the later
     * open replaces the earlier entry.
     */
    private static final Map<String, RestoreInvGUI> activeGUIs = new HashMap<>();
    private static final Map<String, RestoreInvGUI> previewGUIs = new HashMap<>();
    private static final Map<String, RestoreInvGUI> enderchestGUIs = new HashMap<>();
    /**
     * Set by both preview openers; the preview and enderchest handlers do nothing while it is
     * null.
     */
    private DatabaseManager.SnapshotInfo previewSnapshot;

    public RestoreInvGUI(App plugin, String playerName) {
        this.plugin = plugin;
        this.playerName = playerName;
    }

    public String getPlayerName() { return playerName; }
    public List<DatabaseManager.SnapshotInfo> getSnapshots() { return snapshots; }
    public DatabaseManager.SnapshotInfo getPreviewSnapshot() { return previewSnapshot; }

    public static RestoreInvGUI getActiveGUI(String title) { return activeGUIs.get(title); }
    public static RestoreInvGUI getPreviewGUI(String title) { return previewGUIs.get(title); }
    public static RestoreInvGUI getEnderchestGUI(String title) { return enderchestGUIs.get(title); }
    public static void removeActiveGUI(String title) { activeGUIs.remove(title); }
    public static void removePreviewGUI(String title) { previewGUIs.remove(title); }
    public static void removeEnderchestGUI(String title) { enderchestGUIs.remove(title); }

    /**
     * Page count is the ceiling of size over 28, with a floor of one page: 30 snapshots give
     * ceil(30/28) = 2 pages, so a request for page 5 becomes page 1; an empty list gives 1 page
     * and always page 0.
     */
    public void open(Player staff, List<DatabaseManager.SnapshotInfo> snapshots, int page) {
        this.snapshots = snapshots;
        int totalPages = (int) Math.ceil((double) snapshots.size() / ITEMS_PER_PAGE);
        if (totalPages == 0) totalPages = 1;
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        this.currentPage = page;

        String title = ChatColor.DARK_GRAY + "\u2726 " + ChatColor.DARK_GREEN + ChatColor.BOLD + "Snapshots"
                + ChatColor.DARK_GRAY + " \u2726 " + ChatColor.RESET + playerName;
        Inventory inv = MenuHolder.create(54, title);

        // Order matters because each setItem overwrites: the background fills all 54 slots, then
        // the bars, head and side borders replace parts of it.
        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) inv.setItem(i, bg);

        ItemStack topBar = createItem(Material.LIME_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++) inv.setItem(i, topBar);

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(playerName));
            skullMeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "\uD83D\uDDC3 " + playerName + "'s Snapshots");
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Total snapshots: " + ChatColor.WHITE + snapshots.size());
            skullMeta.setLore(lore);
            head.setItemMeta(skullMeta);
        }
        inv.setItem(4, head);

        ItemStack sideBorder = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Rows 1 to 4, columns 0 and 8, which are slots 9, 17, 18, 26, 27, 35, 36 and 44, frame
        // the content grid.
        for (int row = 1; row <= 4; row++) {
            inv.setItem(row * 9, sideBorder);
            inv.setItem(row * 9 + 8, sideBorder);
        }

        // Example: page 1 of 30 snapshots gives start 28 and end min(56, 30) = 30, so list entries
        // 28 and 29 go into slots 10 and 11.
        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, snapshots.size());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        for (int i = start; i < end; i++) {
            int slotIndex = i - start;
            // Cannot trigger while ITEMS_PER_PAGE matches the slot array, but keeps the index in
            // bounds if the two ever differ.
            if (slotIndex >= CONTENT_SLOTS.length) break;

            DatabaseManager.SnapshotInfo snap = snapshots.get(i);
            Material icon = getReasonIcon(snap.reason);
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Time: " + ChatColor.WHITE + sdf.format(new Date(snap.time)));
            lore.add(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + snap.reason);
            if (snap.deathCause != null) {
                lore.add(ChatColor.GRAY + "Death: " + ChatColor.WHITE + truncate(snap.deathCause, 40));
            }
            lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + snap.world);

            // Each visible entry's inventory is deserialized only to count its items for the lore.
            ItemStack[] items = SnapshotManager.deserializeItems(snap.inventoryData);
            lore.add(ChatColor.GRAY + "Items: " + ChatColor.WHITE + SnapshotManager.countItems(items));
            lore.add(ChatColor.GRAY + "XP: " + ChatColor.WHITE + snap.xpLevel);

            lore.add("");
            lore.add(ChatColor.YELLOW + "\u25B6 Click to preview");

            ChatColor color = getReasonColor(snap.reason);
            inv.setItem(CONTENT_SLOTS[slotIndex], createItem(icon,
                    color + "" + ChatColor.BOLD + snap.reason + " #" + snap.id, lore));
        }

        ItemStack botBar = createItem(Material.LIME_STAINED_GLASS_PANE, " ");
        for (int i = 45; i < 54; i++) inv.setItem(i, botBar);

        // Lore numbers are one-based, so the previous page of zero-based page 2 is shown as page 2
        // and the next as page 4.
        if (page > 0) {
            inv.setItem(48, createItem(Material.ARROW,
                    ChatColor.GREEN + "" + ChatColor.BOLD + "\u25C0 Previous",
                    ChatColor.GRAY + "Go to page " + (page)));
        }
        inv.setItem(49, createItem(Material.BOOK,
                ChatColor.GREEN + "" + ChatColor.BOLD + "Page " + (page + 1) + "/" + totalPages,
                ChatColor.GRAY + "Showing " + snapshots.size() + " snapshots"));
        if (page < totalPages - 1) {
            inv.setItem(50, createItem(Material.ARROW,
                    ChatColor.GREEN + "" + ChatColor.BOLD + "Next \u25B6",
                    ChatColor.GRAY + "Go to page " + (page + 2)));
        }
        inv.setItem(53, createItem(Material.BARRIER,
                ChatColor.RED + "" + ChatColor.BOLD + "\u2715 Close",
                ChatColor.GRAY + "Close this menu."));

        // Registered before opening so the title lookup already succeeds when the first click
        // arrives.
        activeGUIs.put(title, this);
        staff.openInventory(inv);
    }

    public void openPreview(Player staff, DatabaseManager.SnapshotInfo snapshot) {
        this.previewSnapshot = snapshot;

        String title = ChatColor.DARK_GRAY + "\u2726 " + ChatColor.GOLD + ChatColor.BOLD + "Preview"
                + ChatColor.DARK_GRAY + " \u2726 " + ChatColor.RESET + "#" + snapshot.id;
        Inventory inv = MenuHolder.create(54, title);

        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) inv.setItem(i, bg);

        // Slots 0-35: main inventory, 36-39: armor, 40: offhand
        ItemStack[] items = SnapshotManager.deserializeItems(snapshot.inventoryData);
        // Items 0 to 35 keep their own index, armor goes to 36 to 39 and the offhand to 40; null
        // entries and slots 41 to 44 keep the background pane.
        for (int i = 0; i < Math.min(items.length, 36); i++) {
            if (items[i] != null) inv.setItem(i, items[i]);
        }

        ItemStack[] armor = SnapshotManager.deserializeItems(snapshot.armorData);
        for (int i = 0; i < Math.min(armor.length, 4); i++) {
            if (armor[i] != null) inv.setItem(36 + i, armor[i]);
        }

        ItemStack offhand = SnapshotManager.deserializeItem(snapshot.offhandData);
        if (offhand != null) inv.setItem(40, offhand);

        ItemStack botBar = createItem(Material.ORANGE_STAINED_GLASS_PANE, " ");
        for (int i = 45; i < 54; i++) inv.setItem(i, botBar);

        // Button slots 46, 47, 48 and 53 must stay in step with the slot checks in
        // handlePreviewClick.
        inv.setItem(46, createItem(Material.CHEST,
                ChatColor.GREEN + "" + ChatColor.BOLD + "Restore Inventory",
                ChatColor.GRAY + "Replace the player's inventory.", "",
                ChatColor.YELLOW + "\u25B6 Click to restore"));

        inv.setItem(47, createItem(Material.ENDER_CHEST,
                ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Restore Enderchest",
                ChatColor.GRAY + "Replace the player's enderchest.", "",
                ChatColor.YELLOW + "\u25B6 Click to restore"));

        inv.setItem(48, createItem(Material.HOPPER,
                ChatColor.AQUA + "" + ChatColor.BOLD + "Copy to Self",
                ChatColor.GRAY + "Give these items to yourself.", "",
                ChatColor.YELLOW + "\u25B6 Click to copy"));

        inv.setItem(53, createItem(Material.ARROW,
                ChatColor.YELLOW + "" + ChatColor.BOLD + "\u25C0 Back",
                ChatColor.GRAY + "Go back to snapshot list."));

        previewGUIs.put(title, this);
        staff.openInventory(inv);
    }

    /**
     * Slot 53 closes; 48 and 50 page only when a page exists in that direction, and each
     * navigation drops the old title before open registers the new one.
     */
    public void handleListClick(Player staff, int slot, String title) {
        if (slot == 53) { staff.closeInventory(); return; }

        if (slot == 48 && currentPage > 0) {
            removeActiveGUI(title);
            open(staff, snapshots, currentPage - 1);
            return;
        }

        // Recomputed here without the one-page floor, so an empty list gives 0 and the Next test
        // can never pass.
        int totalPages = (int) Math.ceil((double) snapshots.size() / ITEMS_PER_PAGE);
        if (slot == 50 && currentPage < totalPages - 1) {
            removeActiveGUI(title);
            open(staff, snapshots, currentPage + 1);
            return;
        }

        // Finds the clicked slot's position in the grid: on page 1, slot 19 is position 7, giving
        // index 28 + 7 = 35. Border and bar slots match nothing and are ignored.
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                int index = currentPage * ITEMS_PER_PAGE + i;
                // An empty grid slot on the last page has no snapshot behind it, so the click is
                // consumed without action.
                if (index < snapshots.size()) {
                    removeActiveGUI(title);
                    openPreview(staff, snapshots.get(index));
                }
                return;
            }
        }
    }

    public void handlePreviewClick(Player staff, int slot, String title) {
        if (previewSnapshot == null) return;

        if (slot == 46) {
            staff.closeInventory();
            // Looked up by name; when not found, the restore is queued under the UUID stored in
            // the snapshot instead.
            Player target = Bukkit.getPlayerExact(playerName);
            if (target != null && target.isOnline()) {
                // A MANUAL snapshot of the target's current state is taken before overwriting, so
                // what they held right before the restore stays recoverable.
                plugin.getSnapshotManager().createSnapshot(target, "MANUAL", null);
                plugin.getSnapshotManager().restoreInventory(target, previewSnapshot);
                staff.sendMessage(ChatColor.GREEN + "Restored inventory of " + playerName + " from snapshot #" + previewSnapshot.id);
                plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                        "INVENTORY_RESTORE", playerName, "Snapshot #" + previewSnapshot.id);
            } else {
                plugin.getDatabaseManager().addPendingRestore(previewSnapshot.playerUuid, previewSnapshot.id, "INVENTORY", staff.getName());
                staff.sendMessage(ChatColor.YELLOW + playerName + " is offline. Restore queued for next login.");
                plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                        "INVENTORY_RESTORE", playerName, "Snapshot #" + previewSnapshot.id + " (queued)");
            }
            return;
        }

        // This button only switches to the enderchest view; the actual enderchest restore is that
        // view's slot 46.
        if (slot == 47) {
            removePreviewGUI(title);
            openEnderchestPreview(staff, previewSnapshot);
            return;
        }

        // Copies only the main inventory data, not armor or offhand. addItem returns whatever did
        // not fit, and that leftover is dropped at the staff member's feet, so nothing is lost
        // when their inventory is full.
        if (slot == 48) {
            staff.closeInventory();
            ItemStack[] items = SnapshotManager.deserializeItems(previewSnapshot.inventoryData);
            for (ItemStack item : items) {
                if (item != null && !item.getType().isAir()) {
                    HashMap<Integer, ItemStack> overflow = staff.getInventory().addItem(item);
                    for (ItemStack drop : overflow.values()) {
                        staff.getWorld().dropItemNaturally(staff.getLocation(), drop);
                    }
                }
            }
            staff.sendMessage(ChatColor.GREEN + "Copied items from snapshot #" + previewSnapshot.id + " to your inventory.");
            plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                    "INVENTORY_COPY", playerName, "Snapshot #" + previewSnapshot.id);
            return;
        }

        // Returns to the page last shown; open clamps it again in case the list changed size.
        if (slot == 53) {
            removePreviewGUI(title);
            if (snapshots != null) {
                open(staff, snapshots, currentPage);
            } else {
                staff.closeInventory();
            }
        }
    }

    /**
     * The 27 enderchest entries fill rows 1 to 3 (slots 9 to 35) and row 4 keeps the background.
     * Back leads to the inventory preview, not the list.
     */
    public void openEnderchestPreview(Player staff, DatabaseManager.SnapshotInfo snapshot) {
        this.previewSnapshot = snapshot;

        String title = ChatColor.DARK_GRAY + "\u2726 " + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "Enderchest"
                + ChatColor.DARK_GRAY + " \u2726 " + ChatColor.RESET + "#" + snapshot.id;
        Inventory inv = MenuHolder.create(54, title);

        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) inv.setItem(i, bg);

        ItemStack topBar = createItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++) inv.setItem(i, topBar);
        inv.setItem(4, createItem(Material.ENDER_CHEST,
                ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "\uD83D\uDDC3 " + playerName + "'s Enderchest",
                ChatColor.GRAY + "Snapshot #" + snapshot.id));

        ItemStack[] ec = SnapshotManager.deserializeItems(snapshot.enderchestData);
        for (int i = 0; i < Math.min(ec.length, 27); i++) {
            if (ec[i] != null) inv.setItem(9 + i, ec[i]);
        }

        ItemStack botBar = createItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 45; i < 54; i++) inv.setItem(i, botBar);

        inv.setItem(46, createItem(Material.ENDER_CHEST,
                ChatColor.GREEN + "" + ChatColor.BOLD + "Restore to Player",
                ChatColor.GRAY + "Replace " + playerName + "'s enderchest.", "",
                ChatColor.YELLOW + "\u25B6 Click to restore"));

        inv.setItem(48, createItem(Material.HOPPER,
                ChatColor.AQUA + "" + ChatColor.BOLD + "Copy to Self",
                ChatColor.GRAY + "Give these items to yourself.", "",
                ChatColor.YELLOW + "\u25B6 Click to copy"));

        inv.setItem(53, createItem(Material.ARROW,
                ChatColor.YELLOW + "" + ChatColor.BOLD + "\u25C0 Back",
                ChatColor.GRAY + "Go back to inventory preview."));

        // Registered before opening, like the other menus, so the first click already finds this
        // instance.
        enderchestGUIs.put(title, this);
        staff.openInventory(inv);
    }

    /**
     * Unlike the inventory restore, no MANUAL snapshot is taken before the enderchest is replaced,
     * and only the online branch writes a log entry.
     */
    public void handleEnderchestClick(Player staff, int slot, String title) {
        if (previewSnapshot == null) return;

        if (slot == 46) {
            staff.closeInventory();
            Player target = Bukkit.getPlayerExact(playerName);
            if (target != null && target.isOnline()) {
                plugin.getSnapshotManager().restoreEnderchest(target, previewSnapshot);
                staff.sendMessage(ChatColor.GREEN + "Restored enderchest of " + playerName + " from snapshot #" + previewSnapshot.id);
                plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                        "INVENTORY_RESTORE", playerName, "Enderchest from Snapshot #" + previewSnapshot.id);
            } else {
                plugin.getDatabaseManager().addPendingRestore(previewSnapshot.playerUuid, previewSnapshot.id, "ENDERCHEST", staff.getName());
                staff.sendMessage(ChatColor.YELLOW + playerName + " is offline. Enderchest restore queued for next login.");
            }
            return;
        }

        if (slot == 48) {
            staff.closeInventory();
            ItemStack[] ec = SnapshotManager.deserializeItems(previewSnapshot.enderchestData);
            for (ItemStack item : ec) {
                // Air and empty entries are skipped; any leftover from addItem is dropped at the
                // staff member's location, as in the inventory copy.
                if (item != null && !item.getType().isAir()) {
                    HashMap<Integer, ItemStack> overflow = staff.getInventory().addItem(item);
                    for (ItemStack drop : overflow.values()) {
                        staff.getWorld().dropItemNaturally(staff.getLocation(), drop);
                    }
                }
            }
            staff.sendMessage(ChatColor.GREEN + "Copied enderchest items from snapshot #" + previewSnapshot.id + " to your inventory.");
            plugin.getDatabaseManager().logAction(staff.getName(), staff.getUniqueId().toString(),
                    "INVENTORY_COPY", playerName, "Enderchest from Snapshot #" + previewSnapshot.id);
            return;
        }

        // Reopens the inventory preview for the same snapshot, and openPreview registers that
        // preview title again.
        if (slot == 53) {
            removeEnderchestGUI(title);
            openPreview(staff, previewSnapshot);
        }
    }

    /**
     * The null check comes first because a switch on a null String throws; null and unrecognized
     * reasons both fall back to a chest icon.
     */
    private Material getReasonIcon(String reason) {
        if (reason == null) return Material.CHEST;
        switch (reason) {
            case "DEATH": return Material.SKELETON_SKULL;
            case "JOIN": case "QUIT": return Material.OAK_DOOR;
            case "WORLD_CHANGE": return Material.ENDER_PEARL;
            case "CLEAR": return Material.BARRIER;
            case "MANUAL": return Material.WRITABLE_BOOK;
            default: return Material.CHEST;
        }
    }

    /**
     * Mirrors getReasonIcon with the same null guard and a gray fallback; it colors the entry
     * names in the list.
     */
    private ChatColor getReasonColor(String reason) {
        if (reason == null) return ChatColor.GRAY;
        switch (reason) {
            case "DEATH": return ChatColor.RED;
            case "JOIN": return ChatColor.GREEN;
            case "QUIT": return ChatColor.YELLOW;
            case "WORLD_CHANGE": return ChatColor.LIGHT_PURPLE;
            case "CLEAR": return ChatColor.DARK_RED;
            case "MANUAL": return ChatColor.AQUA;
            default: return ChatColor.GRAY;
        }
    }

    /**
     * Example: a 50-character cause becomes its first 40 characters plus "...", 43 in all. Callers
     * must pass a non-null string.
     */
    private String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    /**
     * With no lore arguments, Arrays.asList yields an empty list, so the item ends up with no lore
     * at all.
     */
    private ItemStack createItem(Material material, String name, String... loreLines) {
        return createItem(material, name, Arrays.asList(loreLines));
    }

    /**
     * If the material has no item meta, the plain item is returned unnamed; lore is set only when
     * it is non-null and not empty.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}

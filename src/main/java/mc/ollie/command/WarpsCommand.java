/*
 * Serves a warps command that sends the console a text list of warp names and opens a paged
 * 54-slot chest menu for players, then handles that menu's clicks and closes along with the chat
 * and quit events tied to it. Database reads and writes run in async scheduler tasks, and the
 * results are handed back to the main thread before any player or inventory is touched. A static
 * map keyed by player UUID holds each open menu's inventory, its filtered warp list, its page and
 * any reorder selection. Clicks are handled only when the clicked inventory is that exact
 * instance. Editors can shift-click to pick a warp and click another to move it, press a hotbar
 * key to set its icon, or press drop to start a rename that their next chat line finishes. Each
 * edit ends by fetching the warps again and reopening the menu.
 */
package mc.ollie.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.gui.MenuHolder;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Warps command with a paginated GUI.
 *
 * <p>Players with {@code Axentra.warps} can browse the warps whose per-warp
 * {@code permission} they hold and teleport to them; players with
 * {@code Axentra.editwarp} additionally get the editor (icon-from-hotbar,
 * reorder, rename). The console gets a text list of warp names.
 * Renaming happens by typing the new name in chat.
 */
public class WarpsCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * Gives access to the scheduler owner, the database manager and the message manager used
     * throughout.
     */
    private final App plugin;

    // Layout: title row 0 (9 slots), content rows 1–4 (cols 1–7 → 28 slots),
    // border columns 0 and 8, controls row 5.
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * Raw slot indices in the 54-slot chest, counted as row * 9 + column, for rows 1–4 and columns
     * 1–7. A slot's position in this array plus page * 28 gives the warp index. For example, slot
     * 19 is entry 7, so on page 1 it shows warp 35. The length must stay equal to ITEMS_PER_PAGE.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Static, so every instance shares it. It is read and written only from the menu code and the
     * click and close handlers, which all run on the main thread. Each openGUI call replaces the
     * player's entry.
     */
    private static final Map<UUID, WarpsGUIData> activeGUIs = new HashMap<>();
    /** How long a rename prompt stays valid before being dropped. */
    private static final long RENAME_TIMEOUT_MS = 60_000L;
    /** Players currently naming a warp in chat. */
    private final Map<UUID, PendingRename> pendingRenames = new ConcurrentHashMap<>();

    public WarpsCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before the console branch, so it applies to the console as
        // well.
        if (!sender.hasPermission("Axentra.warps")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
            return true;
        }

        // Console → names in text.
        if (!(sender instanceof Player player)) {
            // The name list is fetched off the main thread and sent from a main-thread task. An
            // empty list produces the no-warps message instead of a header.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                List<String> names = plugin.getDatabaseManager().getWarpNames();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (names.isEmpty()) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("warp-no-warps"));
                    } else {
                        sender.sendMessage(plugin.getMessageManager().getMessage("warp-list-header"));
                        sender.sendMessage(ChatColor.GRAY + String.join(", ", names));
                    }
                });
            });
            return true;
        }

        // Players always start on page 0. openGUI clamps the page to a valid range.
        reopen(player, 0);
        return true;
    }

    /** Fetch warps off-thread and (re)open the GUI at the given page. */
    private void reopen(Player player, int page) {
        // The isOnline check covers a player who leaves while the query runs. The selection is
        // always passed as null, so any refresh drops a pending reorder selection.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.WarpInfo> warps = plugin.getDatabaseManager().getAllWarps();
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) openGUI(player, warps, page, null);
            });
        });
    }

    @SuppressWarnings("deprecation")
    private void openGUI(Player player, List<DatabaseManager.WarpInfo> warps, int page, String selected) {
        // Editors see every warp no matter what permission it has, which means their filtered list
        // matches the full list from getAllWarps.
        boolean canEdit = player.hasPermission("Axentra.editwarp");

        // Permission-gated warps are hidden from players without the warp
        // permission, unless they can edit warps.
        List<DatabaseManager.WarpInfo> accessible = new ArrayList<>();
        for (DatabaseManager.WarpInfo w : warps) {
            // A null or empty permission makes the warp visible to everyone who can open the menu.
            if (canEdit || w.permission == null || w.permission.isEmpty() || player.hasPermission(w.permission)) {
                accessible.add(w);
            }
        }
        // The menu is not opened and activeGUIs is left unchanged.
        if (accessible.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage("warp-no-warps"));
            return;
        }

        // Rounds up. For example, 28 warps give 1 page and 29 give 2.
        int totalPages = (int) Math.ceil(accessible.size() / (double) ITEMS_PER_PAGE);
        if (totalPages == 0) totalPages = 1;
        // Clamps out-of-range pages. For example, reopening on page 5 when only 2 pages remain
        // shows page index 1.
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        String title = ChatColor.DARK_GRAY + "✦ " + ChatColor.AQUA + ChatColor.BOLD + "Warps"
                + ChatColor.DARK_GRAY + " ✦";
        Inventory inv = MenuHolder.create(54, title);

        // Every slot is filled first, and later setItem calls overwrite specific slots. The fill
        // has to come first.
        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) inv.setItem(i, bg);

        ItemStack topBar = createItem(Material.CYAN_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++) inv.setItem(i, topBar);

        // Wrapped in an ArrayList because Arrays.asList is fixed-size and the editor lines are
        // appended afterwards.
        List<String> infoLore = new ArrayList<>(Arrays.asList(
                "",
                ChatColor.GRAY + "Total warps: " + ChatColor.WHITE + accessible.size(),
                "",
                ChatColor.YELLOW + "Click" + ChatColor.GRAY + " a warp to teleport"));
        if (canEdit) {
            infoLore.add("");
            infoLore.add(ChatColor.GOLD + "" + ChatColor.BOLD + "Editing");
            infoLore.add(ChatColor.YELLOW + "Shift+Click" + ChatColor.GRAY + " → select a warp to move");
            infoLore.add(ChatColor.GRAY + "  then " + ChatColor.YELLOW + "click" + ChatColor.GRAY
                    + " another warp to place it there");
            infoLore.add(ChatColor.YELLOW + "Hotbar key 1-9" + ChatColor.GRAY + " → use that item as icon");
            infoLore.add(ChatColor.YELLOW + "Q (drop key)" + ChatColor.GRAY + " → rename");
        }
        inv.setItem(4, createItem(Material.ENDER_PEARL,
                ChatColor.AQUA + "" + ChatColor.BOLD + "✈ Server Warps", infoLore));

        ItemStack sideBorder = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Fills slots 9, 17, 18, 26, 27, 35, 36 and 44, which frame the content columns.
        for (int row = 1; row <= 4; row++) {
            inv.setItem(row * 9, sideBorder);
            inv.setItem(row * 9 + 8, sideBorder);
        }

        // For page 1 with 40 warps, this covers indices 28 through 39, which fill the first 12
        // content slots.
        int startIdx = page * ITEMS_PER_PAGE;
        int endIdx = Math.min(startIdx + ITEMS_PER_PAGE, accessible.size());
        for (int i = startIdx; i < endIdx; i++) {
            int slotIndex = i - startIdx;
            if (slotIndex >= CONTENT_SLOTS.length) break;

            DatabaseManager.WarpInfo warp = accessible.get(i);

            // A missing name, or any material that WarpCommand.isValidIcon rejects, falls back to
            // an ender pearl.
            Material material = warp.icon != null ? Material.matchMaterial(warp.icon) : null;
            if (!WarpCommand.isValidIcon(material)) material = Material.ENDER_PEARL;

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + warp.world);
            // %.0f rounds each coordinate to a whole number.
            lore.add(ChatColor.GRAY + "Location: " + ChatColor.WHITE
                    + String.format("%.0f, %.0f, %.0f", warp.x, warp.y, warp.z));
            if (canEdit) {
                // A 1-based position in the filtered list across all pages. For example, the third
                // warp on page 2 (index 1) is #31.
                lore.add(ChatColor.GRAY + "Position: " + ChatColor.WHITE + "#" + (i + 1));
                if (warp.permission != null && !warp.permission.isEmpty()) {
                    lore.add(ChatColor.GRAY + "Permission: " + ChatColor.WHITE + warp.permission);
                }
            }
            lore.add("");
            // Selection is matched by name. When nothing is selected, selected is null and equals
            // returns false.
            boolean isSelected = warp.name.equals(selected);
            if (isSelected) {
                lore.add(ChatColor.GOLD + "✔ Selected");
                lore.add(ChatColor.GRAY + "Click another warp to place it there");
                lore.add(ChatColor.GRAY + "Click this one again to cancel");
            } else if (selected != null) {
                lore.add(ChatColor.GOLD + "▶ Click to place " + ChatColor.WHITE + selected
                        + ChatColor.GOLD + " here");
            } else {
                lore.add(ChatColor.YELLOW + "▶ Click to teleport");
                if (canEdit) {
                    lore.add(ChatColor.DARK_GRAY + "Shift+Click: move · 1-9: icon · Q: rename");
                }
            }

            String displayName = (isSelected ? ChatColor.GOLD : ChatColor.AQUA) + "" + ChatColor.BOLD + warp.name;
            ItemStack item = createItem(material, displayName, lore);
            if (isSelected) {
                ItemMeta meta = item.getItemMeta();
                // The enchantment glint marks the picked warp. It is applied only when item meta
                // exists.
                if (meta != null) { meta.setEnchantmentGlintOverride(true); item.setItemMeta(meta); }
            }
            inv.setItem(CONTENT_SLOTS[slotIndex], item);
        }

        ItemStack botBar = createItem(Material.CYAN_STAINED_GLASS_PANE, " ");
        for (int i = 45; i < 54; i++) inv.setItem(i, botBar);

        // page is 0-based, so printing it as-is gives the 1-based number of the previous page. For
        // example, page index 2 shows "Go to page 2".
        if (page > 0) {
            inv.setItem(48, createItem(Material.ARROW,
                    ChatColor.AQUA + "" + ChatColor.BOLD + "◀ Previous",
                    Collections.singletonList(ChatColor.GRAY + "Go to page " + page)));
        }
        inv.setItem(49, createItem(Material.BOOK,
                ChatColor.AQUA + "" + ChatColor.BOLD + "Page " + (page + 1) + "/" + totalPages,
                Collections.singletonList(ChatColor.GRAY + "Showing " + accessible.size() + " warps")));
        if (page < totalPages - 1) {
            inv.setItem(50, createItem(Material.ARROW,
                    ChatColor.AQUA + "" + ChatColor.BOLD + "Next ▶",
                    Collections.singletonList(ChatColor.GRAY + "Go to page " + (page + 2))));
        }
        inv.setItem(53, createItem(Material.BARRIER,
                ChatColor.RED + "" + ChatColor.BOLD + "✕ Close",
                Collections.singletonList(ChatColor.GRAY + "Close this menu.")));

        // The entry is stored after openInventory. A close event from the menu being replaced can
        // then remove the old entry without affecting the new one.
        player.openInventory(inv);
        activeGUIs.put(player.getUniqueId(), new WarpsGUIData(inv, accessible, page, selected));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        WarpsGUIData data = activeGUIs.get(player.getUniqueId());
        // Identity comparison, so other inventories and stale copies of this menu are ignored.
        if (data == null || event.getInventory() != data.inventory) return;

        // Every click is cancelled while this menu is open, including clicks in the player's own
        // inventory. Those have raw slots of 54 or more and match nothing below.
        event.setCancelled(true);
        int slot = event.getRawSlot();

        // Close
        if (slot == 53) { player.closeInventory(); return; }
        // Pagination
        if (slot == 48 && data.page > 0) { openGUI(player, data.warps, data.page - 1, data.selected); return; }
        // Paging reuses the stored list and keeps the selection, which lets an editor move a warp
        // onto another page. Clicking slot 48 on page 0 falls through to the content loop and does
        // nothing.
        int totalPages = (int) Math.ceil(data.warps.size() / (double) ITEMS_PER_PAGE);
        if (slot == 50 && data.page < totalPages - 1) { openGUI(player, data.warps, data.page + 1, data.selected); return; }

        // Content
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] != slot) continue;
            int warpIndex = data.page * ITEMS_PER_PAGE + i;
            // The slot is empty on the last page.
            if (warpIndex >= data.warps.size()) return;
            DatabaseManager.WarpInfo warp = data.warps.get(warpIndex);

            // Permission is re-checked at click time rather than taken from the rendered menu.
            boolean canEdit = player.hasPermission("Axentra.editwarp");
            ClickType click = event.getClick();

            // While a warp is selected, clicking that same warp deselects it, and a plain or shift
            // click on another warp moves the selected one there. Hotbar and drop clicks do
            // nothing during this time.
            if (canEdit && data.selected != null) {
                // Placing / cancelling a reorder.
                if (warp.name.equals(data.selected)) {
                    openGUI(player, data.warps, data.page, null); // deselect
                } else if (click == ClickType.LEFT || click == ClickType.RIGHT
                        || click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
                    // warpIndex is a position in the editor's filtered list, which for editors
                    // holds every fetched warp.
                    moveWarp(player, data.selected, warpIndex);
                }
            } else if (canEdit && (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT)) {
                openGUI(player, data.warps, data.page, warp.name); // pick up to move
            } else if (canEdit && click == ClickType.NUMBER_KEY) {
                // getHotbarButton gives the pressed key as 0–8.
                setIconFromHotbar(player, warp.name, event.getHotbarButton(), data.page);
            } else if (canEdit && (click == ClickType.DROP || click == ClickType.CONTROL_DROP)) {
                // Records the warp name and current page before closing, so the next chat line can
                // finish the rename and reopen the same page.
                pendingRenames.put(player.getUniqueId(), new PendingRename(warp.name, data.page));
                player.closeInventory();
                player.sendMessage(plugin.getMessageManager().getMessage("warp-rename-prompt")
                        .replace("%name%", warp.name));
            } else if (click == ClickType.LEFT || click == ClickType.RIGHT) {
                // Teleporting is handed to the warp command, so that command's own checks apply.
                player.closeInventory();
                player.performCommand("warp " + warp.name);
            }
            return;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        WarpsGUIData data = activeGUIs.get(event.getPlayer().getUniqueId());
        // Only removes the entry when the closed inventory is the stored one. A late close of an
        // older menu therefore cannot drop a newer entry.
        if (data != null && event.getInventory() == data.inventory) {
            activeGUIs.remove(event.getPlayer().getUniqueId());
        }
    }

    /** Second half of a Q-rename: takes the typed chat line as the new name and swallows it. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // remove takes the prompt in one step, so only the first chat line after a Q-press
        // consumes it.
        PendingRename pending = pendingRenames.remove(player.getUniqueId());
        if (pending == null) return; // not renaming — let chat through untouched

        event.setCancelled(true);
        String input = event.getMessage().trim();
        // Expiry is checked only when a chat line arrives. A line sent after the 60 seconds is
        // still swallowed and reported as a cancel. "cancel" is matched case-insensitively after
        // trimming.
        if (System.currentTimeMillis() > pending.expiresAt || input.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.getMessageManager().getMessage("warp-rename-cancelled"));
            // Scheduled on the main thread. reopen then runs its own async fetch followed by a
            // main-thread open.
            Bukkit.getScheduler().runTask(plugin, () -> reopen(player, pending.page));
            return;
        }

        // The result string from WarpCommand.renameWarp is sent as-is, whether the rename
        // succeeded or failed.
        String result = WarpCommand.renameWarp(plugin, player, pending.warpName, input);
        player.sendMessage(result);
        // Reopening the GUI must start from the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> reopen(player, pending.page));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A rejoining player keeps the same UUID. Without this removal, their first chat line
        // after rejoining could be taken as a new warp name if it came within the timeout.
        pendingRenames.remove(event.getPlayer().getUniqueId());
    }

    private void moveWarp(Player player, String name, int newIndex) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A negative return ends the task with no message and no reopen. The open menu then
            // keeps its selection.
            int moved = plugin.getDatabaseManager().moveWarp(name, newIndex);
            if (moved < 0) return;
            plugin.getDatabaseManager().logAction(player.getName(), player.getUniqueId().toString(),
                    "MOVE_WARP", name, "position " + (moved + 1));
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.getMessageManager().getMessage("warp-moved")
                        .replace("%name%", name).replace("%position%", String.valueOf(moved + 1)));
                // Opens the page that now holds the warp. For example, new index 30 opens page 1.
                reopen(player, moved / ITEMS_PER_PAGE);
            });
        });
    }

    private void setIconFromHotbar(Player player, String name, int hotbarSlot, int page) {
        // Returns early when no hotbar key was pressed.
        if (hotbarSlot < 0) return;
        ItemStack held = player.getInventory().getItem(hotbarSlot);
        // An empty slot gives a null material, which is passed to WarpCommand.isValidIcon.
        Material icon = held != null ? held.getType() : null;
        if (!WarpCommand.isValidIcon(icon)) {
            player.sendMessage(plugin.getMessageManager().getMessage("warp-invalid-icon")
                    .replace("%icon%", "slot " + (hotbarSlot + 1)));
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Stores Material.name(). openGUI reads it back with Material.matchMaterial.
            plugin.getDatabaseManager().updateWarpIcon(name, icon.name());
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.getMessageManager().getMessage("warp-icon-set")
                        .replace("%name%", name).replace("%icon%", icon.name()));
                reopen(player, page);
            });
        });
    }

    /**
     * Lore is set only when the list is non-empty, so filler panes carry a name and no lore.
     * Nothing is set if the item has no meta.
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

    private ItemStack createItem(Material material, String name) {
        return createItem(material, name, null);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returns no suggestions for any argument.
        return Collections.emptyList();
    }

    // ─── State ───────────────────────────────────────────────────────────────────

    private static class WarpsGUIData {
        /**
         * The inventory is compared by identity in the click and close handlers. The warps list is
         * the filtered snapshot that content slots map into. It is not refreshed until the menu is
         * reopened.
         */
        final Inventory inventory;
        final List<DatabaseManager.WarpInfo> warps;
        final int page;
        /** Warp currently selected for a shift-click reorder, or null. */
        final String selected;

        WarpsGUIData(Inventory inventory, List<DatabaseManager.WarpInfo> warps, int page, String selected) {
            this.inventory = inventory;
            this.page = page;
            this.warps = warps;
            this.selected = selected;
        }
    }

    /** A warp awaiting a chat-typed rename after a Q-click. */
    private static class PendingRename {
        final String warpName;
        final int page;
        /**
         * Set once at construction, 60 seconds after the drop-key press.
         */
        final long expiresAt = System.currentTimeMillis() + RENAME_TIMEOUT_MS;

        PendingRename(String warpName, int page) {
            this.warpName = warpName;
            this.page = page;
        }
    }
}

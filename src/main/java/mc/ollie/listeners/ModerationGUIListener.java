/*
 * Routes inventory clicks and closes for the plugin's moderation GUIs by matching the open view's
 * title against each GUI class's tracking registry. A click in a recognised view is always
 * cancelled so items cannot be moved, then it is passed with its raw slot to that GUI's handler
 * unless the clicked slot is empty. The TPS view is looked up by player, while every other GUI is
 * looked up by title. On close, the title's tracking is dropped on the next tick, but only if no
 * online player still has a view with that title open, because several players can share one
 * title.
 */
package mc.ollie.listeners;

import mc.ollie.App;
import mc.ollie.gui.RestoreInvGUI;
import mc.ollie.gui.TpsHistoryGUI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

public class ModerationGUIListener implements Listener {

    /**
     * Used only to check whether the plugin is enabled and to schedule the deferred close cleanup.
     */
    private final App plugin;

    public ModerationGUIListener(App plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored, so they are neither cancelled nor routed.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();

        // ── TPS GUI (tracked per player) ──────────────────────
        if (title.equals(TpsHistoryGUI.GUI_TITLE)) {
            // The click is cancelled before the empty-slot check, so even clicks on empty slots or
            // the bottom inventory of this view cannot move items.
            event.setCancelled(true);
            // The TPS view has one fixed title for everyone, so its instance is found by player
            // rather than by title.
            TpsHistoryGUI tpsGUI = TpsHistoryGUI.getOpenGUI(player);
            if (tpsGUI != null && event.getCurrentItem() != null) {
                tpsGUI.handleClick(player, event.getRawSlot());
            }
            return;
        }

        // ── RestoreInv List ────────────────────────────────────
        RestoreInvGUI restoreInvListGUI = RestoreInvGUI.getActiveGUI(title);
        if (restoreInvListGUI != null) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            // One title can be a list, a preview or an ender chest preview, so each gets its own
            // registry and handler.
            restoreInvListGUI.handleListClick(player, event.getRawSlot(), title);
            return;
        }

        // ── RestoreInv Preview ────────────────────────────────
        RestoreInvGUI restoreInvPreviewGUI = RestoreInvGUI.getPreviewGUI(title);
        if (restoreInvPreviewGUI != null) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            restoreInvPreviewGUI.handlePreviewClick(player, event.getRawSlot(), title);
            return;
        }

        // ── RestoreInv EC Preview ─────────────────────────────
        RestoreInvGUI restoreInvEcGUI = RestoreInvGUI.getEnderchestGUI(title);
        if (restoreInvEcGUI != null) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            restoreInvEcGUI.handleEnderchestClick(player, event.getRawSlot(), title);
            return;
        }
    }

    /**
     * @param event The InventoryCloseEvent
     *
     * Cleans up GUI tracking for the closed title. If the plugin is disabled no task
     * can be scheduled, so the cleanup runs immediately.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        String title = event.getView().getTitle();

        // ── TPS GUI — clean up tracking ───────────────────────
        if (event.getPlayer() instanceof Player player) {
            // TPS tracking is removed at once for the closing player, whatever the title.
            TpsHistoryGUI.removeOpenGUI(player);
        }

        // Scheduling is impossible while disabled, so clean up right away
        if (!plugin.isEnabled()) {
            removeGUIs(title);
            return;
        }

        // Next tick: keep tracking if any player still views this title
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                // For example, if two moderators have the same title open and one closes it, the
                // other still matches here, so the entries stay until the second view closes.
                if (online.getOpenInventory().getTitle().equals(title)) return;
            }
            removeGUIs(title);
        });
    }

    /**
     * Removes all GUI tracking entries for the given title.
     */
    private void removeGUIs(String title) {
        // The title is cleared from every registry, whichever GUI type it belonged to, so missing
        // entries are simply not found.
        RestoreInvGUI.removeActiveGUI(title);
        RestoreInvGUI.removePreviewGUI(title);
        RestoreInvGUI.removeEnderchestGUI(title);
    }
}

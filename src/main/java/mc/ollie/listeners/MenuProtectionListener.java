/*
 * Makes plugin menus read-only by cancelling every click or drag while MenuHolder.isMenu accepts
 * the top inventory, even clicks in the player's own inventory below it. LOWEST priority sets the
 * cancellation before any other listener runs.
 */
package mc.ollie.listeners;

import mc.ollie.gui.MenuHolder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public class MenuProtectionListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (MenuHolder.isMenu(event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (MenuHolder.isMenu(event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }
}

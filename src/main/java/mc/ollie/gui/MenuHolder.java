/*
 * Marks an inventory as one of the plugin's menus. Every menu is created through create, so its
 * holder is a MenuHolder, and isMenu tells menus apart from chests and other inventories whatever
 * their title.
 */
package mc.ollie.gui;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class MenuHolder implements InventoryHolder {
    private Inventory inventory;

    public static Inventory create(int size, String title) {
        MenuHolder holder = new MenuHolder();
        holder.inventory = Bukkit.createInventory(holder, size, title);
        return holder.inventory;
    }

    public static boolean isMenu(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof MenuHolder;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}

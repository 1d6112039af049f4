// Part of the stand-in for the Minecraft server: a player's inventory: 36 storage slots (0-8 the hotbar,
// main hand = slot 0), then 4 armour slots (boots, leggings, chestplate, helmet) and the offhand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder holder) {
        super(holder, 41, "Inventory");
    }

    @Override
    int addableSlots() {
        return 36;
    }

    public ItemStack[] getStorageContents() {
        return slice(0, 36);
    }

    public void setStorageContents(ItemStack[] items) {
        // Entries past 36 are dropped here, where Bukkit rejects a longer array.
        put(0, 36, items);
    }

    public ItemStack[] getArmorContents() {
        return slice(36, 4);
    }

    public void setArmorContents(ItemStack[] items) {
        put(36, 4, items);
    }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public ItemStack getItemInMainHand() {
        // Always slot 0 here; Bukkit uses the player's selected hotbar slot.
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    private synchronized ItemStack[] slice(int from, int count) {
        ItemStack[] all = getContents();
        ItemStack[] out = new ItemStack[count];
        System.arraycopy(all, from, out, 0, count);
        return out;
    }

    private synchronized void put(int from, int count, ItemStack[] items) {
        for (int i = 0; i < count; i++) {
            setItem(from + i, items != null && i < items.length ? items[i] : null);
        }
    }
}

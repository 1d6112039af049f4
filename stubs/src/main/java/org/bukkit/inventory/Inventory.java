// Part of the stand-in for the Minecraft server: slots of items with a holder and a title.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    /** Stand-in: made by Bukkit.createInventory and for players. */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }

    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    public synchronized void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    public synchronized ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] == null ? null : items[i].clone();
        }
        return copy;
    }

    public synchronized void setContents(ItemStack[] contents) {
        // Entries past the inventory's size are dropped here, where Bukkit throws an
        // IllegalArgumentException.
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    public synchronized void clear() {
        java.util.Arrays.fill(items, null);
    }

    /** Adds the stacks, filling similar stacks first, then empty slots; returns what did not fit. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        int limit = addableSlots();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack stack = stacks[n];
            // A null stack is skipped silently here, while Bukkit's addItem rejects it with an
            // exception.
            if (empty(stack)) {
                continue;
            }
            int amount = stack.getAmount();
            for (int i = 0; i < limit && amount > 0; i++) {
                if (items[i] != null && items[i].isSimilar(stack) && items[i].getAmount() < 64) {
                    // Every stack caps at 64 here, whereas Bukkit caps at the item's own maximum
                    // stack size, such as 16 or 1.
                    int moved = Math.min(amount, 64 - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int i = 0; i < limit && amount > 0; i++) {
                if (items[i] == null) {
                    ItemStack put = stack.clone();
                    put.setAmount(Math.min(amount, 64));
                    items[i] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }

    /** The slots addItem may fill (a player's: the 36 storage slots). */
    int addableSlots() {
        return items.length;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}

// Part of the stand-in for the Minecraft server: what a player has open: a top inventory over the
// player's own. Raw slots count the top first, then the player's slots 9-35, then the hotbar 0-8.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return top.title; }

    private int countSlots() {
        return top.getSize() + 36;
    }

    public ItemStack getItem(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : bottom.getItem(bottomSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) {
            top.setItem(rawSlot, item);
        } else {
            bottom.setItem(bottomSlot(rawSlot), item);
        }
    }

    private int bottomSlot(int rawSlot) {
        int k = rawSlot - top.getSize();
        return k < 27 ? k + 9 : k - 27;
    }
}

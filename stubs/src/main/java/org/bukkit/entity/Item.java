// Part of the stand-in for the Minecraft server: an item stack lying on the ground.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private volatile ItemStack itemStack;

    public Item(EntityType type, Location location) {
        super(type, location);
    }

    public ItemStack getItemStack() { return itemStack == null ? null : itemStack.clone(); }
    public void setItemStack(ItemStack stack) { this.itemStack = stack == null ? null : stack.clone(); }
}

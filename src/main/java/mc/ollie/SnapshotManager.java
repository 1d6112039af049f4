/*
 * Takes and restores inventory snapshots. createSnapshot stores a player's 36 storage slots, armour,
 * offhand and enderchest as Base64 item data, with the xp level, world and time, through the
 * database manager; the restore methods put the storage, armour and offhand, or the enderchest,
 * of a stored snapshot back on an online player. Item data is an item count followed by each item
 * (null for an empty slot), written with BukkitObjectOutputStream; a single item, the offhand, is
 * written on its own. The static readers turn that data back into items for the restore menus.
 */
package mc.ollie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class SnapshotManager {

    private final App plugin;

    public SnapshotManager(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Stores the player's current inventory, armour, offhand and enderchest. Runs on the calling
     * thread, which must be the main thread since it reads the inventories.
     */
    public void createSnapshot(Player player, String reason, String deathCause) {
        PlayerInventory inv = player.getInventory();
        try {
            plugin.getDatabaseManager().insertSnapshot(
                    player.getUniqueId().toString(),
                    player.getName(),
                    reason,
                    deathCause,
                    player.getWorld().getName(),
                    System.currentTimeMillis(),
                    player.getLevel(),
                    serializeItems(inv.getStorageContents()),
                    serializeItems(inv.getArmorContents()),
                    serializeItem(inv.getItemInOffHand()),
                    serializeItems(player.getEnderChest().getContents()));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not store a snapshot of " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Replaces the player's storage slots, armour and offhand with the snapshot's.
     */
    public void restoreInventory(Player player, DatabaseManager.SnapshotInfo snapshot) {
        PlayerInventory inv = player.getInventory();
        inv.setStorageContents(deserializeItems(snapshot.inventoryData));
        inv.setArmorContents(deserializeItems(snapshot.armorData));
        inv.setItemInOffHand(deserializeItem(snapshot.offhandData));
    }

    /**
     * Replaces the player's enderchest with the snapshot's.
     */
    public void restoreEnderchest(Player player, DatabaseManager.SnapshotInfo snapshot) {
        player.getEnderChest().setContents(deserializeItems(snapshot.enderchestData));
    }

    private static String serializeItems(ItemStack[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) out.writeObject(item);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static String serializeItem(ItemStack item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * An empty array for null, empty or unreadable data; empty slots stay null.
     */
    public static ItemStack[] deserializeItems(String data) {
        if (data == null || data.isEmpty()) return new ItemStack[0];
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) items[i] = (ItemStack) in.readObject();
            return items;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return new ItemStack[0];
        }
    }

    /**
     * Null for null, empty or unreadable data, and for an empty slot.
     */
    public static ItemStack deserializeItem(String data) {
        if (data == null || data.isEmpty()) return null;
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (ItemStack) in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The stacks that are neither null nor air.
     */
    public static int countItems(ItemStack[] items) {
        int count = 0;
        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) count++;
        }
        return count;
    }
}

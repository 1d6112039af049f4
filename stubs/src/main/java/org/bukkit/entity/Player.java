// Part of the stand-in for the Minecraft server: a player, who holds its own state.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import standin.Out;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, "Ender Chest");
    private final Spigot spigot = new Spigot();
    private volatile boolean op;
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile int level;
    private volatile String listName;
    private final InventoryView crafting = new InventoryView(new Inventory(this, 5, "Crafting"), inventory, this);
    private volatile InventoryView view = crafting;

    /** Stand-in: players are made by the server when they first log in (or are first named). */
    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.listName = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    /** Stand-in: whether the player has ever been online. */
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    @Override
    public void sendMessage(String message) {
        Out.tell(this, message);
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    public Spigot spigot() {
        return spigot;
    }

    /**
     * Always returns true and fires no teleport event, unlike Bukkit, where a cancelled
     * PlayerTeleportEvent makes it return false; here it only moves the player, prints and
     * refreshes chunks.
     */
    public boolean teleport(Location location) {
        setLocation(location);
        Out.line("[" + name + " teleported] " + location.getWorld().getName() + " " + Out.fmt(location.getX())
                + " " + Out.fmt(location.getY()) + " " + Out.fmt(location.getZ()));
        Out.server().updateChunks();
        return true;
    }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public String getPlayerListName() { return listName; }
    public void setPlayerListName(String name) { this.listName = name == null ? this.name : name; }
    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(inventory, this.inventory, this);
        Out.line("[" + name + " opens] " + view.getTitle());
        return view;
    }

    public void closeInventory() {
        InventoryView closing = view;
        if (closing == crafting) {
            return;
        }
        Out.line("[" + name + " closes] " + closing.getTitle());
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (view == closing) {
            view = crafting;
        }
    }

    /**
     * Prints the title and subtitle; the fade times are ignored.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Out.tagged("[" + name + " title] ", (title == null ? "" : title) + " / " + (subtitle == null ? "" : subtitle));
    }

    /**
     * Does nothing here, while Bukkit clears the shown title.
     */
    public void resetTitle() {
    }

    /**
     * Ignores the location and volume and prints only the sound and pitch.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Out.line("[" + name + " sound] " + sound + " " + Out.fmt(pitch));
    }

    public void kickPlayer(String message) {
        Out.tagged("[" + name + " kicked] ", message);
        Out.server().leave(this);
    }

    /** The chat-component side of a player. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            Out.tell(Player.this, Out.render(components));
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            if (type == ChatMessageType.ACTION_BAR) {
                Out.tagged("[" + name + " actionbar] ", Out.render(components));
            } else {
                sendMessage(components);
            }
        }
    }

    // ---- Stand-in: state the server changes ----

    public void setOp(boolean op) { this.op = op; }
    public void grant(String node) { permissions.add(node); }

    public void setOnline(boolean online) {
        this.online = online;
        if (online) {
            playedBefore = true;
        } else {
            view = crafting;
        }
    }
}

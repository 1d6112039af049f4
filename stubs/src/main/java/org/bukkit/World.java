// Part of the stand-in for the Minecraft server: a flat world with placed blocks, entities and loaded chunks.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Player;
import standin.Out;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final Map<List<Integer>, Material> placed = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private volatile Set<Long> loaded = new LinkedHashSet<>();

    /** Stand-in: made by the server at start. */
    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }

    public Location getSpawnLocation() {
        // The spawn is a fixed point in this stub, unlike Bukkit, where each world stores its own
        // spawn that setSpawnLocation can move.
        return new Location(this, 0.5, environment == Environment.NETHER ? 32 : 65, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public int getHighestBlockYAt(int x, int z) {
        int min = environment == Environment.NORMAL ? -64 : 0;
        int max = environment == Environment.NETHER ? 127 : 319;
        for (int y = max; y > min; y--) {
            if (!typeAt(x, y, z).isAir()) {
                return y;
            }
        }
        return min;
    }

    public synchronized Chunk getChunkAt(int x, int z) {
        // Only makes or reuses the Chunk object and does not mark it loaded, unlike Bukkit, where
        // getChunkAt loads the chunk so getLoadedChunks then lists it.
        return chunks.computeIfAbsent(key(x, z), k -> new Chunk(this, x, z));
    }

    public synchronized Chunk[] getLoadedChunks() {
        List<Chunk> list = new ArrayList<>();
        for (long k : loaded) {
            list.add(getChunkAt((int) (k >> 32), (int) k));
        }
        return list.toArray(new Chunk[0]);
    }

    /** Every entity in this world, the players in it included. */
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>(getPlayers());
        list.addAll(entities);
        return list;
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                list.add(p);
            }
        }
        return list;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        // Only prints a line and ignores the offsets and extra, unlike Bukkit, which sends the
        // particles to players who can see them.
        Out.line("[particles] " + particle + " x" + count + " " + name + " " + Out.fmt(location.getX()) + " "
                + Out.fmt(location.getY()) + " " + Out.fmt(location.getZ()));
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item sits exactly at location here, unlike Bukkit's dropItemNaturally, which adds a
        // small random offset.
        Item entity = new Item(EntityType.ITEM, location);
        entity.setItemStack(item);
        addEntity(entity);
        return entity;
    }

    // ---- Stand-in: terrain, placed blocks, entity list and chunk loading, used by the server ----

    public Material typeAt(int x, int y, int z) {
        Material m = placed.get(List.of(x, y, z));
        if (m != null) {
            return m;
        }
        switch (environment) {
            case NORMAL:
                if (y == 0) return Material.BEDROCK;
                if (y > 0 && y <= 62) return Material.STONE;
                if (y == 63) return Material.DIRT;
                if (y == 64) return Material.GRASS_BLOCK;
                return Material.AIR;
            case NETHER:
                if (y == 0 || y == 127) return Material.BEDROCK;
                if (y >= 1 && y <= 31) return Material.NETHERRACK;
                return Material.AIR;
            default:
                return Material.AIR;
        }
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        placed.put(List.of(x, y, z), type);
    }

    /** Placed tile-entity blocks (chests, hoppers, spawners...) inside one chunk. */
    public List<Block> tileBlocksIn(int chunkX, int chunkZ) {
        List<Block> list = new ArrayList<>();
        for (Map.Entry<List<Integer>, Material> e : placed.entrySet()) {
            List<Integer> p = e.getKey();
            if (e.getValue().isTileEntity() && (p.get(0) >> 4) == chunkX && (p.get(2) >> 4) == chunkZ) {
                list.add(new Block(this, p.get(0), p.get(1), p.get(2)));
            }
        }
        return list;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Loads 3 x 3 chunks around spawn and around each given location in this world; others unload. */
    public synchronized void loadAround(List<Location> centres) {
        Set<Long> keys = new LinkedHashSet<>();
        List<Location> all = new ArrayList<>();
        all.add(getSpawnLocation());
        all.addAll(centres);
        for (Location c : all) {
            int cx = c.getBlockX() >> 4, cz = c.getBlockZ() >> 4;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    keys.add(key(cx + dx, cz + dz));
                }
            }
        }
        loaded = keys;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}

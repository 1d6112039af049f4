// Part of the stand-in for the Minecraft server: a 16 x 16 column of a world.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/**
 * Chunk is a concrete class here, built directly from a world and coordinates, whereas in Bukkit
 * it is an interface.
 */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    /** Stand-in: made by its world. */
    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }

    public Entity[] getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if ((l.getBlockX() >> 4) == x && (l.getBlockZ() >> 4) == z) {
                list.add(e);
            }
        }
        return list.toArray(new Entity[0]);
    }

    public BlockState[] getTileEntities() {
        List<BlockState> list = new ArrayList<>();
        for (Block b : world.tileBlocksIn(x, z)) {
            list.add(b.getState());
        }
        return list.toArray(new BlockState[0]);
    }
}

// Part of the stand-in for the Minecraft server: a snapshot of a block (a chunk's tile entities).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState {
    private final Block block;
    private final Material type;

    /** Stand-in: made by Block.getState. */
    public BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    public Material getType() { return type; }
    public Block getBlock() { return block; }
    public Location getLocation() { return block.getLocation(); }
}

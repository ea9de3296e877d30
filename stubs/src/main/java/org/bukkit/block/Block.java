// Stand-in for the Paper API (org.bukkit.block.Block): a block of a world, its x and z, and its type.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int z;
    private final Material type;

    public Block(World world, int x, int z, Material type) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.type = type;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public Material getType() { return type; }
}

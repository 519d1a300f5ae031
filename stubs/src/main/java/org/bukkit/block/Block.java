// Stand-in for the Bukkit API: one position of a world, reading and writing that world's block there.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public int getTypeId() {
        return world.getTypeAndData(x, y, z)[0];
    }

    public byte getData() {
        return (byte) world.getTypeAndData(x, y, z)[1];
    }

    // The stand-in has no block physics, so applyPhysics changes nothing.
    public boolean setTypeIdAndData(int type, byte data, boolean applyPhysics) {
        world.setTypeAndData(x, y, z, type, data);
        return true;
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /**
     * Only types 63 and 68 give a Sign in this stub, unlike Bukkit, which returns other
     * subclasses, such as chest states, too.
     */
    public BlockState getState() {
        int type = getTypeId();
        if (type == 63 || type == 68) {
            return new Sign(this);
        }
        return new BlockState(this);
    }
}

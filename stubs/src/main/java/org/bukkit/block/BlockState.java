// Stand-in for the Bukkit API: a copy of a block taken at one moment; update() writes it back.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.material.MaterialData;

public class BlockState {
    private final Block block;
    private int type;
    private byte data;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getTypeId();
        this.data = block.getData();
    }

    public Block getBlock() {
        return block;
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Chunk getChunk() {
        return block.getChunk();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public int getTypeId() {
        return type;
    }

    public boolean setTypeId(int type) {
        this.type = type;
        return true;
    }

    public MaterialData getData() {
        return new MaterialData(data);
    }

    public void setData(MaterialData data) {
        this.data = data.getData();
    }

    /**
     * This writes back even if the block's type has changed since the state was taken; in that
     * case Bukkit's update() leaves the block alone and returns false.
     */
    public boolean update() {
        block.setTypeIdAndData(type, data, false);
        return true;
    }
}

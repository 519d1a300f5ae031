// Stand-in for the Bukkit API: a world kept in memory. Blocks are air until set; each holds a type id,
// a data value and, for signs, four lines of text.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final Map<String, int[]> blocks = new HashMap<String, int[]>();
    private final Map<String, String[]> signs = new HashMap<String, String[]>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(x, z);
    }

    // Every chunk of the stand-in's worlds is kept in memory, so each one is always loaded.
    public boolean isChunkLoaded(Chunk chunk) {
        return true;
    }

    /**
     * An empty body, where Bukkit would load the chunk.
     */
    public void loadChunk(Chunk chunk) {
    }

    public synchronized int[] getTypeAndData(int x, int y, int z) {
        int[] block = blocks.get(x + "," + y + "," + z);
        return block == null ? new int[] { 0, 0 } : block.clone();
    }

    public synchronized void setTypeAndData(int x, int y, int z, int type, int data) {
        String key = x + "," + y + "," + z;
        if (type == 0) {
            blocks.remove(key);
        } else {
            blocks.put(key, new int[] { type, data });
        }
        if (type != 63 && type != 68) {
            signs.remove(key);
        }
    }

    public synchronized String[] getSignLines(int x, int y, int z) {
        String[] lines = signs.get(x + "," + y + "," + z);
        return lines == null ? new String[] { "", "", "", "" } : lines.clone();
    }

    public synchronized void setSignLines(int x, int y, int z, String[] lines) {
        signs.put(x + "," + y + "," + z, lines.clone());
    }
}

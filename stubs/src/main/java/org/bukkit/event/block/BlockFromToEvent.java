// Stand-in for the Bukkit API: a liquid flows from getBlock() into getToBlock().
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private final Block to;

    public BlockFromToEvent(Block block, Block to) {
        super(block);
        this.to = to;
    }

    /**
     * Bukkit's also has getFace(); this stub does not.
     */
    public Block getToBlock() {
        return to;
    }
}

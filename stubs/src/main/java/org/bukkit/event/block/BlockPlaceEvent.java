// Stand-in for the Bukkit API: a player placed a block; getBlock() already holds it.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Bukkit's also gives the block placed against, the item and canBuild.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replaced;
    private final Player player;

    public BlockPlaceEvent(Block block, BlockState replaced, Player player) {
        super(block);
        this.replaced = replaced;
        this.player = player;
    }

    public BlockState getBlockReplacedState() {
        return replaced;
    }

    public Player getPlayer() {
        return player;
    }
}

// Stand-in for the Bukkit API: a player clicked a face of a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;

/**
 * Bukkit's extends PlayerEvent and gives the item and use results.
 */
public class PlayerInteractEvent extends Event implements Cancellable {
    private final Player player;
    private final Action action;
    private final Block clicked;
    private final BlockFace face;

    public PlayerInteractEvent(Player player, Action action, Block clicked, BlockFace face) {
        this.player = player;
        this.action = action;
        this.clicked = clicked;
        this.face = face;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clicked;
    }

    public BlockFace getBlockFace() {
        return face;
    }
}

// Stand-in for the Bukkit API: a player used a bucket on a face of a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's extends PlayerEvent and has getItemStack and setItemStack; not here.
 */
public abstract class PlayerBucketEvent extends Event implements Cancellable {
    private final Player player;
    private final Block clicked;
    private final BlockFace face;
    private final Material bucket;

    public PlayerBucketEvent(Player player, Block clicked, BlockFace face, Material bucket) {
        this.player = player;
        this.clicked = clicked;
        this.face = face;
        this.bucket = bucket;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockClicked() {
        return clicked;
    }

    public BlockFace getBlockFace() {
        return face;
    }

    public Material getBucket() {
        return bucket;
    }
}

// Stand-in for the Bukkit API: a player empties a water or lava bucket beside the clicked face.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    public PlayerBucketEmptyEvent(Player player, Block clicked, BlockFace face, Material bucket) {
        super(player, clicked, face, bucket);
    }
}

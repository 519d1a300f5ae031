// Stand-in for the Bukkit API: a tree or huge mushroom is growing; getBlocks() holds the states it will set.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.TreeType;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's extends WorldEvent and has getLocation and isFromBonemeal.
 */
public class StructureGrowEvent extends Event implements Cancellable {
    private final TreeType species;
    private final Player player;
    private final List<BlockState> blocks;

    public StructureGrowEvent(TreeType species, Player player, List<BlockState> blocks) {
        this.species = species;
        this.player = player;
        this.blocks = blocks;
    }

    public TreeType getSpecies() {
        return species;
    }

    // The player who used bone meal, or null when it grew by itself.
    public Player getPlayer() {
        return player;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }
}

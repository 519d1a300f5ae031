// Stand-in for the Bukkit API: the clicks of a PlayerInteractEvent on a block.
package org.bukkit.event.block;

/**
 * Bukkit also has LEFT_CLICK_AIR, RIGHT_CLICK_AIR and PHYSICAL; not here.
 */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}

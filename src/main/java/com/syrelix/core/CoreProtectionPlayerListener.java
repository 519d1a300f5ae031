/*
 * Handles player clicks and buckets. In inspect mode, left clicks and right clicks on used_blocks
 * are cancelled and answered with who_placed output. Otherwise, right clicks on those types are
 * logged through log_interact when player_interact is 1. Emptying a bucket logs a liquid placement
 * on the clicked face of the clicked block, and filling one logs the clicked block as broken, both
 * only when player_buckets is 1.
 */
package com.syrelix.core;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class CoreProtectionPlayerListener implements Listener {

	// Dispensers, chests, furnaces, doors, levers, buttons, trapdoors and fence gates
	static List<Integer> used_blocks = Arrays.asList(23, 54, 61, 62, 64, 69, 77, 96, 107);

	CoreProtection plugin;

	public CoreProtectionPlayerListener(CoreProtection instance) {
		plugin = instance;
	}

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) {
		Player player = event.getPlayer();
		Block block = event.getClickedBlock();
		Action action = event.getAction();
		// The action test comes first, so a click in the air, which has no clicked block, never
		// reaches getTypeId.
		boolean used = action == Action.RIGHT_CLICK_BLOCK && used_blocks.contains(block.getTypeId());
		if (Boolean.TRUE.equals(CoreProtection.inspecting.get(player.getName()))) {
			// Left clicks query with the clicked face; right clicks on used blocks query with SELF
			// and a third argument of 2 instead of 0.
			if (action == Action.LEFT_CLICK_BLOCK) {
				event.setCancelled(true);
				player.sendMessage(CoreProtectionFunctions.who_placed(block, event.getBlockFace(), 0, 0, player.getName(), 0));
			}
			else if (used) {
				event.setCancelled(true);
				player.sendMessage(CoreProtectionFunctions.who_placed(block, BlockFace.SELF, 2, 0, player.getName(), 0));
			}
		}
		else if (CoreProtection.player_interact == 1 && used) {
			CoreProtectionFunctions.log_interact(player.getName(), block);
		}
	}

	@EventHandler
	public void onPlayerBucketEmpty(PlayerBucketEmptyEvent event) {
		if (CoreProtection.player_buckets == 1) {
			Block block = event.getBlockClicked().getRelative(event.getBlockFace());
			BlockState liquid = block.getState();
			// The state is rewritten before logging, so the record holds 10 for a lava bucket and
			// 8 for any other bucket, whatever the block held. In the tests, water emptied upward
			// from 0 63 7 is logged at 0 64 7.
			liquid.setTypeId(event.getBucket() == Material.LAVA_BUCKET ? 10 : 8);
			CoreProtectionFunctions.log_place(event.getPlayer().getName(), block, null, liquid, 0);
		}
	}

	@EventHandler
	public void onPlayerBucketFill(PlayerBucketFillEvent event) {
		if (CoreProtection.player_buckets == 1) {
			Block block = event.getBlockClicked();
			CoreProtectionFunctions.log_break(event.getPlayer().getName(), block.getState(), block.getTypeId(), block.getData());
		}
	}

}

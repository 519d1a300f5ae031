/*
 * Turns block events into log records through CoreProtectionFunctions, and each kind is gated by
 * its own int flag on CoreProtection that must equal 1. Player placements and breaks are logged
 * under the player's name, while fire, decay and growth use fixed names that start with '#'. When
 * a player's inspecting entry is true, that player's placements are cancelled and answered with a
 * who_placed message, so nothing the player places is logged while inspecting.
 */
package com.syrelix.core;

import org.bukkit.TreeType;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.world.StructureGrowEvent;

public class CoreProtectionBlockListener implements Listener {

	CoreProtection plugin;

	public CoreProtectionBlockListener(CoreProtection instance) {
		plugin = instance;
	}

	@EventHandler
	public void onBlockPlace(BlockPlaceEvent event) {
		Player player = event.getPlayer();
		Block block = event.getBlock();
		BlockState replaced = event.getBlockReplacedState();
		// Boolean.TRUE.equals treats a missing map entry, which gives null, as not inspecting.
		if (Boolean.TRUE.equals(CoreProtection.inspecting.get(player.getName()))) {
			event.setCancelled(true);
			int rtype = replaced.getTypeId();
			// Types 8 to 11 are the ones onBlockFromTo logs under water_flow and lava_flow. When
			// one of them is replaced, the placed spot itself is queried. Otherwise the block
			// below is queried with face UP, so in the tests a spot where cobblestone was broken
			// reports who removed it.
			if (rtype >= 8 && rtype <= 11) {
				player.sendMessage(CoreProtectionFunctions.who_placed(block, BlockFace.SELF, 0, 0, player.getName(), 0));
			}
			else {
				player.sendMessage(CoreProtectionFunctions.who_placed(block.getRelative(BlockFace.DOWN), BlockFace.UP, 0, 0, player.getName(), 0));
			}
		}
		else if (CoreProtection.player_block_place == 1) {
			CoreProtectionFunctions.log_place(player.getName(), block, replaced, null, 0);
		}
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {
		if (CoreProtection.player_block_break == 1) {
			String user = event.getPlayer().getName();
			Block block = event.getBlock();
			log_break(user, block);
			// This check sits inside the player_block_break check, so natural_block_break on its
			// own logs nothing. DOWN is left out of the faces, only types in track_blocks are
			// logged, and they go under the same user as the broken block.
			if (CoreProtection.natural_block_break == 1) {
				for (BlockFace face : new BlockFace[] { BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST }) {
					Block attached = block.getRelative(face);
					if (CoreProtection.track_blocks.contains(attached.getTypeId())) {
						log_break(user, attached);
					}
				}
			}
		}
	}

	// A sign's text is logged a second earlier than its break, so that a rollback writes it again
	private static void log_break(String user, Block block) {
		// Types 63 and 68 are cast to Sign, so they must carry sign state. Their text goes through
		// sign_text with a last argument of 1, where onSignChange passes 0.
		int type = block.getTypeId();
		if (type == 63 || type == 68) {
			Sign sign = (Sign) block.getState();
			CoreProtectionFunctions.sign_text(user, block, sign.getLine(0), sign.getLine(1), sign.getLine(2), sign.getLine(3), 1);
		}
		CoreProtectionFunctions.log_break(user, block.getState(), type, block.getData());
	}

	@EventHandler
	public void onSignChange(SignChangeEvent event) {
		if (CoreProtection.sign_text == 1) {
			CoreProtectionFunctions.sign_text(event.getPlayer().getName(), event.getBlock(), event.getLine(0), event.getLine(1), event.getLine(2), event.getLine(3), 0);
		}
	}

	@EventHandler
	public void onBlockBurn(BlockBurnEvent event) {
		if (CoreProtection.block_burn == 1) {
			Block block = event.getBlock();
			CoreProtectionFunctions.log_break("#fire", block.getState(), block.getTypeId(), block.getData());
		}
	}

	@EventHandler
	public void onLeavesDecay(LeavesDecayEvent event) {
		if (CoreProtection.leaf_decay == 1) {
			Block block = event.getBlock();
			CoreProtectionFunctions.log_break("#decay", block.getState(), block.getTypeId(), block.getData());
		}
	}

	@EventHandler
	public void onBlockFromTo(BlockFromToEvent event) {
		Block block = event.getBlock();
		int type = block.getTypeId();
		// Types 8 and 9 are gated by water_flow and 10 and 11 by lava_flow; no other flowing type
		// is logged.
		if ((CoreProtection.water_flow == 1 && (type == 8 || type == 9)) || (CoreProtection.lava_flow == 1 && (type == 10 || type == 11))) {
			// Without liquid_tracking the record keeps an empty user. In the tests a lava block
			// that nobody placed also flows with an empty user, as the row ',,9.64.10,' shows.
			String user = "";
			if (CoreProtection.liquid_tracking == 1) {
				user = CoreProtectionFunctions.who_placed(block, BlockFace.SELF, 1, 0, null, 0);
			}
			Block target = event.getToBlock();
			// The destination's current state is passed as what was replaced, and the source
			// liquid's state as the fourth argument, the position where bucket and growth calls
			// pass the arriving state.
			CoreProtectionFunctions.log_place(user, target, target.getState(), block.getState(), 0);
		}
	}

	@EventHandler
	public void onStructureGrow(StructureGrowEvent event) {
		TreeType species = event.getSpecies();
		boolean mushroom = species == TreeType.BROWN_MUSHROOM || species == TreeType.RED_MUSHROOM;
		// The flag is chosen by species, not by whether a player caused the growth.
		if ((mushroom && CoreProtection.mushroom_growth == 1) || (!mushroom && CoreProtection.tree_growth == 1)) {
			String user = mushroom ? "#mushroom" : "#tree";
			// When a player caused the growth, the records go under that name; the tests roll back
			// a bone-mealed mushroom under its player.
			if (event.getPlayer() != null) {
				user = event.getPlayer().getName();
			}
			for (BlockState state : event.getBlocks()) {
				CoreProtectionFunctions.log_place(user, state.getBlock(), null, state, 0);
			}
		}
	}

}

/*
 * Logs every block in an explosion's block list as broken, under the name '#explosion', when the
 * explosions flag is 1, reading each block's state, type and data as the event hands them over.
 */
package com.syrelix.core;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;

public class CoreProtectionEntityListener implements Listener {

	CoreProtection plugin;

	public CoreProtectionEntityListener(CoreProtection instance) {
		plugin = instance;
	}

	@EventHandler
	public void onEntityExplode(EntityExplodeEvent event) {
		if (CoreProtection.explosions == 1) {
			for (Block block : event.blockList()) {
				CoreProtectionFunctions.log_break("#explosion", block.getState(), block.getTypeId(), block.getData());
			}
		}
	}

}

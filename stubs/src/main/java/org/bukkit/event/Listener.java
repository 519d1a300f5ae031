// Stand-in for the Bukkit API: a class whose @EventHandler methods the plug-in manager registers.
package org.bukkit.event;

public interface Listener {
}

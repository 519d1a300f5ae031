// Stand-in for the Bukkit API: what the server knows of a loaded plug-in.
package org.bukkit.plugin;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Bukkit's Plugin has many more methods, like getDataFolder.
 */
public interface Plugin {
    PluginDescriptionFile getDescription();

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

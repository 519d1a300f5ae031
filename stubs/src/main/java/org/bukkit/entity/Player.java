// Stand-in for the Bukkit API: a player of the stand-in server. Each message it is sent is printed
// on the console as "[NAME] text", a line for each line of the message.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final boolean op;
    private final Set<String> permissions = new HashSet<String>();
    private Location location;

    public Player(String name, boolean op, Location location) {
        this.name = name;
        this.op = op;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public boolean hasPermission(String node) {
        // Only nodes given through addPermission count, even for an operator; in Bukkit an
        // operator also holds any node that no plug-in defines.
        return permissions.contains(node);
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    public void sendMessage(String message) {
        synchronized (System.out) {
            for (String line : message.split("\n")) {
                System.out.println("[" + name + "] " + line);
            }
        }
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }
}

// Stand-in for the Bukkit API: the kinds of structure that the stand-in server grows.
package org.bukkit;

public enum TreeType {
    TREE, BROWN_MUSHROOM, RED_MUSHROOM
}

// Stand-in for the Bukkit API: an event that a listener may cancel, so that the server does not carry it out.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}

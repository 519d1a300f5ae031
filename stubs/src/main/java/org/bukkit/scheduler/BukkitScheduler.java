// Stand-in for the Bukkit API: sync tasks wait for their tick and run on the server's main thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private record Task(Plugin plugin, Runnable runnable, long due) {
    }

    private final List<Task> tasks = new ArrayList<Task>();
    private long tick = 0;
    private int lastId = 0;

    /**
     * Bukkit's also has repeating and async tasks and cancelTask; here a task cannot be cancelled.
     */
    public synchronized int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(plugin, task, tick + Math.max(delay, 1)));
        return ++lastId;
    }

    // Called by the main thread once a tick: runs the tasks whose tick has come, in the order given.
    public void tick() {
        List<Runnable> due = new ArrayList<Runnable>();
        synchronized (this) {
            tick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.due() <= tick) {
                    it.remove();
                    if (task.plugin().isEnabled()) {
                        due.add(task.runnable());
                    }
                }
            }
        }
        for (Runnable task : due) {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}

// Stand-in for the Paper API: tasks run on the server's next tick, asynchronous ones too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<Runnable> tasks = new ArrayList<>();

    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued before this tick; false when there was none. */
    public boolean tick() {
        if (tasks.isEmpty()) {
            return false;
        }
        List<Runnable> due = List.copyOf(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
        return true;
    }
}

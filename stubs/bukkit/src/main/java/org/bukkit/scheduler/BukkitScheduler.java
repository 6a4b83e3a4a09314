// A stand-in for the game server's API, not the real one: runs plugin tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private record Task(int id, Runnable task, long tick) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private int ids;

    /** Runs the task once, delay ticks (20 a second) from now; gives the id that cancelTask takes. */
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(++ids, task, now + delay));
        return ids;
    }

    public void cancelTask(int id) {
        tasks.removeIf(t -> t.id == id);
    }

    public void cancelAllTasks() {
        tasks.clear();
    }

    /** One tick: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        now++;
        for (Optional<Task> due; (due = tasks.stream().filter(t -> t.tick <= now).findFirst()).isPresent(); ) {
            tasks.remove(due.get());
            due.get().task.run();
        }
    }
}

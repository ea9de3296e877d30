// Stand-in for the Paper API (org.bukkit.scheduler.BukkitScheduler): tasks run on the server thread by tick, async ones on a pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;

        Task(Plugin plugin, Runnable run, long due, long period) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async worker");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    /**
     * These scheduling calls return nothing, unlike Bukkit, where each one returns a BukkitTask
     * that can be cancelled on its own.
     */
    public void runTask(Plugin p, Runnable r) { runTaskLater(p, r, 0); }
    public void runTaskLater(Plugin p, Runnable r, long delay) { add(new Task(p, r, delay, -1)); }
    public void runTaskTimer(Plugin p, Runnable r, long delay, long period) { add(new Task(p, r, delay, Math.max(1, period))); }

    public void runTaskAsynchronously(Plugin p, Runnable r) {
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        async.execute(() -> guarded(p, r));
    }

    public synchronized void cancelTasks(Plugin p) { tasks.removeIf(t -> t.plugin == p); }

    private synchronized void add(Task t) {
        // A disabled plugin gets an IllegalStateException in this stub, where Bukkit throws
        // IllegalPluginAccessException.
        if (!t.plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        t.due = tick + Math.max(1, t.due);
        tasks.add(t);
    }

    /** One server tick: runs every task that is due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task t : tasks) if (t.due <= tick) due.add(t);
            tasks.removeIf(t -> t.due <= tick && t.period < 0);
            for (Task t : due) t.due = tick + t.period;
        }
        for (Task t : due) {
            synchronized (this) {
                if (t.period > 0 && !tasks.contains(t)) continue; // cancelled by an earlier task this tick
            }
            guarded(t.plugin, t.run);
        }
    }

    /** Waits a little for running async tasks; used at shutdown. */
    public void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void guarded(Plugin p, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            if (p instanceof JavaPlugin jp) jp.getLogger().log(Level.WARNING, "Task of " + p.getName() + " failed", t);
        }
    }
}

// Part of the stand-in for the Minecraft server: sync tasks run on the main thread at their tick, async
// tasks on a pool (repeating ones handed to the pool each time they are due).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final Object idle = new Object();
    private int running;
    private long currentTick;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async-" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final JavaPlugin plugin;
        final Runnable runnable;
        final boolean async;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(JavaPlugin plugin, Runnable runnable, boolean async, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                Out.error("Plugin " + (plugin == null ? "?" : plugin.getName()) + " generated an exception while executing task " + id, t);
            }
        }
    }

    private Task schedule(JavaPlugin plugin, Runnable r, long delay, long period, boolean async) {
        if (plugin == null || r == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // Bukkit's scheduler throws IllegalPluginAccessException here rather than
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, r, async, period);
        synchronized (tasks) {
            // An async task with no delay goes to the pool at once, before any tick; Bukkit's
            // scheduler queues it and starts it only at the next server tick.
            if (async && delay <= 0) {
                submit(task);
                if (period <= 0) {
                    return task;
                }
                delay = period;
            }
            task.nextTick = currentTick + Math.max(1, delay);
            tasks.add(task);
        }
        return task;
    }

    private void submit(Task task) {
        synchronized (idle) {
            running++;
        }
        pool.execute(() -> {
            try {
                if (!task.cancelled) {
                    task.run();
                }
            } finally {
                synchronized (idle) {
                    running--;
                    idle.notifyAll();
                }
            }
        });
    }

    /** Runs a piece of work on the async pool and waits for it (the async chat event). */
    void runOffMain(Runnable work) {
        submit(new Task(null, work, true, 0));
        awaitAsync();
    }

    @Override public BukkitTask runTask(JavaPlugin p, Runnable r) { return schedule(p, r, 0, -1, false); }
    @Override public BukkitTask runTaskLater(JavaPlugin p, Runnable r, long d) { return schedule(p, r, d, -1, false); }
    @Override public BukkitTask runTaskTimer(JavaPlugin p, Runnable r, long d, long per) { return schedule(p, r, d, Math.max(1, per), false); }
    @Override public BukkitTask runTaskAsynchronously(JavaPlugin p, Runnable r) { return schedule(p, r, 0, -1, true); }
    @Override public BukkitTask runTaskTimerAsynchronously(JavaPlugin p, Runnable r, long d, long per) { return schedule(p, r, d, Math.max(1, per), true); }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            for (Task t : new ArrayList<>(tasks)) {
                if (t.id == taskId) {
                    t.cancel();
                }
            }
        }
    }

    /** One tick: the due tasks in the order they were due and made; sync ones run here, async ones start. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Task t : tasks) {
                if (t.nextTick <= currentTick) {
                    due.add(t);
                }
            }
            due.sort(Comparator.comparingLong((Task t) -> t.nextTick).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            synchronized (tasks) {
                if (t.period > 0) {
                    t.nextTick = currentTick + t.period;
                } else {
                    tasks.remove(t);
                }
            }
            if (t.async) {
                submit(t);
            } else {
                t.run();
            }
        }
    }

    /** Waits until no async task is running (at most 30 seconds). */
    void awaitAsync() {
        // The real scheduler never waits like this, because its async tasks run alongside the
        // ticks without bound; here every tick and console line ends with this wait of up to 30
        // seconds.
        long end = System.currentTimeMillis() + 30_000;
        synchronized (idle) {
            while (running > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    Out.line("[WARN] async tasks still running after 30 s");
                    return;
                }
                try {
                    idle.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    void cancelAll(JavaPlugin plugin) {
        synchronized (tasks) {
            for (Task t : new ArrayList<>(tasks)) {
                if (t.plugin == plugin) {
                    t.cancel();
                }
            }
        }
    }

    void shutdown() {
        synchronized (tasks) {
            for (Task t : tasks) {
                t.cancelled = true;
            }
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }
}

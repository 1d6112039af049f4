/*
 * Measures how fast the server ticks and how long the gap between ticks is, and caches averages
 * that other classes read through the getters. The constructor probes Bukkit by reflection for
 * getTPS and getAverageTickTime. start then schedules a one-tick repeating task that writes each
 * tick's gap and timestamp into ring buffers and, every 20 ticks, calls updateCachedValues to
 * refresh the cached fields, either from the reflected methods or from its own timestamp buffer.
 * start must run once before the TPS and MSPT values move off their defaults of 20 and 0. The
 * memory getters read Runtime directly and do not depend on the sampler.
 */
package mc.ollie.health;

import java.lang.reflect.Method;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Samples the server tick rate and tracks TPS/MSPT metrics.
 * <ul>
 *   <li>On Paper servers, uses {@code Bukkit.getTPS()} &amp;
 *       {@code Bukkit.getAverageTickTime()} for sub-tick precision.</li>
 *   <li>On Spigot (or if Paper methods are absent), falls back to a
 *       repeating {@link BukkitRunnable} that measures the gap between
 *       successive tick callbacks.</li>
 * </ul>
 *
 * <p>
 * <b>Threading:</b> The tick counter runs on the main thread and updates the
 * cached values read by {@link #getTps1m()}, {@link #getMsptAvg()}, etc.</p>
 */
public class TickProfiler {

    private final App plugin;

    // ---- Detection ----
    private boolean paperTps = false;
    private boolean paperMspt = false;

    // ---- Fallback tick counter (Spigot) ----
    // A rolling ring-buffer of recent tick timestamps (millis).
    private final long[] tickTimestamps = new long[1200]; // 1 minute at 20 TPS
    /**
     * Next slot to overwrite. tickCount grows until it reaches the buffer length and then stays
     * there, so the two together tell calculateTps where the oldest stored timestamp is.
     */
    private int tickIndex = 0;
    private int tickCount = 0;

    // ---- MSPT measurement ----
    // Ring buffer of recent tick durations (ms, as double).
    private final double[] msptSamples = new double[100];
    /**
     * Same scheme as tickIndex and tickCount but over 100 samples, so msptMax never covers more
     * than the last 100 tick gaps.
     */
    private int msptIndex = 0;
    private int msptCount = 0;
    /**
     * System.nanoTime of the previous tick callback. start seeds it so the first measured gap is
     * not taken against the default of zero.
     */
    private long lastTickNano = 0;

    // ---- Cached results (written by sampler, read by consumers) ----
    private double tps1m = 20.0;
    private double tps5m = 20.0;
    private double tps15m = 20.0;
    private double msptAvg = 0.0;
    private double msptMax = 0.0;

    // ---- Reflection cache ----
    private Method getTpsMethod;
    private Method getAverageTickTimeMethod;

    public TickProfiler(App plugin) {
        this.plugin = plugin;
        // Detection runs once, here. The flags it sets choose the path updateCachedValues takes,
        // and only a failed reflective call later clears them.
        detectPaperApi();
    }

    // ========================================================================
    //  Paper API detection
    // ========================================================================

    private void detectPaperApi() {
        try {
            // getMethod throws NoSuchMethodException when Bukkit lacks the method, so reaching the
            // next line means the API exists. The Method is kept so later reads skip the lookup.
            getTpsMethod = Bukkit.class.getMethod("getTPS");
            paperTps = true;
            plugin.logInfo("Paper TPS API detected.");
        } catch (NoSuchMethodException ignored) {
            // Not Paper — fallback to our own tick counter
        }

        try {
            getAverageTickTimeMethod = Bukkit.class.getMethod("getAverageTickTime");
            paperMspt = true;
            plugin.logInfo("Paper MSPT API detected.");
        } catch (NoSuchMethodException ignored) {
            // Not Paper
        }

        if (!paperTps) {
            plugin.logInfo("Paper TPS API not found — using Spigot fallback tick counter.");
        }
    }

    // ========================================================================
    //  Lifecycle — start the tick sampler
    // ========================================================================

    /**
     * Starts the per-tick sampler. MSPT is always sampled; tick timestamps
     * for the fallback TPS counter are only recorded when the Paper TPS API
     * is unavailable.
     */
    public void start() {
        this.lastTickNano = System.nanoTime();

        // One tick runnable: runs every 1 tick (50ms at 20 TPS).
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.nanoTime();
                long nowMs = System.currentTimeMillis();
                // Gap between two tick callbacks, in ms. At a steady 20 TPS this is about 50, so
                // the value includes idle time between ticks, not only the work inside them.
                double mspt = (now - lastTickNano) / 1_000_000.0;
                lastTickNano = now;

                // Sample MSPT
                msptSamples[msptIndex] = mspt;
                // Index 99 wraps back to 0. The count stops at 100, which marks the buffer as
                // full.
                msptIndex = (msptIndex + 1) % msptSamples.length;
                if (msptCount < msptSamples.length) msptCount++;

                // Only do fallback TPS counting if Paper isn't available
                if (!paperTps) {
                    tickTimestamps[tickIndex] = nowMs;
                    tickIndex = (tickIndex + 1) % tickTimestamps.length;
                    if (tickCount < tickTimestamps.length) tickCount++;
                }

                // Throttle the aggregation (run every 20 ticks / 1s)
                // to avoid constant array iteration on the main thread.
                if (msptIndex % 20 == 0) {
                    updateCachedValues();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ========================================================================
    //  Value aggregation (called by the tick runnable)
    // ========================================================================

    private void updateCachedValues() {
        // MSPT
        if (msptCount > 0) {
            double sum = 0;
            double max = 0;
            // While the buffer is filling, slots 0 to msptCount-1 are exactly the filled ones, and
            // once it is full they are all 100. Ring order therefore does not affect the sum or
            // the max.
            for (int i = 0; i < msptCount; i++) {
                sum += msptSamples[i];
                if (msptSamples[i] > max) max = msptSamples[i];
            }
            msptAvg = sum / msptCount;
            msptMax = max;
        }

        // TPS — try Paper first, then fallback compute
        if (paperTps) {
            try {
                // getTPS is static, so invoke takes null as the receiver. The three array entries
                // are read as the 1-, 5- and 15-minute values.
                double[] tps = (double[]) getTpsMethod.invoke(null);
                tps1m = tps[0];
                tps5m = tps[1];
                tps15m = tps[2];
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to read Paper TPS: " + e.getMessage());
                // Clearing the flag lets this same call fall through to the timestamp fallback
                // below, and reflection is never tried again. The tick task also begins recording
                // timestamps from its next run, since it checks paperTps on every tick.
                paperTps = false; // fall back
            }
        }

        if (paperMspt) {
            try {
                // Replaces the average computed from the local buffer above. msptMax still comes
                // from the local buffer. Prefer Paper's higher-fidelity measurement.
                msptAvg = (Double) getAverageTickTimeMethod.invoke(null);
            } catch (Exception e) {
                // From now on the locally computed average is kept.
                paperMspt = false;
            }
        }

        // Fallback: compute TPS from counted ticks
        if (!paperTps && tickCount > 1) {
            long now = System.currentTimeMillis();
            // 1-minute window
            tps1m = calculateTps(now, 1200);
            // 5-minute window — same buffer size; acceptable for a fallback.
            tps5m = calculateTps(now, 1200);
            // All three windows pass the same 1200-tick limit, so on this path the 1-, 5- and
            // 15-minute values are equal.
            tps15m = calculateTps(now, 1200);
        }
    }

    private double calculateTps(long now, int maxTicks) {
        // n stored timestamps span n-1 intervals. Example: the buffer is full, samples is 1200 and
        // tickIndex is 300. Then oldest = (300-1200+1200)%1200 = 300, the slot due to be
        // overwritten next. If that slot is 60,000 ms before now, tps = 1199*1000/60000 ≈ 19.98.
        int samples = Math.min(tickCount, maxTicks);
        if (samples < 2) return 20.0;

        int oldest = (tickIndex - samples + tickTimestamps.length) % tickTimestamps.length;
        long elapsed = now - tickTimestamps[oldest];
        // Avoids dividing by zero, or by a negative span, when the wall clock has not advanced or
        // has stepped back.
        if (elapsed <= 0) return 20.0;

        double tps = (samples - 1) * 1000.0 / elapsed;
        return Math.min(tps, 20.0); // cap at 20
    }

    // ========================================================================
    //  Public API
    // ========================================================================

    /** 1-minute average TPS. */
    public double getTps1m() { return tps1m; }

    /** 5-minute average TPS. */
    public double getTps5m() { return tps5m; }

    /** 15-minute average TPS. */
    public double getTps15m() { return tps15m; }

    /** Average MSPT in ms. */
    public double getMsptAvg() { return msptAvg; }

    /** Max MSPT in the last 100 ticks in ms. */
    public double getMsptMax() { return msptMax; }

    /**
     * Returns the JVM's used memory in megabytes.
     */
    public long getMemoryUsed() {
        Runtime rt = Runtime.getRuntime();
        // totalMemory minus freeMemory is the heap currently occupied. Integer division by
        // 1,048,576 truncates, so 1.9 MB reads as 1.
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
    }

    /**
     * Returns the JVM's max heap memory in megabytes.
     */
    public long getMemoryMax() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * Returns the used memory as a percentage of max heap (0–100).
     */
    public int getMemoryPercent() {
        long max = getMemoryMax();
        if (max <= 0) return 0;
        // Multiplying before dividing keeps precision: 512 used of 2048 max gives 51200/2048 = 25.
        // The guard above covers a max heap that truncates to 0 MB.
        return (int) (getMemoryUsed() * 100 / max);
    }

    /**
     * Whether the Paper TPS API is available (sub-tick precision).
     */
    public boolean isPaperTps() {
        // Becomes false for good once a reflective TPS read fails in updateCachedValues.
        return paperTps;
    }
}

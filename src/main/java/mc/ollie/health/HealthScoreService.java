/*
 * Rates server health on a 0 to 100 scale by blending five sub-scores, each itself 0 to 100: TPS,
 * milliseconds per tick, memory use, entities per loaded chunk, and open reports against online
 * staff. calculate reads weights and thresholds from the health configuration on every call and
 * stores the rounded result. The label methods map a score to a name or color code using
 * configurable cut-offs. getCachedScore and getLabel() return the last stored result, so callers
 * wanting a fresh value must call calculate first.
 */
package mc.ollie.health;

import mc.ollie.App;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class HealthScoreService {

    private final App plugin;
    /**
     * Starts at 100, so labels read Excellent until the first successful calculate.
     */
    private int cachedScore = 100;

    public HealthScoreService(App plugin) {
        this.plugin = plugin;
    }

    public int calculate() {
        FileConfiguration health = plugin.getFileManager().getHealth();
        TickProfiler profiler = plugin.getTickProfiler();
        // Without a profiler 100 is returned and the cached score is left unchanged.
        if (profiler == null) return 100;

        int wTps = health.getInt("health-score.weights.tps", 40);
        int wMspt = health.getInt("health-score.weights.mspt", 20);
        int wMemory = health.getInt("health-score.weights.memory", 15);
        int wEntities = health.getInt("health-score.weights.entities-per-chunk", 15);
        int wReports = health.getInt("health-score.weights.reports-and-staff", 10);

        double scoreTps = calculateTpsScore(profiler.getTps1m());
        double scoreMspt = calculateMsptScore(profiler.getMsptAvg(), health);
        double scoreMemory = calculateMemoryScore(profiler);
        double scoreEntities = calculateEntityScore(health);
        double scoreReports = calculateReportScore();

        // Dividing by 100 makes this a weighted average when the weights sum to 100, as the
        // defaults do; other sums scale the result, which the clamp then holds within 0 to 100.
        double total = (scoreTps * wTps + scoreMspt * wMspt + scoreMemory * wMemory
                + scoreEntities * wEntities + scoreReports * wReports) / 100.0;

        cachedScore = Math.max(0, Math.min(100, (int) Math.round(total)));
        return cachedScore;
    }

    public int getCachedScore() {
        return cachedScore;
    }

    public String getLabel() {
        return getLabel(cachedScore);
    }

    public String getLabel(int score) {
        FileConfiguration health = plugin.getFileManager().getHealth();
        int excellent = health.getInt("health-score.labels.excellent", 90);
        int good = health.getInt("health-score.labels.good", 70);
        int fair = health.getInt("health-score.labels.fair", 50);

        // Checks run from the highest cut-off down, so they only behave as tiers when excellent is
        // at least good and good is at least fair.
        if (score >= excellent) return "Excellent";
        if (score >= good) return "Good";
        if (score >= fair) return "Fair";
        return "Poor";
    }

    public String getLabelColor(int score) {
        FileConfiguration health = plugin.getFileManager().getHealth();
        int excellent = health.getInt("health-score.labels.excellent", 90);
        int good = health.getInt("health-score.labels.good", 70);
        int fair = health.getInt("health-score.labels.fair", 50);

        if (score >= excellent) return "&a";
        if (score >= good) return "&e";
        if (score >= fair) return "&6";
        return "&c";
    }

    private double calculateTpsScore(double tps) {
        if (tps >= 19.5) return 100;
        if (tps <= 5) return 0;
        // Linear between 5 and 19.5 TPS: 17.25 TPS gives 12.25 / 14.5, a score of about 84.5.
        return ((tps - 5) / 14.5) * 100;
    }

    private double calculateMsptScore(double mspt, FileConfiguration health) {
        double perfect = health.getDouble("health-score.thresholds.perfect-mspt", 30.0);
        double bad = health.getDouble("health-score.thresholds.bad-mspt", 100.0);
        if (mspt <= perfect) return 100;
        if (mspt >= bad) return 0;
        // With default thresholds, 65 ms gives 35 / 70, a score of 50.
        return ((bad - mspt) / (bad - perfect)) * 100;
    }

    private double calculateMemoryScore(TickProfiler profiler) {
        int percent = profiler.getMemoryPercent();
        if (percent <= 50) return 100;
        if (percent >= 95) return 0;
        // Linear between 50 and 95 percent: 77 percent gives 18 / 45, a score of 40.
        return ((95 - percent) / 45.0) * 100;
    }

    private double calculateEntityScore(FileConfiguration health) {
        int perfect = health.getInt("health-score.thresholds.perfect-entities-per-chunk", 20);
        int bad = health.getInt("health-score.thresholds.bad-entities-per-chunk", 100);
        int totalEntities = 0;
        int loadedChunks = 0;
        for (World world : Bukkit.getWorlds()) {
            totalEntities += world.getEntities().size();
            loadedChunks += world.getLoadedChunks().length;
        }
        if (loadedChunks == 0) return 100;
        // The average spans all worlds together, so a crowded world is diluted by quiet ones.
        double avgPerChunk = (double) totalEntities / loadedChunks;
        if (avgPerChunk <= perfect) return 100;
        if (avgPerChunk >= bad) return 0;
        return ((bad - avgPerChunk) / (bad - perfect)) * 100;
    }

    private double calculateReportScore() {
        int openReports = plugin.getDatabaseManager().getOpenReports().size();
        int onlineStaff = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("Axentra.staff")) onlineStaff++;
        }
        double reportPenalty = Math.min(openReports * 10, 50);
        double staffBonus = onlineStaff > 0 ? 50 : 0;
        // Reduces to 50 minus 10 per open report, with the penalty capped at 50, plus 50 if any
        // staff member is online: three reports with no staff give 20, five or more with staff
        // give 50, and none with staff gives 100.
        return Math.max(0, 100 - reportPenalty + staffBonus - 50);
    }
}

/*
 * Checks that a history row is recorded each minute and that old rows are purged, that the console
 * command draws a TPS bar chart, and that the menu groups rows into buckets, switches periods and
 * closes. Rows go straight into tps_history, timed back from now, so each test controls what the
 * chart and menu read.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TpsHistoryTest extends ServerTest {
    /**
     * Only tps_1m varies, and the fixed columns are why the menu shows MSPT 40/90, memory
     * 100MB/1000MB, health 80 and 2 players.
     */
    private void row(long minutesAgo, double tps) throws Exception {
        long t = System.currentTimeMillis() - minutesAgo * 60000;
        sql("INSERT INTO tps_history (time, tps_1m, tps_5m, tps_15m, mspt_avg, mspt_max, memory_used, memory_max,"
            + " health_score, online_players) VALUES (" + t + ", " + tps + ", 20, 20, 40, 90, 100, 1000, 80, 2)");
    }

    private String view() {
        server.clearOutput();
        run("view Alice");
        return out();
    }

    @Test
    void snapshotEveryMinuteAndOldRowsPurged() throws Exception {
        server.tick(1202);
        assertEquals("1", query("SELECT COUNT(*) FROM tps_history WHERE tps_1m = 20 AND health_score > 0"));
        row(40 * 1440, 10);
        sql("INSERT INTO chunk_activity (uuid, action_type, count, time) VALUES ('u', 'PLACE', 1, 1)");
        // 1202 + 70800 = 72002 ticks is just over 60 minutes at 20 ticks a second, so a count of
        // 60 means the 40-day-old row was removed.
        server.tick(70800);
        assertEquals("60", query("SELECT COUNT(*) FROM tps_history"));
        assertEquals("0", query("SELECT COUNT(*) FROM chunk_activity"));
    }

    @Test
    void consoleChart() throws Exception {
        run("lag history");
        assertTrue(out().contains("No history data yet."), out());
        row(5, 15);
        row(2, 19.5);
        row(90, 5);
        run("lag history");
        // Bars are 30 cells wide: 15/20 x 30 = 22.5 shows 23 full cells, and 19.5 gives 29.25 and
        // 29 cells. The 90-minute row lies outside the default window.
        assertTrue(out().contains("  5m ███████████████████████░░░░░░░ 15.0"), out());
        assertTrue(out().contains("  2m █████████████████████████████░ 19.5"));
        assertTrue(out().contains("Lowest TPS: 15.0"));
        run("lag history 2");
        assertTrue(out().contains(" 90m ████████"));
        assertTrue(out().contains("Lowest TPS: 5.0"));
    }

    @Test
    void menuBucketsPeriodsAndClose() throws Exception {
        row(59, 19.5);
        row(58, 14);
        row(1, 17);
        row(90, 10);
        run("join Alice op", "as Alice lag history");
        String v = view();
        // Rows from 59 and 58 minutes ago share this bucket: (19.5 + 14) / 2 = 16.75, shown as
        // 16.8 and as 17 items. The overall average is 50.5 / 3 = 16.8.
        assertTrue(v.contains("10 RED_CONCRETE x17 "), v);
        assertTrue(v.contains("TPS: 16.8 avg, lowest 14.0 | MSPT: 40.0 avg, peak 90.0 | Memory: 100MB / 1000MB"
            + " | Health: 80/100 | Players: 2 max |  | 2 measurements]"));
        assertTrue(v.contains("43 YELLOW_CONCRETE x17 "));
        assertEquals(26, v.split("No data recorded", -1).length - 1);
        assertTrue(v.contains("Average TPS: 16.8"));
        assertTrue(v.contains("⚠ 1 minute of heavy lag"));
        assertTrue(v.contains("46 CLOCK x1 \"Last 1 hour\" [▸ Selected]"));
        run("click Alice 47");
        v = view();
        assertTrue(v.contains("47 CLOCK x1 \"Last 6 hours\" [▸ Selected]"), v);
        assertTrue(v.contains("⚠ 2 minutes of heavy lag"));
        assertTrue(v.contains("34 RED_CONCRETE x10 "));
        run("click Alice 53");
        assertTrue(out().contains("[Alice closes] ✦ TPS History ✦"));
    }
}

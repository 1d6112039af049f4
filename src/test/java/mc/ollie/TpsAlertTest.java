/*
 * Tests lag alerts. When TPS stays below the threshold for duration-seconds, players with
 * Axentra.lag.alerts get one alert naming the heaviest chunk, and a row is written to lag_alerts.
 * Once TPS is back over the threshold, a recovery message is sent and resolved_at is set.
 * health.yml edits take effect through "axentra reload".
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TpsAlertTest extends ServerTest {
    /**
     * Splitting with -1 gives one more piece than the number of matches.
     */
    private int alerts() {
        return said("Alice").split("Lag alert:", -1).length - 1;
    }

    @Test
    void longLowTpsWarnsAndRecovers() throws Exception {
        // A threshold of 20 with duration 0 makes any dip below 20 alert at once.
        edit("health.yml", "threshold: 15.0\n  duration-seconds: 30", "threshold: 20.0\n  duration-seconds: 0");
        run("axentra reload", "join Alice", "perm Alice Axentra.lag.alerts", "join Bob",
            "place Alice HOPPER 3 65 3", "slow 58");
        server.tick(300);
        run("slow 0");
        assertEquals(1, alerts(), said("Alice"));
        // The hopper placed by Alice makes her chunk the heaviest, with score 5, and she is named
        // as most active there.
        assertTrue(said("Alice").contains("Heaviest chunk: world 8, 8 (score 5)"), said("Alice"));
        assertTrue(said("Alice").contains("Most active there: Alice"));
        assertTrue(said("Alice").contains("[Teleport]{/lag tp world 8 8} [Lag]{/lag}"));
        // Bob lacks the permission and gets no alert.
        assertFalse(said("Bob").contains("Lag alert"));
        assertEquals("1", query("SELECT COUNT(*) FROM lag_alerts WHERE tps < 20 AND resolved_at IS NULL"));
        // After "slow 0", 500 ticks bring TPS back to 20 and resolve the stored alert.
        server.tick(500);
        assertTrue(said("Alice").contains("TPS recovered: 20.0"), said("Alice"));
        assertEquals("1", query("SELECT COUNT(*) FROM lag_alerts WHERE resolved_at > time"));
    }

    @Test
    void firesOnlyAfterDurationAndRespectsCooldown() throws Exception {
        // A threshold of 21 keeps TPS always below it. The 1 s duration is not reached by 300
        // ticks alone, so it is measured in real time.
        edit("health.yml", "threshold: 15.0\n  duration-seconds: 30", "threshold: 21.0\n  duration-seconds: 1");
        run("axentra reload", "join Alice", "perm Alice Axentra.lag.alerts");
        server.tick(300);
        assertEquals(0, alerts());
        // Waiting 1.1 s of real time lets the duration pass.
        Thread.sleep(1100);
        server.tick(100);
        assertEquals(1, alerts(), said("Alice"));
        // With no heavy chunk, the alert links to the chunk list instead of a teleport.
        assertTrue(said("Alice").contains("[Chunks]{/lag chunks} [Lag]{/lag}"));
        edit("health.yml", "threshold: 21.0", "threshold: 15.0");
        run("axentra reload");
        server.tick(100);
        assertTrue(said("Alice").contains("TPS recovered"));
        // A new low period starts, but the 300 s cooldown blocks a second alert.
        edit("health.yml", "threshold: 15.0\n  duration-seconds: 1", "threshold: 21.0\n  duration-seconds: 0");
        run("axentra reload");
        server.tick(300);
        assertEquals(1, alerts());
        // Cooldown 0 lets the second alert through, so two rows are logged.
        edit("health.yml", "cooldown-seconds: 300", "cooldown-seconds: 0");
        run("axentra reload");
        server.tick(100);
        assertEquals(2, alerts());
        assertEquals("2", query("SELECT COUNT(*) FROM lag_alerts"));
        edit("health.yml", "threshold: 21.0", "threshold: 15.0");
        // With recovery-message false the second recovery is not announced, yet both alerts still
        // get resolved_at.
        edit("health.yml", "recovery-message: true", "recovery-message: false");
        run("axentra reload");
        server.tick(100);
        assertEquals(1, said("Alice").split("TPS recovered", -1).length - 1);
        assertEquals("2", query("SELECT COUNT(*) FROM lag_alerts WHERE resolved_at IS NOT NULL"));
    }
}

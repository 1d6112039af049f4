/*
 * Tests the timed ground-item cleanup and its warnings, with health.yml set to a one-minute
 * interval and warnings at 2 and 1 seconds.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

class CleanupTest extends ServerTest {

    /**
     * Edits the interval, warning seconds, warning mode and only-on-alert keys. It then restarts
     * the server on the same directory, so the new values are in use from the start.
     */
    void cleanupEvery(String interval, String mode, String onlyOnAlert) throws Exception {
        edit("health.yml", "interval-minutes: 10", "interval-minutes: " + interval);
        edit("health.yml", "    - 60\n    - 30\n    - 10", "    - 2\n    - 1");
        edit("health.yml", "warning-mode: both", "warning-mode: " + mode);
        edit("health.yml", "only-on-alert: false", "only-on-alert: " + onlyOnAlert);
        server.stop();
        server = StandinServer.start(dir);
    }

    long entities() {
        int from = server.output().size();
        run("entities");
        return server.output().subList(from, server.output().size()).stream()
                .filter(l -> l.startsWith("[entity] ")).count();
    }

    @Test
    void groundItemsRemovedOnTheIntervalAfterWarnings() throws Exception {
        cleanupEvery("1", "both", "false");
        run("join Alice", "item STONE 5 65 5", "item DIRT 6 65 6 3", "item DIAMOND 7 65 7",
                "item DIRT 8 65 8 1 world Kept", "spawn ZOMBIE 9 65 9");
        // Six entities: Alice, the zombie and four dropped items. The stack of three DIRT counts
        // as one entity.
        assertEquals(6, entities());
        // One minute is 1200 ticks. After 1198 nothing is removed yet, but the 2-second warning is
        // out both in the action bar and in chat, as mode both asks.
        run("tick 1198");
        assertEquals(6, entities());
        assertTrue(out().contains("[Alice actionbar] [Axentra] Ground items will be removed in 2 seconds."));
        assertTrue(out().contains("[Alice] [Axentra] Ground items will be removed in 2 seconds."));
        run("tick 20");
        assertTrue(out().contains("[Alice] [Axentra] Ground items will be removed in 1 seconds."));
        assertEquals(6, entities());
        run("tick 20");
        assertTrue(out().contains("[broadcast] [Axentra] Removed 2 ground items."));
        // Two of the four items are gone, and the zombie stays because it is no ground item.
        assertEquals(4, entities());
    }

    @Test
    void onlyOnAlertRunsNoTimerButAnAlertCleans() throws Exception {
        cleanupEvery("1", "chat", "true");
        run("join Alice", "item STONE 5 65 5", "tick 2500");
        assertFalse(out().contains("Ground items will be removed"));
        assertEquals(2, entities());
        // A threshold of 21.0 with zero duration makes the alert fire within 260 ticks of the
        // reload. The alert starts a cleanup whose warnings go to chat only.
        edit("health.yml", "  threshold: 15.0\n  duration-seconds: 30", "  threshold: 21.0\n  duration-seconds: 0");
        run("axentra reload", "tick 260");
        assertTrue(out().contains("[Alice] [Axentra] Ground items will be removed in 1 seconds."));
        assertFalse(out().contains("actionbar] [Axentra] Ground"));
        assertTrue(out().contains("Removed 1 ground items."));
        assertEquals(1, entities());
    }
}

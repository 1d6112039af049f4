/*
 * Tests freezing: the messages, the [Frozen] name and team, holding a player in place, timed
 * expiry, keeping a freeze over a rejoin and a restart, argument errors, and the duration parser
 * and formatter.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

class FreezeTest extends ServerTest {
    /**
     * Bob is frozen at block 0, 0, so a move to block 10, 10 must be set back to the anchor.
     */
    void assertHeld() {
        run("move Bob 10 65 10");
        Location at = server.player("Bob").getLocation();
        assertEquals(0, at.getBlockX());
        assertEquals(0, at.getBlockZ());
    }

    @Test
    void freezeShowsHoldsAndUnfreezes() {
        run("join Alice op", "join Bob", "as Alice freeze Bob");
        // "(-)" is shown for a freeze without a duration.
        assertTrue(said("Alice").contains("Froze Bob (-)."), said("Alice"));
        assertTrue(said("Bob").contains("You have been frozen. Don't log out."), said("Bob"));
        assertTrue(out().contains("[Bob title] Frozen / Don't log out"), out());
        run("inv Bob");
        assertTrue(out().contains("list name [Frozen] Bob, team axentra_frozen prefix '[Frozen] '"), out());
        assertHeld();
        server.clearOutput();
        // After 100 ticks the reminder, the action bar and the snowflake particles have all
        // appeared.
        server.tick(100);
        assertTrue(said("Bob").contains("You are frozen. Don't log out and wait for staff."), said("Bob"));
        assertTrue(out().contains("[Bob actionbar] Frozen"), out());
        assertTrue(out().contains("[particles] SNOWFLAKE x8 world"), out());
        run("as Alice unfreeze Bob", "inv Bob");
        assertTrue(said("Alice").contains("Unfroze Bob."), said("Alice"));
        assertTrue(said("Bob").contains("You are no longer frozen."), said("Bob"));
        assertTrue(out().contains("list name Bob, team none"), out());
        run("move Bob 10 65 10");
        assertEquals(10, server.player("Bob").getLocation().getBlockX());
    }

    @Test
    void timedFreezeEndsByItself() throws Exception {
        run("join Bob", "freeze Bob 1m");
        server.tick(20);
        assertTrue(out().contains("[Bob actionbar] Frozen - 1m left"), out());
        // The second freeze replaces the one-minute freeze with a one-second one.
        run("freeze Bob 1s");
        assertTrue(out().contains("Froze Bob (1s)."), out());
        assertTrue(said("Bob").contains("You have been frozen for 1s."), said("Bob"));
        // Expiry is measured in wall-clock time, so the test sleeps past the second and then ticks
        // to let the check run.
        Thread.sleep(1100);
        server.tick(20);
        assertTrue(said("Bob").contains("You are no longer frozen."), said("Bob"));
        // The expired freeze is gone from frozen_players and is logged as an UNFREEZE with its
        // reason.
        assertEquals("0", query("SELECT COUNT(*) FROM frozen_players"));
        assertEquals("Temp freeze expired", query("SELECT details FROM action_log WHERE action = 'UNFREEZE'"));
    }

    @Test
    void freezeKeptOverRejoinAndRestart() {
        run("join Bob", "freeze Bob", "quit Bob", "inv Bob");
        // Quitting clears the [Frozen] name and team; the next join says the player is still
        // frozen and holds them again.
        assertTrue(out().contains("list name Bob, team none"), out());
        run("join Bob");
        assertTrue(said("Bob").contains("You are still frozen."), said("Bob"));
        assertHeld();
        // The freeze outlives a restart because it is kept in the database.
        server.stop();
        server = StandinServer.start(dir);
        run("join Bob", "inv Bob");
        assertTrue(said("Bob").contains("You are still frozen."), said("Bob"));
        assertTrue(out().contains("list name [Frozen] Bob"), out());
        assertHeld();
        // Unfreezing works on an offline player given in lowercase, and the reply repeats the name
        // as typed.
        run("quit Bob", "unfreeze bob", "join Bob", "move Bob 10 65 10");
        assertTrue(out().contains("Unfroze bob."), out());
        assertEquals(10, server.player("Bob").getLocation().getBlockX());
    }

    @Test
    void freezeMistakes() {
        // Among other mistakes, 30m1h, with the smaller unit first, gets the freeze usage message.
        run("join Bob", "freeze", "freeze Bob 30m1h", "freeze Nobody", "unfreeze", "unfreeze Bob", "unfreeze Nobody");
        String o = out();
        assertTrue(o.contains("Usage: /freeze <player> [duration, e.g. 10m or 1h30m]"), o);
        assertTrue(o.contains("That player was not found."), o);
        assertTrue(o.contains("Usage: /unfreeze <player>"), o);
        assertTrue(o.contains("Bob is not frozen."), o);
        assertTrue(o.contains("Nobody is not frozen."), o);
        assertFalse(said("Bob").contains("frozen"), said("Bob"));
    }

    @Test
    void parseAndFormatDuration() {
        // 1d2h is 86400000 + 7200000 = 93600000 ms, and unit letters are read regardless of case.
        assertEquals(93600000L, FreezeManager.parseDuration("1d2h"));
        assertEquals(5400000L, FreezeManager.parseDuration("1H30M"));
        assertEquals(10000L, FreezeManager.parseDuration("10s"));
        // Each of these returns -1: units out of order, empty, zero, letters only, a number
        // without a unit, and a negative value.
        for (String bad : new String[] {"30m1h", "", "0s", "abc", "5", "-5m"}) {
            assertEquals(-1L, FreezeManager.parseDuration(bad), bad);
        }
        assertEquals("1d 2h", FreezeManager.formatDuration(93600000L));
        assertEquals("1d 1h 1m 1s", FreezeManager.formatDuration(90061000L));
        // 1001 ms shows as 2s, so a partial second rounds up. 0 and negative values give 0s, and
        // zero units are left out, as in "1d 2h".
        assertEquals("2s", FreezeManager.formatDuration(1001));
        assertEquals("0s", FreezeManager.formatDuration(0));
        assertEquals("0s", FreezeManager.formatDuration(-5000));
    }
}

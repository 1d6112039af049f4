/*
 * Tests the restart scheduler through console commands. It covers a countdown that shows a boss
 * bar and sends broadcasts, titles and sounds, runs pre-commands, kicks players, stops the server
 * and logs the restart. It also covers time parsing and error replies, and a daily time read from
 * health.yml. Tick counts map to seconds at 20 ticks each.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

class RestartTest extends ServerTest {

    @Test
    void scheduledRestartWarnsRunsPreCommandsKicksAndShutsDown() throws Exception {
        // "maintenance status" prints "Maintenance is off.", which marks the moment the
        // pre-commands run.
        edit("health.yml", "pre-commands: []", "pre-commands: [\"maintenance status\"]");
        run("axentra reload", "join Alice", "restart schedule 12s", "restart status");
        assertTrue(out().contains("Restart scheduled in 12s."));
        assertTrue(out().contains("[bossbar] Server restarting in 12s 100%"));
        assertTrue(out().contains("The server restarts in 11s."));
        // 40 ticks is 2 s, which reaches the 10 s mark and brings the broadcast, title and first
        // sound; the pre-commands have not run yet.
        run("tick 40");
        assertTrue(out().contains("[broadcast] [Axentra] The server restarts in 10s."));
        assertTrue(out().contains("[Alice title] RESTARTING / in 10s"));
        assertTrue(out().contains("[Alice sound] BLOCK_NOTE_BLOCK_PLING 1"));
        assertFalse(out().contains("Maintenance is off."));
        // 200 more ticks is 10 s, down to zero; the regex requires the pre-command output to come
        // before the kick.
        run("tick 200");
        assertTrue(out().contains("[Alice sound] BLOCK_NOTE_BLOCK_PLING 2"));
        assertTrue(out().matches("(?s).*Maintenance is off\\..*\\[Alice kicked] Server is restarting!.*"));
        assertTrue(out().contains("[bossbar removed]"));
        // The server stops one second (20 ticks) after the players are kicked.
        run("tick 20");
        assertTrue(out().contains("[server] Stopping the server"));
        assertTrue(out().contains("[server] Stopped"));
        // The restart is also written to action_log with this detail text.
        assertEquals("Scheduled restart", query("SELECT details FROM action_log WHERE action = 'RESTART'"));
    }

    @Test
    void timeParsingFormattingAndMistakes() {
        // 3725 s is 1h 2m 5s and is shown as "1h 2m", so seconds are dropped once there are hours.
        // A bare 90 is read as seconds (1m 30s), and 1h is shown as "1h 0m".
        run("restart schedule 3725s", "restart cancel", "restart schedule 90", "restart cancel",
                "restart schedule 2m", "restart cancel", "restart schedule 1h", "restart cancel");
        assertTrue(out().contains("Restart scheduled in 1h 2m."));
        assertTrue(out().contains("Restart scheduled in 1m 30s."));
        assertTrue(out().contains("Restart scheduled in 2m."));
        assertTrue(out().contains("Restart scheduled in 1h 0m."));
        // With limit -1 the trailing empty piece is kept, so four cancellations give five pieces.
        assertEquals(5, out().split("The restart was cancelled.", -1).length);
        assertTrue(out().contains("[bossbar removed]"));
        server.clearOutput();
        // "1h30m" is rejected as a format, and a missing argument gives the schedule usage line.
        // The 400 ticks show that nothing got scheduled, since no boss bar appears.
        run("restart schedule 1h30m", "restart schedule", "restart cancel", "restart", "restart soon", "tick 400");
        assertTrue(out().contains("Invalid time format. Use seconds or e.g. 5m, 1h."));
        assertTrue(out().contains("Usage: /restart schedule <seconds>"));
        // Three pieces means the message appeared exactly twice.
        assertEquals(3, out().split("No restart is scheduled.", -1).length);
        assertTrue(out().contains("Usage: /restart [now|schedule|cancel|status]"));
        assertFalse(out().contains("[bossbar]"));
        // Alice is not op and is refused; the console's "restart now" starts a 10 s countdown.
        run("join Alice", "as Alice restart now", "restart now");
        assertTrue(said("Alice").contains("You don't have permission"));
        assertTrue(out().contains("The server restarts now."));
        assertTrue(out().contains("[bossbar] Server restarting in 10s 100%"));
    }

    @Test
    void dailyTimeStartsTheCountdown() throws Exception {
        // The clock is read in UTC, so the daily entry written below is compared against UTC.
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        // The test is skipped after 23:50 so that now plus two minutes stays on the same day.
        Assumptions.assumeTrue(now.isBefore(LocalTime.of(23, 50)));
        String at = now.plusMinutes(2).format(DateTimeFormatter.ofPattern("HH:mm"));
        edit("health.yml", "daily: []", "daily: [\"" + at + "\"]");
        // The server is restarted so the new daily entry is read at start-up.
        server.stop();
        server = StandinServer.start(dir);
        // At 590 ticks (29.5 s) no countdown has started yet.
        run("tick 590", "restart status");
        assertTrue(out().contains("No restart is scheduled."));
        // By 600 ticks it has. The regex accepts 1m or 2m with optional seconds, because the
        // minute may have turned since the time was taken.
        run("tick 10", "restart status");
        assertTrue(out().matches("(?s).*\\[bossbar] Server restarting in (1m|2m)( \\d+s)? 100%.*"));
        assertTrue(out().matches("(?s).*The server restarts in (1m|2m).*"));
    }
}

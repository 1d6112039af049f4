/*
 * Tests maintenance mode: kicking and refusing non-op players, the maintenance MOTD, the
 * whitelist, the countdown, a duration that survives a restart and ends by itself, and argument
 * parsing with the MOTD placeholders.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

class MaintenanceTest extends ServerTest {

    @Test
    void onKicksRefusesAndChangesMotdUntilOff() {
        run("join Alice", "join Admin op", "maintenance on 30m Server update");
        // The kick message has two lines, the fixed notice and then the reason, and the op Admin
        // stays.
        assertTrue(out().contains("[Alice kicked] The server is under maintenance.\n[Alice kicked] Server update"));
        assertFalse(out().contains("[Admin kicked]"));
        run("join Bob", "ping", "maintenance status");
        assertTrue(out().contains("[Bob denied] Server update - ends: "));
        // The ping shows one player online, the op, against a maximum of 0.
        assertTrue(out().contains("[ping] Maintenance - Server update (1/0)"));
        // Remaining may read 29 or 30 minutes, depending on how much time has passed.
        assertTrue(out().matches("(?s).*Maintenance is on since .* by CONSOLE: Server update \\(remaining (29|30)m\\).*"));
        run("maintenance add bob", "maintenance add Carl", "maintenance remove carl", "join Bob", "join Carl");
        assertTrue(out().contains("Added bob to the maintenance whitelist."));
        // Whitelist names ignore case: only the earlier denial of Bob is found, while Carl, added
        // and then removed, is refused.
        assertEquals(2, out().split("\\[Bob denied] Server").length);
        assertTrue(out().contains("[Carl denied]"));
        run("maintenance off", "join Dan", "ping");
        assertFalse(out().contains("[Dan denied]"));
        assertTrue(out().contains("[ping] A Minecraft Server (3/20)"));
    }

    @Test
    void countdownWarnsThenStartsAndOffCancelsIt() {
        run("join Alice", "maintenance on -c 3 Patch");
        assertFalse(out().contains("Maintenance turned on."));
        assertTrue(out().contains("[bossbar] Maintenance in 3s 100%"));
        assertTrue(out().contains("[broadcast] [Axentra] Maintenance starts in 3 seconds: Patch"));
        assertTrue(out().contains("[Alice title] Maintenance / in 3 seconds"));
        assertTrue(out().contains("[Alice sound] BLOCK_NOTE_BLOCK_PLING 2"));
        // Three seconds are 60 ticks. By then maintenance has started with its reason as the
        // title, but the kick comes only within the next 40 ticks.
        run("maintenance on", "tick 60");
        assertTrue(out().contains("Maintenance is already on."));
        assertTrue(out().contains("[Alice title] Maintenance / Patch"));
        assertTrue(out().contains("[Alice sound] ENTITY_ENDER_DRAGON_GROWL 1"));
        assertFalse(out().contains("[Alice kicked]"));
        run("tick 40");
        assertTrue(out().contains("[Alice kicked] The server is under maintenance."));

        // A two-minute countdown with no reason uses "Scheduled maintenance". Once it is
        // cancelled, nothing has started even 3000 ticks (150 s) later.
        run("maintenance off", "maintenance on -c 2m", "maintenance off", "tick 3000", "ping");
        assertTrue(out().contains("Maintenance starts in 120 seconds: Scheduled maintenance"));
        assertTrue(out().contains("The maintenance countdown was cancelled."));
        assertTrue(out().contains("[ping] A Minecraft Server"));
    }

    @Test
    void survivesRestartAndEndsAfterItsDuration() throws Exception {
        run("maintenance on 1m", "maintenance status");
        assertTrue(out().contains("by CONSOLE: Scheduled maintenance (remaining <1m)"));
        server.stop();
        // Sets the start 58.8 s back, so after the restart 1.2 s of the one-minute duration is
        // left.
        long at = System.currentTimeMillis() - 58_800;
        sql("UPDATE maintenance SET activated_at = " + at);
        server = StandinServer.start(dir);
        run("join Alice", "ping");
        assertTrue(out().contains("[Alice denied] Scheduled maintenance - ends: "));
        assertTrue(out().contains("[ping] Maintenance - Scheduled maintenance (0/0)"));
        // Sleeps until 100 ms past the end. The 1200 ticks that follow let the expiry take effect,
        // so the earlier denial stays the only one.
        Thread.sleep(Math.max(0, at + 60_100 - System.currentTimeMillis()));
        run("tick 1200", "join Alice", "maintenance status");
        assertEquals(2, out().split("\\[Alice denied] Scheduled").length);
        assertTrue(out().contains("Maintenance is off."));
        // After expiry the maintenance table holds no active value.
        assertNull(query("SELECT active FROM maintenance"));

        run("maintenance on 1m");
        server.stop();
        // A start time of 0 is long past, so the restarted server lets Bob in.
        sql("UPDATE maintenance SET activated_at = 0");
        server = StandinServer.start(dir);
        run("join Bob");
        assertFalse(out().contains("[Bob denied]"));
    }

    @Test
    void argumentsAndPlaceholders() throws Exception {
        edit("health.yml", "motd: \"&c&lMaintenance &7- %reason%\"",
                "motd: \"%reason%|%by%|%duration%|%remaining%|%ends%|%since%|%discord%\"");
        edit("config.yml", "discord: \"\"", "discord: \"dc.gg/x\"");
        run("axentra reload", "maintenance on 1h30m Big update now", "ping");
        // 1h30m shows as "1h 30m", remaining as 1h 29m or 1h 30m, and ends and since as
        // hour:minute.
        assertTrue(out().matches("(?s).*\\[ping] Big update now\\|CONSOLE\\|1h 30m\\|1h (29|30)m\\|\\d\\d:\\d\\d\\|\\d\\d:\\d\\d\\|dc.gg/x .*"));
        run("maintenance off", "maintenance on Quick fix", "ping");
        assertTrue(out().contains("[ping] Quick fix|CONSOLE|Unknown|Unknown|Unknown|"));
        run("maintenance off", "maintenance on 45s", "ping");
        // A lone 45s is taken as the time, not the reason, yet the duration still reads Unknown.
        assertTrue(out().contains("[ping] Scheduled maintenance|CONSOLE|Unknown|"));
        run("maintenance off", "maintenance on 2h -c", "ping");
        // -c after the time is read as the reason, not as the countdown flag.
        assertTrue(out().contains("[ping] -c|CONSOLE|2h|"));
        run("maintenance off", "maintenance on -c soon", "maintenance off", "maintenance");
        // "soon" after -c is an invalid time and nothing starts, so the next off finds maintenance
        // already off.
        assertTrue(out().contains("Invalid time: soon"));
        assertTrue(out().contains("Maintenance is already off."));
        assertTrue(out().contains("Usage: /maintenance <on"));
        run("join Alice", "as Alice maintenance on");
        assertTrue(said("Alice").contains("You don't have permission"));
    }
}

/*
 * Tests random teleport. It covers landing inside a ring around a set centre and returning with
 * back, a per-player cooldown and its bypass permission, a countdown cancelled by moving, and
 * worlds where rtp is disabled or finds no spot. Config edits take effect through "axentra
 * reload". noDelay sets teleport-delay to 0 so teleports happen at once.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RtpTest extends ServerTest {
    /**
     * Counts teleports by output lines that start with "[name teleported]".
     */
    long teleports(String p) {
        return out().lines().filter(l -> l.startsWith("[" + p + " teleported]")).count();
    }

    void noDelay() throws Exception {
        edit("config.yml", "teleport-delay: 5", "teleport-delay: 0");
        run("axentra reload");
    }

    @Test
    void rtpLandsInTheRingAndBackReturns() throws Exception {
        // Min and max radius are both 1000 around x = 3000, so every landing point lies on a
        // circle of radius 1000.
        edit("config.yml", "min-radius: 500\n      max-radius: 10000\n      center-x: 0",
                "min-radius: 1000\n      max-radius: 1000\n      center-x: 3000");
        noDelay();
        run("join Alice op", "move Alice 7 65 7", "as Alice rtp");
        Matcher m = Pattern.compile("\\[Alice teleported] world (\\S+) 65 (\\S+)").matcher(out());
        assertTrue(m.find(), out());
        double x = Double.parseDouble(m.group(1)), z = Double.parseDouble(m.group(2));
        // The distance from (3000, 0) must be 1000, within 2 blocks.
        assertEquals(1000, Math.hypot(x - 3000, z), 2);
        // The chat message shows the coordinates floored to whole blocks.
        assertTrue(said("Alice").contains("Teleported to " + (int) Math.floor(x) + " 65 " + (int) Math.floor(z) + " in world."));
        run("as Alice back");
        assertTrue(out().contains("[Alice teleported] world 7 65 7"));
    }

    @Test
    void cooldownAfterATeleportUnlessBypassed() throws Exception {
        noDelay();
        run("join Bob", "perm Bob Axentra.rtp", "as Bob rtp", "as Bob rtp");
        // The default cooldown is 300 s. Depending on elapsed milliseconds, the remaining time
        // shows as 5m 0s or 4m 5Xs.
        assertTrue(said("Bob").matches("(?s).*You can use this again in (4m 5\\ds|5m 0s)\\.$"), said("Bob"));
        // Moving last_used back 120.5 s leaves 179.5 s, shown as 2m 59s, so fractions are cut off.
        sql("UPDATE rtp_cooldowns SET last_used = " + (System.currentTimeMillis() - 120_500));
        run("as Bob rtp");
        assertTrue(said("Bob").endsWith("You can use this again in 2m 59s."), said("Bob"));
        // With bypass the third attempt teleports, giving 2 teleports in all (the first and this
        // one).
        run("perm Bob Axentra.rtp.bypass", "as Bob rtp");
        assertEquals(2, teleports("Bob"));
    }

    @Test
    void countdownCancelledByMovingStartsNoCooldown() throws Exception {
        // Without noDelay the 5-second countdown applies.
        run("join Bob", "perm Bob Axentra.rtp", "as Bob rtp");
        server.tick(20);
        // Moving 3 blocks during the countdown cancels it.
        run("move Bob 3 65 3");
        server.tick(20);
        assertTrue(said("Bob").endsWith("""
                [Axentra] Teleporting in 5 seconds, don't move.
                [Axentra] Teleport cancelled because you moved."""), said("Bob"));
        // The new rtp is allowed, so the cancelled one set no cooldown. Moving to 3.9, 3.1 stays
        // in block 3, 3, so the countdown goes on.
        run("as Bob rtp", "move Bob 3.9 65 3.1");
        server.tick(85);
        // 85 ticks is under the 100-tick (5 s) delay; the teleport happens by 105.
        assertEquals(0, teleports("Bob"));
        server.tick(20);
        assertEquals(1, teleports("Bob"));
    }

    @Test
    void worldsWithoutRtpAndFailedSearch() throws Exception {
        noDelay();
        // The end is disabled, "nowhere" is not a world, and the console cannot rtp; the nether
        // search lands at y 32.
        run("join Alice op", "as Alice rtp world_the_end", "as Alice rtp nowhere", "rtp", "as Alice rtp world_nether");
        assertTrue(out().matches("(?s).*\\[Alice teleported] world_nether \\S+ 32 .*"), out());
        // A max-y of 10 in the overworld gives a search that finds no safe spot.
        edit("config.yml", "max-y: -1", "max-y: 10");
        run("axentra reload", "as Alice rtp world");
        // With world disabled, Alice's rtp there is refused. This is the third refusal, after
        // world_the_end and nowhere.
        edit("config.yml", "world:\n      enabled: true", "world:\n      enabled: false");
        run("axentra reload", "move Alice 1 65 1 world", "as Alice rtp", "join Bob", "as Bob rtp");
        // Only the end, nowhere and the disabled world give this line.
        assertEquals(3, said("Alice").lines().filter(l -> l.endsWith("Random teleport is not enabled in that world.")).count(), out());
        assertTrue(said("Alice").contains("Searching for a safe spot...\n[Axentra] No safe spot was found, try again."));
        assertTrue(out().contains("[Axentra] Only players can do that."));
        // Bob's whole chat is this one line, so without permission nothing else was sent.
        assertEquals("[Axentra] You don't have permission to do that.", said("Bob"));
    }
}

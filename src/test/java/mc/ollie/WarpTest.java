/*
 * Drives the warp commands as players and the console, and checks replies, teleports and the warps
 * table. It covers setting, using, editing and deleting warps, the countdown that moving cancels,
 * /back, name clashes, order clamping, per-warp permissions and the replies to mistakes. Most
 * tests call noDelay first so warps teleport at once, while the countdown test keeps the 3-second
 * delay.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class WarpTest extends ServerTest {
    /**
     * Sets teleport-delay to 0, reloads, and joins Alice as an op, so callers start with Alice
     * already online.
     */
    void noDelay() throws Exception {
        edit("config.yml", "teleport-delay: 3", "teleport-delay: 0");
        run("axentra reload", "join Alice op");
    }

    long count(String text, String part) {
        return text.lines().filter(l -> l.contains(part)).count();
    }

    @Test
    void setWarpEditAndDelete() throws Exception {
        noDelay();
        run("move Alice 10 65 10", "as Alice setwarp spawn", "move Alice 50 65 50", "as Alice warp spawn");
        assertTrue(out().contains("[Alice teleported] world 10 65 10"));
        run("as Alice editwarp spawn icon DIAMOND", "as Alice editwarp spawn permission vip.spawn");
        assertEquals("DIAMOND vip.spawn", query("SELECT icon || ' ' || permission FROM warps WHERE name = 'spawn'"));
        run("as Alice delwarp spawn", "as Alice warp spawn");
        assertEquals("0", query("SELECT COUNT(*) FROM warps"));
        // The last reply shows that /warp on a deleted name answers not found and does not
        // teleport.
        assertTrue(said("Alice").contains("""
                [Axentra] Warp spawn set.
                [Axentra] Warped to spawn.
                [Axentra] Icon of spawn set to DIAMOND.
                [Axentra] Warp spawn now needs vip.spawn.
                [Axentra] Warp spawn deleted.
                [Axentra] Warp spawn was not found."""), said("Alice"));
    }

    @Test
    void countdownTeleportsOrIsCancelledByMoving() throws Exception {
        // Moving to 30.9, 30.2 keeps Alice inside block 30, 30, so the countdown goes on.
        run("join Alice op", "move Alice 10 65 10", "as Alice setwarp a", "move Alice 30 65 30", "as Alice warp a",
                "move Alice 30.9 65 30.2");
        // 45 ticks is 2.25 seconds at 20 ticks a second, short of the 3-second delay, while 65
        // ticks (3.25 s) passes it.
        server.tick(45);
        assertFalse(out().contains("[Alice teleported] world 10 65 10"));
        server.tick(20);
        assertTrue(out().contains("[Alice teleported] world 10 65 10"));
        // Alice now stands at 10 65 10, and moving to x 12 changes her block, which cancels this
        // countdown.
        run("as Alice warp a", "move Alice 12 65 10");
        server.tick(80);
        assertTrue(said("Alice").contains("Warping to a in 3 seconds, don't move."));
        assertTrue(said("Alice").endsWith("[Axentra] Warp cancelled because you moved."), said("Alice"));
    }

    @Test
    void backReturnsToTheSpotBeforeTheWarp() throws Exception {
        noDelay();
        run("move Alice 10 65 10", "as Alice setwarp a", "move Alice 20 65 20", "as Alice warp a", "as Alice back");
        // The first /back returns to 20 65 20, where Alice stood before the warp. The second goes
        // to 10 65 10, so /back itself records the spot it leaves.
        assertTrue(out().endsWith("[Alice teleported] world 20 65 20\n[Alice] [Axentra] Teleported back."), out());
        run("as Alice back");
        assertTrue(out().endsWith("[Alice teleported] world 10 65 10\n[Alice] [Axentra] Teleported back."), out());
    }

    @Test
    void warpNamesInvalidTakenAndCaseOnlyRename() throws Exception {
        noDelay();
        // my.warp is refused as invalid, and HUB clashes with hub whatever the case, but Spawn is
        // a case-only rename of spawn itself and is allowed. setwarp HUB then moves hub to 5 65 5
        // and changes its shown name while keeping its place in the list.
        run("as Alice setwarp spawn", "as Alice setwarp hub", "as Alice editwarp spawn rename my.warp",
                "as Alice editwarp spawn rename HUB", "as Alice editwarp spawn rename Spawn", "move Alice 5 65 5",
                "as Alice setwarp HUB", "as Alice warp");
        assertTrue(said("Alice").endsWith("""
                [Axentra] my.warp is not a valid warp name.
                [Axentra] A warp named HUB already exists.
                [Axentra] Warp spawn renamed to Spawn.
                [Axentra] Warp HUB set.
                [Axentra] Warps:
                Spawn, HUB"""), said("Alice"));
        run("as Alice warp hub");
        assertTrue(out().contains("[Alice teleported] world 5 65 5"));
    }

    @Test
    void orderIsClamped() throws Exception {
        noDelay();
        // Order 0 is raised to position 1 and 99 is lowered to 3, the number of warps; a
        // non-number changes nothing, which leaves c, b, a.
        run("as Alice setwarp a", "as Alice setwarp b", "as Alice setwarp c", "as Alice editwarp c order 0",
                "as Alice editwarp a order 99", "as Alice editwarp b order x", "as Alice warp");
        assertTrue(said("Alice").endsWith("""
                [Axentra] Warp c moved to position 1.
                [Axentra] Warp a moved to position 3.
                [Axentra] Order must be a number (1 = first).
                [Axentra] Warps:
                c, b, a"""), said("Alice"));
    }

    @Test
    void warpPermission() throws Exception {
        noDelay();
        // Bob holds Axentra.warp but not vip.use at first, so only his second attempt warps.
        // 'none' clears the column to NULL.
        run("as Alice setwarp vip", "as Alice editwarp vip permission vip.use", "join Bob", "perm Bob Axentra.warp",
                "as Bob warp vip", "perm Bob vip.use", "as Bob warp vip", "as Alice editwarp vip permission none");
        assertEquals("[Axentra] You can't use that warp.\n[Axentra] Warped to vip.", said("Bob"));
        assertTrue(said("Alice").endsWith("Warp vip no longer needs a permission."));
        assertNull(query("SELECT permission FROM warps"));
    }

    @Test
    void harmlessMistakes() throws Exception {
        noDelay();
        // Each mistake gets exactly one reply and changes nothing; editwarp without a value shows
        // the usage line, and 'hand' is not accepted as an icon from the command.
        run("as Alice warp", "as Alice back", "as Alice setwarp", "as Alice delwarp", "as Alice editwarp a icon",
                "as Alice warp nope", "as Alice delwarp nope", "as Alice editwarp nope order 1",
                "as Alice setwarp a", "as Alice editwarp a icon NOT_A_THING", "as Alice editwarp a icon hand",
                "as Alice editwarp a colour red");
        assertEquals("""
                [Axentra] There are no warps.
                [Axentra] There is no location to go back to.
                [Axentra] Usage: /setwarp <name>
                [Axentra] Usage: /delwarp <name>
                [Axentra] Usage: /editwarp <name> <icon|permission|order|rename> <value>
                [Axentra] Warp nope was not found.
                [Axentra] Warp nope was not found.
                [Axentra] Warp nope was not found.
                [Axentra] Warp a set.
                [Axentra] NOT_A_THING is not a valid icon.
                [Axentra] hand is not a valid icon.
                [Axentra] Unknown field. Use 'icon', 'permission', 'order' or 'rename'.""", said("Alice"));
        // Bob is not an op, so setwarp, warp, delwarp, editwarp and back make the 5 permission
        // refusals. The two console commands are refused as not coming from a player, and only
        // warp a remains.
        run("join Bob", "as Bob setwarp b", "as Bob warp a", "as Bob delwarp a", "as Bob editwarp a order 1",
                "as Bob back", "setwarp c", "warp a");
        assertEquals(5, count(said("Bob"), "You don't have permission to do that."));
        assertEquals(2, count(out(), "[Axentra] Only players can do that."));
        assertEquals("1", query("SELECT COUNT(*) FROM warps"));
    }
}

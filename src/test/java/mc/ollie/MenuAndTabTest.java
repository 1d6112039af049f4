/*
 * Checks that menus opened by plug-in commands ignore clicks and drags, and that tab completion
 * gives the expected suggestions for each command. Both tests work only through console lines sent
 * with run. Each helper clears the captured output before it reads, so a read shows only the
 * commands it just ran.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MenuAndTabTest extends ServerTest {
    /**
     * Takes Alice's open menu and her own inventory in one capture, so comparing two captures
     * covers both places an item could move to.
     */
    String snapshot() {
        server.clearOutput();
        run("view Alice all", "inv Alice");
        return out();
    }

    /**
     * The title check makes sure the intended menu is open, so an unchanged second snapshot really
     * means that menu refused the input.
     */
    void assertReadOnly(String title, int slot) {
        String before = snapshot();
        assertTrue(before.contains(title), before);
        // One click on the slot, then a drag from it and a drag to slot 54; if any of these moved
        // an item, the before and after snapshots would differ.
        run("click Alice " + slot, "drag Alice " + slot, "drag Alice 54");
        assertEquals(before, snapshot());
    }

    @Test
    void noClickOrDragMovesAnItemInAnyMenu() {
        // Diamonds are given before and after the death, so the death snapshot and Alice's live
        // inventory both hold items a click could move.
        run("join Alice op", "give Alice DIAMOND 5 9", "die Alice", "give Alice DIAMOND 5 9",
                "as Alice setwarp spawn", "as Alice warps");
        assertReadOnly("Warps", 4);
        run("close Alice", "as Alice lag history");
        assertReadOnly("TPS History", 4);
        run("close Alice", "as Alice restoreinv Alice");
        assertReadOnly("Snapshots", 4);
        // Slot 10 holds the first snapshot in the list, and clicking it opens its preview.
        run("click Alice 10");
        assertReadOnly("Preview", 9);
        // Slot 47 in the preview switches to the snapshot's ender chest view.
        run("click Alice 47");
        assertReadOnly("Enderchest", 0);
    }

    String tab(String line) {
        server.clearOutput();
        run("tab " + line);
        // The greedy (?s).* removes everything up to the last "[tab]" marker plus one optional
        // space, leaving only the comma-joined suggestions.
        return out().replaceFirst("(?s).*\\[tab\\] ?", "");
    }

    @Test
    void everyCommandCompletes() {
        run("join Zed", "quit Zed", "join Alice op", "join Bob", "as Alice setwarp spawn");
        // Each pair is the typed line, starting with the sender's name, and the exact suggestion
        // string; "" means no suggestions, as for Bob, who is not op. Zed joined and quit, so
        // offline names also appear for notes.
        String[][] cases = {
                {"Alice lag c", "chunks, clear"},
                {"Alice lag clear ", "items, mobs, all"},
                {"Alice lag player B", "Bob"},
                {"Bob lag ", ""},
                {"Alice maintenance ", "on, off, status, add, remove"},
                {"Alice maintenance add B", "Bob"},
                {"Alice maintenance on 1", "15m, 1h, 1h30m"},
                {"Alice maintenance on 1h -c 1", "10s, 1m"},
                {"Alice restart s", "schedule, status"},
                {"Alice restart schedule 1", "10m, 15m, 1h"},
                {"Alice rtp world_", "world_nether, world_the_end"},
                {"Alice warp S", "spawn"},
                {"Alice delwarp ", "spawn"},
                {"Alice editwarp sp", "spawn"},
                {"Alice editwarp spawn ", "icon, permission, order, rename"},
                {"Alice editwarp spawn icon diamond_s", "diamond_sword"},
                {"Alice editwarp spawn order ", "1"},
                {"Alice setwarp ", ""},
                {"Alice warps ", ""},
                {"Alice notes ", "Alice, Bob, Zed"},
                {"Alice staffstats ", "top, Alice, Bob"},
                {"Alice staffstats t", "top"},
                {"Alice note ", "add, remove"},
                {"Alice note add B", "Bob"},
                {"Alice note remove ", ""},
                {"Alice axentra ", "reload"},
                {"Bob axentra ", ""},
        };
        for (String[] c : cases) {
            assertEquals(c[1], tab(c[0]), c[0]);
        }
        // Each of these commands completes an online player name; "B" matches only Bob among
        // Alice, Bob and the offline Zed.
        for (String cmd : "back staffchat freeze unfreeze restoreinv mutechat slowchat".split(" ")) {
            assertEquals("Bob", tab("Alice " + cmd + " B"), cmd);
        }
    }
}

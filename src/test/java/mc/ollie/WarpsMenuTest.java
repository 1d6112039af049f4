/*
 * Opens the warps menu as players and checks its rendered slots and what clicks do. A plain click
 * teleports, and 28 warps fill a page, with Previous and Next arrows. Shift-click selects a warp
 * and a later click moves it there, a number key sets the icon from an inventory slot, and drop
 * starts a rename through chat. Warps that need a permission the viewer lacks are hidden.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class WarpsMenuTest extends ServerTest {
    /**
     * Clears output first so the result holds only this rendering of p's open menu, with lore
     * lines joined by ' | '.
     */
    String view(String p) {
        server.clearOutput();
        run("view " + p);
        return out();
    }

    @Test
    void clickAWarpAndConsoleList() throws Exception {
        edit("config.yml", "teleport-delay: 3", "teleport-delay: 0");
        run("axentra reload", "join Alice op", "move Alice 10 65 10", "as Alice setwarp spawn", "as Alice setwarp hub",
                "move Alice 30 65 30", "as Alice warps");
        assertTrue(view("Alice").contains("10 ENDER_PEARL x1 \"spawn\" [ | World: world | Location: 10, 65, 10"));
        // Clicking a warp closes the menu before teleporting, while the console's warps command
        // prints the names as text.
        run("click Alice 10", "warps");
        assertTrue(out().contains("[Alice closes] ✦ Warps ✦\n[Alice teleported] world 10 65 10"), out());
        assertTrue(out().contains("[Axentra] Warps:\nspawn, hub"), out());
    }

    @Test
    void pages() throws Exception {
        run("join Alice op");
        for (int i = 1; i <= 30; i++) run("as Alice setwarp w" + (i < 10 ? "0" : "") + i);
        run("as Alice warps");
        String v = view("Alice");
        // w28 fills slot 43, the last of 28 on a page, and page 1 has no Previous button at 48.
        assertTrue(v.contains("43 ENDER_PEARL x1 \"w28\""));
        assertTrue(v.contains("49 BOOK x1 \"Page 1/2\" [Showing 30 warps]"));
        assertTrue(v.contains("50 ARROW x1 \"Next ▶\" [Go to page 2]"));
        assertFalse(v.contains(" 48 "));
        run("click Alice 50");
        v = view("Alice");
        assertTrue(v.contains("10 ENDER_PEARL x1 \"w29\""));
        assertTrue(v.contains("11 ENDER_PEARL x1 \"w30\" [ | World: world | Location: 1, 65, 1 | Position: #30"));
        assertTrue(v.contains("48 ARROW x1 \"◀ Previous\" [Go to page 1]"));
        assertFalse(v.contains(" 12 ") || v.contains(" 50 "));
        // Empty slot 12 does nothing, 48 returns to page 1, shift-click selects w01, and 50 goes
        // back to page 2. Clicking w30 there moves w01 to position 30, so the selection survives
        // the page change and w30 slides to slot 10.
        run("click Alice 12", "click Alice 48", "click Alice 10 SHIFT_LEFT", "click Alice 50", "click Alice 11", "tick 1");
        v = view("Alice");
        assertTrue(v.contains("\"Page 2/2\"") && v.contains("10 ENDER_PEARL x1 \"w30\"")
                && v.contains("11 ENDER_PEARL x1 \"w01\" [ | World: world | Location: 1, 65, 1 | Position: #30"), v);
    }

    @Test
    void editorMovesSetsIconAndRenames() throws Exception {
        run("join Alice op", "as Alice setwarp a", "as Alice setwarp b", "as Alice setwarp c",
                "give Alice DIAMOND 1 2", "as Alice warps", "click Alice 10 SHIFT_LEFT");
        assertTrue(view("Alice").contains("10 ENDER_PEARL x1 \"a\" [ | World: world | Location: 1, 65, 1 | Position: #1 |  | ✔ Selected"));
        // Moving a to position 3 leaves b, c, a, so slot 10 now holds b. NUMBER_KEY 2 takes the
        // diamond given to Alice, while key 5 meets an empty slot, which the reply calls slot 6.
        run("click Alice 12", "tick 1", "click Alice 10 NUMBER_KEY 2", "tick 1", "click Alice 11 NUMBER_KEY 5");
        assertTrue(said("Alice").endsWith("""
                [Axentra] Warp a moved to position 3.
                [Axentra] Icon of b set to DIAMOND.
                [Axentra] slot 6 is not a valid icon."""), said("Alice"));
        String v = view("Alice");
        assertTrue(v.contains("10 DIAMOND x1 \"b\"") && v.contains("11 ENDER_PEARL x1 \"c\"")
                && v.contains("12 ENDER_PEARL x1 \"a\""), v);
        // Dropping a warp asks for its new name in chat; once the rename ends, 'hello' goes
        // through as ordinary chat.
        run("click Alice 11 DROP", "chat Alice hub", "tick 1", "click Alice 11 DROP", "chat Alice cancel", "tick 1", "chat Alice hello");
        assertEquals("""
                [Axentra] Type the new name for c in chat, or 'cancel'.
                [Axentra] Warp c renamed to hub.
                [Axentra] Type the new name for hub in chat, or 'cancel'.
                [Axentra] Rename cancelled.
                <Alice> hello""", said("Alice"));
        assertTrue(view("Alice").contains("11 ENDER_PEARL x1 \"hub\""));
        assertEquals("b,hub,a", query("SELECT group_concat(name) FROM (SELECT name FROM warps ORDER BY sort_order)"));
    }

    @Test
    void warpPermissionsHideWarps() throws Exception {
        run("join Alice op", "as Alice setwarp open", "as Alice setwarp vip", "as Alice editwarp vip permission vip.use",
                "join Bob", "perm Bob Axentra.warps", "perm Bob Axentra.warp", "as Bob warps");
        String v = view("Bob");
        assertTrue(v.contains("10 ENDER_PEARL x1 \"open\" [ | World: world | Location: 1, 65, 1 |  | ▶ Click to teleport]"), v);
        assertTrue(v.contains("Total warps: 1 |  | Click a warp to teleport]"));
        assertFalse(v.contains("\"vip\""));
        // Shift-click and drop change nothing for Bob, who is not an op, so his menu renders
        // exactly as before.
        run("click Bob 10 SHIFT_LEFT", "click Bob 10 DROP");
        assertEquals(v, view("Bob"));
        run("as Alice warps");
        assertTrue(view("Alice").contains("11 ENDER_PEARL x1 \"vip\" [ | World: world | Location: 1, 65, 1 | Position: #2 | Permission: vip.use"));
        run("perm Bob vip.use", "as Bob warps");
        assertTrue(view("Bob").contains("11 ENDER_PEARL x1 \"vip\""));
        // Carl may open the menu but sees no warp once open needs staff, so he is told there are
        // none; Dan, without Axentra.warps, is refused.
        run("as Alice editwarp open permission staff", "join Carl", "perm Carl Axentra.warps", "as Carl warps", "join Dan",
                "as Dan warps");
        assertEquals("[Axentra] There are no warps.", said("Carl"));
        assertEquals("[Axentra] You don't have permission to do that.", said("Dan"));
    }
}

/*
 * Tests inventory snapshots and restores. A death records a player's inventory, armour and ender
 * chest. Staff open a paged snapshot list, preview an entry, switch to its ender chest view, then
 * restore it to the owner or copy it to themselves. Restores for offline players go into
 * pending_restores and are applied when the player joins.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RestoreInvTest extends ServerTest {
    /**
     * The helmet goes in slot 39, the armour range. The ender chest is filled through the server
     * API before the death.
     */
    void deathOfBob() {
        run("join Alice op", "join Bob", "give Bob DIAMOND 5", "give Bob DIAMOND_HELMET 1 39");
        // The ender chest is set directly because no console line gives items to it.
        server.player("Bob").getEnderChest().setItem(3, new ItemStack(Material.BREAD, 2));
        run("die Bob Bob fell from a high place");
        // Clearing the ender chest after the death means any bread seen there later must come from
        // a restore.
        server.player("Bob").getEnderChest().clear();
    }

    String view() {
        server.clearOutput();
        run("view Alice");
        return out();
    }

    @Test
    void restoreInventoryFromDeathSnapshot() throws Exception {
        deathOfBob();
        run("as Alice restoreinv Bob");
        String v = view();
        // The list menu has 54 slots, and the first snapshot sits at slot 10.
        assertTrue(v.contains("Snapshots ✦ Bob (54 slots)"), v);
        // The item lore carries the death message given to "die".
        assertTrue(v.contains("10 SKELETON_SKULL x1 \"DEATH #1\""), v);
        assertTrue(v.contains("Death: Bob fell from a high place"), v);
        run("click Alice 10");
        v = view();
        assertTrue(v.contains("Preview ✦ #1"), v);
        assertTrue(v.contains("0 DIAMOND x5"), v);
        assertTrue(v.contains("39 DIAMOND_HELMET x1"), v);
        // Slot 46 in the preview restores the snapshot to its owner.
        run("click Alice 46", "inv Bob");
        assertTrue(said("Alice").contains("Restored inventory of Bob from snapshot #1"), said("Alice"));
        assertTrue(out().contains("[Bob inv] inventory 0 DIAMOND x5"), out());
        // Inventory slot 39 is reported as armour slot 3 (39 − 36).
        assertTrue(out().contains("[Bob inv] armour 3 DIAMOND_HELMET x1"), out());
        // The restore records a second snapshot, id 2, with reason MANUAL.
        assertEquals("MANUAL", query("SELECT reason FROM snapshots WHERE id = 2"));
    }

    @Test
    void offlineRestoresQueuedUntilJoin() throws Exception {
        deathOfBob();
        // Bob holds 9 bread when he quits. Bobby, whose name starts with Bob's, gets iron to show
        // that restores for Bob never reach him.
        run("give Bob BREAD 9", "quit Bob", "join Bobby", "give Bobby IRON_INGOT 3");
        run("as Alice restoreinv Bob", "click Alice 10", "click Alice 47");
        String v = view();
        assertTrue(v.contains("Enderchest ✦ #1"), v);
        // Ender chest slot 3 is shown at menu slot 12, an offset of 9.
        assertTrue(v.contains("12 BREAD x2"), v);
        run("click Alice 46");
        assertTrue(said("Alice").contains("Bob is offline. Enderchest restore queued for next login."), said("Alice"));
        run("as Alice restoreinv Bob", "click Alice 10", "click Alice 46");
        assertTrue(said("Alice").contains("Bob is offline. Restore queued for next login."), said("Alice"));
        // Two rows are queued: one ender chest restore and one inventory restore.
        assertEquals("2", query("SELECT COUNT(*) FROM pending_restores"));
        run("inv Bobby");
        assertTrue(out().contains("[Bobby inv] inventory 0 IRON_INGOT x3"), out());
        server.clearOutput();
        // On join, both queued restores are applied and their rows removed.
        run("join Bob", "inv Bob");
        assertTrue(out().contains("[Bob inv] inventory 0 DIAMOND x5"), out());
        assertTrue(out().contains("[Bob inv] enderchest 3 BREAD x2"), out());
        assertEquals("0", query("SELECT COUNT(*) FROM pending_restores"));
        run("as Alice restoreinv Bob", "click Alice 10");
        // The join snapshot is newest and so sits at slot 10; it holds the 9 bread Bob had at
        // quit.
        assertTrue(view().contains("0 BREAD x9"), "the MANUAL snapshot taken at join holds the bread");
    }

    @Test
    void copyToSelf() {
        deathOfBob();
        // Slot 48 copies the previewed items into Alice's own inventory.
        run("as Alice restoreinv Bob", "click Alice 10", "click Alice 48", "inv Alice");
        assertTrue(said("Alice").contains("Copied items from snapshot #1 to your inventory."), said("Alice"));
        assertTrue(out().contains("[Alice inv] inventory 0 DIAMOND x5"), out());
        // The ender chest bread lands in slot 1 because the diamonds copied before already fill
        // slot 0.
        run("as Alice restoreinv Bob", "click Alice 10", "click Alice 47", "click Alice 48", "inv Alice");
        assertTrue(said("Alice").contains("Copied enderchest items from snapshot #1"), said("Alice"));
        assertTrue(out().contains("[Alice inv] inventory 1 BREAD x2"), out());
    }

    @Test
    void menuButtons() {
        run("join Alice op", "join Bob");
        // 29 deaths fill two pages. Newest come first, so page 2 opens with DEATH #1, which means
        // page 1 holds 28 entries, #29 down to #2.
        for (int i = 0; i < 29; i++) run("die Bob");
        run("as Alice restoreinv Bob");
        String v = view();
        // Page 1 has no previous-page arrow at 48.
        assertTrue(v.contains("49 BOOK x1 \"Page 1/2\""), v);
        assertFalse(v.contains("48 ARROW"), v);
        // Slot 50 goes to the next page, and the last page has no arrow there.
        run("click Alice 50");
        v = view();
        assertTrue(v.contains("49 BOOK x1 \"Page 2/2\""), v);
        assertTrue(v.contains("10 SKELETON_SKULL x1 \"DEATH #1\""), v);
        assertFalse(v.contains("50 ARROW"), v);
        // On page 2 only slot 10 holds a snapshot, so clicking 11 does nothing; 48 then goes back
        // to page 1.
        run("click Alice 11", "click Alice 48");
        v = view();
        assertTrue(v.contains("Page 1/2"), v);
        assertTrue(v.contains("10 SKELETON_SKULL x1 \"DEATH #29\""), v);
        // Slot 53 steps back one level: from the ender chest view to the preview.
        run("click Alice 10", "click Alice 47", "click Alice 53");
        assertTrue(view().contains("Preview ✦ #29"));
        // Pressing 53 again goes from the preview back to the list, and once more closes the menu.
        run("click Alice 53");
        assertTrue(view().contains("Page 1/2"));
        run("click Alice 53");
        assertTrue(out().contains("[Alice closes]"), out());
    }
}

/*
 * Checks that chunk activity is recorded and that per-chunk entity limits are kept, by running
 * commands on a test server and reading back its output and database. Limits are edited in
 * health.yml and take effect after "axentra reload".
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ActivityAndLimitsTest extends ServerTest {

    /**
     * Counts only the lines printed by this one entities listing, starting from the output size
     * taken before it runs. The space after the type stops a type from also counting longer names
     * that start with it.
     */
    long count(String type) {
        int from = server.output().size();
        run("entities");
        return server.output().subList(from, server.output().size()).stream()
                .filter(l -> l.startsWith("[entity] " + type + " ")).count();
    }

    @Test
    void chunkActivityIsFlushedToTheDatabase() throws Exception {
        run("join Alice", "place Alice HOPPER 3 65 3", "place Alice HOPPER 4 65 4", "place Alice DIRT 5 65 5",
                "put Alice ARMOR_STAND 2 65 2", "spawn COW -14 65 0 BREEDING", "spawn PIG 100 65 100 SPAWNER_EGG",
                "spawn SHEEP 9 65 9", "tick 1000");
        // Nothing is written after 1000 ticks. The next 200 ticks bring the total to 1200, and by
        // then the rows are there.
        assertEquals("0", query("SELECT count(*) FROM chunk_activity"));
        run("tick 200");
        // The DIRT placement and the pig and sheep spawns leave no row. The cow at block x -14 is
        // recorded in chunk_x -1, since -14 >> 4 is -1. The TIME count may be 2 or 3.
        assertTrue(query(
                "SELECT group_concat(r, ',') FROM (SELECT action_type || ' ' || ifnull(detail, 'null') || ' ' || count"
                        + " || ' ' || chunk_x || ' ' || chunk_z AS r FROM chunk_activity"
                        + " WHERE player_name = 'Alice' ORDER BY action_type, detail)")
                .matches("PLACE HOPPER 2 0 0,SPAWN ARMOR_STAND 1 0 0,SPAWN COW 1 -1 0,TIME null [23] 0 0"));
    }

    @Test
    void spawnsAndPlacementsOverTheChunkLimitAreRefused() throws Exception {
        edit("health.yml", "    COW: 30", "    COW: 2");
        edit("health.yml", "    ARMOR_STAND: 20", "    ARMOR_STAND: 1");
        run("axentra reload", "join Alice", "spawn COW 1 65 1", "spawn COW 2 65 2", "spawn COW 3 65 3");
        assertEquals(2, count("COW"));
        run("put Alice ARMOR_STAND 2 65 2", "put Alice ARMOR_STAND 3 65 3");
        assertEquals(1, count("ARMOR_STAND"));
        assertTrue(said("Alice").contains("[Axentra] This chunk already has 1/1 ARMOR_STAND."));
        run("perm Alice Axentra.entitylimit.bypass", "put Alice ARMOR_STAND 3 65 3");
        assertEquals(2, count("ARMOR_STAND"));
    }

    @Test
    void limitRules() throws Exception {
        edit("health.yml", "    ANIMALS: 50", "    ANIMALS: 3");
        edit("health.yml", "    VILLAGER: 30", "    VILLAGER: 1");
        // Pig, sheep and chicken fill chunk 0's ANIMALS limit of 3, so only one of the two cows
        // stays. The chicken at block 20 lies in chunk 1, and the zombie is no animal.
        run("axentra reload", "spawn PIG 1 65 1", "spawn SHEEP 2 65 2", "spawn CHICKEN 3 65 3",
                "spawn VILLAGER 3 65 3", "spawn VILLAGER 4 65 4", "spawn CHICKEN 20 65 20", "spawn ZOMBIE 5 65 5",
                "spawn COW 6 65 6", "spawn COW 7 65 7 CUSTOM");
        assertEquals(1, count("VILLAGER"));
        assertEquals(2, count("CHICKEN"));
        assertEquals(1, count("ZOMBIE"));
        assertEquals(1, count("COW"));
        run("spawn PIG 8 65 8 BREEDING", "join Bob", "perm Bob Axentra.entitylimit.bypass", "spawn PIG 9 65 9");
        assertEquals(2, count("PIG"));
        // Once Bob stands at block 40, in chunk 2, spawns in chunk 0 are refused again.
        run("move Bob 40 65 40", "spawn PIG 10 65 10", "spawn COW 11 65 11 SPAWNER_EGG");
        assertEquals(2, count("PIG"));
        assertEquals(1, count("COW"));
    }
}

/*
 * Tests /lag: the overview with its health score, the chunk, entity, player and history views,
 * clearing, teleporting, and the permission and usage messages. Weights, limits and bands come
 * from health.yml and change after "axentra reload".
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

class LagCommandTest extends ServerTest {
    /**
     * Fills chunk 0, 0 of world with three placed blocks, a zombie and three item entities, one of
     * them named. Alice places the blocks, so the chunk is shown as hers.
     */
    private void busyChunk() {
        run("join Alice op", "place Alice HOPPER 1 65 1", "place Alice CHEST 2 65 1", "place Alice BARREL 3 65 1",
            "spawn ZOMBIE 4 65 4", "item DIRT 1 65 1 3", "item DIAMOND 1 65 1", "item STONE 2 65 2 1 world Named");
    }

    @Test
    void overviewShowsServerFiguresAndButtons() {
        run("join Alice op", "spawn COW 3 65 3", "lag", "as Alice lag");
        assertTrue(out().contains("(1m/5m/15m)"), out());
        assertTrue(out().contains("MSPT: "));
        assertTrue(out().contains("Players: 1/20"));
        assertTrue(out().contains("world: 2 entities, 9 chunks"));
        assertTrue(out().contains("world_nether: 0 entities, 9 chunks"));
        assertTrue(out().contains("Health: 100/100 (Excellent)"));
        assertTrue(said("Alice").contains("[Chunks]{/lag chunks} [Entities]{/lag entities} [History]{/lag history}"));
        // Both the console and Alice ran lag, yet the button markup appears only once, so only the
        // player copy carries it.
        assertEquals(1, out().split("\\{/lag chunks}", -1).length - 1);
    }

    @Test
    void healthScoreWeightsAndBands() throws Exception {
        // Puts the whole weight on the reports-and-staff part, so the score is that part alone.
        edit("health.yml", "tps: 40\n    mspt: 20\n    memory: 15\n    entities-per-chunk: 15\n    reports-and-staff: 10",
            "tps: 0\n    mspt: 0\n    memory: 0\n    entities-per-chunk: 0\n    reports-and-staff: 100");
        run("axentra reload", "lag");
        // With no staff and no reports that part gives 50, and one open report lowers it to 40.
        // With Alice online as op it reads 90, which is 100 - 10.
        assertTrue(out().contains("Health: 50/100 (Fair)"), out());
        sql("INSERT INTO reports (status) VALUES ('OPEN')");
        run("lag");
        assertTrue(out().contains("Health: 40/100 (Poor)"));
        run("join Alice op", "lag");
        assertTrue(out().contains("Health: 90/100 (Excellent)"));
        // The lowercase 'open' counts and CLOSED doesn't, so three reports give 100 - 30 = 70.
        sql("INSERT INTO reports (status) VALUES ('OPEN'), ('open'), ('CLOSED')");
        run("lag");
        assertTrue(out().contains("Health: 70/100 (Good)"));
        // A weight of 50 halves the part: 70 × 0.5 = 35, in the Poor band like 40.
        edit("health.yml", "reports-and-staff: 100", "reports-and-staff: 50");
        run("axentra reload", "lag");
        assertTrue(out().contains("Health: 35/100 (Poor)"));
    }

    @Test
    void chunksListsHeaviestWithTeleportButton() {
        run("lag chunks");
        assertTrue(out().contains("No busy chunks. All 27 loaded chunks score below 10."), out());
        busyChunk();
        run("as Alice lag chunks");
        // Chunk 0 is shown by its centre block, (8, 8), which the TP button reuses.
        assertTrue(said("Alice").contains("#1 world (8, 8) Score: 10 [E:4 T:2] by Alice [TP]{/lag tp world 8 8}"), said("Alice"));
        assertTrue(said("Alice").contains("Scanned 27 loaded chunks, 26 score below 10"));
    }

    @Test
    void chunkScorerWeights() throws Exception {
        busyChunk();
        // With each entity weighing 2, four entities give 8 of the score of 14, and the hopper now
        // weighs 0.
        edit("health.yml", "entity: 1\n    other-tile-entity: 0", "entity: 2\n    other-tile-entity: 3");
        edit("health.yml", "HOPPER: 5", "HOPPER: 0");
        run("place Alice FURNACE 3 65 3", "place Alice SPAWNER 17 65 1", "axentra reload", "lag chunks");
        assertTrue(out().contains("#1 world (8, 8) Score: 14 [E:4 T:3] by Alice"), out());
        // The spawner at block 17 lies in chunk 1, shown as (24, 8), and scores 10 on its own.
        assertTrue(out().contains("#2 world (24, 8) Score: 10 [E:0 T:1]"));
    }

    @Test
    void entitiesBreakdown() {
        busyChunk();
        run("spawn COW 40 65 40", "lag entities");
        // Three items out of five entities make 60%. The busiest chunk holds 4: the items and the
        // zombie of chunk 0, while the cow at block 40 lies in chunk 2.
        assertTrue(out().contains("■■■■■■■■■■ Item 3 (60%)"), out());
        assertTrue(out().contains("Zombie 1 (20%)"));
        assertTrue(out().contains("Hostile: 1  Animals: 1  Items: 3"));
        assertTrue(out().contains("Total: 5 entities (players not counted)"));
        assertTrue(out().contains("Status: ✔ Normal"));
        assertTrue(out().contains("Busiest chunk: 4 (world 8, 8)"));
        assertTrue(out().contains("Per player: 5 entities"));
    }

    @Test
    void entityStatusBands() throws Exception {
        busyChunk();
        // Lowering warning-score to 4 gives Elevated; lowering avg-entities-critical to 0.1 gives
        // High.
        edit("health.yml", "warning-score: 100", "warning-score: 4");
        run("axentra reload", "lag entities");
        assertTrue(out().contains("Status: ⚠ Elevated"), out());
        edit("health.yml", "avg-entities-critical: 20.0", "avg-entities-critical: 0.1");
        run("axentra reload", "lag entities");
        assertTrue(out().contains("Status: ⚠ High"));
    }

    @Test
    void clearKeepsNamedAndWhitelisted() {
        busyChunk();
        run("spawn SKELETON 5 65 5 NATURAL world Guard", "spawn COW 6 65 6", "lag clear all");
        // Of the three items only one is removed. The zombie goes, but the named skeleton and the
        // cow stay.
        assertTrue(out().contains("Removed 1 ground items and 1 monsters."), out());
        server.clearOutput();
        run("entities world");
        assertTrue(out().contains("ITEM world 1"));
        assertTrue(out().contains("SKELETON"));
        assertTrue(out().contains("COW"));
        assertFalse(out().contains("ZOMBIE"));
        // A bare "lag clear" clears items only, so the new zombie is left for "lag clear mobs".
        run("spawn ZOMBIE 1 65 1", "lag clear", "lag clear mobs");
        assertTrue(out().contains("Removed 0 ground items."));
        assertTrue(out().contains("Removed 1 monsters."));
    }

    @Test
    void tpGoesAboveHighestBlock() {
        // The target is the block centre above the highest block: stone at y 70 gives y 71 at x
        // 100.5. In the nether, x -5 becomes -4.5 at y 128.
        run("join Alice op", "place Alice STONE 100 70 100", "as Alice lag tp world 100 100", "as Alice lag tp world_nether -5 7");
        assertTrue(out().contains("[Alice teleported] world 100.5 71 100.5"), out());
        assertTrue(said("Alice").contains("Teleported to 100, 71, 100 in world"));
        assertTrue(out().contains("[Alice teleported] world_nether -4.5 128 7.5"));
    }

    @Test
    void playerShowsWeekOfActivityAfterLeaving() throws Exception {
        run("join Alice", "place Alice HOPPER 1 65 1", "place Alice HOPPER 2 65 1", "place Alice CHEST 3 65 1", "quit Alice");
        server.tick(1200);
        // Moves the chest placement eight days back, outside the week the player view shows. The
        // 1200 ticks before it let the activity reach the table.
        sql("UPDATE chunk_activity SET time = time - 8 * 86400000 WHERE detail = 'CHEST'");
        // The lowercase name still finds Alice's record, and the two hoppers give a score of 2.
        run("lag player alice");
        assertTrue(out().contains("Lag Activity: alice"), out());
        assertTrue(out().contains("PLACE:HOPPER: 2"));
        assertFalse(out().contains("CHEST"));
        assertTrue(out().contains("Total activity score: 2"));
    }

    @Test
    void harmlessMistakes() throws Exception {
        run("join Bob", "as Bob lag", "perm Bob Axentra.lag", "as Bob lag clear", "as Bob lag nonsense");
        // There are two denials: the plain lag before the permission, and lag clear, which needs
        // more than Axentra.lag. The unknown subcommand shows the overview instead.
        assertEquals(2, said("Bob").split("You don't have permission", -1).length - 1, said("Bob"));
        assertTrue(said("Bob").contains("Server Performance Overview"));
        run("lag clear junk", "lag player", "lag player Nobody", "lag tp world 1 1",
            "join Alice op", "as Alice lag tp mars 1 1", "as Alice lag tp world x 1", "lag history zz", "lag history 500");
        assertTrue(out().contains("Usage: /lag clear [items|mobs|all]"));
        assertTrue(out().contains("Usage: /lag player <name>"));
        assertTrue(out().contains("That player was not found."));
        assertTrue(out().contains("Only players can do that."));
        assertTrue(said("Alice").contains("World not found."));
        assertTrue(said("Alice").contains("Invalid coordinates."));
        assertTrue(out().contains("TPS History (last 1h)"));
        // An unreadable hour count gives 1h, and 500 is cut to 72h.
        assertTrue(out().contains("TPS History (last 72h)"));
        edit("config.yml", "health: true", "health: false");
        server.stop();
        server = StandinServer.start(dir);
        run("lag");
        assertTrue(out().contains("The server health module is disabled."), out());
    }
}

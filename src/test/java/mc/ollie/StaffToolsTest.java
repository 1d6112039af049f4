/*
 * Tests the staff commands for player notes, staff statistics, and permission and usage replies.
 * The test writes rows straight into the SQLite tables cases, reports and duty_sessions with sql,
 * then checks the command output. Players are matched by the UUID that uuid computes from their
 * name.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StaffToolsTest extends ServerTest {
    /**
     * Builds the name-based UUID of "OfflinePlayer:" + name, the scheme Bukkit uses for
     * offline-mode players, so it matches the stored player_uuid.
     */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void notesAddListRemove() throws Exception {
        // A first note in an empty table gets id 1.
        run("join Alice op", "join Bob", "as Alice note add Bob broke the rules");
        assertTrue(said("Alice").contains("Note #1 added to Bob."), said("Alice"));
        assertEquals(uuid("Bob"), query("SELECT player_uuid FROM notes WHERE id = 1"));
        // Lowercase "bob" still finds the notes; the header echoes the name as typed.
        run("as Alice notes bob");
        assertTrue(said("Alice").contains("Notes for bob (1)"), said("Alice"));
        assertTrue(said("Alice").contains("#1 broke the rules - Alice "), said("Alice"));
        // "[X]{/note remove 1}" is the captured form of a clickable text that runs the command.
        assertTrue(said("Alice").contains("[X]{/note remove 1}"), said("Alice"));
        run("as Alice note remove 1");
        assertTrue(said("Alice").contains("Note #1 removed."), said("Alice"));
        assertEquals("0", query("SELECT COUNT(*) FROM notes"));
        run("notes Bob");
        assertTrue(out().contains("Bob has no notes."), out());
    }

    @Test
    void staffstatsFromDatabaseRows() throws Exception {
        run("join Alice op", "join Bob");
        long now = System.currentTimeMillis();
        // Six cases by Alice: 2 BAN, 1 TEMPBAN, 1 KICK, 1 MUTE and 1 WARN. staff_name is lowercase
        // "alice", but staff_uuid is her real UUID.
        for (String type : new String[] {"BAN", "BAN", "TEMPBAN", "KICK", "MUTE", "WARN"}) {
            sql("INSERT INTO cases (type, staff_name, staff_uuid, target, created_at) VALUES ('" + type
                    + "', 'alice', '" + uuid("Alice") + "', 'X', " + now + ")");
        }
        // Bob's case has a name and no staff_uuid.
        sql("INSERT INTO cases (type, staff_name, target, created_at) VALUES ('KICK', 'Bob', 'X', " + now + ")");
        // Reports count by closed_by name; the open report with NULL counts for no one.
        sql("INSERT INTO reports (status, closed_by) VALUES ('CLOSED', 'Alice'), ('OPEN', NULL)");
        // One session 20 days ago lasting 1 h, and one still open since 30 minutes ago.
        sql("INSERT INTO duty_sessions (staff_uuid, start_time, end_time) VALUES ('" + uuid("Alice") + "', "
                + (now - 20 * 86400000L) + ", " + (now - 20 * 86400000L + 3600000) + "), ('" + uuid("Alice")
                + "', " + (now - 1800000) + ", NULL)");
        run("as Alice staffstats");
        String s = said("Alice");
        assertTrue(s.contains("Staff Stats: Alice"), s);
        // The total of 6 includes the tempban, which Bans shows separately as "+1 temp".
        assertTrue(s.contains("Total Cases:     6"), s);
        assertTrue(s.contains("Bans:            2 (+1 temp)"), s);
        assertTrue(s.contains("Kicks:           1"), s);
        assertTrue(s.contains("Mutes:           1"), s);
        assertTrue(s.contains("Warns:           1"), s);
        assertTrue(s.contains("Reports Closed:  1"), s);
        assertTrue(s.contains("Duty Time (Week):   30m"), s);
        // Week counts only the open session, 30m. Total adds the old hour, 1h 30m, and measures
        // the open session up to now.
        assertTrue(s.contains("Duty Time (Total):  1h 30m"), s);
        run("staffstats top");
        // Top ranks by case count and shows staff_name as stored.
        assertTrue(out().contains("#1 alice - 6 cases"), out());
        assertTrue(out().contains("#2 Bob - 1 cases"), out());
        // Bobby, whose name starts with Bob's, gets 5 h (18,000,000 ms) of duty.
        run("quit Bob", "join Bobby");
        // Bob still shows 0m, so Bobby's sessions are not counted under a name prefix.
        sql("INSERT INTO duty_sessions (staff_uuid, start_time, end_time) VALUES ('" + uuid("Bobby") + "', 0, 18000000)");
        server.clearOutput();
        run("staffstats Bob");
        assertTrue(out().contains("Duty Time (Total):  0m"), out());
        // An unknown name still gets a stats page, with zero time.
        run("staffstats Nobody");
        assertTrue(out().contains("Staff Stats: Nobody"), out());
        assertTrue(out().contains("Duty Time (Total):  0m"), out());
    }

    @Test
    void staffCommandsAnswerMistakes() {
        run("join Bob");
        // Each command is refused to Bob with exactly this one line.
        for (String c : new String[] {"notes Bob", "note add Bob x", "staffstats", "staffchat hi", "freeze Bob",
                "unfreeze Bob", "restoreinv Bob", "mutechat", "slowchat 5"}) {
            server.clearOutput();
            run("as Bob " + c);
            assertEquals("[Axentra] You don't have permission to do that.", said("Bob"), c);
        }
        // Wrong console input and the reply expected for each; restoreinv needs a player sender
        // because it opens a menu.
        String[][] cases = {
                {"notes", "Usage: /notes <player>"},
                {"note", "Usage: /note <add <player> <text>|remove <id>>"},
                {"note add Bob", "Usage: /note <add <player> <text>|remove <id>>"},
                {"note remove x", "Usage: /note <add <player> <text>|remove <id>>"},
                {"note remove 42", "Note #42 was not found."},
                {"staffstats", "Usage: /staffstats [player|top]"},
                {"staffchat", "Usage: /staffchat <message>"},
                {"slowchat", "Usage: /slowchat <seconds>"},
                {"slowchat x", "Usage: /slowchat <seconds>"},
                {"restoreinv Bob", "Only players can do that."}};
        for (String[] c : cases) {
            server.clearOutput();
            run(c[0]);
            assertTrue(out().contains(c[1]), c[0] + ": " + out());
        }
        run("join Alice op");
        server.clearOutput();
        // With no name Alice gets the usage line; a player without snapshots gets the empty
        // message.
        run("as Alice restoreinv", "as Alice restoreinv Nobody");
        assertTrue(said("Alice").contains("Usage: /restoreinv <player>"), said("Alice"));
        assertTrue(said("Alice").contains("Nobody has no inventory snapshots."), said("Alice"));
    }
}

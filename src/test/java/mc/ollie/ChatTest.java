/*
 * Exercises the chat checks: mutes read from the mutes table, commands blocked while muted, staff
 * chat, chat-wide mute, slow chat, and the order in which these apply to one message.
 */
package mc.ollie;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChatTest extends ServerTest {
    /**
     * Inserts an active mute. expiresAt goes into the SQL as written, so callers pass NULL, "0" or
     * a millisecond timestamp.
     */
    void mute(String name, String expiresAt) throws Exception {
        sql("INSERT INTO mutes (target_uuid, active, expires_at) VALUES ('" + StaffToolsTest.uuid(name) + "', 1, "
                + expiresAt + ")");
    }

    @Test
    void mutedPlayerCantChatNorRunBlockedCommands() throws Exception {
        run("join Bob", "join Carol");
        mute("Bob", "NULL");
        // Carol's mute ended a second ago, so she can chat and message freely, while Bob's NULL
        // expiry keeps him muted.
        mute("Carol", String.valueOf(System.currentTimeMillis() - 1000));
        // The uppercase MSG is still refused, so the blocked-command check ignores case.
        run("chat Bob hello", "as Bob MSG Carol hi", "chat Carol hey", "as Carol msg Bob hi");
        assertTrue(said("Bob").contains("You are muted."), said("Bob"));
        assertTrue(said("Bob").contains("You can't use that command while muted."), said("Bob"));
        assertFalse(out().contains("<Bob> hello"), out());
        assertTrue(out().contains("[chat] <Carol> hey"), out());
        assertFalse(said("Carol").contains("muted"), said("Carol"));
    }

    @Test
    void staffChatToggleAndMessage() {
        run("join Alice op", "join Bob", "as Alice staffchat", "chat Alice secret plan");
        assertTrue(said("Alice").contains("Staff chat on."), said("Alice"));
        assertTrue(said("Alice").contains("[Staff] Alice: secret plan"), said("Alice"));
        assertFalse(out().contains("<Alice> secret plan"), out());
        // The leading newline matches only a line that begins with the staff format, which is the
        // console copy. Player copies carry the player's name in front.
        assertTrue(out().contains("\n[Staff] Alice: secret plan"), out());
        assertFalse(said("Bob").contains("secret"), said("Bob"));
        run("as Alice staffchat", "chat Alice public", "staffchat from the console");
        assertTrue(said("Alice").contains("Staff chat off."), said("Alice"));
        assertTrue(said("Bob").contains("<Alice> public"), said("Bob"));
        assertTrue(said("Alice").contains("[Staff] CONSOLE: from the console"), said("Alice"));
        assertFalse(said("Bob").contains("console"), said("Bob"));
    }

    @Test
    void muteChatAndSlowChat() {
        run("join Alice op", "join Bob", "as Alice mutechat", "chat Bob one", "chat Alice staff talk");
        assertTrue(said("Bob").contains("[Axentra] Chat was muted by Alice."), said("Bob"));
        assertTrue(said("Bob").contains("Chat is muted."), said("Bob"));
        assertTrue(said("Bob").contains("<Alice> staff talk"), said("Bob"));
        run("mutechat", "chat Bob two");
        assertTrue(said("Bob").contains("Chat was unmuted by CONSOLE."), said("Bob"));
        assertTrue(out().contains("[chat] <Bob> two"), out());
        run("as Alice slowchat 30", "chat Bob three", "chat Bob four", "chat Alice a", "chat Alice b");
        assertTrue(said("Bob").contains("Slow chat on: one message every 30 seconds."), said("Bob"));
        assertTrue(said("Bob").contains("Slow chat is on, wait 30 seconds."), said("Bob"));
        assertTrue(out().contains("<Bob> three"), out());
        assertFalse(out().contains("<Bob> four"), out());
        assertTrue(out().contains("<Alice> b"), out());
        run("slowchat 0", "chat Bob five");
        assertTrue(said("Bob").contains("Slow chat off."), said("Bob"));
        assertTrue(out().contains("[chat] <Bob> five"), out());
    }

    @Test
    void checksRunInOrder() throws Exception {
        run("join Bob", "join Carol", "perm Bob Axentra.staffchat", "perm Carol Axentra.staffchat",
                "as Bob staffchat", "as Carol staffchat", "mutechat", "slowchat 30");
        // An expiry of 0 still mutes, unlike the past timestamp in the first test.
        mute("Carol", "0");
        server.clearOutput();
        // Carol is both muted and in staff chat, so the mute is checked first and her line goes
        // nowhere. Bob's staff line passes even though chat is muted and slow.
        run("chat Carol c1", "chat Bob b1");
        assertTrue(said("Carol").startsWith("[Axentra] You are muted."), said("Carol"));
        assertFalse(out().contains("Carol: c1"), out());
        assertTrue(said("Bob").contains("[Staff] Bob: b1"), said("Bob"));
        run("as Bob staffchat");
        server.clearOutput();
        run("chat Bob b2");
        // With staff chat off, only the chat-mute refusal is shown, with no slow-chat message
        // beside it.
        assertEquals("[Axentra] Chat is muted.", said("Bob"));
        // b3 passes under 30-second slow chat, so neither the staff line b1 nor the refused b2
        // started Bob's wait.
        run("mutechat", "chat Bob b3");
        assertTrue(out().contains("[chat] <Bob> b3"), out());
    }
}

/*
 * Tests how the plug-in creates, merges and reloads its YAML files at start-up and on reload.
 * beforeStart writes user-edited messages.yml, config.yml and health.yml before the server starts.
 * The tests then check that missing files are copied from the bundled resources and that missing
 * keys are added in template order. They also check that user values, comments and unknown keys
 * stay, that a complete file is left byte for byte, and that reload rereads values.
 */
package mc.ollie;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {
    /**
     * A complete health.yml with a leading comment, a CRLF ending and one changed value. It should
     * never be rewritten.
     */
    static final String HEALTH = "# my own note\r\n" + bundled("health.yml").replace("19.0", "18.5");

    /**
     * Reads a bundled resource from the classpath as UTF-8; a read failure fails the test.
     */
    static String bundled(String name) {
        try (InputStream in = StartTest.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    String file(String name) throws IOException {
        return Files.readString(dataFile(name).toPath());
    }

    /**
     * Creates the plug-in's data folder, which does not exist before the first start.
     */
    void write(String name, String text) throws IOException {
        dataFile(name).getParentFile().mkdirs();
        Files.writeString(dataFile(name).toPath(), text);
    }

    @Override
    void beforeStart() throws IOException {
        // The YAML block scalar and the trailing comment must survive the merge unchanged.
        write("messages.yml", "# mine\nprefix: \"[Mine] \"\nwarp-set: \"%prefix%set %name%\" # custom\n"
                + "no-permission: |-\n  No.\n  Ask staff.\n");
        // The config mixes a comment inside a list, an indented continuation line and an unknown
        // key old-key.
        write("config.yml", "rtp:\n  teleport-delay: 0 # mine\n  cooldown-seconds: 7\n"
                + "  worlds:\n    mine:\n      enabled: true\n"
                + "mute-blocked-commands:\n- msg\n# mine\n- pay\n  money\nold-key: true\n");
        write("health.yml", HEALTH);
    }

    @Test
    void enableCreatesFilesAddsKeysOpensDatabaseAndRegisters() throws Exception {
        // Files absent before start are copied from the bundled resources unchanged.
        for (String name : new String[] {"protection.yml", "punishments.yml"}) {
            assertEquals(bundled(name), file(name));
        }
        assertTrue(file("messages.yml").contains("\nno-permission: "));
        run("join Alice op", "as Alice setwarp home", "lag");
        assertTrue(said("Alice").contains("[Mine] set home"), said("Alice"));
        assertEquals("Alice", query("SELECT name FROM players"));
        assertEquals("home", query("SELECT name FROM warps"));
        assertTrue(out().contains("TPS"), out());
    }

    @Test
    void reloadAddsDeletedKeyAndRereadsValues() throws Exception {
        // Deletes the reloaded key and changes the prefix; reload must re-add the key and use the
        // new prefix.
        edit("messages.yml", "reloaded: \"%prefix%&aFiles reloaded.\"\n", "");
        edit("messages.yml", "[Mine] ", "[New] ");
        run("axentra reload");
        assertTrue(out().contains("[New] Files reloaded."), out());
        assertTrue(file("messages.yml").contains("reloaded: \"%prefix%&aFiles reloaded.\""));
    }

    @Test
    void mergeAddsMissingKeysInTemplateOrderKeepingUsersLinesAndLeavesCompleteFileAlone() throws Exception {
        // Expected result: the template with the user's values and lines swapped in, the user's
        // list block in place of the template list, and the unknown old-key appended at the end.
        String expected = bundled("config.yml")
                .replace("  cooldown-seconds: 300\n", "  cooldown-seconds: 7\n")
                .replace("  teleport-delay: 5\n", "  teleport-delay: 0 # mine\n")
                .replace("  worlds:\n", "  worlds:\n    mine:\n      enabled: true\n")
                .replace("  - msg\n  - tell\n  - w\n  - me\n", "- msg\n# mine\n- pay\n  money\n") + "old-key: true\n";
        // The merge also logs each added key to the console.
        assertEquals(expected, file("config.yml"));
        assertTrue(file("messages.yml").contains("\nno-permission: |-\n  No.\n  Ask staff.\nplayer-not-found:"));
        assertTrue(out().contains("[config.yml] Added missing key: warps.default-icon"), out());
        run("axentra reload");
        // Reload leaves both files alone once they are complete.
        assertEquals(HEALTH, file("health.yml"));
        assertEquals(expected, file("config.yml"));
    }
}

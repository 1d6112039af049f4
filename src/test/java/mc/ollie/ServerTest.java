package mc.ollie;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Starts the stand-in server with the plug-in in a temporary folder before each test and stops it
 * after. Ticks pass only when a test runs a line or calls server.tick.
 */
abstract class ServerTest {
    @TempDir
    File dir;
    StandinServer server;

    @BeforeEach
    void startServer() throws IOException {
        beforeStart();
        server = StandinServer.start(dir);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs before the server starts, e.g. to write a user's file with dataFile. */
    void beforeStart() throws IOException {
    }

    /** Runs console lines in order, as stubs/run does. */
    void run(String... lines) {
        for (String line : lines) {
            server.line(line);
        }
    }

    /** Everything printed so far, one line each. */
    String out() {
        return String.join("\n", server.output());
    }

    /** What the player received so far, one line each. */
    String said(String player) {
        return String.join("\n", server.received(player));
    }

    File dataFile(String name) {
        return new File(dir, "plugins/Axentra/" + name);
    }

    /** Replaces text in one of the plug-in's files; a test then reloads or restarts. */
    void edit(String file, String from, String to) throws IOException {
        File f = dataFile(file);
        String text = Files.readString(f.toPath());
        if (!text.contains(from)) throw new AssertionError(file + " lacks " + from);
        Files.writeString(f.toPath(), text.replace(from, to));
    }

    /** Runs SQL on the plug-in's database, as other parts of the larger program write to it. */
    void sql(String statement) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("database.db"));
             Statement s = c.createStatement()) {
            s.execute(statement);
        }
    }

    /** The first column of the first row, or null. */
    String query(String select) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("database.db"));
             Statement s = c.createStatement();
             ResultSet r = s.executeQuery(select)) {
            return r.next() ? r.getString(1) : null;
        }
    }
}

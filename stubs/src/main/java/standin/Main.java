// Part of the stand-in for the Minecraft server: the console: the working folder is the server folder,
// plug-ins come from plugins/*.jar, console lines from standard input, everything printed to standard output.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public final class Main {
    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File("."), true);
        server.loadJars();
        server.enablePlugins();

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception e) {
                // end of input
            }
            lines.add(END);
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();

        // Ticks pass in real time, 20 a second; a console line runs between two ticks, then the async
        // tasks running at that moment finish and one more tick passes before the next line is read.
        long next = System.nanoTime();
        while (!server.isStopped()) {
            if (System.currentTimeMillis() >= server.waitUntil()) {
                String line = lines.poll();
                if (END.equals(line)) {
                    server.stop();
                    break;
                }
                if (line != null) {
                    server.line(line);
                    next = System.nanoTime();
                    continue;
                }
            }
            server.tickOnce();
            if (server.shutdownAsked()) {
                server.stop();
                break;
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        System.out.flush();
        System.exit(0);
    }
}

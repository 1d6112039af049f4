// Part of the stand-in for the Minecraft server: where everything the server shows is printed.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.entity.Player;

public final class Out {
    static volatile StandinServer server;

    private Out() {
    }

    /** The running server. */
    public static StandinServer server() {
        StandinServer s = server;
        if (s == null) {
            throw new IllegalStateException("No stand-in server is running");
        }
        return s;
    }

    /** Prints a line (or several, split at line breaks), colour codes left out. */
    public static void line(String text) {
        StandinServer s = server;
        if (s == null) {
            System.out.println(strip(text));
        } else {
            s.print(text);
        }
    }

    /** Prints text after a tag such as "[Alice kicked] ", the tag repeated on each of its lines. */
    public static void tagged(String tag, String text) {
        for (String part : (text == null ? "" : text).split("\n", -1)) {
            line(tag + part);
        }
    }

    /** Sends a chat message to a player. */
    public static void tell(Player player, String text) {
        server().tell(player, text);
    }

    /** Prints an error the way the server logs one; the stack trace goes to standard error. */
    public static void error(String message, Throwable t) {
        line("[ERROR] " + message + (t == null ? "" : ": " + t));
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            System.err.print(sw);
        }
    }

    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("\u00A7.?", "");
    }

    /** A coordinate or pitch: whole numbers without decimals, others with at most two. */
    public static String fmt(double v) {
        if (v == Math.rint(v) && !Double.isInfinite(v)) {
            return String.valueOf((long) v);
        }
        String s = String.format(java.util.Locale.ROOT, "%.2f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** The plain text of chat components, each click command in braces after the part that carries it. */
    public static String render(BaseComponent... components) {
        StringBuilder sb = new StringBuilder();
        if (components != null) {
            for (BaseComponent c : components) {
                render(c, sb);
            }
        }
        return strip(sb.toString());
    }

    private static void render(BaseComponent c, StringBuilder sb) {
        if (c == null) {
            return;
        }
        if (c instanceof TextComponent) {
            sb.append(((TextComponent) c).getText());
        } else {
            BaseComponent own = c.duplicate();
            own.setExtra(new java.util.ArrayList<>());
            sb.append(own.toPlainText());
        }
        if (c.getExtra() != null) {
            for (BaseComponent e : c.getExtra()) {
                render(e, sb);
            }
        }
        ClickEvent click = c.getClickEvent();
        if (click != null) {
            sb.append('{').append(click.getValue()).append('}');
        }
    }

    /** A plug-in's logger: INFO prints "[INFO] text", WARNING "[WARN] text", SEVERE "[ERROR] text". */
    public static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                String tag = level >= Level.SEVERE.intValue() ? "[ERROR] "
                        : level >= Level.WARNING.intValue() ? "[WARN] " : "[INFO] ";
                String text = formatter.formatMessage(record);
                Throwable thrown = record.getThrown();
                line(tag + text + (thrown == null ? "" : ": " + thrown));
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}

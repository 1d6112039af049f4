// Part of the stand-in for the Minecraft server: what the loader knows of one plug-in (from its plugin.yml).
package standin;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginSetup {
    private static volatile PluginSetup loading;

    public final PluginDescriptionFile description;
    public final File dataFolder;
    public final Logger logger;
    public volatile boolean enabled;
    final Map<String, Object> yml;
    final ClassLoader classLoader;
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    final Map<String, PluginCommand> labels = new LinkedHashMap<>();
    private final Function<String, URL> resources;
    JavaPlugin plugin;

    PluginSetup(Map<String, Object> yml, File pluginsFolder, ClassLoader classLoader, Function<String, URL> resources) {
        this.yml = yml;
        String name = String.valueOf(yml.get("name"));
        // A missing version becomes an empty string, and a missing name or main becomes the text
        // "null"; Bukkit rejects a plugin.yml that lacks any of the three as an invalid
        // description.
        this.description = new PluginDescriptionFile(name, String.valueOf(yml.getOrDefault("version", "")),
                String.valueOf(yml.get("main")));
        this.dataFolder = new File(pluginsFolder, name);
        this.logger = Out.logger(name);
        this.classLoader = classLoader;
        this.resources = resources;
    }

    /** Called by JavaPlugin's constructor: the setup of the plug-in being made. */
    public static PluginSetup loading() {
        PluginSetup s = loading;
        if (s == null) {
            throw new IllegalStateException("A plug-in is made only by the stand-in server's loader");
        }
        return s;
    }

    public PluginCommand command(String name) {
        return labels.get(name.toLowerCase(Locale.ROOT));
    }

    public URL resource(String name) {
        return resources.apply(name);
    }

    /** Makes the plug-in's main class and its commands. */
    @SuppressWarnings("unchecked")
    JavaPlugin instantiate() throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, classLoader);
        synchronized (PluginSetup.class) {
            loading = this;
            try {
                plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            } finally {
                loading = null;
            }
        }
        Object cmds = yml.get("commands");
        if (cmds instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) cmds).entrySet()) {
                String label = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                Map<String, Object> c = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
                Object a = c.get("aliases");
                List<String> aliases = a instanceof List ? ((List<Object>) a).stream().map(String::valueOf).toList()
                        : a == null ? List.of() : List.of(String.valueOf(a));
                String usage = c.get("usage") == null ? "/<command>" : String.valueOf(c.get("usage"));
                String permission = c.get("permission") == null ? null : String.valueOf(c.get("permission"));
                PluginCommand command = new PluginCommand(label, usage, permission, plugin);
                commands.put(label, command);
                labels.put(label, command);
                for (String alias : aliases) {
                    labels.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                }
            }
        }
        return plugin;
    }

    String permissionMessage(PluginCommand command) {
        Object cmds = yml.get("commands");
        if (cmds instanceof Map && ((Map<?, ?>) cmds).get(command.getName()) instanceof Map) {
            Object m = ((Map<?, ?>) ((Map<?, ?>) cmds).get(command.getName())).get("permission-message");
            if (m != null) {
                return String.valueOf(m);
            }
        }
        return "\u00A7cI'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is in error.";
    }
}

// Part of the stand-in for the Minecraft server: the server itself: worlds, players, plug-ins, scheduler,
// the console language of shared/STANDIN.md, and everything printed. Tests drive it in process.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class StandinServer implements Server {
    private final File folder;
    private final boolean echo;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> known = new ConcurrentHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final List<PluginSetup> plugins = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Scheduler scheduler = new Scheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Spigot spigot = new Spigot();
    private final List<String> output = new ArrayList<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private volatile boolean shutdownAsked;
    private volatile boolean stopped;
    private volatile long slowMillis;
    private volatile long waitUntil;

    StandinServer(File folder, boolean echo) {
        this.folder = folder.getAbsoluteFile();
        this.echo = echo;
        if (Bukkit.getServer() instanceof StandinServer) {
            ((StandinServer) Bukkit.getServer()).stop();
        }
        Bukkit.setServer(this);
        Out.server = this;
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new World("world_the_end", World.Environment.THE_END));
        updateChunks();
    }

    // ======================================================================== starting and stopping

    /** Test mode: the plug-in whose plugin.yml is on the class path, data folder folder/plugins/<name>/. */
    public static StandinServer start(File folder) {
        StandinServer server = new StandinServer(folder, false);
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            URL yml = cl.getResource("plugin.yml");
            if (yml == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            try (InputStream in = yml.openStream()) {
                server.load(readYml(in), cl, cl::getResource);
            }
            server.enablePlugins();
            return server;
        } catch (IOException | RuntimeException e) {
            server.stop();
            throw new IllegalStateException("The stand-in server could not start: " + e, e);
        }
    }

    /** Console mode: every plugins/*.jar of the folder, each in its own class loader. */
    void loadJars() throws IOException {
        File dir = new File(folder, "plugins");
        dir.mkdirs();
        File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Jars load in file-name order, and nothing here reads the depend, softdepend or
        // loadbefore keys that the real server uses to order loading.
        Arrays.sort(jars);
        for (File jar : jars) {
            Map<String, Object> yml;
            try (JarFile jf = new JarFile(jar)) {
                if (jf.getEntry("plugin.yml") == null) {
                    print("[WARN] " + jar.getName() + " has no plugin.yml");
                    continue;
                }
                try (InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
                    yml = readYml(in);
                }
            }
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader());
            load(yml, loader, loader::findResource);
        }
    }

    private static Map<String, Object> readYml(InputStream in) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(data instanceof Map)) {
            throw new IllegalStateException("plugin.yml is not a map");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) data;
        return map;
    }

    private void load(Map<String, Object> yml, ClassLoader loader, java.util.function.Function<String, URL> resources) {
        PluginSetup setup = new PluginSetup(yml, new File(folder, "plugins"), loader, resources);
        try {
            setup.instantiate();
            plugins.add(setup);
        } catch (Throwable t) {
            Out.error("Could not load " + setup.description.getName(), t);
        }
    }

    void enablePlugins() {
        // Nothing here calls a plug-in's onLoad, which the real server calls for each loaded
        // plug-in before any onEnable.
        for (PluginSetup p : plugins) {
            print("[server] Enabling " + p.description.getName() + " v" + p.description.getVersion());
            p.enabled = true;
            try {
                p.plugin.onEnable();
            } catch (Throwable t) {
                Out.error("Error occurred while enabling " + p.description.getName(), t);
                disable(p);
            }
        }
        print("[server] Ready");
    }

    private void disable(PluginSetup p) {
        if (!p.enabled || p.plugin == null) {
            return;
        }
        print("[server] Disabling " + p.description.getName() + " v" + p.description.getVersion());
        p.enabled = false;
        try {
            p.plugin.onDisable();
        } catch (Throwable t) {
            Out.error("Error occurred while disabling " + p.description.getName(), t);
        }
        scheduler.cancelAll(p.plugin);
        pluginManager.unregisterAll(p.plugin);
    }

    /** Disables the plug-ins, shuts the scheduler and frees the static server for the next one. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (PluginSetup p : plugins) {
            disable(p);
        }
        scheduler.shutdown();
        print("[server] Stopped");
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        if (Out.server == this) {
            Out.server = null;
        }
    }

    boolean isStopped() { return stopped; }
    boolean shutdownAsked() { return shutdownAsked; }
    long waitUntil() { return waitUntil; }

    // ======================================================================== ticks

    /** Runs n ticks; after each, the async tasks started so far have finished. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            tickOnce();
            scheduler.awaitAsync();
            if (shutdownAsked) {
                stop();
            }
        }
    }

    void tickOnce() {
        scheduler.tick();
        long slow = slowMillis;
        if (slow > 0) {
            try {
                Thread.sleep(slow);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ======================================================================== output

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public List<String> received(String playerName) {
        List<String> list = received.get(playerName.toLowerCase(Locale.ROOT));
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
        received.clear();
    }

    void print(String text) {
        synchronized (output) {
            for (String line : Out.strip(text).split("\n", -1)) {
                if (!echo) {
                    output.add(line);
                } else {
                    System.out.println(line);
                    System.out.flush();
                }
            }
        }
    }

    void tell(Player player, String text) {
        if (!player.isOnline()) {
            return;
        }
        synchronized (output) {
            for (String line : Out.strip(text).split("\n", -1)) {
                print("[" + player.getName() + "] " + line);
                receive(player, line);
            }
        }
    }

    /** Keeps a chat line a player received, for received() (tests only). */
    private void receive(Player player, String text) {
        if (echo) {
            return;
        }
        List<String> list = received.computeIfAbsent(player.getName().toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        synchronized (list) {
            list.addAll(Arrays.asList(Out.strip(text).split("\n", -1)));
        }
    }

    // ======================================================================== for tests

    public Player player(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    public World world(String name) {
        return getWorld(name);
    }

    /** Reloads the chunks around spawn and the online players. */
    public void updateChunks() {
        for (World w : worlds.values()) {
            List<Location> centres = new ArrayList<>();
            for (Player p : online) {
                if (p.getWorld() == w) {
                    centres.add(p.getLocation());
                }
            }
            w.loadAround(centres);
        }
    }

    // ======================================================================== Server

    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online); }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (Player p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (best == null || p.getName().length() < best.getName().length())) {
                best = p;
            }
        }
        return best;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = known.get(name.toLowerCase(Locale.ROOT));
        // An unknown name always gets the name-based offline UUID; in online mode the real server
        // first looks the name up in the profile service to get the account's UUID.
        return p != null ? p : new OfflineRecord(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player p : known.values()) {
            if (p.getUniqueId().equals(id) && p.hasPlayedBefore()) {
                return p;
            }
        }
        return new OfflineRecord(null, id);
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * This is a fixed value, whereas the real server returns the max-players setting of
     * server.properties, which defaults to 20.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style) { return new BossBar(title, color, style); }
    @Override public Spigot spigot() { return spigot; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        }
        return new Inventory(owner, size, title);
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player gets the message regardless of permission, and the return value
        // counts only them; the real server sends it only to holders of the user broadcast
        // permission, the console included, and counts those.
        Out.tagged("[broadcast] ", message);
        for (Player p : online) {
            receive(p, message);
        }
        return online.size();
    }

    @Override
    public void shutdown() {
        print("[server] Stopping the server");
        shutdownAsked = true;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        PluginSetup owner = null;
        PluginCommand command = null;
        // Only enabled plug-ins' commands are found, by label or alias and in load order. Built-in
        // commands and the plugin:label form that the real command map accepts both get the
        // unknown-command reply.
        for (PluginSetup p : plugins) {
            if (p.enabled && p.command(label) != null) {
                owner = p;
                command = p.command(label);
                break;
            }
        }
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(owner.permissionMessage(command));
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        boolean ok;
        try {
            ok = command.getExecutor().onCommand(sender, command, label, args);
        } catch (Throwable t) {
            Out.error("Unhandled exception executing command '" + commandLine + "' in plugin "
                    + owner.description.getName(), t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            return false;
        }
        if (!ok && !command.getUsage().isEmpty()) {
            for (String line : command.getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return true;
    }

    /** The completions of the last word of a command line, as a player's or the console's client asks. */
    List<String> complete(CommandSender sender, String commandLine) {
        if (!commandLine.contains(" ")) {
            Set<String> labels = new TreeSet<>();
            String prefix = commandLine.toLowerCase(Locale.ROOT);
            for (PluginSetup p : plugins) {
                for (String label : p.labels.keySet()) {
                    // Only plug-in labels and aliases are offered for the first word, with no
                    // built-in commands or plugin:label forms as on the real server.
                    if (p.enabled && label.startsWith(prefix)) {
                        labels.add(label);
                    }
                }
            }
            return new ArrayList<>(labels);
        }
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = null;
        for (PluginSetup p : plugins) {
            if (p.enabled && p.command(label) != null) {
                command = p.command(label);
                break;
            }
        }
        if (command == null || (command.getPermission() != null && !sender.hasPermission(command.getPermission()))) {
            return new ArrayList<>();
        }
        TabCompleter completer = command.getTabCompleter();
        CommandExecutor executor = command.getExecutor();
        if (completer == null && executor instanceof TabCompleter) {
            completer = (TabCompleter) executor;
        }
        List<String> result = null;
        if (completer != null) {
            try {
                result = completer.onTabComplete(sender, command, label, args);
            } catch (Throwable t) {
                Out.error("Unhandled exception during tab completion for command '/" + commandLine + "'", t);
                return new ArrayList<>();
            }
        }
        if (result == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            // Every online player whose name matches is offered, in natural string order; Bukkit's
            // default completion leaves out players the sender cannot see and sorts
            // case-insensitively.
            result = online.stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).sorted().collect(Collectors.toList());
        }
        return result;
    }

    // ======================================================================== players

    private Player knownPlayer(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                k -> new Player(name, worlds.get("world").getSpawnLocation()));
    }

    private Player onlinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p == null) {
            print("[server] no player named " + name + " is online");
        }
        return p;
    }

    private void join(String name, boolean op) {
        Player p = knownPlayer(name);
        if (p.isOnline()) {
            print("[server] " + p.getName() + " is already online");
            return;
        }
        if (op) {
            p.setOp(true);
        }
        PlayerLoginEvent login = new PlayerLoginEvent(p);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            Out.tagged("[" + p.getName() + " denied] ", login.getKickMessage());
            return;
        }
        // Every join puts the player at the main world's spawn, while the real server restores the
        // saved position of a returning player.
        p.setLocation(worlds.get("world").getSpawnLocation());
        p.setOnline(true);
        online.add(p);
        updateChunks();
        // The join line is fixed and printed before PlayerJoinEvent, so a listener cannot change
        // or hide it; the real server broadcasts the event's join message after the event.
        print(p.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    /** The player leaves (a quit or a kick): quit event, open view closed, gone from the online list. */
    public void leave(Player p) {
        if (!p.isOnline() || !online.contains(p)) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        online.remove(p);
        p.setOnline(false);
        updateChunks();
        // The leave line is fixed and printed after PlayerQuitEvent, so a listener cannot change
        // it; the real server broadcasts the quit message that the event carries.
        print(p.getName() + " left the game");
    }

    private void chat(Player p, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, message, new LinkedHashSet<>(online));
        scheduler.runOffMain(() -> pluginManager.callEvent(event));
        if (event.isCancelled()) {
            return;
        }
        // The format is filled with the player's name, whereas the real server passes the display
        // name as the first argument.
        String line = Out.strip(String.format(event.getFormat(), p.getName(), event.getMessage()));
        Out.tagged("[chat] ", line);
        for (Player r : event.getRecipients()) {
            receive(r, line);
        }
    }

    private void die(Player p, String message) {
        PlayerInventory inv = p.getInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inv.getContents()) {
            if (item != null && !item.getType().isAir()) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(p, drops, message);
        pluginManager.callEvent(event);
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) {
            broadcastMessage(event.getDeathMessage());
        }
        Location at = p.getLocation();
        for (ItemStack item : event.getDrops()) {
            Item entity = new Item(EntityType.ITEM, at);
            entity.setItemStack(item);
            at.getWorld().addEntity(entity);
        }
        // The inventory and level are always cleared and the player respawns at once at the main
        // world's spawn. The real server honours the death event's keep-inventory and keep-level
        // flags, waits for the client to respawn and fires PlayerRespawnEvent.
        inv.clear();
        p.setLevel(0);
        Location spawn = worlds.get("world").getSpawnLocation();
        p.setLocation(spawn);
        updateChunks();
        print("[" + p.getName() + " respawns] " + where(spawn));
    }

    // ======================================================================== the console language

    /** Runs one console line on this thread as the main thread, lets async tasks finish and one tick pass. */
    public void line(String consoleLine) {
        run(consoleLine);
        if (!stopped) {
            scheduler.awaitAsync();
            tick(1);
        }
    }

    /** Runs one console line, without the async wait and the tick after it. */
    void run(String consoleLine) {
        String line = consoleLine.trim();
        if (line.isEmpty() || line.startsWith("#") || stopped) {
            return;
        }
        String[] w = line.split("\\s+");
        try {
            action(line, w, consoleLine.replace("\r", "").stripLeading());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            print("[server] could not read '" + line + "': " + e.getMessage());
        } catch (RuntimeException e) {
            Out.error("'" + line + "' failed", e);
        }
    }

    private void action(String line, String[] w, String raw) {
        Player p;
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join":
                join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                break;
            case "perm":
                knownPlayer(w[1]).grant(w[2]);
                break;
            case "quit":
                if ((p = onlinePlayer(w[1])) != null) {
                    leave(p);
                }
                break;
            case "as":
                if ((p = onlinePlayer(w[1])) != null) {
                    String cmd = rest(line, 2);
                    PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + (cmd.startsWith("/") ? cmd.substring(1) : cmd));
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        dispatchCommand(p, event.getMessage().substring(1));
                    }
                }
                break;
            case "chat":
                if ((p = onlinePlayer(w[1])) != null) {
                    chat(p, rest(line, 2));
                }
                break;
            case "move":
                if ((p = onlinePlayer(w[1])) != null) {
                    Location from = p.getLocation();
                    World world = w.length > 5 ? world(w[5]) : from.getWorld();
                    Location to = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                            Double.parseDouble(w[4]), from.getYaw(), from.getPitch());
                    PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
                    pluginManager.callEvent(event);
                    p.setLocation(event.isCancelled() ? event.getFrom() : event.getTo());
                    updateChunks();
                }
                break;
            case "click":
                if ((p = onlinePlayer(w[1])) != null) {
                    click(p, Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT,
                            w.length > 4 ? Integer.parseInt(w[4]) : -1);
                }
                break;
            case "drag":
                if ((p = onlinePlayer(w[1])) != null) {
                    InventoryView view = p.getOpenInventory();
                    int slot = Integer.parseInt(w[2]);
                    InventoryDragEvent event = new InventoryDragEvent(view);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        // An uncancelled drag only empties the named slot; in the real game a drag
                        // spreads the cursor's stack over the dragged slots.
                        view.setItem(slot, null);
                    }
                }
                break;
            case "close":
                if ((p = onlinePlayer(w[1])) != null) {
                    p.closeInventory();
                }
                break;
            case "view":
                if ((p = onlinePlayer(w[1])) != null) {
                    printView(p, w.length > 2 && w[2].equalsIgnoreCase("all"));
                }
                break;
            case "inv":
                if ((p = known.get(w[1].toLowerCase(Locale.ROOT))) == null) {
                    print("[server] no player named " + w[1]);
                } else {
                    printPlayer(p);
                }
                break;
            case "give":
                if ((p = onlinePlayer(w[1])) != null) {
                    Material m = material(w[2]);
                    if (m != null) {
                        ItemStack item = new ItemStack(m, w.length > 3 ? Integer.parseInt(w[3]) : 1);
                        if (w.length > 4) {
                            p.getInventory().setItem(Integer.parseInt(w[4]), item);
                        } else {
                            p.getInventory().addItem(item);
                        }
                    }
                }
                break;
            case "die":
                if ((p = onlinePlayer(w[1])) != null) {
                    die(p, w.length > 2 ? rest(line, 2) : p.getName() + " died");
                }
                break;
            case "place":
                if ((p = onlinePlayer(w[1])) != null) {
                    Material m = material(w[2]);
                    if (m != null) {
                        Block block = p.getWorld().getBlockAt(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                        Material before = block.getType();
                        block.setType(m);
                        BlockPlaceEvent event = new BlockPlaceEvent(block, p);
                        pluginManager.callEvent(event);
                        if (event.isCancelled()) {
                            block.setType(before);
                        }
                    }
                }
                break;
            case "put":
                if ((p = onlinePlayer(w[1])) != null) {
                    Entity e = entity(w[2], new Location(p.getWorld(), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
                    if (e != null) {
                        EntityPlaceEvent event = new EntityPlaceEvent(e, p);
                        pluginManager.callEvent(event);
                        if (!event.isCancelled() && e.isValid()) {
                            e.getWorld().addEntity(e);
                        }
                    }
                }
                break;
            case "spawn":
                spawn(w);
                break;
            case "item":
                item(w);
                break;
            case "entities":
                printEntities(w.length > 1 ? world(w[1]) : null);
                break;
            case "ping": {
                ServerListPingEvent event = new ServerListPingEvent("A Minecraft Server", online.size(), getMaxPlayers());
                pluginManager.callEvent(event);
                print("[ping] " + Out.strip(event.getMotd()).replace("\n", " / ") + " (" + event.getNumPlayers() + "/"
                        + event.getMaxPlayers() + ")");
                break;
            }
            case "tab": {
                CommandSender sender = w[1].equalsIgnoreCase("console") ? console : onlinePlayer(w[1]);
                if (sender != null) {
                    String[] parts = raw.split(" ", 3);
                    String cmd = parts.length > 2 ? parts[2] : "";
                    print("[tab] " + String.join(", ", complete(sender, cmd.startsWith("/") ? cmd.substring(1) : cmd)));
                }
                break;
            }
            case "slow":
                slowMillis = Long.parseLong(w[1]);
                break;
            case "wait": {
                long ms = (long) (Double.parseDouble(w[1]) * 1000);
                if (echo) {
                    waitUntil = System.currentTimeMillis() + ms;
                } else {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                break;
            }
            case "tick":
                tick(Integer.parseInt(w[1]));
                break;
            case "stop":
                stop();
                break;
            default:
                dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
        }
    }

    private static String rest(String line, int words) {
        String[] parts = line.trim().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) {
            print("[server] unknown material " + name);
        }
        return m;
    }

    private Entity entity(String typeName, Location at) {
        EntityType type;
        try {
            type = EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            print("[server] unknown entity type " + typeName);
            return null;
        }
        if (type == EntityType.PLAYER) {
            print("[server] players come with join");
            return null;
        }
        try {
            return type.getEntityClass().getConstructor(EntityType.class, Location.class).newInstance(type, at);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void spawn(String[] w) {
        int i = 5;
        CreatureSpawnEvent.SpawnReason reason = CreatureSpawnEvent.SpawnReason.NATURAL;
        if (w.length > i && isReason(w[i])) {
            reason = CreatureSpawnEvent.SpawnReason.valueOf(w[i++].toUpperCase(Locale.ROOT));
        }
        World world = worlds.get("world");
        if (w.length > i && world(w[i]) != null) {
            world = world(w[i++]);
        }
        Entity e = entity(w[1], new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
        if (e == null) {
            return;
        }
        if (w.length > i) {
            e.setCustomName(String.join(" ", Arrays.copyOfRange(w, i, w.length)));
        }
        CreatureSpawnEvent event = new CreatureSpawnEvent(e, reason);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && e.isValid()) {
            world.addEntity(e);
        }
    }

    private static boolean isReason(String word) {
        for (CreatureSpawnEvent.SpawnReason r : CreatureSpawnEvent.SpawnReason.values()) {
            if (r.name().equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    private void item(String[] w) {
        Material m = material(w[1]);
        if (m == null) {
            return;
        }
        int i = 5;
        int amount = 1;
        if (w.length > i && w[i].matches("\\d+")) {
            amount = Integer.parseInt(w[i++]);
        }
        World world = worlds.get("world");
        if (w.length > i && world(w[i]) != null) {
            world = world(w[i++]);
        }
        ItemStack stack = new ItemStack(m, amount);
        if (w.length > i) {
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(w, i, w.length)));
            stack.setItemMeta(meta);
        }
        Item entity = new Item(EntityType.ITEM, new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
        entity.setItemStack(stack);
        world.addEntity(entity);
    }

    private void click(Player p, int slot, ClickType type, int key) {
        InventoryView view = p.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, slot, type, key);
        pluginManager.callEvent(event);
        // Any uncancelled click on a top slot moves that whole stack into the player's inventory,
        // whatever the click type. In the real game the result depends on the type; a left click,
        // for example, picks the stack up onto the cursor.
        if (!event.isCancelled() && slot >= 0 && slot < view.getTopInventory().getSize()) {
            ItemStack item = view.getItem(slot);
            if (item != null) {
                view.setItem(slot, null);
                p.getInventory().addItem(item);
            }
        }
    }

    // ======================================================================== printing state

    private static String where(Location l) {
        return l.getWorld().getName() + " " + Out.fmt(l.getX()) + " " + Out.fmt(l.getY()) + " " + Out.fmt(l.getZ());
    }

    /** An item as the printouts show it: material, amount, name, lore. */
    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                sb.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                sb.append(" [").append(String.join(" | ", meta.getLore())).append(']');
            }
        }
        return Out.strip(sb.toString());
    }

    private void printView(Player p, boolean all) {
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        String tag = "[" + p.getName() + " view] ";
        print(tag + view.getTitle() + " (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            boolean blankPane = item.getType().name().endsWith("GLASS_PANE")
                    && (!item.hasItemMeta() || !item.getItemMeta().hasDisplayName()
                    || Out.strip(item.getItemMeta().getDisplayName()).isBlank());
            if (blankPane && !all) {
                continue;
            }
            print(tag + i + " " + describe(item));
        }
    }

    private void printPlayer(Player p) {
        String tag = "[" + p.getName() + " inv] ";
        Team team = scoreboards.getMainScoreboard().getEntryTeam(p.getName());
        print(tag + where(p.getLocation()) + (p.isOnline() ? "" : " (offline)") + ", level " + p.getLevel()
                + ", list name " + p.getPlayerListName() + ", team "
                + (team == null ? "none" : team.getName() + " prefix '" + Out.strip(team.getPrefix()) + "'"));
        PlayerInventory inv = p.getInventory();
        ItemStack[] all = inv.getContents();
        for (int i = 0; i < 36; i++) {
            if (all[i] != null) {
                print(tag + "inventory " + i + " " + describe(all[i]));
            }
        }
        for (int i = 36; i < 40; i++) {
            if (all[i] != null) {
                print(tag + "armour " + (i - 36) + " " + describe(all[i]));
            }
        }
        if (all[40] != null) {
            print(tag + "offhand " + describe(all[40]));
        }
        ItemStack[] ec = p.getEnderChest().getContents();
        for (int i = 0; i < ec.length; i++) {
            if (ec[i] != null) {
                print(tag + "enderchest " + i + " " + describe(ec[i]));
            }
        }
    }

    private void printEntities(World only) {
        int n = 0;
        for (World world : worlds.values()) {
            if (only != null && world != only) {
                continue;
            }
            for (Entity e : world.getEntities()) {
                String name = e.getCustomName();
                if (e instanceof Item && ((Item) e).getItemStack() != null) {
                    name = describe(((Item) e).getItemStack());
                } else if (e instanceof Player) {
                    name = e.getName();
                }
                print("[entity] " + e.getType() + " " + where(e.getLocation()) + (name == null ? "" : " " + Out.strip(name)));
                n++;
            }
        }
        print("[entities] " + n);
    }
}

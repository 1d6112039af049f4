/*
 * The plugin's main class. onEnable sets up the files, the messages and the database first, since
 * every other part reads them, then starts the managers and registers the commands and listeners.
 * The health managers are created only while enabled-modules.health is on; otherwise their getters
 * stay null and the commands that need them answer lag-disabled. The chat switches (staff chat per
 * player, the global chat mute, the slow-chat delay) live here so that the commands that set them
 * and ChatListener, which reads them off the main thread, share one place.
 */
package mc.ollie;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mc.ollie.command.BackCommand;
import mc.ollie.command.ChatControlCommand;
import mc.ollie.command.FreezeCommand;
import mc.ollie.command.LagCommand;
import mc.ollie.command.MaintenanceCommand;
import mc.ollie.command.NoteCommand;
import mc.ollie.command.NotesCommand;
import mc.ollie.command.RestartCommand;
import mc.ollie.command.RestoreInvCommand;
import mc.ollie.command.RtpCommand;
import mc.ollie.command.StaffchatCommand;
import mc.ollie.command.StaffstatsCommand;
import mc.ollie.command.WarpCommand;
import mc.ollie.command.WarpsCommand;
import mc.ollie.health.ChunkActivityTracker;
import mc.ollie.health.CleanupManager;
import mc.ollie.health.HealthScoreService;
import mc.ollie.health.MaintenanceManager;
import mc.ollie.health.RestartManager;
import mc.ollie.health.TickProfiler;
import mc.ollie.health.TpsAlertManager;
import mc.ollie.health.TpsHistoryRecorder;
import mc.ollie.listeners.ChatListener;
import mc.ollie.listeners.ChunkActivityListener;
import mc.ollie.listeners.EntityLimitListener;
import mc.ollie.listeners.MenuProtectionListener;
import mc.ollie.listeners.ModerationGUIListener;
import mc.ollie.listeners.PlayerListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Besides wiring up the plugin at startup, this class serves as the executor and tab completer of
 * the plugin's own command, because JavaPlugin takes on that role for any declared command that
 * has no other executor.
 */
public class App extends JavaPlugin {

    /**
     * Each of these is assigned in onEnable and read through the getters below, so a getter called
     * before onEnable returns null.
     */
    private FileManager fileManager;
    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private SnapshotManager snapshotManager;
    private FreezeManager freezeManager;
    private TickProfiler tickProfiler;
    private HealthScoreService healthScoreService;
    private MaintenanceManager maintenanceManager;
    private RestartManager restartManager;
    private ChunkActivityTracker chunkActivityTracker;
    private CleanupManager cleanupManager;

    /**
     * A UUID stays in this set until toggleStaffChat removes it, and this class removes entries
     * nowhere else.
     */
    private final Set<UUID> staffChatToggled = ConcurrentHashMap.newKeySet();
    /**
     * This class only hands the map out through getLastChatTime and never writes to it, so its
     * callers decide the entries and the time unit.
     */
    private final Map<UUID, Long> lastChatTime = new ConcurrentHashMap<>();
    /**
     * Both switches are volatile, so a value a command sets on one thread is seen by ChatListener
     * on another thread without a lock; setters and getters do nothing more than store and load.
     */
    private volatile boolean chatMuted = false;
    private volatile int slowChatSeconds = 0;

    @Override
    public void onEnable() {
        fileManager = new FileManager(this);
        fileManager.setup();
        messageManager = new MessageManager(this);
        databaseManager = new DatabaseManager(this);
        // connect catches a failed open and only logs a warning, so enabling carries on even when
        // no connection was made.
        databaseManager.connect();
        snapshotManager = new SnapshotManager(this);
        freezeManager = new FreezeManager(this);
        // The manager is stopped again in onDisable.
        freezeManager.start();

        // A config that lacks the key counts as on, because the default passed here is true.
        if (getConfig().getBoolean("enabled-modules.health", true)) {
            tickProfiler = new TickProfiler(this);
            tickProfiler.start();
            healthScoreService = new HealthScoreService(this);
            // No reference is kept to these two managers, so nothing else reaches them through App
            // and onDisable does not stop them.
            new TpsAlertManager(this).start();
            new TpsHistoryRecorder(this).start();
            chunkActivityTracker = new ChunkActivityTracker(this);
            chunkActivityTracker.start();
            cleanupManager = new CleanupManager(this);
            cleanupManager.start();
            maintenanceManager = new MaintenanceManager(this);
            // Only this manager is later registered as a listener, and only when this branch has
            // run.
            maintenanceManager.load();
            restartManager = new RestartManager(this);
            restartManager.start();
        }

        // These objects are built ahead of time because each one is used more than once:
        // warpCommand serves four command names, freezeCommand and chatControlCommand serve two
        // each, warpsCommand is also registered as a listener, and staffchatCommand is handed to
        // ChatListener.
        WarpCommand warpCommand = new WarpCommand(this);
        WarpsCommand warpsCommand = new WarpsCommand(this);
        StaffchatCommand staffchatCommand = new StaffchatCommand(this);
        FreezeCommand freezeCommand = new FreezeCommand(this);
        ChatControlCommand chatControlCommand = new ChatControlCommand(this);
        register("lag", new LagCommand(this));
        register("maintenance", new MaintenanceCommand(this));
        register("notes", new NotesCommand(this));
        register("note", new NoteCommand(this));
        register("restart", new RestartCommand(this));
        register("rtp", new RtpCommand(this));
        register("staffstats", new StaffstatsCommand(this));
        register("setwarp", warpCommand);
        register("delwarp", warpCommand);
        register("warp", warpCommand);
        register("editwarp", warpCommand);
        register("warps", warpsCommand);
        register("back", new BackCommand(this));
        register("staffchat", staffchatCommand);
        register("freeze", freezeCommand);
        register("unfreeze", freezeCommand);
        register("restoreinv", new RestoreInvCommand(this));
        register("mutechat", chatControlCommand);
        register("slowchat", chatControlCommand);

        // The listener gets the same StaffchatCommand instance that is registered for /staffchat.
        registerListener(new ChatListener(this, staffchatCommand));
        registerListener(new ChunkActivityListener(this));
        registerListener(new EntityLimitListener(this));
        registerListener(new MenuProtectionListener());
        registerListener(new ModerationGUIListener(this));
        registerListener(new PlayerListener(this));
        registerListener(warpsCommand);
        // When the health module is off this field stays null, so registering it is skipped.
        if (maintenanceManager != null) {
            registerListener(maintenanceManager);
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that runs after a partial enable or with the health
        // module off; the database is closed last, after the managers that were started are
        // stopped.
        if (freezeManager != null) freezeManager.stop();
        if (restartManager != null) restartManager.stop();
        if (cleanupManager != null) cleanupManager.stop();
        if (databaseManager != null) databaseManager.close();
    }

    /**
     * The plugin's own command: /axentra reload re-reads every file and adds keys a user's copy
     * lacks. Tab completion offers reload.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit send the command's usage text, so wrong arguments get usage
        // even from a sender without the permission.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        if (!sender.hasPermission("Axentra.reload")) {
            sender.sendMessage(messageManager.getMessage("no-permission"));
            return true;
        }
        fileManager.reload();
        sender.sendMessage(messageManager.getMessage("reloaded"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The typed argument is lowercased and checked as a prefix of reload: "RE" becomes "re"
        // and matches, while an empty argument, right after the space, matches too and offers
        // reload straight away.
        if (args.length == 1 && sender.hasPermission("Axentra.reload")
                && "reload".startsWith(args[0].toLowerCase())) {
            return List.of("reload");
        }
        return Collections.emptyList();
    }

    private void register(String name, CommandExecutor executor) {
        // getCommand returns null for a name that plugin.yml does not declare, and then the next
        // line throws a NullPointerException that stops onEnable.
        PluginCommand command = getCommand(name);
        command.setExecutor(executor);
        // An executor that also implements TabCompleter is set as the command's completer as well.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    private void registerListener(Listener listener) {
        // The listener is registered with this plugin as its owner, so Bukkit removes it when the
        // plugin is disabled.
        getServer().getPluginManager().registerEvents(listener, this);
    }

    public void logInfo(String message) {
        getLogger().info(message);
    }

    public FileManager getFileManager() { return fileManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public SnapshotManager getSnapshotManager() { return snapshotManager; }
    public FreezeManager getFreezeManager() { return freezeManager; }
    public TickProfiler getTickProfiler() { return tickProfiler; }
    public HealthScoreService getHealthScoreService() { return healthScoreService; }
    public MaintenanceManager getMaintenanceManager() { return maintenanceManager; }
    public RestartManager getRestartManager() { return restartManager; }
    public ChunkActivityTracker getChunkActivityTracker() { return chunkActivityTracker; }
    public CleanupManager getCleanupManager() { return cleanupManager; }

    /**
     * The set is concurrent, so this read needs no lock when ChatListener calls it off the main
     * thread.
     */
    public boolean isStaffChatToggled(UUID uuid) { return staffChatToggled.contains(uuid); }

    /**
     * Flips staff chat for the player and returns whether it is now on.
     */
    public boolean toggleStaffChat(UUID uuid) {
        // remove returns true only when the UUID was present: a player with staff chat on is
        // removed and gets false, while a player with it off is added and gets true.
        if (staffChatToggled.remove(uuid)) return false;
        staffChatToggled.add(uuid);
        return true;
    }

    public boolean isChatMuted() { return chatMuted; }
    public void setChatMuted(boolean chatMuted) { this.chatMuted = chatMuted; }
    public int getSlowChatSeconds() { return slowChatSeconds; }
    /**
     * The value is stored as given, with no range check.
     */
    public void setSlowChatSeconds(int slowChatSeconds) { this.slowChatSeconds = slowChatSeconds; }
    /**
     * This returns the live map rather than a copy, so callers read and write the shared entries
     * directly.
     */
    public Map<UUID, Long> getLastChatTime() { return lastChatTime; }
}

/*
 * Keeps the plug-in's SQLite database, database.db in the data folder, over one connection. connect
 * opens it and creates every table; every public method is synchronized, because the main thread
 * and async tasks call in at the same time. All values go in as statement parameters. An SQL error
 * is logged as a warning and the method answers empty, zero, false, null or -1 instead of throwing.
 * All times are epoch milliseconds, except the notes' added_at, which is text.
 *
 * Tables that other parts of the larger program write, and that this class only reads:
 *   cases (id, type, staff_name, staff_uuid, target, created_at)
 *       type is BAN, TEMPBAN, KICK, MUTE, WARN, ...; staff_name matches without regard to case.
 *   reports (id, status, closed_by)
 *       status OPEN counts as open (any case); closed_by is the staff name that closed it.
 *   duty_sessions (id, staff_uuid, start_time, end_time)
 *       end_time NULL means the session is still running and counts up to now.
 *   mutes (id, target_uuid, active, expires_at)
 *       active 1 or 0; expires_at NULL or 0 or less means it never expires.
 */
package mc.ollie;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManager {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, last_seen INTEGER)",
            "CREATE TABLE IF NOT EXISTS tps_history (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
                    + " tps_1m REAL, tps_5m REAL, tps_15m REAL, mspt_avg REAL, mspt_max REAL,"
                    + " memory_used INTEGER, memory_max INTEGER, health_score INTEGER, online_players INTEGER)",
            "CREATE TABLE IF NOT EXISTS chunk_activity (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT,"
                    + " player_name TEXT, world TEXT, chunk_x INTEGER, chunk_z INTEGER, action_type TEXT,"
                    + " detail TEXT, count INTEGER, time INTEGER)",
            "CREATE TABLE IF NOT EXISTS lag_alerts (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
                    + " tps REAL, duration_seconds INTEGER, health_score INTEGER, resolved_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS maintenance (id INTEGER PRIMARY KEY, active INTEGER, activated_by TEXT,"
                    + " activated_at INTEGER, duration_minutes INTEGER, reason TEXT)",
            "CREATE TABLE IF NOT EXISTS warps (name TEXT PRIMARY KEY COLLATE NOCASE, world TEXT, x REAL, y REAL,"
                    + " z REAL, yaw REAL, pitch REAL, icon TEXT, permission TEXT, created_by TEXT, sort_order INTEGER)",
            "CREATE TABLE IF NOT EXISTS rtp_cooldowns (uuid TEXT PRIMARY KEY, last_used INTEGER)",
            "CREATE TABLE IF NOT EXISTS frozen_players (uuid TEXT PRIMARY KEY, frozen_by TEXT, expires_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS action_log (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
                    + " staff_name TEXT, staff_uuid TEXT, action TEXT, target TEXT, details TEXT)",
            "CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY AUTOINCREMENT, player_name TEXT,"
                    + " player_uuid TEXT, author TEXT, note TEXT, added_at TEXT)",
            "CREATE TABLE IF NOT EXISTS snapshots (id INTEGER PRIMARY KEY AUTOINCREMENT, player_uuid TEXT,"
                    + " player_name TEXT, reason TEXT, death_cause TEXT, world TEXT, time INTEGER, xp_level INTEGER,"
                    + " inventory_data TEXT, armor_data TEXT, offhand_data TEXT, enderchest_data TEXT)",
            "CREATE TABLE IF NOT EXISTS pending_restores (id INTEGER PRIMARY KEY AUTOINCREMENT, player_uuid TEXT,"
                    + " snapshot_id INTEGER, type TEXT, requested_by TEXT, time INTEGER)",
            "CREATE TABLE IF NOT EXISTS cases (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, staff_name TEXT,"
                    + " staff_uuid TEXT, target TEXT, created_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS reports (id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT DEFAULT 'OPEN',"
                    + " closed_by TEXT)",
            "CREATE TABLE IF NOT EXISTS duty_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, staff_uuid TEXT,"
                    + " start_time INTEGER, end_time INTEGER)",
            "CREATE TABLE IF NOT EXISTS mutes (id INTEGER PRIMARY KEY AUTOINCREMENT, target_uuid TEXT,"
                    + " active INTEGER DEFAULT 1, expires_at INTEGER)"
    };

    private static final String SNAPSHOT_COLUMNS = "id, player_uuid, reason, death_cause, world, time,"
            + " xp_level, inventory_data, armor_data, offhand_data, enderchest_data";

    private final App plugin;
    private Connection connection;

    public DatabaseManager(App plugin) {
        this.plugin = plugin;
    }

    // --- Connection ---

    public synchronized void connect() {
        try {
            Class.forName("org.sqlite.JDBC");
            File folder = plugin.getDataFolder();
            folder.mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "database.db").getPath());
            try (Statement st = connection.createStatement()) {
                for (String sql : TABLES) st.execute(sql);
            }
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().warning("Could not open the database: " + e.getMessage());
        }
    }

    public synchronized void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            warn(e);
        }
        connection = null;
    }

    private void warn(SQLException e) {
        plugin.getLogger().warning("Database error: " + e.getMessage());
    }

    /**
     * Runs an INSERT, UPDATE or DELETE with the given parameters and returns the changed row
     * count, or -1 on an error.
     */
    private int update(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        } catch (SQLException e) {
            warn(e);
            return -1;
        }
    }

    /**
     * Runs an INSERT and returns the new row's id, or -1 on an error.
     */
    private int insert(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        } catch (SQLException e) {
            warn(e);
            return -1;
        }
    }

    /**
     * Runs a query whose first column is a number and returns it for the first row, 0 when there
     * is none or on an error.
     */
    private long queryLong(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            warn(e);
            return 0;
        }
    }

    // --- Players ---

    public synchronized void savePlayer(String uuid, String name) {
        update("INSERT INTO players (uuid, name, last_seen) VALUES (?, ?, ?)"
                + " ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen",
                uuid, name, System.currentTimeMillis());
    }

    /**
     * The name matches without regard to case; when several UUIDs carried it, the one seen last
     * wins. Null when the name is unknown.
     */
    public synchronized String getUuidByName(String name) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT uuid FROM players WHERE name = ? COLLATE NOCASE ORDER BY last_seen DESC LIMIT 1")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            warn(e);
            return null;
        }
    }

    public synchronized List<String> getKnownPlayerNames() {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT name FROM players ORDER BY name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) names.add(rs.getString(1));
        } catch (SQLException e) {
            warn(e);
        }
        return names;
    }

    // --- TPS history ---

    public synchronized void insertTpsHistory(long time, double tps1m, double tps5m, double tps15m,
                                              double msptAvg, double msptMax, long memoryUsed, long memoryMax,
                                              int healthScore, int onlinePlayers) {
        update("INSERT INTO tps_history (time, tps_1m, tps_5m, tps_15m, mspt_avg, mspt_max, memory_used,"
                        + " memory_max, health_score, online_players) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                time, tps1m, tps5m, tps15m, msptAvg, msptMax, memoryUsed, memoryMax, healthScore, onlinePlayers);
    }

    /**
     * Rows at or after since, newest first, at most limit of them; the list may be changed.
     */
    public synchronized List<TpsHistoryEntry> getTpsHistory(long since, int limit) {
        List<TpsHistoryEntry> entries = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT time, tps_1m, tps_5m, tps_15m, mspt_avg, mspt_max, memory_used, memory_max, health_score,"
                        + " online_players FROM tps_history WHERE time >= ? ORDER BY time DESC LIMIT ?")) {
            ps.setLong(1, since);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(new TpsHistoryEntry(rs.getLong(1), rs.getDouble(2), rs.getDouble(3),
                            rs.getDouble(4), rs.getDouble(5), rs.getDouble(6), rs.getLong(7), rs.getLong(8),
                            rs.getInt(9), rs.getInt(10)));
                }
            }
        } catch (SQLException e) {
            warn(e);
        }
        return entries;
    }

    public synchronized void purgeTpsHistory(int days) {
        update("DELETE FROM tps_history WHERE time < ?", System.currentTimeMillis() - days * DAY_MS);
    }

    // --- Chunk activity ---

    /**
     * Inserts all entries in one transaction; each entry's id is ignored.
     */
    public synchronized void batchInsertChunkActivity(List<ChunkActivityEntry> entries) {
        if (entries.isEmpty()) return;
        try {
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO chunk_activity (uuid, player_name, world, chunk_x, chunk_z, action_type, detail,"
                            + " count, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (ChunkActivityEntry e : entries) {
                    ps.setString(1, e.uuid);
                    ps.setString(2, e.playerName);
                    ps.setString(3, e.world);
                    ps.setInt(4, e.chunkX);
                    ps.setInt(5, e.chunkZ);
                    ps.setString(6, e.actionType);
                    ps.setString(7, e.detail);
                    ps.setInt(8, e.count);
                    ps.setLong(9, e.time);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            connection.commit();
        } catch (SQLException e) {
            warn(e);
            try {
                connection.rollback();
            } catch (SQLException ignored) {
            }
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * A player's rows at or after since, newest first.
     */
    public synchronized List<ChunkActivityEntry> getPlayerChunkActivity(String uuid, long since) {
        List<ChunkActivityEntry> entries = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, uuid, player_name, world, chunk_x, chunk_z, action_type, detail, count, time"
                        + " FROM chunk_activity WHERE uuid = ? AND time >= ? ORDER BY time DESC, id DESC")) {
            ps.setString(1, uuid);
            ps.setLong(2, since);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(new ChunkActivityEntry(rs.getInt(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getInt(5), rs.getInt(6), rs.getString(7), rs.getString(8),
                            rs.getInt(9), rs.getLong(10)));
                }
            }
        } catch (SQLException e) {
            warn(e);
        }
        return entries;
    }

    public synchronized void purgeChunkActivity(int days) {
        update("DELETE FROM chunk_activity WHERE time < ?", System.currentTimeMillis() - days * DAY_MS);
    }

    // --- Lag alerts ---

    /**
     * Returns the new alert's id, or -1 on an error.
     */
    public synchronized int insertLagAlert(long time, double tps, int durationSeconds, int healthScore) {
        return insert("INSERT INTO lag_alerts (time, tps, duration_seconds, health_score) VALUES (?, ?, ?, ?)",
                time, tps, durationSeconds, healthScore);
    }

    public synchronized void resolveLagAlert(int id) {
        update("UPDATE lag_alerts SET resolved_at = ? WHERE id = ?", System.currentTimeMillis(), id);
    }

    // --- Maintenance ---

    /**
     * Stores the single maintenance row, with the current time as its activation time.
     */
    public synchronized void setMaintenance(boolean active, String activatedBy, int durationMinutes, String reason) {
        update("INSERT OR REPLACE INTO maintenance (id, active, activated_by, activated_at, duration_minutes, reason)"
                        + " VALUES (1, ?, ?, ?, ?, ?)",
                active ? 1 : 0, activatedBy, System.currentTimeMillis(), durationMinutes, reason);
    }

    public synchronized void clearMaintenance() {
        update("DELETE FROM maintenance");
    }

    /**
     * Null when nothing is stored.
     */
    public synchronized MaintenanceInfo getMaintenance() {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT active, activated_by, activated_at, duration_minutes, reason FROM maintenance WHERE id = 1");
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) return null;
            return new MaintenanceInfo(rs.getInt(1) != 0, rs.getString(2), rs.getLong(3), rs.getInt(4),
                    rs.getString(5));
        } catch (SQLException e) {
            warn(e);
            return null;
        }
    }

    // --- Warps ---

    /**
     * Names match without regard to case. A warp set again keeps its place and takes the new
     * name's case and every given value (a null permission clears it); a new one goes last.
     */
    public synchronized void setWarp(String name, String world, double x, double y, double z, float yaw, float pitch,
                                     String icon, String createdBy, String permission) {
        int changed = update("UPDATE warps SET name = ?, world = ?, x = ?, y = ?, z = ?, yaw = ?, pitch = ?,"
                        + " icon = ?, created_by = ?, permission = ? WHERE name = ?",
                name, world, x, y, z, yaw, pitch, icon, createdBy, permission, name);
        if (changed != 0) return;
        update("INSERT INTO warps (name, world, x, y, z, yaw, pitch, icon, created_by, permission, sort_order)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT COALESCE(MAX(sort_order), -1) + 1 FROM warps))",
                name, world, x, y, z, yaw, pitch, icon, createdBy, permission);
    }

    /**
     * Null when there is no such warp.
     */
    public synchronized WarpInfo getWarp(String name) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT name, world, x, y, z, yaw, pitch, icon, permission FROM warps WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readWarp(rs) : null;
            }
        } catch (SQLException e) {
            warn(e);
            return null;
        }
    }

    public synchronized void deleteWarp(String name) {
        update("DELETE FROM warps WHERE name = ?", name);
    }

    /**
     * Every warp in menu order.
     */
    public synchronized List<WarpInfo> getAllWarps() {
        List<WarpInfo> warps = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT name, world, x, y, z, yaw, pitch, icon, permission FROM warps ORDER BY sort_order, name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) warps.add(readWarp(rs));
        } catch (SQLException e) {
            warn(e);
        }
        return warps;
    }

    /**
     * The warp names in menu order, in a new list the caller may change.
     */
    public synchronized List<String> getWarpNames() {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT name FROM warps ORDER BY sort_order, name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) names.add(rs.getString(1));
        } catch (SQLException e) {
            warn(e);
        }
        return names;
    }

    /**
     * Moves the warp to the 0-based index, clamped to the list, and numbers all warps again from
     * 0. Returns the index it ended at, or -1 when there is no such warp (or on an error).
     */
    public synchronized int moveWarp(String name, int index) {
        List<String> names = getWarpNames();
        int from = -1;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                from = i;
                break;
            }
        }
        if (from < 0) return -1;
        String moved = names.remove(from);
        int to = Math.max(0, Math.min(index, names.size()));
        names.add(to, moved);

        try {
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement("UPDATE warps SET sort_order = ? WHERE name = ?")) {
                for (int i = 0; i < names.size(); i++) {
                    ps.setInt(1, i);
                    ps.setString(2, names.get(i));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            connection.commit();
            return to;
        } catch (SQLException e) {
            warn(e);
            try {
                connection.rollback();
            } catch (SQLException ignored) {
            }
            return -1;
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * False when there is no such warp, or the new name belongs to another one.
     */
    public synchronized boolean renameWarp(String oldName, String newName) {
        return update("UPDATE warps SET name = ? WHERE name = ?", newName, oldName) > 0;
    }

    public synchronized void updateWarpIcon(String name, String icon) {
        update("UPDATE warps SET icon = ? WHERE name = ?", icon, name);
    }

    /**
     * A null permission clears it.
     */
    public synchronized void updateWarpPermission(String name, String permission) {
        update("UPDATE warps SET permission = ? WHERE name = ?", permission, name);
    }

    private WarpInfo readWarp(ResultSet rs) throws SQLException {
        return new WarpInfo(rs.getString(1), rs.getString(2), rs.getDouble(3), rs.getDouble(4), rs.getDouble(5),
                rs.getFloat(6), rs.getFloat(7), rs.getString(8), rs.getString(9));
    }

    // --- RTP ---

    /**
     * The time of the last use in milliseconds, 0 when none.
     */
    public synchronized long getRtpCooldown(String uuid) {
        return queryLong("SELECT last_used FROM rtp_cooldowns WHERE uuid = ?", uuid);
    }

    /**
     * Stores now as the last use.
     */
    public synchronized void setRtpCooldown(String uuid) {
        update("INSERT OR REPLACE INTO rtp_cooldowns (uuid, last_used) VALUES (?, ?)", uuid, System.currentTimeMillis());
    }

    // --- Freeze ---

    public synchronized void freezePlayer(String uuid, String frozenBy, long expiresAt) {
        update("INSERT OR REPLACE INTO frozen_players (uuid, frozen_by, expires_at) VALUES (?, ?, ?)",
                uuid, frozenBy, expiresAt);
    }

    public synchronized void unfreezePlayer(String uuid) {
        update("DELETE FROM frozen_players WHERE uuid = ?", uuid);
    }

    /**
     * Maps each stored UUID string to its expiry as stored (0 for none).
     */
    public synchronized Map<String, Long> getFrozenPlayers() {
        Map<String, Long> frozen = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT uuid, expires_at FROM frozen_players");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) frozen.put(rs.getString(1), rs.getLong(2));
        } catch (SQLException e) {
            warn(e);
        }
        return frozen;
    }

    // --- Action log ---

    public synchronized void logAction(String staffName, String staffUuid, String action, String target, String details) {
        update("INSERT INTO action_log (time, staff_name, staff_uuid, action, target, details) VALUES (?, ?, ?, ?, ?, ?)",
                System.currentTimeMillis(), staffName, staffUuid, action, target, details);
    }

    // --- Notes ---

    /**
     * Stores a note with the current time as text ("yyyy-MM-dd HH:mm:ss") and returns its id, or
     * -1 on an error. The UUID may be null.
     */
    public synchronized int addNote(String playerName, String playerUuid, String author, String text) {
        String addedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return insert("INSERT INTO notes (player_name, player_uuid, author, note, added_at) VALUES (?, ?, ?, ?, ?)",
                playerName, playerUuid, author, text, addedAt);
    }

    /**
     * False when there is no note with that id.
     */
    public synchronized boolean removeNote(int id) {
        return update("DELETE FROM notes WHERE id = ?", id) > 0;
    }

    /**
     * The player's notes, matched by name without regard to case, oldest first.
     */
    public synchronized List<NoteInfo> getNotesByPlayer(String playerName) {
        List<NoteInfo> notes = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, note, author, added_at FROM notes WHERE player_name = ? COLLATE NOCASE ORDER BY id")) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    notes.add(new NoteInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                }
            }
        } catch (SQLException e) {
            warn(e);
        }
        return notes;
    }

    // --- Snapshots and pending restores ---

    /**
     * Returns the new snapshot's id, or -1 on an error.
     */
    public synchronized int insertSnapshot(String playerUuid, String playerName, String reason, String deathCause,
                                           String world, long time, int xpLevel, String inventoryData,
                                           String armorData, String offhandData, String enderchestData) {
        return insert("INSERT INTO snapshots (player_uuid, player_name, reason, death_cause, world, time, xp_level,"
                        + " inventory_data, armor_data, offhand_data, enderchest_data)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                playerUuid, playerName, reason, deathCause, world, time, xpLevel, inventoryData, armorData,
                offhandData, enderchestData);
    }

    /**
     * A player's snapshots, newest first.
     */
    public synchronized List<SnapshotInfo> getSnapshots(String uuid) {
        List<SnapshotInfo> snapshots = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT " + SNAPSHOT_COLUMNS
                + " FROM snapshots WHERE player_uuid = ? ORDER BY time DESC, id DESC")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) snapshots.add(readSnapshot(rs));
            }
        } catch (SQLException e) {
            warn(e);
        }
        return snapshots;
    }

    /**
     * Null when there is no snapshot with that id.
     */
    public synchronized SnapshotInfo getSnapshot(int id) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT " + SNAPSHOT_COLUMNS
                + " FROM snapshots WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readSnapshot(rs) : null;
            }
        } catch (SQLException e) {
            warn(e);
            return null;
        }
    }

    /**
     * Queues a restore of the snapshot's INVENTORY or ENDERCHEST for the player's next join.
     */
    public synchronized void addPendingRestore(String playerUuid, int snapshotId, String type, String requestedBy) {
        update("INSERT INTO pending_restores (player_uuid, snapshot_id, type, requested_by, time) VALUES (?, ?, ?, ?, ?)",
                playerUuid, snapshotId, type, requestedBy, System.currentTimeMillis());
    }

    /**
     * The player's queued restores, oldest first.
     */
    public synchronized List<PendingRestore> getPendingRestores(String playerUuid) {
        List<PendingRestore> restores = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, snapshot_id, type FROM pending_restores WHERE player_uuid = ? ORDER BY id")) {
            ps.setString(1, playerUuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) restores.add(new PendingRestore(rs.getInt(1), rs.getInt(2), rs.getString(3)));
            }
        } catch (SQLException e) {
            warn(e);
        }
        return restores;
    }

    public synchronized void removePendingRestore(int id) {
        update("DELETE FROM pending_restores WHERE id = ?", id);
    }

    private SnapshotInfo readSnapshot(ResultSet rs) throws SQLException {
        return new SnapshotInfo(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                rs.getLong(6), rs.getInt(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getString(11));
    }

    // --- Moderation records (written elsewhere, see the header) ---

    public synchronized int getStaffCaseCount(String staffName) {
        return (int) queryLong("SELECT COUNT(*) FROM cases WHERE staff_name = ? COLLATE NOCASE", staffName);
    }

    public synchronized int getStaffCaseCountByType(String staffName, String type) {
        return (int) queryLong("SELECT COUNT(*) FROM cases WHERE staff_name = ? COLLATE NOCASE AND type = ? COLLATE NOCASE",
                staffName, type);
    }

    /**
     * Staff names by case count, most first, at most limit of them; names differing only in case
     * count as one.
     */
    public synchronized List<LeaderboardEntry> getStaffLeaderboard(int limit) {
        List<LeaderboardEntry> entries = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT staff_name, COUNT(*) AS c FROM cases WHERE staff_name IS NOT NULL"
                        + " GROUP BY staff_name COLLATE NOCASE ORDER BY c DESC, staff_name LIMIT ?")) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) entries.add(new LeaderboardEntry(rs.getString(1), rs.getInt(2)));
            }
        } catch (SQLException e) {
            warn(e);
        }
        return entries;
    }

    public synchronized int getStaffReportsClosed(String staffName) {
        return (int) queryLong("SELECT COUNT(*) FROM reports WHERE closed_by = ? COLLATE NOCASE", staffName);
    }

    /**
     * Minutes on duty within the period: "day" from local midnight today, "week" from local
     * midnight six days ago (today and the six days before), anything else all time. A session
     * still running counts up to now, and one that began before the period counts from its start.
     */
    public synchronized long getStaffDutyMinutes(String staffUuid, String period) {
        long now = System.currentTimeMillis();
        long since = 0;
        ZoneId zone = ZoneId.systemDefault();
        if ("day".equalsIgnoreCase(period)) {
            since = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli();
        } else if ("week".equalsIgnoreCase(period)) {
            since = LocalDate.now(zone).minusDays(6).atStartOfDay(zone).toInstant().toEpochMilli();
        }
        long ms = queryLong("SELECT SUM(MAX(0, MIN(COALESCE(end_time, ?), ?) - MAX(start_time, ?)))"
                + " FROM duty_sessions WHERE staff_uuid = ?", now, now, since, staffUuid);
        return ms / 60000;
    }

    /**
     * The ids of the reports whose status is OPEN.
     */
    public synchronized List<Integer> getOpenReports() {
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id FROM reports WHERE status = 'OPEN' COLLATE NOCASE ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ids.add(rs.getInt(1));
        } catch (SQLException e) {
            warn(e);
        }
        return ids;
    }

    /**
     * True when the player has an active mute that has not expired.
     */
    public synchronized boolean isMuted(String uuid) {
        return queryLong("SELECT COUNT(*) FROM mutes WHERE target_uuid = ? AND active = 1"
                + " AND (expires_at IS NULL OR expires_at <= 0 OR expires_at > ?)", uuid, System.currentTimeMillis()) > 0;
    }

    // --- Row types ---

    public static class TpsHistoryEntry {
        public final long time;
        public final double tps1m;
        public final double tps5m;
        public final double tps15m;
        public final double msptAvg;
        public final double msptMax;
        public final long memoryUsed;
        public final long memoryMax;
        public final int healthScore;
        public final int onlinePlayers;

        public TpsHistoryEntry(long time, double tps1m, double tps5m, double tps15m, double msptAvg, double msptMax,
                               long memoryUsed, long memoryMax, int healthScore, int onlinePlayers) {
            this.time = time;
            this.tps1m = tps1m;
            this.tps5m = tps5m;
            this.tps15m = tps15m;
            this.msptAvg = msptAvg;
            this.msptMax = msptMax;
            this.memoryUsed = memoryUsed;
            this.memoryMax = memoryMax;
            this.healthScore = healthScore;
            this.onlinePlayers = onlinePlayers;
        }
    }

    public static class ChunkActivityEntry {
        public final int id;
        public final String uuid;
        public final String playerName;
        public final String world;
        public final int chunkX;
        public final int chunkZ;
        public final String actionType;
        public final String detail;
        public final int count;
        public final long time;

        public ChunkActivityEntry(int id, String uuid, String playerName, String world, int chunkX, int chunkZ,
                                  String actionType, String detail, int count, long time) {
            this.id = id;
            this.uuid = uuid;
            this.playerName = playerName;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.actionType = actionType;
            this.detail = detail;
            this.count = count;
            this.time = time;
        }
    }

    public static class NoteInfo {
        public final int id;
        public final String note;
        public final String addedBy;
        /**
         * The stored time as text, date first.
         */
        public final String addedAt;

        public NoteInfo(int id, String note, String addedBy, String addedAt) {
            this.id = id;
            this.note = note;
            this.addedBy = addedBy;
            this.addedAt = addedAt;
        }
    }

    public static class LeaderboardEntry {
        public final String staffName;
        public final int caseCount;

        public LeaderboardEntry(String staffName, int caseCount) {
            this.staffName = staffName;
            this.caseCount = caseCount;
        }
    }

    public static class WarpInfo {
        public final String name;
        public final String world;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        public final String icon;
        public final String permission;

        public WarpInfo(String name, String world, double x, double y, double z, float yaw, float pitch,
                        String icon, String permission) {
            this.name = name;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.icon = icon;
            this.permission = permission;
        }
    }

    public static class SnapshotInfo {
        public final int id;
        public final String playerUuid;
        public final String reason;
        public final String deathCause;
        public final String world;
        public final long time;
        public final int xpLevel;
        /**
         * Base64 item data as SnapshotManager writes it.
         */
        public final String inventoryData;
        public final String armorData;
        public final String offhandData;
        public final String enderchestData;

        public SnapshotInfo(int id, String playerUuid, String reason, String deathCause, String world, long time,
                            int xpLevel, String inventoryData, String armorData, String offhandData,
                            String enderchestData) {
            this.id = id;
            this.playerUuid = playerUuid;
            this.reason = reason;
            this.deathCause = deathCause;
            this.world = world;
            this.time = time;
            this.xpLevel = xpLevel;
            this.inventoryData = inventoryData;
            this.armorData = armorData;
            this.offhandData = offhandData;
            this.enderchestData = enderchestData;
        }
    }

    public static class PendingRestore {
        public final int id;
        public final int snapshotId;
        /**
         * INVENTORY or ENDERCHEST.
         */
        public final String type;

        public PendingRestore(int id, int snapshotId, String type) {
            this.id = id;
            this.snapshotId = snapshotId;
            this.type = type;
        }
    }

    public static class MaintenanceInfo {
        public final boolean active;
        public final String activatedBy;
        public final long activatedAt;
        public final int durationMinutes;
        public final String reason;

        public MaintenanceInfo(boolean active, String activatedBy, long activatedAt, int durationMinutes,
                               String reason) {
            this.active = active;
            this.activatedBy = activatedBy;
            this.activatedAt = activatedAt;
            this.durationMinutes = durationMinutes;
            this.reason = reason;
        }
    }
}

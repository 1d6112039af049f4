/*
 * Computes a lag score for one chunk from its entities and tile entities, using weights read once
 * from the health configuration when the scorer is built. score counts non-player entities at a
 * flat weight, then adds per-material weights for tile entities. It returns the totals plus
 * per-type breakdowns in a Result. Tile entities are fetched through a reflectively looked-up
 * non-snapshot overload when the server has one.
 */
package mc.ollie.health;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mc.ollie.App;

import org.bukkit.Chunk;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class ChunkScorer {

    private final int entityWeight;
    private final int otherTileWeight;
    private final Map<String, Integer> tileWeights = new HashMap<>();

    public ChunkScorer(App plugin) {
        FileConfiguration health = plugin.getFileManager().getHealth();
        entityWeight = health.getInt("lag-chunks.weights.entity", 1);
        otherTileWeight = health.getInt("lag-chunks.weights.other-tile-entity", 0);

        ConfigurationSection section = health.getConfigurationSection("lag-chunks.weights.tile-entities");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Keys are upper-cased so they match Material enum names, which is what score
                // looks them up by.
                tileWeights.put(key.toUpperCase(), section.getInt(key));
            }
        }
    }

    public Result score(Chunk chunk) {
        Result result = new Result();

        for (Entity e : chunk.getEntities()) {
            // Players are left out of the count; only the first player met is remembered in the
            // result.
            if (e instanceof Player) {
                if (result.player == null) result.player = e.getName();
                continue;
            }
            result.entityCount++;
            result.entityTypes.merge(e.getType().name(), 1, Integer::sum);
        }
        // Example: 12 non-player entities with an entity weight of 1 add 12 to the score.
        result.score += result.entityCount * entityWeight;

        for (BlockState bs : getTileEntities(chunk)) {
            String type = bs.getType().name();
            // Types not listed use other-tile-entity, default 0. A weight of 0 or below leaves the
            // tile out of the score, count and breakdown entirely, so with defaults only listed
            // types are seen; two tiles weighted 5 add 10.
            int weight = tileWeights.getOrDefault(type, otherTileWeight);
            if (weight > 0) {
                result.tileCount++;
                result.tileTypes.merge(type, 1, Integer::sum);
                result.score += weight;
            }
        }

        return result;
    }

    /**
     * Looked up once when the class loads; null when the overload does not exist.
     */
    private static final Method NO_SNAPSHOT_TILES = findNoSnapshotMethod();

    private static Method findNoSnapshotMethod() {
        try {
            return Chunk.class.getMethod("getTileEntities", boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // Uses the non-snapshot overload when the server provides it, otherwise the plain snapshot call.
    @SuppressWarnings("deprecation")
    private static BlockState[] getTileEntities(Chunk chunk) {
        if (NO_SNAPSHOT_TILES != null) {
            try {
                return (BlockState[]) NO_SNAPSHOT_TILES.invoke(chunk, false);
            } catch (ReflectiveOperationException | ClassCastException ignored) {
            }
        }
        // Reached when the overload is missing, its call throws, or it returns something other
        // than a BlockState array.
        return chunk.getTileEntities();
    }

    public static class Result {
        public double score;
        public int entityCount;
        public int tileCount;
        public String player;
        /**
         * LinkedHashMap keeps the types in the order they were first met in the chunk.
         */
        public final Map<String, Integer> entityTypes = new LinkedHashMap<>();
        public final Map<String, Integer> tileTypes = new LinkedHashMap<>();
    }
}

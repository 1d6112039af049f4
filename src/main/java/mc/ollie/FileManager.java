/*
 * Creates the plugin's main config and four YAML files in the data folder, copying each bundled
 * default the first time it is missing, and then adds any keys that the bundled copy has but the
 * user's copy lacks. setup must run before the getters, because the configuration fields stay null
 * until then; reload repeats the merge and load for the same files and depends on the File fields
 * that setup assigns. The merge edits raw text lines instead of re-saving through the YAML API:
 * mapLinesToKeys turns each key line into a dotted path, and mergeDefaults walks the template,
 * swaps in the user's lines wherever the user already has that path and keeps the keys that only
 * the user has.
 */
package mc.ollie;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileManager {
    private final App plugin;
    /**
     * Each File and FileConfiguration pair is assigned in setup; the File is kept so reload can
     * read the same path again without rebuilding it.
     */
    private File messagesFile;
    private FileConfiguration messagesConfig;
    private File punishmentsFile;
    private FileConfiguration punishmentsConfig;
    private File protectionFile;
    private FileConfiguration protectionConfig;
    private File healthFile;
    private FileConfiguration healthConfig;

    public FileManager(App plugin) {
        this.plugin = plugin;
    }

    public void setup() {
        // saveDefaultConfig writes config.yml only when it is absent, so the merge that follows
        // always has a file to compare against. The main config lives in the plugin's own cached
        // object, not in a field here.
        plugin.saveDefaultConfig();
        mergeDefaults("config.yml");

        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // Passing false keeps an existing file from being overwritten; the exists check just
            // skips the call when the file is already there.
            plugin.saveResource("messages.yml", false);
        }
        // The merge runs before the load so the loaded configuration already holds any keys just
        // added; in the other order, new keys would stay invisible until the next reload.
        mergeDefaults("messages.yml");
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        punishmentsFile = new File(plugin.getDataFolder(), "punishments.yml");
        if (!punishmentsFile.exists()) {
            plugin.saveResource("punishments.yml", false);
        }
        mergeDefaults("punishments.yml");
        punishmentsConfig = YamlConfiguration.loadConfiguration(punishmentsFile);

        protectionFile = new File(plugin.getDataFolder(), "protection.yml");
        if (!protectionFile.exists()) {
            plugin.saveResource("protection.yml", false);
        }
        mergeDefaults("protection.yml");
        protectionConfig = YamlConfiguration.loadConfiguration(protectionFile);

        healthFile = new File(plugin.getDataFolder(), "health.yml");
        if (!healthFile.exists()) {
            plugin.saveResource("health.yml", false);
        }
        mergeDefaults("health.yml");
        healthConfig = YamlConfiguration.loadConfiguration(healthFile);
    }

    // When the user's file lacks keys from the bundled resource, rebuild it from the bundled
    // template (with its comments and layout), keeping the user's lines for keys they already have
    // and the keys they added.
    private void mergeDefaults(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        // A file that does not exist has nothing to merge into; setup copies the resource first,
        // so this only trips if that copy failed.
        if (!file.exists()) {
            return;
        }
        YamlConfiguration userConfig = YamlConfiguration.loadConfiguration(file);

        // When no bundled resource has this name, the merge ends without a message.
        InputStream defaultStream = plugin.getResource(fileName);
        if (defaultStream == null) {
            return;
        }
        YamlConfiguration defaultConfig =
                YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream));

        // getKeys(true) lists every nested path, sections included, so "freeze" and "freeze.tag"
        // are both checked. The LinkedHashSet keeps template order for the log lines at the end.
        Set<String> missingKeys = new LinkedHashSet<>();
        for (String key : defaultConfig.getKeys(true)) {
            if (!userConfig.contains(key)) {
                missingKeys.add(key);
            }
        }
        // When nothing is missing, the user's file is left exactly as it is and is never
        // rewritten.
        if (missingKeys.isEmpty()) {
            return;
        }

        // The first stream was read by the YAML loader, so the resource is opened again to get its
        // raw lines with comments.
        InputStream templateStream = plugin.getResource(fileName);
        if (templateStream == null) {
            return;
        }
        List<String> templateLines = readLines(templateStream);

        List<String> userLines;
        try {
            userLines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read " + fileName + ": " + e.getMessage());
            return;
        }

        // Both maps go from line index to dotted path and hold only key lines, so comments, blank
        // lines and list items look up as null.
        Map<Integer, String> templateLineToKey = mapLinesToKeys(templateLines);
        Map<Integer, String> userLineToKey = mapLinesToKeys(userLines);

        List<String> output = new ArrayList<>();
        int i = 0;
        while (i < templateLines.size()) {
            // Every branch below advances i at least once, so the walk over the template always
            // ends.
            String tKey = templateLineToKey.get(i);

            // Keyless template lines, such as comments, blank lines and items under keys the user
            // lacks, are copied exactly as they are.
            if (tKey == null) {
                output.add(templateLines.get(i));
                i++;
                continue;
            }

            // A section header carries no value of its own, so the template's header line is
            // always used and its children are handled as their own key lines. isList checks both
            // files, so a key that is a list in either one carries its item block.
            boolean isSection = defaultConfig.isConfigurationSection(tKey);
            boolean isList = !isSection
                    && (defaultConfig.isList(tKey) || userConfig.isList(tKey));

            if (isSection) {
                output.add(templateLines.get(i));
                i++;
                // The keys the user added to this section, which the template lacks, follow its
                // header, so they are not lost.
                addUserOnlyKeys(output, userLines, userLineToKey, defaultConfig, tKey);
            } else if (userConfig.contains(tKey)) {
                // findKeyLine gives the first user line mapped to this path, or -1 when the user
                // has the value but not on a plain key line, for example a key with a space that
                // mapLinesToKeys skips; the template line is used then.
                int userLineIdx = findKeyLine(userLineToKey, tKey);
                if (isList) {
                    if (userLineIdx >= 0) {
                        // Copies the user's items with their key line: the block that blockEnd
                        // finds, items at the key's own indent and continuation lines included.
                        output.addAll(userLines.subList(userLineIdx, blockEnd(userLines, userLineIdx)));
                    } else {
                        output.add(templateLines.get(i));
                    }
                    // The template's own items are skipped by the same rule, so the user's list
                    // replaces them instead of being joined with them.
                    i = blockEnd(templateLines, i);
                } else {
                    // For a scalar, the user's whole line replaces the template's, keeping the
                    // user's value and any trailing comment on that line; the lines of a
                    // multi-line value below it replace the template's as well.
                    if (userLineIdx >= 0) {
                        output.addAll(userLines.subList(userLineIdx, blockEnd(userLines, userLineIdx)));
                        i = blockEnd(templateLines, i);
                    } else {
                        output.add(templateLines.get(i));
                        i++;
                    }
                }
            } else {
                // Keys the user lacks arrive here with the template's line and default value; this
                // is how missing defaults are added.
                output.add(templateLines.get(i));
                i++;
            }
        }
        addUserOnlyKeys(output, userLines, userLineToKey, defaultConfig, "");

        try {
            // The whole file is rewritten; if the write fails, the old file stays and no keys are
            // logged as added.
            Files.write(file.toPath(), output, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + fileName + ": " + e.getMessage());
            return;
        }

        // Section paths are not logged because each of their leaf keys is already in missingKeys
        // and logged on its own.
        for (String key : missingKeys) {
            if (!defaultConfig.isConfigurationSection(key)) {
                plugin.logInfo("[" + fileName + "] Added missing key: " + key);
            }
        }

        // config.yml is read through the plugin's cached config, so it must be reloaded to see the
        // added keys; the other files are loaded by the callers after this returns.
        if (fileName.equals("config.yml")) {
            plugin.reloadConfig();
        }
    }

    /**
     * Reads the bundled template as UTF-8, one entry per line; try-with-resources closes the
     * stream even when the read stops early.
     */
    private List<String> readLines(InputStream stream) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // Read failed -- return what we have
        }
        return lines;
    }

    /**
     * Builds dotted paths from indentation alone. The stacks are popped until the top indent is
     * shallower than the current line, and the names left over prefix the key. "freeze:" at 0, "
     * particles:" at 2 and "    count: 8" at 4 give "freeze", "freeze.particles" and
     * "freeze.particles.count"; a later "  tag:" at 2 pops back to "freeze" and yields
     * "freeze.tag".
     */
    private Map<Integer, String> mapLinesToKeys(List<String> lines) {
        Map<Integer, String> result = new LinkedHashMap<>();
        List<int[]> indentStack = new ArrayList<>();
        List<String> pathStack = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();

            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) {
                continue;
            }

            int colonIdx = trimmed.indexOf(':');
            // A result of zero or less means there is no colon, or the line starts with one, so
            // there is no key name.
            if (colonIdx <= 0) {
                continue;
            }

            String key = trimmed.substring(0, colonIdx).trim();
            // A key in matching quotes is mapped by the name inside them.
            if (key.length() > 1 && (key.charAt(0) == '"' || key.charAt(0) == '\'')
                    && key.charAt(key.length() - 1) == key.charAt(0)) {
                key = key.substring(1, key.length() - 1);
            }
            // Other keys containing spaces or quotes are left unmapped, so their lines count as
            // keyless text in the merge.
            if (key.contains(" ") || key.contains("\"") || key.contains("'")) {
                continue;
            }

            int indent = getIndent(line);

            while (!indentStack.isEmpty()
                    && indentStack.get(indentStack.size() - 1)[0] >= indent) {
                indentStack.remove(indentStack.size() - 1);
                pathStack.remove(pathStack.size() - 1);
            }

            StringBuilder fullKey = new StringBuilder();
            for (String part : pathStack) {
                fullKey.append(part).append(".");
            }
            fullKey.append(key);

            result.put(i, fullKey.toString());
            // Every key is pushed, scalar or section; a scalar is popped by the next key at the
            // same or a shallower indent.
            indentStack.add(new int[]{indent});
            pathStack.add(key);
        }
        return result;
    }

    /**
     * Counts leading spaces only; a tab stops the count, so a tab-indented line reads as indent
     * zero.
     */
    private int getIndent(String line) {
        int count = 0;
        for (char c : line.toCharArray()) {
            if (c == ' ') {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Returns the index after the block of the key line at keyIdx: the lines below it that are
     * indented deeper (children, items, the lines of a multi-line value), items at the key's own
     * indent, and blank and comment lines between them; those after the block are not part of it.
     */
    private int blockEnd(List<String> lines, int keyIdx) {
        int indent = getIndent(lines.get(keyIdx));
        int end = keyIdx + 1;
        for (int j = keyIdx + 1; j < lines.size(); j++) {
            String line = lines.get(j);
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (getIndent(line) < indent
                    || (getIndent(line) == indent && !line.trim().startsWith("-"))) {
                break;
            }
            end = j + 1;
        }
        return end;
    }

    /**
     * Copies each of the user's keys that the template lacks and whose parent is the given path
     * ("" for the top level), with its block, so keys and entries the user added survive a merge.
     */
    private void addUserOnlyKeys(List<String> output, List<String> userLines,
                                 Map<Integer, String> userLineToKey, YamlConfiguration defaultConfig,
                                 String parent) {
        for (Map.Entry<Integer, String> entry : userLineToKey.entrySet()) {
            String key = entry.getValue();
            String keyParent = key.substring(0, Math.max(key.lastIndexOf('.'), 0));
            if (keyParent.equals(parent) && !defaultConfig.contains(key)) {
                output.addAll(userLines.subList(entry.getKey(), blockEnd(userLines, entry.getKey())));
            }
        }
    }

    /**
     * A linear scan; LinkedHashMap iterates in line order, so the first line with the path wins.
     */
    private int findKeyLine(Map<Integer, String> lineToKey, String targetKey) {
        for (Map.Entry<Integer, String> entry : lineToKey.entrySet()) {
            if (entry.getValue().equals(targetKey)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Re-reads config.yml before merging, then merges and reloads each file; it uses the File
     * fields from setup, so setup must have run first.
     */
    public void reload() {
        plugin.reloadConfig();
        mergeDefaults("config.yml");
        mergeDefaults("messages.yml");
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        mergeDefaults("punishments.yml");
        punishmentsConfig = YamlConfiguration.loadConfiguration(punishmentsFile);

        mergeDefaults("protection.yml");
        protectionConfig = YamlConfiguration.loadConfiguration(protectionFile);

        mergeDefaults("health.yml");
        healthConfig = YamlConfiguration.loadConfiguration(healthFile);
    }

    public FileConfiguration getMessages() {
        return messagesConfig;
    }

    /**
     * Reads the plugin's config on every call, so it follows reloads without a field of its own.
     */
    public FileConfiguration getSettings() {
        return plugin.getConfig();
    }

    public FileConfiguration getPunishments() {
        return punishmentsConfig;
    }

    public FileConfiguration getProtection() {
        return protectionConfig;
    }

    public FileConfiguration getHealth() {
        return healthConfig;
    }
}

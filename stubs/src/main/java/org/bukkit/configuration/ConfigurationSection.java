// Part of the stand-in for the Minecraft server: a section of a configuration, keys in file order, paths with dots.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Bukkit, where this is an interface, this class stores values and nested sections itself
 * in insertion order, splits paths only on dots and keeps no defaults section, so the one-argument
 * getters fall back to null, 0 or an empty list.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection() {
    }

    public synchronized Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) e.getValue()).getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public boolean isList(String path) { return get(path) instanceof List; }

    public Object get(String path) {
        return get(path, null);
    }

    public synchronized Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object sub = map.get(path.substring(0, dot));
        return sub instanceof ConfigurationSection ? ((ConfigurationSection) sub).get(path.substring(dot + 1), def) : def;
    }

    public synchronized void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object sub = map.get(head);
            if (!(sub instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                sub = createSection(head);
            }
            ((ConfigurationSection) sub).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map) {
            ConfigurationSection section = createSection(path);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                section.set(String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            map.put(path, value);
        }
    }

    private ConfigurationSection createSection(String key) {
        ConfigurationSection section = new ConfigurationSection();
        map.put(key, section);
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
                ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { Number n = number(get(path)); return n == null ? def : n.intValue(); }
    public long getLong(String path, long def) { Number n = number(get(path)); return n == null ? def : n.longValue(); }
    public double getDouble(String path, double def) { Number n = number(get(path)); return n == null ? def : n.doubleValue(); }
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    private List<?> getList(String path) {
        Object v = get(path);
        return v instanceof List ? (List<?>) v : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                Number n = number(o);
                if (n != null) {
                    out.add(n.intValue());
                }
            }
        }
        return out;
    }

    /** Stand-in: the section as plain maps, for saving. */
    protected synchronized Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof ConfigurationSection ? ((ConfigurationSection) v).toMap() : v);
        }
        return out;
    }

    /**
     * Used by getInt, getLong and getDouble: a string is trimmed and parsed as a double, so "12.7"
     * gives 12 from getInt, where Bukkit returns the default for any value that is not a Number.
     */
    private static Number number(Object o) {
        if (o instanceof Number) {
            return (Number) o;
        }
        if (o instanceof String) {
            try {
                return Double.valueOf(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}

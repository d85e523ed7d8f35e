/* Stand-in for the Bukkit API type org.bukkit.configuration.MemorySection, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A configuration section kept in memory: an insertion-ordered map of keys to values, with the
 * comments of each key kept beside its value so a saved file keeps them.
 */
public class MemorySection implements ConfigurationSection {
    /**
     * The path separator is fixed to a dot in this stub, while Bukkit takes it from the root
     * configuration's options, where it can be changed.
     */
    private static final char SEPARATOR = '.';

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;
    private final String fullPath;
    /** Only used on a root section: the defaults that getters fall back to. */
    private ConfigurationSection defaults;

    /** Creates a root section. */
    protected MemorySection() {
        // Any subclass, and addDefault below, can build a root here; Bukkit's no-argument
        // constructor throws IllegalStateException unless the instance is a Configuration.
        this.parent = null;
        this.name = "";
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + SEPARATOR + name;
    }

    /** One key's value and the comments written around it. */
    private static final class Entry {
        private Object value;
        private List<String> comments = List.of();
        private List<String> inlineComments = List.of();

        private Entry(Object value) {
            this.value = value;
        }
    }

    /** Whether getKeys/getValues (and so a save) also take in the defaults; a root may say yes. */
    protected boolean copiesDefaults() {
        return false;
    }

    protected final MemorySection root() {
        MemorySection section = this;
        while (section.parent != null) {
            section = section.parent;
        }
        return section;
    }

    /** Defaults of the root, or null when none were given. */
    protected final ConfigurationSection rootDefaults() {
        return root().defaults;
    }

    /** Drops every key of this section, as a reload does. */
    protected final void clearEntries() {
        entries.clear();
    }

    protected final void setRootDefaults(ConfigurationSection defaults) {
        root().defaults = defaults;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (root().copiesDefaults()) {
            ConfigurationSection defaultSection = getDefaultSection();
            if (defaultSection != null) {
                keys.addAll(defaultSection.getKeys(deep));
            }
        }
        collectKeys(keys, "", deep);
        return keys;
    }

    private void collectKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue().value instanceof MemorySection section) {
                section.collectKeys(keys, key + SEPARATOR, true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (root().copiesDefaults()) {
            ConfigurationSection defaultSection = getDefaultSection();
            if (defaultSection != null) {
                values.putAll(defaultSection.getValues(deep));
            }
        }
        collectValues(values, "", deep);
        return values;
    }

    private void collectValues(Map<String, Object> values, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            String key = prefix + entry.getKey();
            Object value = entry.getValue().value;
            values.put(key, value);
            if (deep && value instanceof MemorySection section) {
                section.collectValues(values, key + SEPARATOR, true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Like the server: with copy-defaults on a default value counts as set.
        return root().copiesDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            Entry entry = section.entries.get(path.substring(start, dot));
            if (entry == null || !(entry.value instanceof MemorySection child)) {
                return def;
            }
            section = child;
            start = dot + 1;
        }
        Entry entry = section.entries.get(path.substring(start));
        return entry == null ? def : entry.value;
    }

    /** The value at this path in the root's defaults, or null. */
    private Object defaultValue(String path) {
        ConfigurationSection rootDefaults = rootDefaults();
        if (rootDefaults == null) {
            return null;
        }
        return rootDefaults.get(fullPath.isEmpty() ? path : fullPath + SEPARATOR + path, null);
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        int dot = path.lastIndexOf(SEPARATOR);
        MemorySection section = dot < 0 ? this : sectionFor(path.substring(0, dot), value != null);
        if (section == null) {
            return;
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.entries.remove(key);
            return;
        }
        if (value instanceof ConfigurationSection other && !(value instanceof MemorySection mine && mine.parent == section)) {
            // A section from elsewhere is copied so its paths (and saved layout) match this tree.
            MemorySection copy = new MemorySection(section, key);
            copy.copyFrom(other);
            value = copy;
        }
        Entry entry = section.entries.get(key);
        if (entry == null) {
            section.entries.put(key, new Entry(value));
        } else {
            entry.value = value;
        }
    }

    private void copyFrom(ConfigurationSection other) {
        for (String key : other.getKeys(false)) {
            Object value = other.get(key, null);
            if (value instanceof ConfigurationSection child) {
                MemorySection copy = new MemorySection(this, key);
                copy.copyFrom(child);
                value = copy;
            }
            Entry entry = new Entry(value);
            entry.comments = other.getComments(key);
            entry.inlineComments = other.getInlineComments(key);
            entries.put(key, entry);
        }
    }

    /** Walks to the section at a dotted path; with create, missing or non-section steps become sections. */
    private MemorySection sectionFor(String path, boolean create) {
        MemorySection section = this;
        for (String key : path.split("\\" + SEPARATOR, -1)) {
            Entry entry = section.entries.get(key);
            if (entry != null && entry.value instanceof MemorySection child) {
                section = child;
            } else if (create) {
                MemorySection child = new MemorySection(section, key);
                section.entries.put(key, new Entry(child));
                section = child;
            } else {
                return null;
            }
        }
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create section at empty path");
        }
        int dot = path.lastIndexOf(SEPARATOR);
        MemorySection owner = dot < 0 ? this : sectionFor(path.substring(0, dot), true);
        String key = path.substring(dot + 1);
        MemorySection section = new MemorySection(owner, key);
        owner.entries.put(key, new Entry(section));
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                section.createSection(key, nested);
            } else {
                section.set(key, entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0.0D;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = get(path) instanceof List<?> values ? values : null;
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object value : list) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character) {
                result.add(String.valueOf(value));
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    @Override
    public boolean isItemStack(String path) {
        return get(path) instanceof ItemStack;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // A path that exists only in the defaults yields the defaults' own section here, so later
        // writes to it change the defaults; Bukkit instead creates an empty section at that path
        // in this tree and returns that.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        ConfigurationSection rootDefaults = rootDefaults();
        if (rootDefaults == null) {
            return null;
        }
        return fullPath.isEmpty() ? rootDefaults : rootDefaults.getConfigurationSection(fullPath);
    }

    @Override
    public void addDefault(String path, Object value) {
        MemorySection root = root();
        if (root.defaults == null) {
            root.defaults = new MemorySection();
        }
        root.defaults.set(fullPath.isEmpty() ? path : fullPath + SEPARATOR + path, value);
    }

    @Override
    public List<String> getComments(String path) {
        Entry entry = entryAt(path);
        return entry == null ? Collections.emptyList() : Collections.unmodifiableList(entry.comments);
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry entry = entryAt(path);
        return entry == null ? Collections.emptyList() : Collections.unmodifiableList(entry.inlineComments);
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry entry = entryAt(path);
        if (entry != null) {
            entry.comments = comments == null ? List.of() : new ArrayList<>(comments);
        }
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry entry = entryAt(path);
        if (entry != null) {
            entry.inlineComments = comments == null ? List.of() : new ArrayList<>(comments);
        }
    }

    private Entry entryAt(String path) {
        int dot = path.lastIndexOf(SEPARATOR);
        MemorySection section = dot < 0 ? this : sectionFor(path.substring(0, dot), false);
        return section == null ? null : section.entries.get(path.substring(dot + 1));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}

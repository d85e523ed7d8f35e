/*
 * Turns the mail items inside stored YAML into plain map "shells" and back, so storage holds
 * material, amount, display name, lore, book pages and persistent data instead of live ItemStack
 * objects. The two encode entry points work on a deep copy of the source, so the caller's
 * configuration keeps its ItemStacks, while the two decode entry points rewrite the given
 * configuration in place. Every item path goes through transformItem, which accepts an ItemStack
 * or a map carrying MARKER and rejects anything else. Decoding wraps any failure in one
 * IllegalStateException, so a malformed shell stops the load rather than producing a partial item.
 */
package com.telvetor.mailboxgui.storage;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Converts mail items to and from plain YAML shells (material, amount, display, lore, book data and
 * persistent data) for storage.
 */
public final class MailItemStorageCodec {
    /**
     * Key present in every shell. Its value is the shell format version, and only 1 (as a number
     * or the string "1") is accepted.
     */
    public static final String MARKER = "mailboxgui-mail-shell";

    private MailItemStorageCodec() {}

    /**
     * Returns a new configuration and leaves source untouched. Comments are copied last so that
     * they land on the nodes that transform has just replaced.
     */
    public static YamlConfiguration encodeForStorage(YamlConfiguration source) {
        YamlConfiguration copy = new YamlConfiguration();
        copy.options().setHeader(source.options().getHeader())
            .setFooter(source.options().getFooter()).parseComments(source.options().parseComments());
        // Sections are rebuilt rather than shared, so transform's edits to copy do not reach
        // source.
        copySections(source, copy);
        transform(copy, true);
        copyComments(source, copy);
        return copy;
    }

    /** Returns a copy of an administrator inbox row with its item encoded as a shell. */
    public static YamlConfiguration encodeAdminItemRowForStorage(YamlConfiguration source) {
        YamlConfiguration copy = new YamlConfiguration();
        copy.options().setHeader(source.options().getHeader())
            .setFooter(source.options().getFooter()).parseComments(source.options().parseComments());
        copySections(source, copy);
        // Only the "item" key is converted, and the other keys of the row are copied as they are.
        // A missing item stays null because transformItem passes null through.
        copy.set("item", transformItem(copy.get("item"), true));
        copyComments(source, copy);
        return copy;
    }

    /** Decodes the item of an administrator inbox row in place. */
    public static YamlConfiguration decodeAdminItemRowFromStorage(YamlConfiguration config) {
        // Turns a shell at "item" back into an ItemStack. An ItemStack already there is kept, and
        // any other value throws.
        config.set("item", transformItem(config.get("item"), false));
        return config;
    }

    /**
     * Works in place and returns the same configuration object it was given.
     */
    public static YamlConfiguration decodeFromStorage(YamlConfiguration config) {
        transform(config, false);
        return config;
    }

    /**
     * Recurses into section values by creating a matching section in target. All other values,
     * including lists and ItemStacks, are passed to target.set as they are.
     */
    private static void copySections(ConfigurationSection source, ConfigurationSection target) {
        for (Map.Entry<String, Object> entry : source.getValues(false).entrySet()) {
            if (entry.getValue() instanceof ConfigurationSection section) {
                copySections(section, target.createSection(entry.getKey()));
            } else {
                target.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Walks source and target in step. It recurses only where both sides hold a section at the
     * key, so a key that became a list in target keeps its own comments but gets no nested ones.
     */
    private static void copyComments(ConfigurationSection source, ConfigurationSection target) {
        for (Map.Entry<String, Object> entry : source.getValues(false).entrySet()) {
            target.setComments(entry.getKey(), source.getComments(entry.getKey()));
            target.setInlineComments(entry.getKey(), source.getInlineComments(entry.getKey()));
            ConfigurationSection sourceChild = entry.getValue() instanceof ConfigurationSection section ? section : null;
            ConfigurationSection targetChild = target.getConfigurationSection(entry.getKey());
            if (sourceChild != null && targetChild != null) copyComments(sourceChild, targetChild);
        }
    }

    /**
     * Each box may hold its items either as a list or as a slot-keyed map. Each form is rebuilt in
     * the same shape and key order, and then every "entries" child that has an item is converted.
     */
    private static void transform(YamlConfiguration config, boolean encode) {
        for (String path : List.of("inbox.items", "queued-inbox.items", "admin-inbox.items")) {
            Object raw = config.get(path);
            if (raw == null) continue;
            if (raw instanceof List<?> list) {
                List<Object> converted = new ArrayList<>();
                for (Object value : list) converted.add(transformItem(value, encode));
                config.set(path, converted);
            } else {
                // fields accepts a section or a map, and throws on any other value such as a
                // scalar.
                Map<String, Object> slots = fields(raw);
                Map<String, Object> converted = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : slots.entrySet()) {
                    converted.put(entry.getKey(), transformItem(entry.getValue(), encode));
                }
                // createSection replaces the old section at path with one built from the converted
                // map.
                config.createSection(path, converted);
            }
        }

        ConfigurationSection entries = config.getConfigurationSection("entries");
        if (entries != null) {
            for (String key : entries.getKeys(false)) {
                String path = "entries." + key + ".item";
                // Entries without an item key are skipped, so they are not given one.
                if (config.contains(path)) config.set(path, transformItem(config.get(path), encode));
            }
        }
    }

    /**
     * Encoding an existing shell only checks its version and returns it unchanged, so stored data
     * can be encoded twice without harm. Decoding an ItemStack returns it unchanged, so
     * already-decoded data also passes through. Any other map without MARKER is rejected.
     */
    private static Object transformItem(Object raw, boolean encode) {
        if (raw == null) return null;
        if (raw instanceof ItemStack item) return encode ? encode(item) : item;
        Map<String, Object> shell = fields(raw);
        if (!shell.containsKey(MARKER)) {
            throw corrupt("Unrecognized mail shell");
        }
        if (encode) {
            validateVersion(shell);
            return raw;
        }
        return decode(shell);
    }

    public static Map<String, Object> encode(ItemStack item) {
        // Refuses null, air and non-positive amounts, so every shell describes a real stack.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) throw corrupt("Empty mail shell");
        Map<String, Object> shell = new LinkedHashMap<>();
        shell.put(MARKER, 1);
        shell.put("material", item.getType().name());
        shell.put("amount", item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) throw corrupt("Missing mail metadata");
        if (meta.hasDisplayName()) shell.put("display", meta.getDisplayName());
        // Lore is copied into a new list before it is stored.
        if (meta.hasLore()) shell.put("lore", new ArrayList<>(meta.getLore()));
        if (meta instanceof BookMeta book) {
            Map<String, Object> bookShell = new LinkedHashMap<>();
            List<String> pages = new ArrayList<>();
            // Each page is stored as the JSON text of its components, which keeps component
            // formatting.
            for (BaseComponent[] page : book.spigot().getPages()) pages.add(ComponentSerializer.toString(page));
            bookShell.put("pages-json", pages);
            if (book.hasTitle()) bookShell.put("title", book.getTitle());
            if (book.hasAuthor()) bookShell.put("author", book.getAuthor());
            if (book.hasGeneration()) bookShell.put("generation", book.getGeneration().name());
            shell.put("book", bookShell);
        }
        // The persistent data list is always written, even when empty, because decode requires a
        // list here.
        shell.put("pdc", encodeContainer(meta.getPersistentDataContainer()));
        return shell;
    }

    /**
     * Rebuilds a stack from the material and amount, applies display name, lore and book data to
     * fresh meta, fills the persistent data, and only then sets the meta on the item.
     */
    public static ItemStack decode(Object raw) {
        try {
            Map<String, Object> shell = fields(raw);
            validateVersion(shell);
            Material material = Material.matchMaterial(string(shell.get("material")));
            // An unknown or non-item material name falls back to paper. For example, "NOT_A_THING"
            // with amount 3 gives a stack of 3 paper that carries the stored meta.
            if (material == null || !material.isItem()) material = Material.PAPER;
            // A material that survives the fallback but is air is still rejected.
            if (material.isAir()) throw corrupt("Air mail shell");
            // The amount may be stored as a number or as a numeric string: 16 and "16" both give
            // 16. Non-numeric text throws NumberFormatException, which is wrapped below.
            int amount = Integer.parseInt(stringNumber(shell.get("amount")));
            if (amount <= 0) throw corrupt("Invalid mail amount");
            ItemStack item = new ItemStack(material, amount);
            ItemMeta meta = item.getItemMeta();
            if (meta == null) throw corrupt("Missing local mail metadata");
            if (shell.containsKey("display")) meta.setDisplayName(string(shell.get("display")));
            if (shell.containsKey("lore")) meta.setLore(strings(shell.get("lore")));
            if (shell.containsKey("book")) {
                // Book data needs book meta on the resolved material. For example, a book shell
                // whose material fell back to paper fails here.
                if (!(meta instanceof BookMeta book)) throw corrupt("Book shell has no local book carrier");
                Map<String, Object> bookShell = fields(shell.get("book"));
                List<BaseComponent[]> pages = new ArrayList<>();
                for (String page : strings(bookShell.get("pages-json"))) pages.add(ComponentSerializer.parse(page));
                book.spigot().setPages(pages);
                // A false result from setTitle means the title was rejected and is treated as
                // corruption.
                if (bookShell.containsKey("title") && !book.setTitle(string(bookShell.get("title")))) throw corrupt("Invalid book title");
                if (bookShell.containsKey("author")) book.setAuthor(string(bookShell.get("author")));
                // Generation.valueOf throws on an unknown name, and that exception is wrapped
                // below.
                if (bookShell.containsKey("generation")) book.setGeneration(BookMeta.Generation.valueOf(string(bookShell.get("generation"))));
            }
            // The shell must carry a "pdc" list. A missing one throws inside decodeContainer.
            decodeContainer(meta.getPersistentDataContainer(), shell.get("pdc"));
            if (!item.setItemMeta(meta)) throw corrupt("Local item rejected mail metadata");
            return item;
        } catch (RuntimeException exception) {
            // Every RuntimeException, including parse errors, becomes one exception with the
            // original kept as its cause.
            throw new IllegalStateException("Corrupt or unreadable portable mail shell; refusing partial mailbox load.", exception);
        }
    }

    private static void validateVersion(Map<String, Object> shell) {
        // Numbers are compared by their text. 1 and "1" pass, while 2, "01" and 1.0 (which reads
        // "1.0") fail.
        if (!"1".equals(stringNumber(shell.get(MARKER)))) throw corrupt("Unsupported mail shell version");
    }

    /**
     * Writes one {key, type, value} row per key. The type is found by probing the types in a fixed
     * order, and the first match is used. Numbers become strings, byte arrays become Base64, and
     * nested containers recurse. A key that matches none of the types throws.
     */
    private static List<Object> encodeContainer(PersistentDataContainer container) {
        List<Object> rows = new ArrayList<>();
        for (NamespacedKey key : container.getKeys()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("key", key.toString());
            if (container.has(key, PersistentDataType.BYTE)) {
                // The number is stored as text. For example, a byte 5 is written as "5".
                put(row, "BYTE", container.get(key, PersistentDataType.BYTE).toString());
            } else if (container.has(key, PersistentDataType.SHORT)) {
                put(row, "SHORT", container.get(key, PersistentDataType.SHORT).toString());
            } else if (container.has(key, PersistentDataType.INTEGER)) {
                put(row, "INT", container.get(key, PersistentDataType.INTEGER).toString());
            } else if (container.has(key, PersistentDataType.LONG)) {
                put(row, "LONG", container.get(key, PersistentDataType.LONG).toString());
            } else if (container.has(key, PersistentDataType.FLOAT)) {
                put(row, "FLOAT", container.get(key, PersistentDataType.FLOAT).toString());
            } else if (container.has(key, PersistentDataType.DOUBLE)) {
                put(row, "DOUBLE", container.get(key, PersistentDataType.DOUBLE).toString());
            } else if (container.has(key, PersistentDataType.STRING)) {
                put(row, "STRING", container.get(key, PersistentDataType.STRING));
            } else if (container.has(key, PersistentDataType.BYTE_ARRAY)) {
                put(row, "BYTE_ARRAY", Base64.getEncoder().encodeToString(container.get(key, PersistentDataType.BYTE_ARRAY)));
            } else if (container.has(key, PersistentDataType.INTEGER_ARRAY)) {
                List<String> values = new ArrayList<>();
                for (int value : container.get(key, PersistentDataType.INTEGER_ARRAY)) values.add(Integer.toString(value));
                put(row, "INT_ARRAY", values);
            } else if (container.has(key, PersistentDataType.LONG_ARRAY)) {
                List<String> values = new ArrayList<>();
                for (long value : container.get(key, PersistentDataType.LONG_ARRAY)) values.add(Long.toString(value));
                put(row, "LONG_ARRAY", values);
            } else if (container.has(key, PersistentDataType.TAG_CONTAINER)) {
                // A nested container becomes a nested list of rows in the same row format.
                put(row, "TAG_CONTAINER", encodeContainer(container.get(key, PersistentDataType.TAG_CONTAINER)));
            } else if (container.has(key, PersistentDataType.TAG_CONTAINER_ARRAY)) {
                List<Object> nested = new ArrayList<>();
                for (PersistentDataContainer child : container.get(key, PersistentDataType.TAG_CONTAINER_ARRAY)) {
                    nested.add(encodeContainer(child));
                }
                put(row, "TAG_CONTAINER_ARRAY", nested);
            } else {
                throw corrupt("Unsupported persistent data type at " + key);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Reverses encodeContainer, letting the type tag choose the parser. For example, {key:
     * "plugin:count", type: "INT", value: "42"} sets the integer 42. Scalar values must be
     * strings, so a bare YAML number fails in string() and throws.
     */
    private static void decodeContainer(PersistentDataContainer container, Object raw) {
        if (!(raw instanceof List<?> rows)) throw corrupt("Expected persistent data entries");
        for (Object rawRow : rows) {
            Map<String, Object> row = fields(rawRow);
            NamespacedKey key = NamespacedKey.fromString(string(row.get("key")));
            if (key == null) throw corrupt("Invalid persistent data key");
            // A key already in the container, including one repeated among the rows, is treated as
            // corrupt.
            if (container.getKeys().contains(key)) throw corrupt("Duplicate persistent data key");
            Object value = row.get("value");
            switch (string(row.get("type"))) {
                case "BYTE" -> container.set(key, PersistentDataType.BYTE, Byte.valueOf(string(value)));
                case "SHORT" -> container.set(key, PersistentDataType.SHORT, Short.valueOf(string(value)));
                case "INT" -> container.set(key, PersistentDataType.INTEGER, Integer.valueOf(string(value)));
                case "LONG" -> container.set(key, PersistentDataType.LONG, Long.valueOf(string(value)));
                case "FLOAT" -> container.set(key, PersistentDataType.FLOAT, Float.valueOf(string(value)));
                case "DOUBLE" -> container.set(key, PersistentDataType.DOUBLE, Double.valueOf(string(value)));
                case "STRING" -> container.set(key, PersistentDataType.STRING, string(value));
                // Invalid Base64 makes the decoder throw IllegalArgumentException.
                case "BYTE_ARRAY" -> container.set(key, PersistentDataType.BYTE_ARRAY, Base64.getDecoder().decode(string(value)));
                case "INT_ARRAY" -> {
                    List<String> values = strings(value);
                    int[] decoded = new int[values.size()];
                    for (int i = 0; i < decoded.length; i++) decoded[i] = Integer.parseInt(values.get(i));
                    container.set(key, PersistentDataType.INTEGER_ARRAY, decoded);
                }
                case "LONG_ARRAY" -> {
                    List<String> values = strings(value);
                    long[] decoded = new long[values.size()];
                    for (int i = 0; i < decoded.length; i++) decoded[i] = Long.parseLong(values.get(i));
                    container.set(key, PersistentDataType.LONG_ARRAY, decoded);
                }
                case "TAG_CONTAINER" -> {
                    // The child container comes from the same adapter context and is filled before
                    // it is attached.
                    PersistentDataContainer child = container.getAdapterContext().newPersistentDataContainer();
                    decodeContainer(child, value);
                    container.set(key, PersistentDataType.TAG_CONTAINER, child);
                }
                case "TAG_CONTAINER_ARRAY" -> {
                    // Each element is decoded into its own fresh container, and the array is set
                    // only after all of them succeed.
                    if (!(value instanceof List<?> values)) throw corrupt("Invalid container array");
                    PersistentDataContainer[] decoded = new PersistentDataContainer[values.size()];
                    for (int i = 0; i < decoded.length; i++) {
                        decoded[i] = container.getAdapterContext().newPersistentDataContainer();
                        decodeContainer(decoded[i], values.get(i));
                    }
                    container.set(key, PersistentDataType.TAG_CONTAINER_ARRAY, decoded);
                }
                default -> throw corrupt("Unknown persistent data type");
            }
        }
    }

    /**
     * Every row gets the same two keys, which decodeContainer reads back as "type" and "value".
     */
    private static void put(Map<String, Object> row, String type, Object value) {
        row.put("type", type);
        row.put("value", value);
    }

    /**
     * A section gives its direct values, with nested sections left as section values that later
     * calls handle again. A map must have string keys.
     */
    private static Map<String, Object> fields(Object raw) {
        if (raw instanceof ConfigurationSection section) return section.getValues(false);
        if (raw instanceof Map<?, ?> map) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) values.put(string(entry.getKey()), entry.getValue());
            return values;
        }
        throw corrupt("Expected a mail shell map");
    }

    private static String string(Object value) {
        if (value instanceof String string) return string;
        throw corrupt("Expected a string");
    }

    /**
     * Turns a number into its text so that numeric and string forms compare the same way.
     */
    private static String stringNumber(Object value) {
        return value instanceof Number number ? number.toString() : string(value);
    }

    /**
     * Every element must be a string, otherwise the call throws.
     */
    private static List<String> strings(Object value) {
        if (value instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object item : list) out.add(string(item));
            return out;
        }
        throw corrupt("Expected a list");
    }

    /**
     * Only builds the exception, and each caller throws it.
     */
    private static IllegalStateException corrupt(String message) {
        return new IllegalStateException(message);
    }
}

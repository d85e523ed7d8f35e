/*
 * Checks, after Bukkit has loaded mail YAML, that every item slot present in the raw text came out
 * as a usable stack. It reparses the same text into plain maps and walks the map-form item slots
 * of the three boxes, each entry's item and a top-level item. For each value present, the loaded
 * configuration must give a non-air ItemStack with a positive amount at the same path, or an
 * IllegalStateException names the path and source.
 */
package com.telvetor.mailboxgui.storage;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Validates that every serialized mail payload present in the raw YAML was loaded as a usable item.
 *
 * <p>Bukkit leaves unreadable item values as null, so a present payload that did not load aborts the load.</p>
 */
public final class MailYamlLoadGuard {
    private MailYamlLoadGuard() {}

    public static void validateLoadedMail(String originalYaml, YamlConfiguration loaded, String source) {
        if (originalYaml == null || originalYaml.isBlank()) return;
        // SafeConstructor builds only plain maps, lists and scalars, so item payloads are read as
        // raw data apart from Bukkit's own parse.
        Object parsed = new Yaml(new SafeConstructor(loaderOptions())).load(originalYaml);
        if (!(parsed instanceof Map<?, ?> root)) return;

        for (String boxPath : java.util.List.of("inbox", "queued-inbox", "admin-inbox")) {
            Object rawBox = root.get(boxPath);
            if (!(rawBox instanceof Map<?, ?> box)) continue;
            Object rawItems = box.get("items");
            // Only item slots stored as a map are checked here, and a list-form items value is
            // skipped.
            if (!(rawItems instanceof Map<?, ?> items)) continue;
            for (Map.Entry<?, ?> slot : items.entrySet()) {
                validateSlot(slot.getValue(), loaded, boxPath + ".items." + slot.getKey(), source);
            }
        }

        Object rawEntries = root.get("entries");
        if (rawEntries instanceof Map<?, ?> entries) {
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                if (entry.getValue() instanceof Map<?, ?> data) {
                    validateSlot(data.get("item"), loaded, "entries." + entry.getKey() + ".item", source);
                }
            }
        }
        validateSlot(root.get("item"), loaded, "item", source);
    }

    private static void validateSlot(Object original, YamlConfiguration loaded, String path, String source) {
        // A slot that is absent or null in the raw text needs no check.
        if (original == null) return;
        ItemStack item = loaded.getItemStack(path);
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalStateException("Unreadable serialized mail at " + path + " in " + source
                    + "; refusing a partial load so the original payload is retained.");
        }
    }

    /**
     * Raises the code point limit to its maximum through reflection, so large stored mail still
     * parses where the method exists. Any other reflection failure aborts.
     */
    static LoaderOptions loaderOptions() {
        LoaderOptions options = new LoaderOptions();
        try {
            LoaderOptions.class.getMethod("setCodePointLimit", int.class).invoke(options, Integer.MAX_VALUE);
        } catch (NoSuchMethodException ignored) {
            // Older SnakeYAML versions have no code point limit to raise.
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot configure stored-mail YAML size limit", exception);
        }
        return options;
    }
}

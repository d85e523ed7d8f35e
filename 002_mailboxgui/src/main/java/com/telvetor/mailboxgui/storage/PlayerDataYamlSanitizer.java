/*
 * Parses player data YAML with SnakeYAML's SafeConstructor under the limits from
 * MailYamlLoadGuard. It then walks everything under inbox.items and queued-inbox.items, looking
 * for serialized Bukkit ItemStack maps whose material Bukkit does not recognise. Finding one
 * throws an IllegalStateException so that the mailbox is not loaded partially. Otherwise the input
 * text is returned as given.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

final class PlayerDataYamlSanitizer {
    private PlayerDataYamlSanitizer() {
    }

    // Validates the serialized mailbox items; the YAML text itself is returned unchanged.
    static String sanitize(MailboxGUIPlugin plugin, String yamlData, String sourceDescription) {
        // Null or blank input is returned unchanged without parsing.
        if (yamlData == null || yamlData.isBlank()) {
            return yamlData;
        }

        // Parse errors from load are not caught and reach the caller.
        Object loaded = new Yaml(new SafeConstructor(MailYamlLoadGuard.loaderOptions())).load(yamlData);
        // A root that is a scalar or a list has no mailbox sections, so nothing is inspected.
        if (!(loaded instanceof Map<?, ?> root)) {
            return yamlData;
        }

        // Identity-based so that nodes shared through YAML anchors and aliases are inspected once,
        // and a cyclic alias cannot recurse forever or hash itself.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String mailboxSection : new String[] { "inbox", "queued-inbox" }) {
            Object section = root.get(mailboxSection);
            if (section instanceof Map<?, ?> mailboxMap) {
                inspectItems(mailboxMap.get("items"), visited, sourceDescription, mailboxSection + ".items");
            }
        }
        return yamlData;
    }

    /**
     * Builds a dotted path for the error message, for example inbox.items.0.meta for the meta map
     * of the first list entry.
     */
    private static void inspectItems(Object value, Set<Object> visited, String sourceDescription, String location) {
        if (value instanceof Map<?, ?> map) {
            if (!visited.add(map)) {
                return;
            }

            // The "==" key is Bukkit's serialization type marker; only maps tagged as ItemStack
            // are checked.
            if ("org.bukkit.inventory.ItemStack".equals(map.get("=="))) {
                // Prefers "type" and falls back to "id". A value of DIAMOND passes, while a
                // non-string value or a name for which matchMaterial returns null throws.
                Object rawType = map.containsKey("type") ? map.get("type") : map.get("id");
                if (!(rawType instanceof String materialName) || Material.matchMaterial(materialName) == null) {
                    throw new IllegalStateException(
                            "Unsupported mailbox item at " + location + " in " + sourceDescription +
                                    "; original serialized mail must be retained, refusing a partial mailbox load."
                    );
                }
            }

            for (Map.Entry<?, ?> entry : map.entrySet()) {
                inspectItems(entry.getValue(), visited, sourceDescription, location + "." + entry.getKey());
            }
            return;
        }

        // List entries are numbered by position in the path. Scalars fall through and are ignored.
        if (value instanceof Iterable<?> iterable) {
            if (!visited.add(iterable)) {
                return;
            }
            int index = 0;
            for (Object child : iterable) {
                inspectItems(child, visited, sourceDescription, location + "." + (index++));
            }
        }
    }
}

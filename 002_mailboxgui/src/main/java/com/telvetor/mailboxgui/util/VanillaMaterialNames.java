/*
 * Resolves Bukkit-style material names to Minecraft translation keys and looks up their localized
 * names in bundled properties files. Key discovery always consults the English bundle, checking
 * the item key first, then the block key, then one alias step. The name lookup tries the requested
 * locale, then English, then the caller's fallback. Language bundles load lazily, once each, into
 * a shared concurrent cache. Unknown codes, missing files and read failures are cached as empty
 * maps.
 */
package com.telvetor.mailboxgui.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/** Localized names for vanilla materials loaded from bundled runtime resources. */
public final class VanillaMaterialNames {
    
    /**
     * Keyed by normalized locale code. Because empty maps are stored too, a missing or unreadable
     * bundle is not retried.
     */
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    /**
     * Maps block-only names to the item whose name they should show, for blocks with no
     * translation key of their own.
     */
    private static final Map<String, String> BLOCK_ITEM_ALIASES = Map.ofEntries(
            Map.entry("void_air", "air"), Map.entry("cave_air", "air"), Map.entry("wall_torch", "torch"),
            Map.entry("redstone_wall_torch", "redstone_torch"), Map.entry("soul_wall_torch", "soul_torch"),
            Map.entry("redstone_wire", "redstone"), Map.entry("carrots", "carrot"), Map.entry("potatoes", "potato"),
            Map.entry("beetroots", "beetroot"), Map.entry("cocoa", "cocoa_beans"), Map.entry("sweet_berry_bush", "sweet_berries"),
            Map.entry("bamboo_sapling", "bamboo"), Map.entry("pumpkin_stem", "pumpkin"),
            Map.entry("attached_pumpkin_stem", "pumpkin"), Map.entry("melon_stem", "melon"),
            Map.entry("attached_melon_stem", "melon"), Map.entry("tripwire", "string"),
            Map.entry("kelp_plant", "kelp"), Map.entry("weeping_vines_plant", "weeping_vines"),
            Map.entry("twisting_vines_plant", "twisting_vines"), Map.entry("cave_vines", "glow_berries"),
            Map.entry("cave_vines_plant", "glow_berries"), Map.entry("moving_piston", "piston"),
            Map.entry("piston_head", "piston"));

    private VanillaMaterialNames() {}

    public static String getOrDefault(String language, String materialName, String fallback) {
        String key = translationKey(materialName);
        if (key == null) return fallback;

        // A null language falls back to English. Normalization turns "pt-BR" into "pt_br".
        String locale = language == null ? "en" : language.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (locale.equals("ptbr")) locale = "pt_br";

        String value = names(locale).get(key);
        // A blank translation counts as missing, so English is used instead.
        if (value == null || value.isBlank()) value = names("en").get(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Returns null for blank input or when no key is found, including through an alias. Aliases
     * are tried only after the direct name fails.
     */
    public static String translationKey(String materialName) {
        if (materialName == null || materialName.isBlank()) return null;

        String name = materialName.toLowerCase(Locale.ROOT);
        String key = findKey(name);
        if (key != null) return key;

        String alias = BLOCK_ITEM_ALIASES.get(name);
        // Rules are tried in turn: the table, then "potted_oak_sapling" → "oak_sapling", then
        // "oak_wall_sign" → "oak_sign". Only one alias is resolved, with no chaining.
        if (alias == null && name.startsWith("potted_")) alias = name.substring("potted_".length());
        if (alias == null && name.contains("_wall_")) alias = name.replace("_wall_", "_");
        return alias == null ? null : findKey(alias);
    }

    private static String findKey(String name) {
        Map<String, String> names = names("en");
        // Item keys take priority over block keys when both exist.
        String itemKey = "item.minecraft." + name;
        if (names.containsKey(itemKey)) return itemKey;
        String blockKey = "block.minecraft." + name;
        return names.containsKey(blockKey) ? blockKey : null;
    }

    private static Map<String, String> names(String language) {
        return LANGUAGES.computeIfAbsent(language, VanillaMaterialNames::load);
    }

    
    private static Map<String, String> load(String language) {
        // Accepts only codes shaped like "en" or "pt_br". Anything else yields an empty map
        // without a resource lookup.
        if (!language.matches("[a-z]{2}(?:_[a-z]{2})?")) return Map.of();

        try (InputStream input = VanillaMaterialNames.class.getResourceAsStream(
                "/vanilla-material-names/" + language + ".properties")) {
            if (input == null) return Map.of();
            Properties properties = new Properties();
            // `Properties.load(InputStream)` would decode as ISO-8859-1, so an explicit UTF-8
            // reader is needed for accented names.
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));

            Map<String, String> names = new HashMap<>();
            properties.forEach((key, value) -> names.put(key.toString(), value.toString()));
            // The copy is immutable, so cached maps cannot be changed by readers.
            return Map.copyOf(names);
        } catch (IOException ignored) {
            // Logs and returns an empty map, which the cache then keeps for this language.
            Logger.getLogger("MailboxGUI").warning("Cannot read bundled vanilla material names: " + language);
            return Map.of();
        }
    }
}

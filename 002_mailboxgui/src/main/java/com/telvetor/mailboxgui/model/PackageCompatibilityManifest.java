/*
 * Immutable record of a package's contents and the game and mod versions it was made under, with
 * one Entry per item.
 */
package com.telvetor.mailboxgui.model;

import java.util.List;

public record PackageCompatibilityManifest(
        int manifestVersion,
        String originMinecraftVersion,
        int originDataVersion,
        String originMailboxGuiVersion,
        int contentCount,
        List<Entry> entries
) {

    public PackageCompatibilityManifest {
        // Null entries become an empty list; otherwise List.copyOf takes an unmodifiable copy,
        // which throws if any element is null.
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    public record Entry(
            String material,
            int amount,
            String displayName,
            boolean customModelData,
            boolean enchantments,
            boolean persistentData
    ) {
    }
}

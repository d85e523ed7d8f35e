/*
 * Defines three recipient-list filter states, each pairing an icon material with a name key and
 * two lore keys. It also offers a next() step that cycles through them, returning to the start
 * after three calls.
 */
package com.telvetor.mailboxgui.model;

import org.bukkit.Material;

public enum RecipientListFilterMode {

    ALL(
            Material.COMPASS,
            "gui-target-filter-all-name",
            "gui-target-filter-all-lore-1",
            "gui-target-filter-all-lore-2"
    ),
    ONLINE(
            Material.EMERALD,
            "gui-target-filter-online-name",
            "gui-target-filter-online-lore-1",
            "gui-target-filter-online-lore-2"
    ),
    OFFLINE(
            Material.REDSTONE,
            "gui-target-filter-offline-name",
            "gui-target-filter-offline-lore-1",
            "gui-target-filter-offline-lore-2"
    );

    /**
     * Fixed per constant through the constructor; the getters return these values unchanged.
     */
    private final Material icon;
    private final String nameKey;
    private final String loreKey1;
    private final String loreKey2;

    RecipientListFilterMode(Material icon, String nameKey, String loreKey1, String loreKey2) {
        this.icon = icon;
        this.nameKey = nameKey;
        this.loreKey1 = loreKey1;
        this.loreKey2 = loreKey2;
    }

    public Material getIcon() {
        return icon;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getLoreKey1() {
        return loreKey1;
    }

    public String getLoreKey2() {
        return loreKey2;
    }

    /**
     * Cycles opposite to declaration order: ALL goes to OFFLINE, then ONLINE, then back to ALL.
     * The switch covers every constant, so it needs no default branch.
     */
    public RecipientListFilterMode next() {
        return switch (this) {
            case ALL -> OFFLINE;
            case ONLINE -> ALL;
            case OFFLINE -> ONLINE;
        };
    }
}

/*
 * Lists the filters offered for the admin inbox, each pairing a language key, a fallback label and
 * an icon material. BY_DATE and BY_TYPE use the same key, label and icon as their InboxFilterType
 * counterparts.
 */
package com.telvetor.mailboxgui.model;

import org.bukkit.Material;

public enum AdminInboxFilterType {
    BY_DATE("gui-inbox-filter-by-date", "By Date", Material.CLOCK),
    BY_TYPE("gui-inbox-filter-by-type", "By Type", Material.CHEST);

    private final String languageKey;
    private final String fallbackLabel;
    private final Material iconMaterial;

    AdminInboxFilterType(String languageKey, String fallbackLabel, Material iconMaterial) {
        this.languageKey = languageKey;
        this.fallbackLabel = fallbackLabel;
        this.iconMaterial = iconMaterial;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public String getFallbackLabel() {
        return fallbackLabel;
    }

    public Material getIconMaterial() {
        return iconMaterial;
    }
}

/*
 * Lists the player inbox filters, each with a language key, a fallback label and an icon material.
 */
package com.telvetor.mailboxgui.model;

import org.bukkit.Material;

public enum InboxFilterType {
    BY_DATE("gui-inbox-filter-by-date", "By Date", Material.CLOCK),
    BY_TYPE("gui-inbox-filter-by-type", "By Type", Material.CHEST),
    /**
     * BY_EXPIRATION and ADMIN_MAIL exist only here; the first two constants match
     * AdminInboxFilterType exactly.
     */
    BY_EXPIRATION("gui-inbox-filter-by-expiration", "By Expiration", Material.COMPASS),
    ADMIN_MAIL("gui-inbox-filter-admin-mail", "Admin Mail", Material.GOLDEN_HELMET);

    private final String languageKey;
    private final String fallbackLabel;
    private final Material iconMaterial;

    InboxFilterType(String languageKey, String fallbackLabel, Material iconMaterial) {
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

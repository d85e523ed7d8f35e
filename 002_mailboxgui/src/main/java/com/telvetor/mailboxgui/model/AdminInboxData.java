/*
 * Holds one immutable snapshot of the admin inbox: an ordered item list, a data version, a
 * last-modified time and a revision counter. fromYaml reads indexed items under admin-inbox.items,
 * and toYaml writes them back with a size key, so item positions survive a round trip. withItems
 * returns the next snapshot instead of mutating this one. Item stacks are cloned on the way in and
 * out, so no caller shares a stack with a snapshot.
 */
package com.telvetor.mailboxgui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** Persisted admin inbox payload. */
public final class AdminInboxData {
    public static final String LOGICAL_ID = "admin-inbox";

    private final int dataVersion;
    private final List<ItemStack> mailItems;
    private final long lastModifiedAtMillis;
    private final long revision;

    public AdminInboxData(int dataVersion, List<ItemStack> mailItems, long lastModifiedAtMillis, long revision) {
        this.dataVersion = dataVersion;
        this.mailItems = cloneItems(mailItems);
        // Negative timestamps and revisions are clamped to 0, so both stay non-negative.
        this.lastModifiedAtMillis = Math.max(0L, lastModifiedAtMillis);
        this.revision = Math.max(0L, revision);
    }

    public static AdminInboxData empty(int dataVersion) {
        return new AdminInboxData(dataVersion, Collections.emptyList(), 0L, 0L);
    }

    public static AdminInboxData fromYaml(YamlConfiguration config, int defaultDataVersion) {
        // A null or keyless config yields an empty inbox at the default version instead of
        // failing.
        if (config == null || config.getKeys(true).isEmpty()) {
            return empty(defaultDataVersion);
        }

        int dataVersion = config.getInt("mailboxgui.data-version", defaultDataVersion);
        long lastModified = config.getLong("admin-inbox.last-modified-at-millis", 0L);
        long revision = config.getLong("admin-inbox.revision", 0L);
        // The size key, not the item keys present, sets the list length, and a missing index reads
        // as null: size 3 with only items 0 and 2 gives [item, null, item].
        int size = Math.max(0, config.getInt("admin-inbox.size", 0));
        List<ItemStack> items = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            ItemStack item = config.getItemStack("admin-inbox.items." + index);
            items.add(item == null ? null : item.clone());
        }
        return new AdminInboxData(dataVersion, items, lastModified, revision);
    }

    public YamlConfiguration toYaml() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("mailboxgui.data-version", dataVersion);
        config.set("admin-inbox.logical-id", LOGICAL_ID);
        config.set("admin-inbox.last-modified-at-millis", lastModifiedAtMillis);
        config.set("admin-inbox.revision", revision);
        config.set("admin-inbox.size", mailItems.size());
        for (int index = 0; index < mailItems.size(); index++) {
            ItemStack item = mailItems.get(index);
            // Setting a null value removes the key in a Bukkit config, and fromYaml reads a
            // missing key back as a null slot.
            config.set("admin-inbox.items." + index, item == null ? null : item.clone());
        }
        return config;
    }

    public AdminInboxData withItems(List<ItemStack> updatedItems) {
        // Each change bumps the revision by one and stamps the current time, so revision 4 becomes
        // 5.
        return new AdminInboxData(dataVersion, updatedItems, System.currentTimeMillis(), revision + 1L);
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public List<ItemStack> getMailItems() {
        return Collections.unmodifiableList(cloneItems(mailItems));
    }

    public long getLastModifiedAtMillis() {
        return lastModifiedAtMillis;
    }

    public long getRevision() {
        return revision;
    }

    public int size() {
        return mailItems.size();
    }

    private static List<ItemStack> cloneItems(List<ItemStack> source) {
        List<ItemStack> clones = new ArrayList<>();
        if (source == null) {
            return clones;
        }
        for (ItemStack item : source) {
            clones.add(item == null ? null : item.clone());
        }
        return clones;
    }
}

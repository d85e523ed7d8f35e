/*
 * Converts one player's mailbox state between a YAML document held by the plugin's storage
 * provider and a MailboxData object. loadMailboxData reads physical mailbox locations, inbox items
 * and notification settings, and counts mailboxes whose saved world is not loaded. The inbox is
 * split into at most 144 visible items plus an overflow queue. saveMailboxData re-reads the stored
 * document and passes it through prepareRuntimeSave, which refuses data versions above 7 and
 * clears the item lists. It then writes the same keys the loader reads, stores the result through
 * the provider and re-caches the data once the storage commit completes.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.NotificationOfflineMode;
import com.telvetor.mailboxgui.storage.StorageType;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Manages player mailbox data persistence.
 */
public class MailDataManager {

    /**
     * Owning plugin; every storage, metadata and manager lookup goes through it at call time
     * rather than being captured here.
     */
    private final MailboxGUIPlugin plugin;
    /**
     * Folder holding per-player YAML files, taken from the storage settings, or data/playerdata
     * under the plugin data folder when no settings exist.
     */
    private final File mailboxDataFolder;

    public MailDataManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.mailboxDataFolder = plugin.getStorageSettings() != null
                ? plugin.getStorageSettings().getYamlPlayerDataFolder()
                : new File(plugin.getDataFolder(), "data/playerdata");

        // The folder is created only for YAML storage; a failed mkdirs is logged but does not stop
        // construction.
        if (plugin.getStorageSettings() != null
                && plugin.getStorageSettings().getStorageType() == StorageType.YAML
                && !mailboxDataFolder.exists() && !mailboxDataFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create data/playerdata folder.");
        }
    }

    public File getMailboxDataFolder() {
        return mailboxDataFolder;
    }

    /**
     * Delegates to the storage provider, so the result covers whatever backend is configured, not
     * just this folder.
     */
    public Set<UUID> getKnownPlayerUuids() {
        return plugin.getStorageProvider().listPlayerUuids();
    }

    /**
     * Loads mailbox data for a player. Creates new data if it doesn't exist.
     *
     * @param uuid The player's UUID
     * @return The loaded MailboxData together with the number of mailboxes
     *         whose saved world is missing
     */
    public MailboxLoadResult loadMailboxData(UUID uuid) {
        // Every read below supplies a default, so a player with no stored document loads as an
        // empty, unregistered mailbox named "Unknown".
        YamlConfiguration config = plugin.getStorageProvider().loadPlayerData(uuid);
        String lastKnownName = config.getString("player.last-known-name", "Unknown");
        boolean registered = config.getBoolean("mailbox.registered", false);

        MailboxData data = new MailboxData(uuid, lastKnownName);
        // The revision is kept on the data object so saveMailboxData can write it back unchanged.
        data.setStorageRevision(config.getLong("mailboxgui.storage-revision", 0));
        int failedMailboxCount = 0;
        // The -1 default marks an absent list; a count of 0 or less falls through to the legacy
        // single-mailbox keys, but only when mailbox.registered is true.
        int mailboxCount = config.getInt("mailboxes.count", -1);
        if (mailboxCount > 0) {
            for (int i = 0; i < mailboxCount; i++) {
                String chestPath = "mailboxes.items." + i + ".chest";
                String signPath = "mailboxes.items." + i + ".sign";
                String chestWorldName = config.getString(chestPath + ".world");
                String signWorldName = config.getString(signPath + ".world");
                // Entries missing either world name are skipped entirely and are not counted as
                // failures.
                if (chestWorldName == null || signWorldName == null) continue;
                // A mailbox in an unloaded world is still added; it is only counted. For example,
                // three entries with one in an unloaded world add three mailboxes and report 1.
                if (isWorldMissing(config, chestPath) || isWorldMissing(config, signPath)) {
                    failedMailboxCount++;
                }
                data.addMailbox(
                        chestWorldName,
                        config.getInt(chestPath + ".x"),
                        config.getInt(chestPath + ".y"),
                        config.getInt(chestPath + ".z"),
                        signWorldName,
                        config.getInt(signPath + ".x"),
                        config.getInt(signPath + ".y"),
                        config.getInt(signPath + ".z"),
                        config.getString("mailboxes.items." + i + ".server.id"),
                        config.getString("mailboxes.items." + i + ".server.display-name"));
            }
        } else if (registered) {
            // Legacy single-mailbox layout; saveMailboxData keeps writing these keys as a mirror
            // of the first mailbox.
            String chestPath = "mailbox.chest";
            String signPath = "mailbox.sign";
            String chestWorldName = config.getString(chestPath + ".world");
            String signWorldName = config.getString(signPath + ".world");
            if (chestWorldName != null && signWorldName != null) {
                if (isWorldMissing(config, chestPath) || isWorldMissing(config, signPath)) {
                    failedMailboxCount++;
                }
                data.addMailbox(
                        chestWorldName,
                        config.getInt(chestPath + ".x"),
                        config.getInt(chestPath + ".y"),
                        config.getInt(chestPath + ".z"),
                        signWorldName,
                        config.getInt(signPath + ".x"),
                        config.getInt(signPath + ".y"),
                        config.getInt(signPath + ".z"),
                        config.getString("mailbox.server.id"),
                        config.getString("mailbox.server.display-name"));
            }
        }

        // Load inbox contents
        int dataVersion = config.getInt("mailboxgui.data-version", 0);
        // A missing or non-positive inbox.size still scans slots 0 to 143.
        int inboxSize = config.getInt("inbox.size", -1);
        if (inboxSize <= 0) {
            inboxSize = 144;
        }
        List<ItemStack> loadedInboxItems = new ArrayList<>();
        for (int i = 0; i < inboxSize; i++) {
            ItemStack item = config.getItemStack("inbox.items." + i);
            // Null and air slots are dropped, so the list is compacted and original slot positions
            // are not kept.
            if (item != null && !item.getType().isAir()) {
                loadedInboxItems.add(item.clone());
            }
        }
        // Migration applies only when more than 144 items were found and the document is older
        // than data version 6 or has no queued-inbox section. For example, 200 items at version 5
        // are sorted newest first, giving 144 visible and 56 queued.
        boolean needsOversizedInboxMigration = loadedInboxItems.size() > 144
                && (dataVersion < 6 || !config.contains("queued-inbox.size"));
        // Sorting needs sent-at times from the metadata manager; without it the items stay in slot
        // order before the split.
        if (needsOversizedInboxMigration && plugin.getMailMetadataManager() != null) {
            loadedInboxItems.sort(Comparator.comparingLong((ItemStack stored) -> plugin.getMailMetadataManager()
                    .getSentAtMillis(stored)).reversed());
        }
        List<ItemStack> visibleInboxItems = new ArrayList<>();
        List<ItemStack> queuedInboxItems = new ArrayList<>();
        // The first 144 items become visible and the rest start the queue, ahead of any items
        // already stored in queued-inbox.
        for (ItemStack loadedItem : loadedInboxItems) {
            if (visibleInboxItems.size() < 144) {
                visibleInboxItems.add(loadedItem);
            } else {
                queuedInboxItems.add(loadedItem);
            }
        }
        // Stored queued items are appended after the overflow, so an oversized inbox's extra items
        // are served before older queued ones.
        int queuedSize = config.getInt("queued-inbox.size", 0);
        for (int i = 0; i < queuedSize; i++) {
            ItemStack item = config.getItemStack("queued-inbox.items." + i);
            if (item != null && !item.getType().isAir()) {
                queuedInboxItems.add(item.clone());
            }
        }

        data.setInboxContents(visibleInboxItems.toArray(new ItemStack[0]));
        data.setQueuedInboxItems(queuedInboxItems);

        // Load notification states
        data.setPendingLetters(config.getInt("notifications.pending-letters", 0));
        data.setPendingPackages(config.getInt("notifications.pending-packages", 0));
        data.setPendingMoney(config.getInt("notifications.pending-money", 0));
        data.setPendingAdminLetters(config.getInt("notifications.pending-admin-letters", 0));
        data.setPendingAdminPackages(config.getInt("notifications.pending-admin-packages", 0));
        data.setPendingAdminMoney(config.getInt("notifications.pending-admin-money", 0));
        data.setVisualNotificationPending(config.getBoolean("notifications.visual-new-mail", false));
        // The offline mode string defaults to SIMPLE and is parsed by
        // NotificationOfflineMode.fromConfig.
        data.setOfflineNotificationMode(NotificationOfflineMode.fromConfig(
                config.getString("notifications.offline-mode", "SIMPLE")));
        data.setOnlineNotificationsEnabled(config.getBoolean("notifications.online-enabled", true));
        data.setOnlineNotificationSoundEnabled(config.getBoolean("notifications.online-sound-alert", true));
        data.setSharedAdminInboxNotificationsEnabled(config.getBoolean("notifications.shared-admin-inbox-enabled", false));
        data.setMailboxKitNotificationsEnabled(config.getBoolean("notifications.mailbox-kit-enabled", true));
        data.setMailboxKitUses(config.getInt("mailbox-kit.uses", 0));
        return new MailboxLoadResult(data, failedMailboxCount);
    }

    /**
     * Saves mailbox data for a player.
     *
     * @param data The MailboxData to save
     */
    public void saveMailboxData(MailboxData data) {
        // NPC owners are rejected before any storage access or maintenance check.
        if (PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid())) {
            throw new IllegalArgumentException("Citizens NPCs cannot own player mailbox data.");
        }
        // The maintenance check runs before anything is read or written, tagged "mailbox-save".
        if (plugin.getPre520UpgradeBackupManager() != null) {
            plugin.getPre520UpgradeBackupManager().ensureNotInMaintenance("mailbox-save");
        }
        // Starting from the stored document keeps any keys this method does not write, since
        // prepareRuntimeSave copies them forward.
        YamlConfiguration stored = plugin.getStorageProvider().loadPlayerData(data.getOwnerUuid());
        YamlConfiguration config = prepareRuntimeSave(stored);
        config.set("mailboxgui.storage-revision", data.getStorageRevision());
        // Always stamped as version 7, the highest version prepareRuntimeSave accepts.
        config.set("mailboxgui.data-version", 7);

        config.set("player.uuid", data.getOwnerUuid().toString());
        config.set("player.last-known-name", data.getLastKnownName());

        config.set("mailbox.registered", data.isRegistered());
        // The count is written first; items are indexed 0 to count-1, matching the loop in
        // loadMailboxData.
        config.set("mailboxes.count", data.getMailboxCount());
        for (int i = 0; i < data.getMailboxCount(); i++) {
            MailboxData.PhysicalMailbox mailbox = data.getMailboxes().get(i);
            saveStoredLocation(config, "mailboxes.items." + i + ".chest", mailbox.getChestWorldName(),
                    mailbox.getChestX(), mailbox.getChestY(), mailbox.getChestZ());
            saveStoredLocation(config, "mailboxes.items." + i + ".sign", mailbox.getSignWorldName(),
                    mailbox.getSignX(), mailbox.getSignY(), mailbox.getSignZ());
            config.set("mailboxes.items." + i + ".server.id", mailbox.getServerId());
            config.set("mailboxes.items." + i + ".server.display-name", mailbox.getServerDisplayName());
        }
        // The legacy mailbox.* keys mirror the first mailbox; with no mailboxes they are removed
        // so loading cannot revive a stale legacy entry.
        if (data.getMailboxCount() > 0) {
            MailboxData.PhysicalMailbox primaryMailbox = data.getMailboxes().get(0);
            saveStoredLocation(config, "mailbox.chest", primaryMailbox.getChestWorldName(),
                    primaryMailbox.getChestX(), primaryMailbox.getChestY(), primaryMailbox.getChestZ());
            saveStoredLocation(config, "mailbox.sign", primaryMailbox.getSignWorldName(),
                    primaryMailbox.getSignX(), primaryMailbox.getSignY(), primaryMailbox.getSignZ());
            config.set("mailbox.server.id", primaryMailbox.getServerId());
            config.set("mailbox.server.display-name", primaryMailbox.getServerDisplayName());
        } else {
            config.set("mailbox.chest", null);
            config.set("mailbox.sign", null);
            config.set("mailbox.server", null);
        }

        ItemStack[] inboxContents = data.getInboxContents();
        // inbox.size equals the array length; null slots are set to null, which removes the key,
        // and the loader skips them.
        config.set("inbox.size", inboxContents.length);
        for (int i = 0; i < inboxContents.length; i++) {
            config.set("inbox.items." + i, inboxContents[i]);
        }
        List<ItemStack> queuedInboxItems = data.getQueuedInboxItems();
        config.set("queued-inbox.size", queuedInboxItems.size());
        for (int i = 0; i < queuedInboxItems.size(); i++) {
            config.set("queued-inbox.items." + i, queuedInboxItems.get(i));
        }

        config.set("notifications.pending-letters", data.getPendingLetters());
        config.set("notifications.pending-packages", data.getPendingPackages());
        config.set("notifications.pending-money", data.getPendingMoney());
        config.set("notifications.pending-admin-letters", data.getPendingAdminLetters());
        config.set("notifications.pending-admin-packages", data.getPendingAdminPackages());
        config.set("notifications.pending-admin-money", data.getPendingAdminMoney());
        config.set("notifications.visual-new-mail", data.hasVisualNotificationPending());
        config.set("notifications.offline-mode", data.getOfflineNotificationMode().name());
        config.set("notifications.online-enabled", data.isOnlineNotificationsEnabled());
        config.set("notifications.online-sound-alert", data.isOnlineNotificationSoundEnabled());
        config.set("notifications.shared-admin-inbox-enabled", data.isSharedAdminInboxNotificationsEnabled());
        config.set("notifications.mailbox-kit-enabled", data.isMailboxKitNotificationsEnabled());
        config.set("mailbox-kit.uses", data.getMailboxKitUses());
        plugin.getStorageProvider().savePlayerData(data.getOwnerUuid(), config);
        // Re-reads the revision from config after savePlayerData, keeping the in-memory value when
        // the key is absent, so the data carries the revision held by the saved document.
        data.setStorageRevision(config.getLong("mailboxgui.storage-revision", data.getStorageRevision()));
        // The cache is updated only after the provider commits, and is skipped when no mailbox
        // manager exists.
        plugin.getStorageProvider().afterCommit(() -> {
            if (plugin.getMailboxManager() != null) {
                plugin.getMailboxManager().cacheMailboxData(data);
            }
        });
    }

    /**
     * Static so it can be applied to any stored document. A version above 7 throws before anything
     * is copied, so a newer document is never overwritten by this format.
     */
    static YamlConfiguration prepareRuntimeSave(YamlConfiguration stored) {
        int version = stored.getInt("mailboxgui.data-version", 0);
        if (version > 7) {
            throw new IllegalStateException("Player data version " + version
                    + " is newer than supported; refusing mailbox save.");
        }
        // The stored document is passed as both source and destination argument to build the
        // working copy.
        YamlConfiguration copy = StorageConversionManager.prepareDestinationCopy(stored, stored);
        // Clearing the three item sections keeps stale entries from outliving a shrink. For
        // example, an inbox that had 10 items and now has 4 would otherwise keep slots 4 to 9 in
        // the document.
        copy.set("mailboxes.items", null);
        copy.set("inbox.items", null);
        copy.set("queued-inbox.items", null);
        return copy;
    }

    private void saveStoredLocation(YamlConfiguration config, String path, String worldName,
            int x, int y, int z) {
        // A null or blank world removes the whole section; the loader then sees no world name and
        // skips that mailbox.
        if (worldName == null || worldName.isBlank()) {
            config.set(path, null);
            return;
        }
        config.set(path + ".world", worldName);
        config.set(path + ".x", x);
        config.set(path + ".y", y);
        config.set(path + ".z", z);
    }

    /**
     * True only when a world name is present and Bukkit has no loaded world by that name; a
     * missing name counts as not missing.
     */
    private boolean isWorldMissing(YamlConfiguration config, String path) {
        String worldName = config.getString(path + ".world");
        return worldName != null && Bukkit.getWorld(worldName) == null;
    }

    /**
     * Loads a Location from YAML configuration.
     * Returns null if the world doesn't exist.
     */
    private Location loadLocation(YamlConfiguration config, String path) {
        // A missing world name or unloaded world yields null; absent coordinates read as 0 through
        // getInt.
        String worldName = config.getString(path + ".world");
        if (worldName == null)
            return null;

        World world = Bukkit.getWorld(worldName);
        if (world == null)
            return null;

        int x = config.getInt(path + ".x");
        int y = config.getInt(path + ".y");
        int z = config.getInt(path + ".z");

        return new Location(world, x, y, z);
    }

}

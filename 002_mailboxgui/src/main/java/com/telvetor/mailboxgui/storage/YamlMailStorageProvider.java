/*
 * Keeps the plugin's mailbox data as YAML files under the data folder: one file per player, plus
 * single files for the post office, delayed mail, item templates, scheduled mail, the network
 * player index and the admin inbox. Mail-bearing files are read as raw text, parsed, decoded by
 * MailItemStorageCodec and checked by MailYamlLoadGuard; every save goes through saveAtomically
 * (temp file, fsync, move over the target). Quarantine methods back up and remove raw data and
 * raise an in-memory revision counter. Loads stamp that counter into
 * "mailboxgui.storage-revision", and saves reject a config carrying an older stamp.
 * commitDeliveryOnce keeps a per-thread list that holds afterCommit notifications until the
 * outermost delivery returns.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.util.RawNpcReferenceCleanup;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class YamlMailStorageProvider implements MailStorageProvider {
    private final MailboxGUIPlugin plugin;
    private final StorageSettings storageSettings;
    /**
     * Per-owner count of successful player-data quarantines. A missing key means the owner's file
     * was never quarantined, so loads stamp 0 and saves skip the check. Read and written only
     * inside synchronized methods.
     */
    private final Map<UUID, Long> playerQuarantineRevisions = new HashMap<>();
    /**
     * Same counter for the shared "delayed-mail" and "network-player-index" resources, keyed by
     * resource name. Used only from synchronized methods.
     */
    private final Map<String, Long> sharedQuarantineRevisions = new HashMap<>();
    /**
     * Holds a list only while a commitDeliveryOnce runs on the current thread. A null value tells
     * afterCommit that no delivery is open.
     */
    private final ThreadLocal<List<Runnable>> deliveryNotifications = new ThreadLocal<>();

    public YamlMailStorageProvider(MailboxGUIPlugin plugin, StorageSettings storageSettings) {
        this.plugin = plugin;
        this.storageSettings = storageSettings;
    }

    /**
     * Nested calls on one thread share the outermost list. Each call records the list size on
     * entry, so a failure drops only what this call queued. Example: the outer call queues A, an
     * inner call queues B and then throws; B is removed, A stays, and A still runs if the outer
     * delivery catches and completes. Notifications run only after the outermost delivery returns
     * normally. Returns true whenever it returns at all.
     */
    @Override
    public boolean commitDeliveryOnce(String deliveryId, Runnable delivery) {
        if (deliveryId == null || deliveryId.isBlank() || delivery == null) {
            throw new IllegalArgumentException("A delivery identity and action are required.");
        }
        List<Runnable> pending = deliveryNotifications.get();
        boolean outermost = pending == null;
        if (outermost) {
            pending = new ArrayList<>();
            deliveryNotifications.set(pending);
        }
        int initialSize = pending.size();
        try {
            delivery.run();
        } catch (RuntimeException | Error failure) {
            // Rolls back only this call's notifications; those queued before it belong to an
            // enclosing call that may still succeed.
            pending.subList(initialSize, pending.size()).clear();
            throw failure;
        } finally {
            if (outermost) {
                // Cleared before the notifications run, so an afterCommit called from a
                // notification runs at once instead of going into a list nobody reads.
                deliveryNotifications.remove();
            }
        }
        if (outermost) {
            // Runs in queue order. A RuntimeException is logged and the remaining notifications
            // still run; an Error stops the loop and propagates.
            for (Runnable notification : pending) {
                try {
                    notification.run();
                } catch (RuntimeException failure) {
                    if (plugin != null) {
                        plugin.getLogger().warning("Post-delivery mail notification failed: " + failure.getMessage());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Null is ignored. With no delivery open on this thread the notification runs right away;
     * otherwise it waits for the outermost commitDeliveryOnce.
     */
    @Override
    public void afterCommit(Runnable notification) {
        if (notification == null) {
            return;
        }
        List<Runnable> pending = deliveryNotifications.get();
        if (pending == null) {
            notification.run();
        } else {
            pending.add(notification);
        }
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.YAML;
    }

    /**
     * A folder that cannot be resolved or created is only logged, so later reads and writes in
     * that folder fail on their own.
     */
    @Override
    public void initialize() {
        createFolder(new File(plugin.getDataFolder(), "data"), "data");
        createFolder(new File(new File(plugin.getDataFolder(), "data"), "network"), "data/network");
        createFolder(storageSettings.getYamlPlayerDataFolder(), "data/playerdata");
        createFolder(storageSettings.getYamlPostOfficeDataFolder(), "data/postofficedata");
        createFolder(getScheduledMailDataFolder(), "data/scheduled-mail-data");
    }

    @Override
    public boolean hasPlayerData(UUID uuid) {
        return uuid != null && getPlayerFile(uuid).exists();
    }

    @Override
    public Set<UUID> listPlayerUuids() {
        Set<UUID> uuids = new LinkedHashSet<>();
        File folder = storageSettings.getYamlPlayerDataFolder();

        // listFiles returns null when the folder is missing or cannot be read; that case yields an
        // empty set.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));

        if (files == null) {
            return uuids;
        }

        for (File file : files) {
            // replace strips every ".yml" in the name, not only the suffix. Names that do not then
            // parse as a UUID are logged and skipped. The LinkedHashSet keeps listing order and
            // drops duplicates.
            String name = file.getName().replace(".yml", "");

            try {
                uuids.add(UUID.fromString(name));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid mailbox file: " + file.getName());
            }
        }

        return uuids;
    }

    /**
     * A missing file gives an empty config that still carries the revision stamp. For an existing
     * file the text is sanitized before parsing, items are decoded, and the guard checks the
     * result against the raw text. Any exception becomes IllegalStateException, so a caller cannot
     * mistake an unreadable mailbox for an empty one and save over it.
     */
    @Override
    public synchronized YamlConfiguration loadPlayerData(UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("Mailbox owner is required.");
        }
        File file = getPlayerFile(uuid);
        YamlConfiguration config = new YamlConfiguration();

        try {
            if (file.exists()) {
                String yamlData = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                config.loadFromString(PlayerDataYamlSanitizer.sanitize(plugin, yamlData, file.getPath()));
                MailItemStorageCodec.decodeFromStorage(config);
                MailYamlLoadGuard.validateLoadedMail(yamlData, config, file.getPath());
            }
            // Stamps the owner's quarantine revision so savePlayerData can spot a config loaded
            // before a quarantine.
            Long revision = playerQuarantineRevisions.get(uuid);
            config.set("mailboxgui.storage-revision", revision == null ? 0L : revision);
            return config;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load YAML player data for " + uuid);
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Cannot load existing mailbox data; refusing to replace it with an empty mailbox.", e);
        }
    }

    /**
     * A null owner or config is silently skipped. The revision check applies only after the owner
     * has been quarantined: after one quarantine the counter is 1, a config loaded earlier carries
     * 0, 0 != 1, and the save is refused; a reloaded config carries 1 and passes. The conflict
     * exception is not an IOException, so it propagates without the log lines.
     */
    @Override
    public synchronized void savePlayerData(UUID uuid, YamlConfiguration config) {
        if (uuid == null || config == null) {
            return;
        }

        File file = getPlayerFile(uuid);

        try {
            long expected = config.getLong("mailboxgui.storage-revision", 0L);
            Long tombstone = playerQuarantineRevisions.get(uuid);
            if (tombstone != null && expected != tombstone) {
                throw new IllegalStateException("Storage revision conflict for " + uuid + "; reload before retrying.");
            }
            saveAtomically(MailItemStorageCodec.encodeForStorage(config), file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save YAML player data for " + uuid);
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not durably save YAML mailbox storage.", e);
        }
    }

    /**
     * Returns false without touching the counter when no file exists. The next revision is
     * computed with addExact before any side effect, so an overflow throws before the backup is
     * written. The file is read again after the backup and deleted only if its bytes are
     * unchanged. The counter rises only once the delete has succeeded.
     */
    @Override
    public synchronized boolean quarantinePlayerData(UUID uuid, Path backupFile) {
        if (uuid == null || backupFile == null) {
            throw new IllegalArgumentException("Mailbox owner and backup file are required.");
        }
        Path source = getPlayerFile(uuid).toPath();
        try {
            byte[] raw;
            try {
                raw = Files.readAllBytes(source);
            } catch (NoSuchFileException absent) {
                return false;
            }
            long next = Math.addExact(playerQuarantineRevisions.getOrDefault(uuid, 0L), 1L);
            RawNpcReferenceCleanup.backup(backupFile, raw);
            // Guards against a write that lands between the first read and the delete; that write
            // would be lost without being in the backup.
            if (!Arrays.equals(raw, Files.readAllBytes(source))) {
                throw new IllegalStateException("Player data changed during quarantine for " + uuid);
            }
            Files.delete(source);
            playerQuarantineRevisions.put(uuid, next);
            return true;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not quarantine YAML player data for " + uuid, exception);
        }
    }

    /**
     * Works in phases: collect changes, back up every original, stage every cleaned copy, confirm
     * every source is unchanged, then replace each one. A failure before the final loop leaves all
     * sources as they were. Returns false when neither file exists or neither holds a reference.
     * Temp files still present are removed in finally; after a successful move, deleteIfExists
     * finds nothing.
     */
    @Override
    public synchronized boolean quarantinePlayerReferences(UUID uuid, Path backupFolder, boolean includeNetworkIndex) {
        if (uuid == null || backupFolder == null) {
            throw new IllegalArgumentException("Mailbox owner and backup folder are required.");
        }
        List<RawReferenceChange> changes = new ArrayList<>();
        List<Path> staged = new ArrayList<>();
        try {
            // Only the network index passes true as the last flag to the cleanup routine.
            collectReferenceChange(changes, getDelayedMailFile().toPath(), "delayed-mail", uuid, false);
            if (includeNetworkIndex) {
                collectReferenceChange(changes, getNetworkPlayerIndexFile().toPath(), "network-player-index", uuid, true);
            }
            if (changes.isEmpty()) {
                return false;
            }

            // All backups are written before any staging or replacement, so each replaced file has
            // its original bytes on disk.
            for (RawReferenceChange change : changes) {
                RawNpcReferenceCleanup.backup(backupFolder.resolve(change.resource + ".yml"), change.raw);
            }
            for (RawReferenceChange change : changes) {
                staged.add(stageRawReference(change.source, change.cleaned));
            }
            // Checks all sources before moving any, so a change in either file aborts the
            // quarantine before any replacement.
            for (RawReferenceChange change : changes) {
                if (!Arrays.equals(change.raw, Files.readAllBytes(change.source))) {
                    throw new IllegalStateException("Shared references changed during quarantine: " + change.resource);
                }
            }
            // Checks each source again just before its move, which shortens the window for a write
            // that would be overwritten.
            for (int index = 0; index < changes.size(); index++) {
                RawReferenceChange change = changes.get(index);
                if (!Arrays.equals(change.raw, Files.readAllBytes(change.source))) {
                    throw new IllegalStateException("Shared references changed during quarantine: " + change.resource);
                }
                // The revision is recorded before the move, so configs loaded before this point
                // are rejected by checkSharedRevision once it is set.
                sharedQuarantineRevisions.put(change.resource, change.revision);
                try {
                    // A same-directory atomic move replaces the file in one step. Where atomic
                    // moves are unsupported it falls back to a plain replacing move.
                    Files.move(staged.get(index), change.source, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(staged.get(index), change.source, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not quarantine YAML player references for " + uuid, exception);
        } finally {
            for (Path temp : staged) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException exception) {
                    if (plugin != null) {
                        plugin.getLogger().warning("Could not remove quarantine temp file: " + temp);
                    }
                }
            }
        }
    }

    /**
     * A missing source adds nothing. The cleanup result counts as unchanged only when it is the
     * very same array instance as the input; only then is the resource skipped. The revision
     * stored for a change is the current count plus one, computed with addExact.
     */
    private void collectReferenceChange(List<RawReferenceChange> changes, Path source, String resource,
                                        UUID uuid, boolean networkIndex) throws IOException {
        byte[] raw;
        try {
            raw = Files.readAllBytes(source);
        } catch (NoSuchFileException absent) {
            return;
        }
        byte[] cleaned = RawNpcReferenceCleanup.removeReferences(raw, uuid, networkIndex);
        if (cleaned == raw) {
            return;
        }
        long revision = Math.addExact(sharedQuarantineRevisions.getOrDefault(resource, 0L), 1L);
        changes.add(new RawReferenceChange(source, resource, raw, cleaned, revision));
    }

    /**
     * The temp file sits in the source's directory so the later move stays on one file system.
     * write may write fewer bytes than remain, hence the loop. force(true) flushes content and
     * metadata before the path is returned. On failure the temp file is deleted, and a cleanup
     * failure is attached as suppressed.
     */
    private Path stageRawReference(Path source, byte[] cleaned) throws IOException {
        Path temp = Files.createTempFile(source.getParent(), source.getFileName().toString(), ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(cleaned);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(true);
            }
            return temp;
        } catch (IOException | RuntimeException exception) {
            try {
                Files.deleteIfExists(temp);
            } catch (IOException cleanup) {
                exception.addSuppressed(cleanup);
            }
            throw exception;
        }
    }

    /**
     * raw is the file's bytes as read and also what goes into the backup; cleaned is the
     * replacement content; revision is the value recorded for resource when the move happens.
     */
    private record RawReferenceChange(Path source, String resource, byte[] raw, byte[] cleaned, long revision) {
    }

    /**
     * Writes the resource's quarantine revision into the config, or 0 if the resource was never
     * quarantined.
     */
    private YamlConfiguration stampSharedRevision(String resource, YamlConfiguration config) {
        Long revision = sharedQuarantineRevisions.get(resource);
        config.set("mailboxgui.storage-revision", revision == null ? 0L : revision);
        return config;
    }

    /**
     * Enforced only after the resource has been quarantined. A config without the key reads as 0,
     * so it conflicts with any recorded revision, since recorded values start at 1.
     */
    private void checkSharedRevision(String resource, YamlConfiguration config) {
        Long revision = sharedQuarantineRevisions.get(resource);
        if (revision != null && config.getLong("mailboxgui.storage-revision", 0L) != revision) {
            throw new IllegalStateException("Storage revision conflict for " + resource + "; reload before retrying.");
        }
    }

    /**
     * Parsed with YamlConfiguration.loadConfiguration, with no sanitizer, item decoding, guard or
     * revision stamp, unlike the mail files.
     */
    @Override
    public YamlConfiguration loadPostOfficeData() {
        File file = getPostOfficeFile();

        if (!file.exists()) {
            return new YamlConfiguration();
        }

        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Written as given: no item encoding and no revision check.
     */
    @Override
    public void savePostOfficeData(YamlConfiguration config) {
        if (config == null) {
            return;
        }

        File file = getPostOfficeFile();

        try {
            saveAtomically(config, file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save YAML Public Access Mailbox data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not durably save YAML mailbox storage.", e);
        }
    }

    /**
     * A missing file yields an empty queue stamped with the current revision. An existing file is
     * parsed without the sanitizer but is decoded and guarded like player data. Read or parse
     * errors throw, so callers never get a silently emptied queue.
     */
    @Override
    public synchronized YamlConfiguration loadDelayedMailData() {
        File file = getDelayedMailFile();

        if (!file.exists()) {
            return stampSharedRevision("delayed-mail", new YamlConfiguration());
        }

        try {
            String yamlData = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(yamlData);
            MailItemStorageCodec.decodeFromStorage(config);
            MailYamlLoadGuard.validateLoadedMail(yamlData, config, file.getPath());
            return stampSharedRevision("delayed-mail", config);
        } catch (IOException | InvalidConfigurationException failure) {
            throw new IllegalStateException("Cannot load existing delayed mail; refusing an empty queue fallback.",
                    failure);
        }
    }

    /**
     * Checks the revision, then encodes items for storage and writes atomically. A conflict
     * propagates as IllegalStateException without the log lines.
     */
    @Override
    public synchronized void saveDelayedMailData(YamlConfiguration config) {
        if (config == null) {
            return;
        }

        File file = getDelayedMailFile();

        try {
            checkSharedRevision("delayed-mail", config);
            saveAtomically(MailItemStorageCodec.encodeForStorage(config), file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save YAML delayed mail data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not durably save YAML mailbox storage.", e);
        }
    }

    /**
     * Files.readString without a charset reads UTF-8. The text goes through the template sanitizer
     * before parsing, and errors throw so that templates are not replaced by an empty set.
     */
    @Override
    public YamlConfiguration loadItemTemplateData() {
        File file = getItemTemplateFile();

        if (!file.exists()) {
            return new YamlConfiguration();
        }

        YamlConfiguration config = new YamlConfiguration();

        try {
            String yamlData = Files.readString(file.toPath());
            config.loadFromString(ItemTemplateYamlSanitizer.sanitize(plugin, yamlData, file.getPath()));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("Failed to load YAML item template data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Cannot load existing item template data; refusing to replace it with empty templates.", e);
        }

        return config;
    }

    @Override
    public void saveItemTemplateData(YamlConfiguration config) {
        if (config == null) {
            return;
        }

        File file = getItemTemplateFile();

        try {
            saveAtomically(config, file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save YAML item template data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not durably save YAML mailbox storage.", e);
        }
    }

    /**
     * Same plain loadConfiguration path as the post office, with no decoding or revision stamp.
     */
    @Override
    public YamlConfiguration loadScheduledMailData() {
        File file = getScheduledMailDataFile();

        if (!file.exists()) {
            return new YamlConfiguration();
        }

        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Written as given, with no item encoding or revision check.
     */
    @Override
    public void saveScheduledMailData(YamlConfiguration config) {
        if (config == null) {
            return;
        }

        File file = getScheduledMailDataFile();

        try {
            saveAtomically(config, file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save YAML scheduled mail data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not durably save YAML mailbox storage.", e);
        }
    }

    /**
     * Parsed with loadConfiguration and no decoding, then stamped with the shared revision for
     * "network-player-index".
     */
    @Override
    public synchronized YamlConfiguration loadNetworkPlayerIndexData() {
        File file = getNetworkPlayerIndexFile();

        if (!file.exists()) {
            return stampSharedRevision("network-player-index", new YamlConfiguration());
        }

        return stampSharedRevision("network-player-index", YamlConfiguration.loadConfiguration(file));
    }

    /**
     * Rejects a config stamped before the last reference quarantine. No item encoding, unlike
     * delayed mail.
     */
    @Override
    public synchronized void saveNetworkPlayerIndexData(YamlConfiguration config) {
        if (config == null) {
            return;
        }

        File file = getNetworkPlayerIndexFile();

        try {
            checkSharedRevision("network-player-index", config);
            saveAtomically(config, file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save YAML network player index data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not durably save YAML mailbox storage.", e);
        }
    }

    @Override
    public boolean hasAdminInboxData() {
        return getAdminInboxFile().exists();
    }

    /**
     * Same decode-then-guard path as delayed mail, but with no revision stamp. A missing file
     * gives an empty config.
     */
    @Override
    public YamlConfiguration loadAdminInboxData() {
        File file = getAdminInboxFile();

        if (!file.exists()) {
            return new YamlConfiguration();
        }

        YamlConfiguration config = new YamlConfiguration();

        try {
            String yamlData = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            config.loadFromString(yamlData);
            MailItemStorageCodec.decodeFromStorage(config);
            MailYamlLoadGuard.validateLoadedMail(yamlData, config, file.getPath());
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("Failed to load YAML Shared Admin Inbox data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Malformed Shared Admin Inbox YAML data.", e);
        }
    }

    /**
     * Encodes first, then compares the encoded text with the file's current text. If they are
     * identical the write is skipped.
     */
    @Override
    public void saveAdminInboxData(YamlConfiguration config) {
        if (config == null) {
            return;
        }

        File file = getAdminInboxFile();

        try {
            YamlConfiguration stored = MailItemStorageCodec.encodeForStorage(config);
            if (file.exists() && Files.readString(file.toPath()).equals(stored.saveToString())) {
                return;
            }
            saveAtomically(stored, file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save YAML Shared Admin Inbox data.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            throw new IllegalStateException("Could not save Shared Admin Inbox YAML data.", e);
        }
    }

    /**
     * A failed delete is only logged; the method does not throw.
     */
    @Override
    public void clearAdminInboxData() {
        File file = getAdminInboxFile();

        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete YAML Shared Admin Inbox data file during storage conversion: " + file.getPath());
        }
    }

    /**
     * Deletes the player files and the post office, delayed-mail, template, scheduled-mail and
     * network-index files. Folders, the admin inbox file (see clearAdminInboxData) and the
     * in-memory revision counters are left alone. Each failed delete is logged and the rest still
     * run.
     */
    @Override
    public synchronized void clearAllData() {
        File playerFolder = storageSettings.getYamlPlayerDataFolder();
        File[] playerFiles = playerFolder.listFiles((dir, name) -> name.endsWith(".yml"));

        if (playerFiles != null) {
            for (File file : playerFiles) {
                if (!file.delete()) {
                    plugin.getLogger().warning("Could not delete YAML player data file during storage conversion: " + file.getName());
                }
            }
        }

        File postOfficeFile = getPostOfficeFile();

        if (postOfficeFile.exists() && !postOfficeFile.delete()) {
            plugin.getLogger().warning("Could not delete YAML Public Access Mailbox data file during storage conversion: " + postOfficeFile.getPath());
        }

        File delayedMailFile = getDelayedMailFile();

        if (delayedMailFile.exists() && !delayedMailFile.delete()) {
            plugin.getLogger().warning("Could not delete YAML delayed mail data file during storage conversion: " + delayedMailFile.getPath());
        }

        File itemTemplateFile = getItemTemplateFile();

        if (itemTemplateFile.exists() && !itemTemplateFile.delete()) {
            plugin.getLogger().warning("Could not delete YAML item template data file during storage conversion: " + itemTemplateFile.getPath());
        }

        File scheduledMailDataFile = getScheduledMailDataFile();

        if (scheduledMailDataFile.exists() && !scheduledMailDataFile.delete()) {
            plugin.getLogger().warning("Could not delete YAML scheduled mail data file during storage conversion: " + scheduledMailDataFile.getPath());
        }

        File networkPlayerIndexFile = getNetworkPlayerIndexFile();

        if (networkPlayerIndexFile.exists() && !networkPlayerIndexFile.delete()) {
            plugin.getLogger().warning("Could not delete YAML network player index data file during storage conversion: " + networkPlayerIndexFile.getPath());
        }
    }

    /**
     * The file name is the UUID's string form plus ".yml", the form listPlayerUuids parses back.
     */
    private File getPlayerFile(UUID uuid) {
        return new File(storageSettings.getYamlPlayerDataFolder(), uuid + ".yml");
    }

    private File getPostOfficeFile() {
        return new File(storageSettings.getYamlPostOfficeDataFolder(), "mailboxes.yml");
    }

    private File getDelayedMailFile() {
        return new File(new File(plugin.getDataFolder(), "data"), "delayed-mail.yml");
    }

    private File getItemTemplateFile() {
        return new File(new File(plugin.getDataFolder(), "data"), "itemtemplates.yml");
    }

    private File getScheduledMailDataFolder() {
        return new File(new File(plugin.getDataFolder(), "data"), "scheduled-mail-data");
    }

    private File getScheduledMailDataFile() {
        return new File(getScheduledMailDataFolder(), "scheduled-mail-data.yml");
    }

    private File getNetworkPlayerIndexFile() {
        return new File(new File(new File(plugin.getDataFolder(), "data"), "network"), "player-index.yml");
    }

    private File getAdminInboxFile() {
        return new File(new File(plugin.getDataFolder(), "data"), "admin-inbox.yml");
    }

    /**
     * Saves to a temp file in the target's own directory, forces it to disk, then moves it over
     * the target, atomically where supported. Readers therefore see either the old file or the
     * complete new one. The finally block does nothing after a successful move and removes the
     * leftover temp file if the move fails.
     */
    private void saveAtomically(YamlConfiguration config, File file) throws IOException {
        File parent = file.getParentFile();

        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }

        // getParentFile is null for a bare file name; the temp file then goes in the working
        // directory.
        File tempFile = Files.createTempFile(parent == null ? new File(".").toPath() : parent.toPath(), file.getName(), ".tmp")
            .toFile();
        config.save(tempFile);
        // Reopens the temp file only to force its content to disk before it replaces the target.
        try (FileChannel channel = FileChannel.open(tempFile.toPath(), StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        try {
            Files.move(
                tempFile.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(
                tempFile.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tempFile.toPath());
        }
    }

    /**
     * Logs, without throwing, when the folder is null or cannot be created; an existing folder is
     * left as is.
     */
    private void createFolder(File folder, String label) {
        if (folder == null) {
            plugin.getLogger().severe("Could not resolve " + label + " folder.");
            return;
        }

        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().severe("Could not create " + label + " folder: " + folder.getPath());
        }
    }
}

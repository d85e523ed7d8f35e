/*
 * Removes MailboxGUI player data stored under UUIDs that the identity manager confirms as Citizens
 * NPCs, and keeps a backup of what it removes. Cleanup runs as a scheduled task after the Citizens
 * plugin enables, or on a direct call. Each UUID is handled under an owner lock, which is a
 * network lock when the bridge is enabled and a local one otherwise. Player data and references
 * are moved into a per-run backup folder and restore notes are written there. The mailbox cache,
 * the delayed-mail queue and, on a network, the other backends are then told of the change.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.util.RawNpcReferenceCleanup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;

/** Removes only MailboxGUI records proven to belong to a Citizens NPC UUID. */
public final class CitizensPlayerDataCleanup implements Listener {
    private final MailboxGUIPlugin plugin;
    public CitizensPlayerDataCleanup(MailboxGUIPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onCitizensEnabled(PluginEnableEvent event) {
        // The plugin name is matched exactly, and the work runs as a scheduled task rather than
        // inside the enable event.
        if ("Citizens".equals(event.getPlugin().getName())) plugin.getServer().getScheduler().runTask(plugin, this::cleanup);
    }

    public void cleanup() {
        if (plugin.getPlayerIdentityManager() == null || plugin.getStorageProvider() == null) return;
        Set<UUID> npcs = plugin.getPlayerIdentityManager().confirmedNpcUuids();
        if (npcs.isEmpty()) return;
        boolean network = plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
        for (UUID uuid : npcs) {
            // On a network the lock is taken on the mailbox-owner key for this UUID. A lock that
            // was not acquired, or a local-only lock while the network is on, skips the UUID.
            try (OperationLock lock = network ? plugin.getNetworkBridge().acquire("mailbox-owner", uuid.toString(), 30)
                    : OperationLock.localOnly()) {
                if (lock == null || !lock.isAcquired() || network && lock.isLocalOnly()) continue;
                cleanOwner(uuid, network, lock);
            } catch (IOException | RuntimeException exception) {
                plugin.getLogger().warning("Citizens NPC mailbox cleanup was deferred for " + uuid
                        + "; records without a successful backup remain stored ("
                        + exception.getClass().getSimpleName() + "). Any completed backups are in "
                        + plugin.getDataFolder().toPath().resolve("data/backups/citizens-npc-cleanup").toAbsolutePath());
            }
        }
    }

    private void cleanOwner(UUID uuid, boolean network, OperationLock lock) throws IOException {
        MailStorageProvider provider = plugin.getStorageProvider();
        boolean playerExists = provider.hasPlayerData(uuid);
        Path root = plugin.getDataFolder().toPath().resolve("data/backups/citizens-npc-cleanup");
        // The random suffix gives each run its own folder, so repeated cleanups of one UUID never
        // share a backup path.
        Path backup = root.resolve(uuid + "-" + UUID.randomUUID());
        // Lock and NPC status are checked again right before any data is touched; if either check
        // fails, the method returns without changes.
        if (!lock.isAcquired() || !plugin.getPlayerIdentityManager().isNpc(uuid)) return;
        // Quarantined only when a record exists; the raw record goes to playerdata.yml in the
        // backup folder.
        boolean removed = playerExists && provider.quarantinePlayerData(uuid, backup.resolve("playerdata.yml"));
        if (removed && plugin.getMailboxManager() != null) plugin.getMailboxManager().forgetPlayerData(uuid);
        // The lease is checked again before the references are touched; throwing sends this UUID
        // to the warning path in cleanup.
        if (!lock.isAcquired()) throw new IllegalStateException("NPC cleanup lease expired.");
        // Either quarantine counts as a removal; if neither removed anything, no notes are
        // written, nothing is reloaded and nothing is published.
        removed |= provider.quarantinePlayerReferences(uuid, backup, network);
        if (!removed) return;
        Files.createDirectories(backup);
        writeDurably(backup.resolve("RESTORE-NOTES.txt"),
            "Only MailboxGUI player data for this exact Citizens Minecraft/entity UUID was removed: "
                + uuid + "\nStorage: " + provider.getStorageType()
                + "\nCitizens NPC definitions, Public Access Mailbox/NPC registrations, and real-player records were not removed."
                + "\nIf present, playerdata.yml is the original raw player record, including inbox, queued mail, settings and registrations."
                + "\nIf restoration is needed, stop all MailboxGUI backends first and back up current storage."
                + "\nFor YAML restore playerdata.yml as data/playerdata/" + uuid + ".yml."
                + "\nFor SQLite/MySQL restore its YAML text to mailboxgui_playerdata for this UUID using an administrator."
                + "\nOptional delayed-mail.yml and network-player-index.yml are pre-cleanup snapshots; merge only this UUID's entries."
                + "\nDo not overwrite other players' newer mail or reset shared storage revisions."
                + "\nResolve the Citizens identity conflict before restarting, otherwise verified NPC data will be quarantined again.\n");
        // The cache is forgotten again now that the references are gone too, and the delayed-mail
        // queue is reloaded to match the cleaned storage.
        if (plugin.getMailboxManager() != null) plugin.getMailboxManager().forgetPlayerData(uuid);
        if (plugin.getDelayedMailQueueManager() != null) plugin.getDelayedMailQueueManager().reload();
        if (network) plugin.getNetworkBridge().publishMailboxDataChanged("citizens_npc_cleanup", uuid);
        plugin.getLogger().warning("Removed accidentally imported Citizens NPC mailbox data for " + uuid
            + ". Recoverable backup: " + backup.toAbsolutePath());
    }

    private static void writeDurably(Path file, String text) throws IOException {
        // CREATE_NEW never overwrites existing notes; force flushes them to disk before the
        // cleanup is logged as done. The same durable write backs up the quarantined records.
        RawNpcReferenceCleanup.writeDurably(file, text.getBytes(StandardCharsets.UTF_8));
    }
}

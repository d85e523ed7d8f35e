/*
 * Implements the network bridge contract for a single server. Network queries report no network
 * runtime, lifecycle hooks do nothing, publish calls return false or are ignored, and lock
 * requests succeed at once through a shared local-only lock. The only real work is the startup
 * check. It reads the legacy network/config.yml under the plugin data folder and adds a startup
 * notice when that file enables network mode, without editing the file. The plugin reference
 * exists only for that check.
 */
package com.telvetor.mailboxgui.edition;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.storage.StorageSettings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Free-edition boundary that reads legacy network configuration without cleanup. */
public class FreeNetworkBridge implements NetworkBridge {
    /**
     * Used only to locate the data folder and to record startup notices.
     */
    private final MailboxGUIPlugin plugin;

    public FreeNetworkBridge(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public MailboxGUIEdition getEdition() {
        return MailboxGUIEdition.FREE;
    }

    @Override
    public boolean validateStartup(StorageSettings storageSettings) {
        // Resolves <dataFolder>/network/config.yml; the file is only read here, never rewritten or
        // removed.
        File legacyNetworkConfig = new File(new File(plugin.getDataFolder(), "network"), "config.yml");
        // isFile() means a missing file or a directory with that name produces no notice.
        // getBoolean defaults to false, so a file without network.enabled counts as disabled.
        if (legacyNetworkConfig.isFile()
                && YamlConfiguration.loadConfiguration(legacyNetworkConfig).getBoolean("network.enabled", false)) {
            plugin.addStartupNotice("Free edition detected existing network/config.yml and left it unchanged. Network mode is available in MailboxGUI Premium.");
        }
        // Returns true whether or not the notice was added, so a legacy network config never
        // blocks startup.
        return true;
    }

    @Override
    public void synchronizePluginFiles() {
        // Free has no edition-owned files.
    }

    @Override
    public void reload() {
        // No Premium runtime exists in Free.
    }

    @Override
    public void start() {
        // No Premium runtime exists in Free.
    }

    @Override
    public void shutdown() {
        // No Premium runtime exists in Free.
    }

    @Override
    public void registerListeners() {
        // No Premium hooks exist in Free.
    }

    @Override
    public boolean isStarted() { return false; }

    @Override
    public boolean isEnabled() { return false; }

    @Override
    public boolean isAvailable() { return false; }

    @Override
        public String getServerId() { return ""; }

    @Override
    public String getServerDisplayName() { return ""; }

    @Override
    public boolean isRequireSharedStorage() { return false; }

    @Override
    public String getRequiredStorageType() { return ""; }

    @Override
    public boolean isUseNetworkPresence() { return false; }

    @Override
    public boolean isUseSharedPlayerData() { return false; }

    /**
     * Local player-data fallback stays allowed while shared player data is reported off.
     */
    @Override
    public boolean isAllowLocalPlayerDataFallback() { return true; }

    @Override
    public boolean isShowServerInRecipientList() { return false; }

    @Override
    public boolean isShowWorldInRecipientList() { return false; }

    @Override
    public boolean isRefreshMailboxesOnRegistrationChange() { return false; }

    @Override
    public boolean isRefreshPostOfficesOnChange() { return false; }

    @Override
    public boolean isRefreshItemTemplatesOnChange() { return false; }

    @Override
    public boolean isSyncKitEnabled() { return false; }

    /**
     * Kits stay usable, matching the interface default.
     */
    @Override
    public boolean canUseKitOnCurrentBackend() { return true; }

    @Override
    public boolean isPartialUnsupportedPackageClaimEnabled() { return false; }

    /**
     * Fixed values (25 per batch, 30 seconds between scans) are returned without reading any
     * configuration.
     */
    @Override
    public int getDelayedMailClaimBatchSize() { return 25; }

    @Override
    public int getDelayedMailScanIntervalSeconds() { return 30; }

    /**
     * Delayed mail is always owned by the "local" mode in this edition.
     */
    @Override
    public String getDelayedMailNetworkOwnerMode() { return "local"; }

    @Override
    public boolean isDebugEnabled() { return false; }

    @Override
    public void indexOnlinePlayers() { }

    @Override
    public void indexOnlinePlayer(Player player) { }

    @Override
    public void indexOfflinePlayer(Player player) { }

    @Override
    public void indexPlayer(UUID uuid, String playerName, String worldName, boolean online) { }

    /**
     * Player lookups return false, empty lists or null. Callers of findByUuid and findByName must
     * handle a null result.
     */
    @Override
    public boolean isPlayerOnline(UUID uuid) { return false; }

    @Override
    public List<NetworkPlayerRecord> getOnlinePlayers() { return Collections.emptyList(); }

    @Override
    public List<NetworkPlayerRecord> getOfflinePlayers() { return Collections.emptyList(); }

    @Override
    public NetworkPlayerRecord findByUuid(UUID uuid) { return null; }

    @Override
    public NetworkPlayerRecord findByName(String rawName) { return null; }

    @Override
    public List<String> suggestPlayerNames(String rawName, int limit) { return Collections.emptyList(); }

    /**
     * Returns false for every payload, signalling that nothing was sent.
     */
    @Override
    public boolean publishNetworkMessage(String payload) { return false; }

    @Override
    public boolean publishPresenceMessage(String payload) { return false; }

    @Override
    public boolean publishCacheMessage(String payload) { return false; }

    @Override
    public boolean publishLockMessage(String payload) { return false; }

    @Override
    public void publishMailboxDataChanged(String reason, UUID ownerUuid) { }

    @Override
    public void publishPostOfficeDataChanged(String reason) { }

    @Override
    public void publishRegisteredMailboxRemoved(String reason, UUID ownerUuid,
                                                String chestWorld, int chestX, int chestY, int chestZ,
                                                String signWorld, int signX, int signY, int signZ) { }

    @Override
    public void publishPostOfficeMailboxRemoved(String reason, String mailboxId,
                                                String chestWorld, int chestX, int chestY, int chestZ,
                                                String signWorld, int signX, int signY, int signZ) { }

    @Override
    public void publishItemTemplatesChanged(String reason) { }

    @Override
    public void publishAdminInboxChanged(String reason, long revision, long changedAtMillis, String mailId) { }

    @Override
    public void publishNetworkReloadRequested(String reason) { }

    /**
     * Every acquire method returns the same shared instance. That lock reports acquired and
     * local-only, has an empty key, and its release does nothing, so closing it in
     * try-with-resources has no effect.
     */
    @Override
    public OperationLock acquireMailClaimLock(UUID playerUuid, String mailId) {
        return OperationLock.localOnly();
    }

    @Override
    public OperationLock acquireCodTransactionLock(UUID playerUuid, String mailId) {
        return OperationLock.localOnly();
    }

    @Override
    public OperationLock acquireDelayedMailLock(String delayedMailId) {
        return OperationLock.localOnly();
    }

    @Override
    public OperationLock acquire(String lockType, String resourceId, int expireSeconds) {
        return OperationLock.localOnly();
    }

    @Override
    public boolean runWithLock(String lockType, String resourceId, int expireSeconds, Supplier<Boolean> action) {
        // Runs the action directly, with no lock. A null action, a null result or Boolean.FALSE
        // all give false; only Boolean.TRUE gives true. Using Boolean.TRUE.equals avoids unboxing
        // a null result.
        return action != null && Boolean.TRUE.equals(action.get());
    }
}

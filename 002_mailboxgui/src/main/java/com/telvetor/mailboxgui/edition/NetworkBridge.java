package com.telvetor.mailboxgui.edition;

import com.telvetor.mailboxgui.api.request.MailboxApiRecipient;
import com.telvetor.mailboxgui.api.result.RecipientStatus;
import com.telvetor.mailboxgui.api.type.NetworkDeliveryTarget;
import com.telvetor.mailboxgui.storage.StorageSettings;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Edition contract for network features.
 * Free installs a no-op implementation.
 */
public interface NetworkBridge {

    /** Returns the product edition compiled into this implementation. */
    MailboxGUIEdition getEdition();

    /** Validates edition-specific startup constraints before runtime initialization. */
    boolean validateStartup(StorageSettings storageSettings);

    /** Applies edition-specific managed files. */
    void synchronizePluginFiles();

    /** Reloads edition-specific runtime configuration and managed plugin files. */
    void reload();

    /**
     * Validates edition-specific reload configuration.
     */
    default void validateReload(StorageSettings stagedStorage) {
    }

    /** Starts edition-specific runtime components. */
    void start();

    /** Shuts down edition-specific runtime components. */
    void shutdown();

    /** Prepares edition-specific reload services. */
    default void prepareReload() {
    }

    /** Whether edition-specific services are available. */
    default boolean isRuntimeAvailable() { return isStarted(); }

    /** Registers edition-specific listeners. */
    void registerListeners();

    /** Whether edition-specific services are currently started. */
    boolean isStarted();

    /** Whether the edition-specific feature is enabled by configuration. */
    boolean isEnabled();

    /** Whether the edition-specific feature can currently accept work. */
    boolean isAvailable();

    /** Stable Premium backend identifier, empty for Free. */
    String getServerId();

    /** Human-readable Premium backend name, empty for Free. */
    String getServerDisplayName();

    /**
     * The settings getters from here to isDebugEnabled have no default, so every edition must
     * supply a value.
     */
    boolean isRequireSharedStorage();
    String getRequiredStorageType();

    boolean isUseNetworkPresence();
    boolean isUseSharedPlayerData();
    boolean isAllowLocalPlayerDataFallback();

    boolean isShowServerInRecipientList();
    boolean isShowWorldInRecipientList();

    boolean isRefreshMailboxesOnRegistrationChange();
    boolean isRefreshPostOfficesOnChange();
    boolean isRefreshItemTemplatesOnChange();
    /**
     * Kit sync is off and kit use on the current backend allowed unless an edition overrides
     * these.
     */
    default boolean isSyncKitEnabled() { return false; }
    default boolean canUseKitOnCurrentBackend() { return true; }

    /** Whether package claims with partially unsupported content are allowed; off by default. */
    default boolean isPartialUnsupportedPackageClaimEnabled() { return false; }
    /**
     * Delayed-mail claim batch size, scan interval in seconds and network owner mode; Free returns
     * 25, 30 and "local".
     */
    int getDelayedMailClaimBatchSize();
    int getDelayedMailScanIntervalSeconds();
    String getDelayedMailNetworkOwnerMode();

    boolean isDebugEnabled();

    /** Whether backends running different versions are enabled. */
    default boolean isMultiversionBackendsEnabled() { return false; }
    /** Human-readable compatibility diagnostics owned by the active edition. */
    default List<String> getNetworkCompatibilityStatusLines() { return List.of(); }
    /** Edition-neutral backend snapshots; empty by default. */
    default List<NetworkBackendStatus> getBackendStatuses() { return List.of(); }
    /** Returns whether an exact backend identifier is currently known to this bridge. */
    default boolean isKnownBackend(String serverId) {
        // A null or blank id is never known, so no status needs to be checked.
        if (serverId == null || serverId.isBlank()) return false;
        // Case-insensitive match that skips null statuses and null ids; with the default empty
        // status list this is always false.
        return getBackendStatuses().stream()
                .filter(status -> status != null && status.serverId() != null)
                .anyMatch(status -> status.serverId().equalsIgnoreCase(serverId));
    }
    /** Human-readable Redis/network diagnostics. */
    default List<String> getRedisStatusLines() { return List.of(); }
    /** Requests a refresh of this backend's profile. */
    default void requestBackendProfileRefresh(String reason) { }
    /** Members of a named backend group. */
    default List<String> getBackendGroupMembers(String groupName) { return List.of(); }
    /** Returns the configured backend groups. */
    default List<NetworkBackendGroup> getBackendGroups() { return List.of(); }
    /**
     * No backend belongs to any group unless an edition overrides this.
     */
    default boolean isBackendGroupMember(String groupName, String backendId) { return false; }

    /** Resolves the GUI configuration; the local one by default. */
    default YamlConfiguration resolveGuiConfiguration(YamlConfiguration local) {
        // The local configuration object itself is returned unchanged.
        return local;
    }

    /** Returns the resource-pack preference; the supplied local preference by default. */
    default String getGuiResourcePackPreference(UUID playerId, String localPreference) {
        // Without an override the caller's local preference always wins.
        return localPreference;
    }

    /** Returns true/false when the bridge owns persistence, or null when it does not. */
    default Boolean saveGuiResourcePackPreference(UUID playerId, String mode) {
        // Null tells the caller to persist the preference itself; true or false means the bridge
        // already handled the save.
        return null;
    }

    /**
     * Default no-op; an edition with a preference cache drops the player's entry here.
     */
    default void forgetGuiResourcePackPreference(UUID playerId) {
        // Free has no runtime preference cache.
    }

    /** Lets the edition adjust GUI configuration guidance. */
    default void customizeGuiConfigurationGuidance(YamlConfiguration defaults) { }

    /**
     * allowed gates the run; stateKey and occurrenceNamespace pick where state and occurrences are
     * kept; reason explains a refusal.
     */
    record ScheduledTaskPlan(boolean allowed, String stateKey, String occurrenceNamespace, String reason) {
    }

    /** Delivery target of a scheduled task; whole network by default. */
    default NetworkDeliveryTarget scheduledDeliveryTarget(ConfigurationSection definition) {
        // With no override every scheduled task targets the whole network, which Free treats as
        // this server.
        return NetworkDeliveryTarget.wholeNetwork();
    }

    /**
     * Returns an explicit recipient set for a scheduled task, or null to use
     * the default recipients.
     */
    default List<MailboxApiRecipient> resolveScheduledRecipients(String taskId,
                                                                 ConfigurationSection recipients) {
        // Null, not an empty list, means the task's default recipients are used.
        return null;
    }

    /** Decides whether a scheduled task may run and which state keys it uses. */
    default ScheduledTaskPlan prepareScheduledTask(String taskId,
                                                   ConfigurationSection definition,
                                                   YamlConfiguration state,
                                                   long now) {
        // By default every task may run and uses its own id as both state key and occurrence
        // namespace, with an empty reason.
        return new ScheduledTaskPlan(true, taskId, taskId, "");
    }

    /** Passes the loaded scheduled-task definitions to the edition. */
    default void refreshScheduledTaskDefinitions(Map<String, Map<String, Object>> definitions) {
        // Free has no additional scheduler targets.
    }

    /** Records the outcome of a scheduled-task occurrence. */
    default void recordScheduledOccurrence(YamlConfiguration state,
                                           ScheduledTaskPlan plan,
                                           long dueAt,
                                           long executedAt,
                                           String status,
                                           int delivered,
                                           int queued,
                                           int failed,
                                           String reason) {
    }

    /** Publishes a delivery event. */
    default void publishDeliveryEvent(Event event) {
        // Free has no Premium event transport.
    }

    /** Whether this server may process the delayed mail stored at the given path. */
    default boolean canProcessDelayedMail(YamlConfiguration data, String path) { return true; }

    /** Applies edition-owned target metadata to a mail item. */
    default void applyEditionDeliveryTarget(ItemStack item, NetworkDeliveryTarget target) {
        // Free has no edition-owned target metadata.
    }

    /** Edition-owned result for policy decisions made by shared command/send paths. */
    record NetworkTargetValidation(RecipientStatus status, String message) {
        /**
         * Success is a DELIVERED status with an empty message; isSuccessful checks only that
         * status.
         */
        public static NetworkTargetValidation ok() {
            return new NetworkTargetValidation(RecipientStatus.DELIVERED, "");
        }

        public static NetworkTargetValidation failure(RecipientStatus status, String message) {
            return new NetworkTargetValidation(status, message);
        }

        /**
         * Any status other than DELIVERED counts as failure, whatever the message.
         */
        public boolean isSuccessful() { return status == RecipientStatus.DELIVERED; }
    }

    /**
     * By default only whole-network targets are accepted.
     */
    default NetworkTargetValidation validateEditionDeliveryTarget(NetworkDeliveryTarget target) {
        // A null target counts as whole-network and passes; any narrower target fails with
        // NETWORK_MODE_REQUIRED.
        return target == null || target.isWholeNetwork()
                ? NetworkTargetValidation.ok()
                : NetworkTargetValidation.failure(RecipientStatus.NETWORK_MODE_REQUIRED,
                "This edition supports single-server delivery only.");
    }

    /** Edition-private result for a shared-syntax target option token. */
    record ParsedNetworkTargetFlag(boolean consumed, NetworkDeliveryTarget target, int nextIndex) {
        /**
         * A token that is not consumed keeps the same index and a whole-network target, so the
         * caller reads the token as something else.
         */
        public static ParsedNetworkTargetFlag notConsumed(int index) {
            return new ParsedNetworkTargetFlag(false, NetworkDeliveryTarget.wholeNetwork(), index);
        }

        /**
         * nextIndex is where the caller resumes, past every argument the edition used.
         */
        public static ParsedNetworkTargetFlag consumed(NetworkDeliveryTarget target, int index) {
            return new ParsedNetworkTargetFlag(true, target, index);
        }
    }

    /** Hook called before an update is installed. */
    default void warnBeforeUpdate(CommandSender sender) {
    }

    /** Lets the edition add its own send-command completions. */
    default void addEditionSendCompletions(CommandSender sender, List<String> completions) {
        // Free intentionally advertises only whole-network-safe completions.
    }

    /** Lets the edition add its own recipient completions. */
    default void addEditionRecipientCompletions(CommandSender sender, List<String> completions) {
    }

    /** Lets the edition consume an option token of the send command. */
    default ParsedNetworkTargetFlag parseEditionSendFlag(CommandSender sender,
                                                         String token,
                                                         String[] args,
                                                         int index,
                                                         boolean seenTarget) {
        // Free consumes no send-command option tokens.
        return ParsedNetworkTargetFlag.notConsumed(index);
    }

    /** Extra usage text for the send command. */
    default String getEditionSendUsageSuffix() {
        return "";
    }

    /**
     * Lets the edition handle its own commands before the shared command
     * dispatcher. Returns true when the command was handled.
     */
    default boolean handleEditionCommand(CommandSender sender, String[] args) {
        // False lets the shared dispatcher handle the command.
        return false;
    }

    /** Returns edition-owned command names available to the sender. */
    default List<String> getEditionCommands(CommandSender sender) {
        // Free adds no commands, so the list is empty and immutable.
        return java.util.List.of();
    }

    /** Completes edition-owned command arguments. */
    default List<String> completeEditionCommand(CommandSender sender, String[] args) {
        // No completions are offered for edition commands.
        return java.util.List.of();
    }

    /** Appends edition-owned help rows to the shared help page. */
    default void sendEditionHelp(CommandSender sender) {
        // Free exposes only the shared player commands.
    }

    /** Lets the edition localize a delivery-detail text. */
    default String localizeDeliveryDetail(Player viewer, String text) {
        // The text is returned as is, not localized.
        return text;
    }

    /** Lets the edition authenticate update requests. */
    default void applyUpdateAuthentication(HttpURLConnection connection) {
        // No edition-owned update hosts in Free.
    }

    /** Applies edition-owned update policy. */
    default boolean authorizeUpdate(CommandSender sender) {
        // True so update installs are always allowed unless an edition adds a policy.
        return true;
    }

    /**
     * Merges missing edition-owned language keys. Returns true when something
     * was changed.
     */
    default boolean synchronizeLanguageDefaults(YamlConfiguration current, YamlConfiguration defaults) {
        // False means the language file was not changed and need not be saved.
        return false;
    }

    /** Edition-owned placeholders for the player. */
    default Map<String, String> getEditionPlaceholders(Player player) {
        // Empty and immutable; callers must not add to it.
        return Map.of();
    }

    /**
     * Maps a shared language resource path to an edition-owned historical file.
     * The default returns the path unchanged.
     */
    default String getHistoricalLanguageResourcePath(String sharedResourcePath) {
        // Unchanged path means the shared language resource is used directly.
        return sharedResourcePath;
    }

    /** Whether this implementation is the Premium edition. */
    default boolean isPremiumEdition() { return getEdition() == MailboxGUIEdition.PREMIUM; }

    /**
     * Opens the administrator networking tools when this bridge owns them.
     * Returns false when networking is unavailable.
     */
    default boolean openAdminNetworkTools(Player player) { return false; }
    /** Opens the read-only backend-profile viewer. */
    default boolean openAdminNetworkBackendStatus(Player player) { return false; }
    /** Opens the network-wide backend-group management menu. */
    default boolean openAdminNetworkBackendGroups(Player player) { return false; }
    /** Opens the network-wide delayed-mail routing menu. */
    default boolean openAdminNetworkDelayedMailRouting(Player player) { return false; }
    /** Opens the network target menu. */
    default boolean openAdminNetworkTarget(Player player) { return false; }
    /**
     * These admin-inventory hooks return false by default: the click is not handled, no text input
     * is active and the tools cannot be opened.
     */
    default boolean handleAdminNetworkInventoryClick(InventoryClickEvent event, String title) { return false; }
    default boolean handleOwnedAdminNetworkInventoryClick(InventoryClickEvent event) { return false; }
    default boolean hasActiveTextInput(Player player) { return false; }
    default boolean canOpenAdminNetworkTools(Player player) { return false; }
    /** Lets open admin pages add edition-owned controls. */
    default void decorateAdminTools(Inventory inventory, Player player) { }

    /** Returns whether a click slot is one of an open admin page's decorated controls. */
    default boolean isAdminNetworkToolsSlot(Player player, int rawSlot) { return false; }

    /**
     * Player index and lookup methods have no default; Free gives empty or null results.
     */
    void indexOnlinePlayers();

    void indexOnlinePlayer(Player player);

    void indexOfflinePlayer(Player player);

    void indexPlayer(UUID uuid, String playerName, String worldName, boolean online);

    boolean isPlayerOnline(UUID uuid);

    List<NetworkPlayerRecord> getOnlinePlayers();

    List<NetworkPlayerRecord> getOfflinePlayers();

    NetworkPlayerRecord findByUuid(UUID uuid);

    NetworkPlayerRecord findByName(String rawName);

    List<String> suggestPlayerNames(String rawName, int limit);

    boolean publishNetworkMessage(String payload);

    boolean publishPresenceMessage(String payload);

    boolean publishCacheMessage(String payload);

    boolean publishLockMessage(String payload);

    void publishMailboxDataChanged(String reason, UUID ownerUuid);

    void publishPostOfficeDataChanged(String reason);

    void publishRegisteredMailboxRemoved(String reason, UUID ownerUuid, String chestWorld, int chestX, int chestY,
                                         int chestZ, String signWorld, int signX, int signY, int signZ);

    void publishPostOfficeMailboxRemoved(String reason, String mailboxId, String chestWorld, int chestX, int chestY,
                                         int chestZ, String signWorld, int signX, int signY, int signZ);

    void publishItemTemplatesChanged(String reason);

    /**
     * The overloads with physicalOwnerBackend drop that argument by default and call the shorter
     * form, so an edition that ignores backend ownership only implements the shorter one.
     */
    default void publishRegisteredMailboxRemoved(String reason, UUID ownerUuid, String chestWorld, int chestX,
                                                 int chestY, int chestZ, String signWorld, int signX, int signY,
                                                 int signZ, String physicalOwnerBackend) {
        publishRegisteredMailboxRemoved(reason, ownerUuid, chestWorld, chestX, chestY, chestZ, signWorld, signX, signY,
                signZ);
    }

    default void publishPostOfficeMailboxRemoved(String reason, String mailboxId, String chestWorld, int chestX,
                                                 int chestY, int chestZ, String signWorld, int signX, int signY,
                                                 int signZ, String physicalOwnerBackend) {
        publishPostOfficeMailboxRemoved(reason, mailboxId, chestWorld, chestX, chestY, chestZ, signWorld, signX, signY,
                signZ);
    }

    void publishAdminInboxChanged(String reason, long revision, long changedAtMillis, String mailId);

    /**
     * The notification count is dropped by default and the four-argument form is called.
     */
    default void publishAdminInboxChanged(String reason, long revision, long changedAtMillis, String mailId,
                                          int notificationCount) {
        publishAdminInboxChanged(reason, revision, changedAtMillis, mailId);
    }

    void publishNetworkReloadRequested(String reason);

    /**
     * Lock methods have no default; Free returns the local-only lock, which always counts as
     * acquired.
     */
    OperationLock acquireMailClaimLock(UUID playerUuid, String mailId);

    OperationLock acquireCodTransactionLock(UUID playerUuid, String mailId);

    OperationLock acquireDelayedMailLock(String delayedMailId);

    OperationLock acquire(String lockType, String resourceId, int expireSeconds);

    /**
     * The result is the action's result, and false if the lock cannot be held.
     */
    boolean runWithLock(String lockType, String resourceId, int expireSeconds, Supplier<Boolean> action);

    /**
     * These accessors return null unless an edition exposes its own objects, so callers must check
     * for null.
     */
    default Object getNativeSettings() { return null; }

    default Object getNativeRuntimeManager() { return null; }

    default Object getNativePlayerIndexManager() { return null; }
}

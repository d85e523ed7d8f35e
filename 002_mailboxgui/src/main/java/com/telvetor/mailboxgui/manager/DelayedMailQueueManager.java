/*
 * Keeps a persistent queue of mail items that should reach a player's inbox later, stored as a
 * YAML tree under "entries.<queueId>" through the plugin's storage provider. Every queueMail
 * overload funnels into queueMailAndGetId. That method reloads the stored data under a lock,
 * writes one entry with its deliver-at deadline, event fields and network routing fields, and
 * saves. A WallClockMailWorker repeatedly runs deliverDueQueuedMail through the Bukkit scheduler.
 * Each scan reloads storage and attempts due entries in deadline order, using a round-robin cursor
 * and a batch limit. Each delivery takes a queue lock and a mailbox-owner lock, commits the
 * mailbox once and drops the entry, and notifications run only after the storage commit.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.edition.NetworkBridge;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.DelayedMailRoutingEntry;
import com.telvetor.mailboxgui.model.MailNetworkTargetType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.storage.StorageType;
import com.telvetor.mailboxgui.util.RawNpcReferenceCleanup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class DelayedMailQueueManager {

    /**
     * Scan period when the network bridge is absent or disabled, and also the upper bound on the
     * wait after a scan that left eligible due entries untried.
     */
    private static final long PROCESS_PERIOD_MILLIS = 1000L;
    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final ScheduledExecutorService processingTimer;
    /**
     * In-memory copy of the delayed mail data. Reload, queueing, cancelling, each scan and each
     * delivery attempt replace it with a fresh load from storage, so code must not keep a
     * reference to it across those calls.
     */
    private YamlConfiguration configuration;
    /**
     * Null before start and after shutdown; the scan runnable checks this field in its finally
     * block, so setting it to null is what stops the rescheduling loop.
     */
    private WallClockMailWorker processingTask;
    /**
     * Last due entry that was attempted, carried between scans so a limited batch resumes after it
     * instead of retrying the earliest deadlines every time.
     */
    private DueScanCursor dueScanCursor;
    /**
     * Set when a scan finished with eligible due entries it did not try, usually because of the
     * batch limit; it shortens the next wait to at most one second.
     */
    private boolean dueScanHasContinuation;

    /**
     * Queue id to the earliest wall-clock millisecond at which a failed entry may be attempted
     * again; ids missing from storage are pruned at the start of each scan.
     */
    private final Map<String, Long> retryAfter = new HashMap<>();
    /**
     * Ids already logged as unreadable, so the warning is written once per entry until it becomes
     * readable or leaves the queue.
     */
    private final Set<String> unreadableQueueEntries = new HashSet<>();

    /**
     * Passing a null timer makes scheduleProcessing build the worker with its own constructor
     * instead of a supplied executor.
     */
    public DelayedMailQueueManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this(plugin, mailboxManager, null);
    }

    /**
     * Package-private so a ScheduledExecutorService can be supplied. The reload here does not
     * schedule anything because processingTask is still null.
     */
    DelayedMailQueueManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager, ScheduledExecutorService processingTimer) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.processingTimer = processingTimer;
        reload();
    }

    /**
     * The old worker is closed and cleared before reload, so reload does not reschedule it. One
     * scan then runs at once, and only afterwards is the new worker created and its first wake
     * set.
     */
    public void start() {
        if (processingTask != null) processingTask.close();
        processingTask = null;
        reload();
        deliverDueQueuedMail();
        scheduleProcessing();
    }

    private void scheduleProcessing() {
        scheduleProcessing(false);
    }

    /**
     * Creates the worker lazily on first use. reload passes true so the wake is set with schedule
     * from the freshly loaded data; every other caller uses scheduleEarlier.
     */
    private void scheduleProcessing(boolean replace) {
        if (processingTask == null) {
            Consumer<Runnable> dispatch = task -> Bukkit.getScheduler().runTask(plugin, task);
            // The finally block reschedules even when a scan throws, but only while processingTask
            // is non-null, so a shutdown during a scan ends the loop.
            Runnable scan = () -> {
                try {
                    deliverDueQueuedMail();
                } finally {
                    if (processingTask != null) scheduleProcessing();
                }
            };
            Consumer<RuntimeException> failure = error -> plugin.getLogger()
                    .warning("Could not schedule delayed mail scan: " + error.getMessage());
            processingTask = processingTimer == null
                    ? new WallClockMailWorker(dispatch, scan, failure)
                    : new WallClockMailWorker(
                            processingTimer, dispatch, scan, failure);
        }
        NetworkBridge bridge = plugin.getNetworkBridge();
        // Without a bridge the arguments are (false, 1) and the period is 1000 ms; with an enabled
        // bridge set to 5 seconds it is 5000 ms.
        long period = processingIntervalMillis(bridge != null && bridge.isEnabled(),
                bridge == null ? 1 : bridge.getDelayedMailScanIntervalSeconds());
        // Example: with a 30 000 ms network period and untried due work left over, the next scan
        // comes after at most 1000 ms.
        if (dueScanHasContinuation) period = Math.min(period, PROCESS_PERIOD_MILLIS);
        // The delay is the period or the time until the nearest future deadline, whichever is
        // shorter.
        long delay = nextWakeDelayMillis(configuration, System.currentTimeMillis(), period);
        if (replace)
            processingTask.schedule(delay);
        else
            processingTask.scheduleEarlier(delay);
    }

    /**
     * Example: interval 5000, now 10 000, deadlines 9000 and 12 000. The 9000 entry is already due
     * and is ignored, 12 000 gives 2000, so 2000 is returned. Due entries never shorten the delay,
     * a null configuration or no entries returns the interval, and the result is at least 1.
     */
    static long nextWakeDelayMillis(
            YamlConfiguration data, long now, long scanIntervalMillis) {
        long delay = Math.max(1L, scanIntervalMillis);
        ConfigurationSection entries = data == null ? null : data.getConfigurationSection("entries");
        if (entries != null) {
            for (String id : entries.getKeys(false)) {
                long deadline = data.getLong("entries." + id + ".deliver-at", 0L);
                if (deadline > now) delay = Math.min(delay, deadline - now);
            }
        }
        return delay;
    }

    /**
     * A negative delay counts as zero. Example: sent at 1000 ms with 30 s gives 31 000. An
     * overflowing sum throws ArithmeticException, which queueMailAndGetId catches and turns into a
     * null id.
     */
    static long deliveryDeadlineMillis(long sentAtMillis, int delaySeconds) {
        return Math.addExact(sentAtMillis, Math.multiplyExact(Math.max(0L, delaySeconds), 1000L));
    }

    /**
     * The seconds argument only matters when the network is enabled; there it is raised to at
     * least 1 s, so 0 becomes 1000 ms.
     */
    static long processingIntervalMillis(boolean networkEnabled, int intervalSeconds) {
        return networkEnabled ? Math.max(1L, intervalSeconds) * 1000L : PROCESS_PERIOD_MILLIS;
    }

    /**
     * Without the network every due entry may be tried in one scan; with it a configured 0 or a
     * negative value becomes 1.
     */
    static int processingBatchLimit(boolean networkEnabled, int configuredLimit) {
        return networkEnabled ? Math.max(1, configuredLimit) : Integer.MAX_VALUE;
    }

    /**
     * Clearing the field after close keeps any scan that is still running from scheduling another
     * wake.
     */
    public void shutdown() {
        if (processingTask != null) processingTask.close();
        processingTask = null;
    }

    /**
     * Without a storage provider an empty configuration is used, so counts and listings report no
     * entries and nothing is imported or scheduled.
     */
    public void reload() {
        if (plugin.getStorageProvider() == null) {
            configuration = new YamlConfiguration();
            return;
        }

        configuration = plugin.getStorageProvider().loadDelayedMailData();

        // The import may replace configuration with the standalone file's contents, which is why
        // it runs before the wake is recomputed.
        importStandaloneYamlDelayedMailIfNeeded();

        if (processingTask != null) scheduleProcessing(true);
    }

    /**
     * Convenience form. Event origin and type are left null so they are inferred from the
     * notification type, the event sender is the sender, and the sender name, amounts and
     * mass-delivery flag get empty, zero or false values.
     */
    public boolean queueMail(
            UUID targetUuid,
            String targetName,
            ItemStack mailItem,
            int delaySeconds,
            NotificationType notificationType,
            boolean notifyRecipient,
            UUID senderUuid,
            String senderSuccessMessageKey,
            String senderMessageTargetName
    ) {
        return queueMail(
                targetUuid,
                targetName,
                mailItem,
                delaySeconds,
                notificationType,
                notifyRecipient,
                senderUuid,
                senderSuccessMessageKey,
                senderMessageTargetName,
                null,
                null,
                senderUuid,
                "",
                0D,
                0D,
                false
        );
    }

    /**
     * Same as the full form with no COD price text, so an empty text is stored.
     */
    public boolean queueMail(
            UUID targetUuid,
            String targetName,
            ItemStack mailItem,
            int delaySeconds,
            NotificationType notificationType,
            boolean notifyRecipient,
            UUID senderUuid,
            String senderSuccessMessageKey,
            String senderMessageTargetName,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPrice,
            double eventMoneyAmount,
            boolean eventPartOfMassDelivery
    ) {
        return queueMail(targetUuid, targetName, mailItem, delaySeconds, notificationType, notifyRecipient,
                senderUuid, senderSuccessMessageKey, senderMessageTargetName, eventOrigin, eventDeliveryType,
                eventSenderUuid, eventSenderName, eventCodPrice, null, eventMoneyAmount, eventPartOfMassDelivery);
    }

    /**
     * Queues with an expiration of 0 seconds, which delivery treats as no expiration.
     */
    public boolean queueMail(
            UUID targetUuid,
            String targetName,
            ItemStack mailItem,
            int delaySeconds,
            NotificationType notificationType,
            boolean notifyRecipient,
            UUID senderUuid,
            String senderSuccessMessageKey,
            String senderMessageTargetName,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPrice,
            String eventCodPriceText,
            double eventMoneyAmount,
            boolean eventPartOfMassDelivery
    ) {
        return queueMail(targetUuid, targetName, mailItem, delaySeconds, notificationType, notifyRecipient,
                senderUuid, senderSuccessMessageKey, senderMessageTargetName, eventOrigin, eventDeliveryType,
                eventSenderUuid, eventSenderName, eventCodPrice, eventCodPriceText, eventMoneyAmount,
                eventPartOfMassDelivery, 0L);
    }

    /**
     * True exactly when queueMailAndGetId returned an id, meaning the entry was written and saved.
     */
    public boolean queueMail(
            UUID targetUuid,
            String targetName,
            ItemStack mailItem,
            int delaySeconds,
            NotificationType notificationType,
            boolean notifyRecipient,
            UUID senderUuid,
            String senderSuccessMessageKey,
            String senderMessageTargetName,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPrice,
            String eventCodPriceText,
            double eventMoneyAmount,
            boolean eventPartOfMassDelivery,
            long expirationDurationSeconds
    ) {
        return queueMailAndGetId(targetUuid, targetName, mailItem, delaySeconds, notificationType, notifyRecipient,
                senderUuid, senderSuccessMessageKey, senderMessageTargetName, eventOrigin, eventDeliveryType,
                eventSenderUuid, eventSenderName, eventCodPrice, eventCodPriceText, eventMoneyAmount,
                eventPartOfMassDelivery, expirationDurationSeconds) != null;
    }

    /**
     * Returns the new queue id, or null when the input is rejected, the lock is unavailable,
     * saving fails or any runtime exception occurs.
     */
    public String queueMailAndGetId(
            UUID targetUuid,
            String targetName,
            ItemStack mailItem,
            int delaySeconds,
            NotificationType notificationType,
            boolean notifyRecipient,
            UUID senderUuid,
            String senderSuccessMessageKey,
            String senderMessageTargetName,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPrice,
            String eventCodPriceText,
            double eventMoneyAmount,
            boolean eventPartOfMassDelivery,
            long expirationDurationSeconds
    ) {
        // A null or NPC target, a null or air item, or a missing notification type is rejected
        // before any lock or storage access.
        if (targetUuid == null || PlayerIdentityManager.isNpc(plugin, targetUuid) || mailItem == null || mailItem.getType().isAir() || notificationType == null) return null;
        // acquireDelayedMailLock uses one shared network key, so queueing is serialized with
        // cancelling and delivering on every backend.
        try (OperationLock lock = acquireDelayedMailLock("queue")) {
            if (isLockUnavailable(lock)) return null;
            // Reloading under the lock means the save below writes back entries that other
            // backends added, not a stale copy.
            configuration = plugin.getStorageProvider().loadDelayedMailData();
            // The clone keeps the caller's item untouched when the origin backend is stamped onto
            // it.
            mailItem = mailItem.clone();
            plugin.getMailMetadataManager().stampLocalOriginBackendIfAvailable(mailItem);
        // A random id that also becomes the delivered item's mail id and part of the commit key at
        // delivery.
        String queueId = UUID.randomUUID().toString();
        String path = "entries." + queueId;
        long createdAt = System.currentTimeMillis();
        long deliverAt = deliveryDeadlineMillis(createdAt, delaySeconds);
        // Origin and delivery type are resolved now, so the entry stores concrete names even when
        // the caller passed null.
        MailDeliveryOrigin resolvedOrigin = resolveEventOrigin(eventOrigin, notificationType);
        MailDeliveryType resolvedDeliveryType = resolveEventDeliveryType(eventDeliveryType, notificationType, mailItem);
        UUID resolvedEventSenderUuid = eventSenderUuid != null ? eventSenderUuid : senderUuid;

        configuration.set(path + ".target-uuid", targetUuid.toString());
        configuration.set(path + ".target-name", targetName == null ? "" : targetName);
        configuration.set(path + ".item", mailItem.clone());
        configuration.set(path + ".deliver-at", deliverAt);
        configuration.set(path + ".notification-type", notificationType.name());
        configuration.set(path + ".notify-recipient", notifyRecipient);
        configuration.set(path + ".sender-uuid", senderUuid == null ? null : senderUuid.toString());
        configuration.set(path + ".sender-success-message-key", senderSuccessMessageKey == null ? "" : senderSuccessMessageKey);
        configuration.set(path + ".sender-message-target-name", senderMessageTargetName == null ? "" : senderMessageTargetName);
        configuration.set(path + ".event.origin", resolvedOrigin.name());
        configuration.set(path + ".event.delivery-type", resolvedDeliveryType.name());
        configuration.set(path + ".event.sender-uuid", resolvedEventSenderUuid == null ? null : resolvedEventSenderUuid.toString());
        configuration.set(path + ".event.sender-name", eventSenderName == null ? "" : eventSenderName);
        // sanitizeEventAmount stores NaN, infinite or negative amounts as 0.
        configuration.set(path + ".event.cod-price", sanitizeEventAmount(eventCodPrice));
        configuration.set(path + ".event.cod-price-text", eventCodPriceText == null ? "" : eventCodPriceText);
        configuration.set(path + ".event.money-amount", sanitizeEventAmount(eventMoneyAmount));
        configuration.set(path + ".event.part-of-mass-delivery", eventPartOfMassDelivery);
        // Negative expiration durations are stored as 0.
        configuration.set(path + ".future.expiration-duration-seconds", Math.max(0L, expirationDurationSeconds));
        // COD return data is read from the item at queue time and reapplied when
        // prepareNewMailItem builds the delivered copy.
        configuration.set(path + ".future.cod-return-destination", inferCodReturnDestination(mailItem).name());
        configuration.set(path + ".future.cod-payment-return-admin-inbox", plugin.getMailMetadataManager().isCodPaymentReturnToAdminInbox(mailItem));
        configuration.set(path + ".future.cod-declined-expired-return-admin-inbox", plugin.getMailMetadataManager().isCodDeclinedExpiredReturnToAdminInbox(mailItem));
        // Routing fields are copied out of the item metadata so a scan can decide which backend
        // may deliver without opening the item.
        configuration.set(path + ".future.origin-backend-id", plugin.getMailMetadataManager().getOriginBackendId(mailItem));
        configuration.set(path + ".future.origin-backend-display-name", plugin.getMailMetadataManager().getOriginBackendDisplayName(mailItem));
        configuration.set(path + ".future.network-target-type", plugin.getMailMetadataManager().getNetworkTargetType(mailItem).name());
        configuration.set(path + ".future.network-allowed-backends", plugin.getMailMetadataManager().getNetworkAllowedBackends(mailItem));
        configuration.set(path + ".future.network-excluded-backends", plugin.getMailMetadataManager().getNetworkExcludedBackends(mailItem));
        configuration.set(path + ".future.network-backend-group", plugin.getMailMetadataManager().getNetworkBackendGroup(mailItem));
        configuration.set(path + ".created-at", createdAt);

            // The lease is checked again because it can lapse during the writes. On failure the
            // entry is removed from memory so the cache matches storage.
            if (!lock.isAcquired() || !save()) {
                configuration.set(path, null);
                return null;
            }
        // Recomputes the wake delay, which now includes the new entry's deadline.
        if (processingTask != null) scheduleProcessing();
            return queueId;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not durably queue delayed mail: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Counts from the cached copy, so entries added by other backends show up only after the next
     * reload, queue call or scan.
     */
    public int getQueuedMailCount() {
        if (configuration == null) reload();
        ConfigurationSection entries = configuration.getConfigurationSection("entries");
        return entries == null ? 0 : entries.getKeys(false).size();
    }

    /**
     * Builds an immutable, deadline-sorted snapshot from the cached copy. Backend names are
     * trimmed, lower-cased and de-duplicated, a missing target type becomes WHOLE_NETWORK, and the
     * last field records whether this backend may process the entry.
     */
    public List<DelayedMailRoutingEntry> getQueuedRoutingEntries() {
        if (configuration == null) reload();
        List<DelayedMailRoutingEntry> routingEntries = new ArrayList<>();
        ConfigurationSection entries = configuration.getConfigurationSection("entries");
        if (entries == null) return routingEntries;
        for (String queueId : entries.getKeys(false)) {
            String path = "entries." + queueId;
            routingEntries.add(new DelayedMailRoutingEntry(
                    queueId,
                    parseUuid(configuration.getString(path + ".target-uuid")),
                    configuration.getString(path + ".target-name", ""),
                    configuration.getString(path + ".notification-type", ""),
                    configuration.getString(path + ".event.delivery-type", ""),
                    configuration.getLong(path + ".deliver-at", 0L),
                    configuration.getLong(path + ".created-at", 0L),
                    Math.max(0L, configuration.getLong(path + ".future.expiration-duration-seconds", 0L)),
                    parseNetworkTargetType(configuration.getString(path + ".future.network-target-type")),
                    normalizeBackendList(configuration.getStringList(path + ".future.network-allowed-backends")),
                    normalizeBackendList(configuration.getStringList(path + ".future.network-excluded-backends")),
                    normalizeBackendToken(configuration.getString(path + ".future.network-backend-group")),
                    normalizeBackendToken(configuration.getString(path + ".future.origin-backend-id")),
                    configuration.getString(path + ".future.origin-backend-display-name", ""),
                    canCurrentBackendProcess(path)
            ));
        }
        // The sort is stable, so entries with equal deadlines keep the key order of the section.
        routingEntries.sort(java.util.Comparator.comparingLong(DelayedMailRoutingEntry::deliverAtMillis));
        return List.copyOf(routingEntries);
    }

    /**
     * The id is trimmed. The cached check avoids taking a lock for unknown ids; the check after
     * reloading under the lock catches an entry that was delivered or cancelled in the meantime.
     * Returns true only if the entry was removed and saved while the lock was still held.
     */
    public boolean cancelQueuedMail(String queueId) {
        if (queueId == null || queueId.isBlank()) return false;
        if (configuration == null) reload();

        String path = "entries." + queueId.trim();
        if (!configuration.isSet(path)) return false;
        try (OperationLock lock = acquireDelayedMailLock(queueId.trim())) {
            if (isLockUnavailable(lock)) return false;
            configuration = plugin.getStorageProvider().loadDelayedMailData();
            if (!configuration.isSet(path)) return false;
            configuration.set(path, null);
            return lock.isAcquired() && save();
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not cancel delayed mail: " + exception.getMessage());
            return false;
        }
    }

    /**
     * One scan: load storage, prune tracking maps, attempt up to the batch limit of due eligible
     * entries, and record whether any were left over.
     */
    private void deliverDueQueuedMail() {
        // Cleared first so a failed load or an empty queue never keeps the short wait in place.
        dueScanHasContinuation = false;
        try {
            configuration = plugin.getStorageProvider().loadDelayedMailData();
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not scan delayed mail: " + exception.getMessage());
            return;
        }
        ConfigurationSection entries = configuration.getConfigurationSection("entries");
        // With no entries section, both tracking collections are emptied, since no id can be
        // pending.
        if (entries == null) {
            unreadableQueueEntries.clear();
            retryAfter.clear();
            return;
        }
        long now = System.currentTimeMillis();
        List<String> queueIds = orderedQueueIds(configuration);
        // Drops tracking for entries that were delivered, cancelled or removed elsewhere, so these
        // collections stay bounded by the queue size.
        unreadableQueueEntries.retainAll(queueIds);
        retryAfter.keySet().retainAll(queueIds);
        NetworkBridge bridge = plugin.getNetworkBridge();
        // A null bridge yields processingBatchLimit(false, 25), which is Integer.MAX_VALUE; the 25
        // only matters if that method changes.
        int limit = processingBatchLimit(bridge != null && bridge.isEnabled(),
                bridge == null ? 25 : bridge.getDelayedMailClaimBatchSize());
        long retryInterval = processingIntervalMillis(bridge != null && bridge.isEnabled(),
                bridge == null ? 1 : bridge.getDelayedMailScanIntervalSeconds());
        // The predicate reads the configuration field on each call, and each delivery attempt
        // reloads that field, so later checks in the same scan see current storage.
        Predicate<String> eligible = id -> configuration.isSet("entries." + id)
                && retryReady(retryAfter, id, now)
                && canCurrentBackendProcess("entries." + id);
        HashSet<String> attempted = new HashSet<>();
        // A success clears the retry entry. Example of a failure: now 10 000 and interval 1000
        // means the entry is not tried again before 11 000.
        dueScanCursor = scanDueQueue(configuration, queueIds, now, limit, dueScanCursor, eligible, id -> {
            attempted.add(id);
            if (deliverQueuedMail(id, "entries." + id)) retryAfter.remove(id);
            else retryAfter.put(id, now + retryInterval);
        });
        // Uses the same id list and the same now, skipping ids attempted in this scan, so only
        // entries left out by the limit or by ordering count.
        dueScanHasContinuation = hasUnattemptedDue(configuration, queueIds, now, attempted, eligible);
    }

    /**
     * True if any id was not attempted and is still present, due and eligible; ids that are not
     * yet due never count.
     */
    static boolean hasUnattemptedDue(YamlConfiguration data, List<String> ids, long now, Set<String> attempted,
                                     Predicate<String> eligible) {
        return ids.stream().anyMatch(id -> !attempted.contains(id)
                && data.isSet("entries." + id)
                && data.getLong("entries." + id + ".deliver-at", 0L) <= now
                && eligible.test(id));
    }

    /**
     * An id with no recorded failure defaults to 0 and is always ready.
     */
    static boolean retryReady(Map<String, Long> retries, String id, long now) {
        return retries.getOrDefault(id, 0L) <= now;
    }

    /**
     * Pairs a deadline with its id. The pair is both the element of the due list and the resume
     * position, compared by deadline first and then by id.
     */
    record DueScanCursor(long deliverAt, String queueId) {
    }

    /**
     * Expects orderedIds sorted by deadline and then id, because the skip loop relies on that
     * order. Example: due A(100), B(200), C(200) with cursor (200, B) skips A and B, so start is
     * 2. A limit of 2 tries C, wraps to A, and returns cursor A. Ineligible entries are skipped
     * without using up the limit or moving the cursor. A cursor past every due entry restarts at
     * 0, and no due entries or a limit of 0 or less returns the cursor unchanged.
     */
    static DueScanCursor scanDueQueue(YamlConfiguration data, List<String> orderedIds, long now, int limit,
                                      DueScanCursor cursor, Predicate<String> eligible,
                                      Consumer<String> attempt) {
        List<DueScanCursor> due = new ArrayList<>();
        for (String id : orderedIds) {
            // Deadlines come from the data passed in, a snapshot taken at scan start, while
            // eligibility is checked against live data.
            long deliverAt = data.getLong("entries." + id + ".deliver-at", 0L);
            if (deliverAt <= now) due.add(new DueScanCursor(deliverAt, id));
        }
        if (due.isEmpty() || limit <= 0) return cursor;
        int start = 0;
        if (cursor != null) {
            while (start < due.size()
                    && (due.get(start).deliverAt() < cursor.deliverAt()
                    || (due.get(start).deliverAt() == cursor.deliverAt()
                    && due.get(start).queueId().compareTo(cursor.queueId()) <= 0))) start++;
            if (start == due.size()) start = 0;
        }
        int attempted = 0;
        for (int offset = 0; offset < due.size() && attempted < limit; offset++) {
            DueScanCursor next = due.get((start + offset) % due.size());
            if (!eligible.test(next.queueId())) continue;
            cursor = next;
            attempted++;
            attempt.accept(next.queueId());
        }
        return cursor;
    }

    /**
     * Sorts by deadline and breaks ties by natural string order, matching the comparison
     * scanDueQueue uses to pass its cursor. Entries without a deadline read as 0 and sort first.
     */
    static List<String> orderedQueueIds(YamlConfiguration data) {
        ConfigurationSection entries = data.getConfigurationSection("entries");
        if (entries == null) return List.of();
        List<String> ids = new ArrayList<>(entries.getKeys(false));
        ids.sort(java.util.Comparator
                .<String>comparingLong(id -> data.getLong("entries." + id + ".deliver-at", 0L))
                .thenComparing(java.util.Comparator.naturalOrder()));
        return ids;
    }

    /**
     * Returns true only when the entry changed and was saved while both the queue lock and the
     * owner lock were still held; false leaves the entry pending for a retry. The reload and the
     * due and backend checks are repeated under the lock because another backend may have
     * delivered or rescheduled the entry.
     */
    private boolean deliverQueuedMail(String queueId, String path) {
        try (OperationLock lock = acquireDelayedMailLock(queueId)) {
            if (isLockUnavailable(lock)) return false;
            configuration = plugin.getStorageProvider().loadDelayedMailData();
            if (!configuration.isSet(path)
                    || configuration.getLong(path + ".deliver-at", 0L) > System.currentTimeMillis()
                    || !canCurrentBackendProcess(path)) return false;
            UUID owner = parseUuid(configuration.getString(path + ".target-uuid"));
            // A missing or NPC target leaves the entry in storage and reports failure, so it is
            // retried after each interval.
            if (owner == null || PlayerIdentityManager.isNpc(plugin, owner)) return false;
            // The owner lock is keyed by the target UUID and serializes this write with any other
            // change to that mailbox across backends.
            try (OperationLock ownerLock = plugin.getNetworkBridge() == null ? OperationLock.localOnly()
                    : plugin.getNetworkBridge().acquire("mailbox-owner", owner.toString(), 30)) {
                if (isLockUnavailable(ownerLock)) return false;
                boolean changed = deliverQueuedMailLocked(queueId, path, ownerLock);
                return changed && lock.isAcquired() && ownerLock.isAcquired() && save();
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Delayed mail delivery remains pending: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Expects both locks held and configuration freshly loaded. It either leaves the entry
     * untouched and returns false, or removes it from memory and returns true for the caller to
     * save.
     */
    private boolean deliverQueuedMailLocked(String queueId, String path, OperationLock ownerLock) {
        String targetUuidText = configuration.getString(path + ".target-uuid");
        ItemStack mailItem = configuration.getItemStack(path + ".item");
        NotificationType notificationType = parseNotificationType(configuration.getString(path + ".notification-type"));
        boolean notifyRecipient = configuration.getBoolean(path + ".notify-recipient", true);
        UUID targetUuid = parseUuid(targetUuidText);

        if (targetUuid == null || mailItem == null || mailItem.getType().isAir() || notificationType == null) {
            // Set.add returns false for an id already recorded, so the warning is written once.
            if (unreadableQueueEntries.add(queueId))
                plugin.getLogger().warning("Delayed mail remains pending because this backend cannot read its item or routing metadata: " + queueId);
            return false;
        }
        unreadableQueueEntries.remove(queueId);

        MailboxData targetData = plugin.getMailDataManager().loadMailboxData(targetUuid).getMailboxData();
        if (targetData == null) return false;

        // The sent time is the delivery moment, not the queue time, so any expiration counts from
        // delivery.
        long sentAtMillis = System.currentTimeMillis();
        // Stored event names take priority; an unreadable name falls back to inference from the
        // notification type and item, as at queue time.
        ItemStack deliveredItem = plugin.getMailMetadataManager().prepareNewMailItem(
                mailItem,
                toInternalMailType(resolveEventDeliveryType(
                        parseEventDeliveryType(configuration.getString(path + ".event.delivery-type")), notificationType, mailItem)),
                toInternalMailOrigin(resolveEventOrigin(
                        parseEventOrigin(configuration.getString(path + ".event.origin")), notificationType)),
                sentAtMillis,
                parseCodReturnDestination(configuration.getString(path + ".future.cod-return-destination")),
                configuration.getBoolean(path + ".future.cod-payment-return-admin-inbox", false),
                configuration.getBoolean(path + ".future.cod-declined-expired-return-admin-inbox", false)
        );
        applyNetworkRoutingMetadata(deliveredItem, path);
        plugin.getMailMetadataManager().setDeliveryNotificationsEnabled(deliveredItem, notifyRecipient);

        // The queue id becomes the mail id, matching the "delayed:" commit key below.
        plugin.getMailMetadataManager().setMailId(deliveredItem, queueId);
        long expirationDurationSeconds = Math.max(
                0L,
                configuration.getLong(path + ".future.expiration-duration-seconds", 0L)
        );
        // Example: 86 400 s sent at time T expires at T + 86 400 000 ms. On overflow the mail is
        // still delivered, only without an expiration.
        if (expirationDurationSeconds > 0L) {
            try {
                plugin.getMailMetadataManager().setExpirationTimestampMillis(
                        deliveredItem,
                        Math.addExact(sentAtMillis, Math.multiplyExact(expirationDurationSeconds, 1000L))
                );
            } catch (ArithmeticException ex) {
                plugin.getLogger().warning("[MailboxGUI] Skipped delayed mail expiration because duration overflowed.");
            }
        }
        // If the inbox does not accept the item, the entry stays pending.
        if (!targetData.addInboxItem(deliveredItem)) return false;
        // The save runs inside commitDeliveryOnce keyed by queue id. The action checks the owner
        // lease and throws when it is lost, and the outer catch then reports failure.
        boolean committed = plugin.getStorageProvider().commitDeliveryOnce("delayed:" + queueId, () -> {
            if (!ownerLock.isAcquired()) throw new IllegalStateException("Delayed delivery owner lease was lost.");
            plugin.getMailDataManager().saveMailboxData(targetData);
        });
        // When the commit reports false the entry is still removed and counted as a change, but
        // none of the after-commit notifications are registered.
        if (!committed) {
            configuration.set(path, null);
            return true;
        }
        // Leaf values are copied under their full paths, because the entry is removed from
        // configuration below and the field may be replaced before the after-commit callbacks run.
        YamlConfiguration deliveryState = new YamlConfiguration();
        configuration.getConfigurationSection(path).getValues(true).forEach((key, value) -> {
            if (!(value instanceof ConfigurationSection)) deliveryState.set(path + "." + key, value);
        });
        // Runs after the commit: caches the mailbox, then publishes, notifies and fires the event.
        // A failure inside the try is only logged and does not undo the delivery.
        plugin.getStorageProvider().afterCommit(() -> {
            plugin.getMailboxManager().cacheMailboxData(targetData);
            try {
                if (plugin.getMailboxChangeBroadcaster() != null)
                    plugin.getMailboxChangeBroadcaster().publish(targetUuid, "delayed_mail_delivered");
                if (notifyRecipient) notifyRecipient(targetUuid, notificationType);
                fireQueuedDeliveryEvent(deliveryState, path, targetUuid, targetData, deliveredItem, notificationType);
                notifySenderIfOnline(deliveryState, path);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Committed delayed delivery notification failed: " + exception.getMessage());
            }
        });
        // Only the in-memory copy is changed here; deliverQueuedMail performs the save.
        configuration.set(path, null);
        return true;
    }

    /**
     * With a bridge, every call uses the single key "queue" whatever queueId is passed, so all
     * delayed-mail operations share one network lock; without a bridge a local-only lock is
     * returned.
     */
    private OperationLock acquireDelayedMailLock(String queueId) {
        if (plugin.getNetworkBridge() == null) return OperationLock.localOnly();
        return plugin.getNetworkBridge().acquire("delayed-mail", "queue", 30);
    }

    /**
     * A local-only lock counts as unavailable while the network bridge is enabled, so a backend
     * never changes shared queue data without the network lock.
     */
    private boolean isLockUnavailable(OperationLock lock) {
        return lock == null || !lock.isAcquired()
                || lock.isLocalOnly() && plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * Without a bridge every entry may be processed here; otherwise the bridge decides from the
     * entry's stored routing fields in the current configuration.
     */
    private boolean canCurrentBackendProcess(String path) {
        return plugin.getNetworkBridge() == null
                || plugin.getNetworkBridge().canProcessDelayedMail(configuration, path);
    }

    /**
     * Copies the stored routing fields onto the delivered item. The origin backend is set only for
     * a non-blank id; the other fields are always written, with blank data parsed to defaults.
     */
    private void applyNetworkRoutingMetadata(ItemStack deliveredItem, String path) {
        if (deliveredItem == null || deliveredItem.getType().isAir()) return;
        String originId = configuration.getString(path + ".future.origin-backend-id");
        if (originId != null && !originId.isBlank()) {
            plugin.getMailMetadataManager().setOriginBackend(deliveredItem, originId,
                    configuration.getString(path + ".future.origin-backend-display-name"));
        }
        plugin.getMailMetadataManager().setNetworkTargetType(deliveredItem,
                parseNetworkTargetType(configuration.getString(path + ".future.network-target-type")));
        plugin.getMailMetadataManager().setNetworkAllowedBackends(deliveredItem,
                configuration.getStringList(path + ".future.network-allowed-backends"));
        plugin.getMailMetadataManager().setNetworkExcludedBackends(deliveredItem,
                configuration.getStringList(path + ".future.network-excluded-backends"));
        plugin.getMailMetadataManager().setNetworkBackendGroup(deliveredItem,
                configuration.getString(path + ".future.network-backend-group"));
    }

    /**
     * Runs only for non-YAML storage and only when data/delayed-mail.yml exists. The raw text has
     * references to confirmed NPC UUIDs removed before parsing, and any read or parse failure
     * leaves the file alone. The import is skipped when the file holds no entries, or when active
     * storage already has some.
     */
    private void importStandaloneYamlDelayedMailIfNeeded() {
        if (plugin.getStorageProvider() == null) {
            return;
        }

        if (plugin.getStorageProvider().getStorageType() == StorageType.YAML) {
            return;
        }

        File standaloneFile = getStandaloneDelayedMailFile();

        if (!standaloneFile.exists() || !standaloneFile.isFile()) {
            return;
        }

        YamlConfiguration standaloneConfiguration = new YamlConfiguration();
        try {
            String raw = java.nio.file.Files.readString(standaloneFile.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            if (plugin.getPlayerIdentityManager() != null) {
                for (UUID npc : plugin.getPlayerIdentityManager().confirmedNpcUuids()) {
                    raw = RawNpcReferenceCleanup.removeReferences(raw, npc, false);
                }
            }
            standaloneConfiguration.loadFromString(raw);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            plugin.getLogger().warning("Standalone delayed-mail import was deferred; its original file remains intact ("
                    + exception.getClass().getSimpleName() + ").");
            return;
        }

        if (!hasQueuedEntries(standaloneConfiguration)) {
            return;
        }

        if (hasQueuedEntries(configuration)) {
            plugin.getLogger().warning(
                    "[MailboxGUI] Found standalone data/delayed-mail.yml, but active "
                            + plugin.getStorageProvider().getStorageType().name()
                            + " delayed mail storage already has queued entries. Leaving standalone file in place to avoid duplicate imports."
            );
            return;
        }

        // The standalone data replaces the configuration wholesale, but the active
        // storage-revision value is carried over. Example: active revision 12 gives an imported
        // save with revision 12, whatever the file held.
        long revision = configuration.getLong("mailboxgui.storage-revision", 0L);
        this.configuration = standaloneConfiguration;
        configuration.set("mailboxgui.storage-revision", revision);
        if (!save()) {
            plugin.getLogger().warning("[MailboxGUI] Could not import standalone data/delayed-mail.yml into active delayed mail storage.");
            // After a failed save the in-memory copy goes back to what storage holds, so the
            // unsaved import is not used.
            this.configuration = plugin.getStorageProvider().loadDelayedMailData();
            return;
        }

        // Archived only after a successful save. If the rename fails the file stays, and a later
        // import attempt is skipped because active storage now has entries.
        archiveStandaloneDelayedMailFile(standaloneFile);

        plugin.getLogger().info(
                "[MailboxGUI] Imported standalone data/delayed-mail.yml into active "
                        + plugin.getStorageProvider().getStorageType().name()
                        + " delayed mail storage."
        );
    }

    private boolean hasQueuedEntries(YamlConfiguration config) {
        if (config == null) {
            return false;
        }

        ConfigurationSection entries = config.getConfigurationSection("entries");
        return entries != null && !entries.getKeys(false).isEmpty();
    }

    /**
     * Resolves to data/delayed-mail.yml inside the plugin's data folder.
     */
    private File getStandaloneDelayedMailFile() {
        return new File(new File(plugin.getDataFolder(), "data"), "delayed-mail.yml");
    }

    private void archiveStandaloneDelayedMailFile(File standaloneFile) {
        if (standaloneFile == null || !standaloneFile.exists()) {
            return;
        }

        File parent = standaloneFile.getParentFile();
        // The archive name includes the current millisecond time, so repeated imports do not
        // overwrite each other.
        File archivedFile = new File(parent, "delayed-mail.imported-" + System.currentTimeMillis() + ".yml");

        if (!standaloneFile.renameTo(archivedFile)) {
            plugin.getLogger().warning("[MailboxGUI] Imported standalone delayed mail, but could not rename old file: "
                    + standaloneFile.getPath());
            return;
        }

        plugin.getLogger().info("[MailboxGUI] Archived imported standalone delayed mail file as: "
                + archivedFile.getName());
    }

    /**
     * Reads only the snapshot taken before the entry was removed. Missing or unreadable fields
     * fall back in order: origin and type are inferred, the event sender becomes the plain sender,
     * and a blank sender name is derived from origin and type.
     */
    private void fireQueuedDeliveryEvent(
            YamlConfiguration deliveryState,
            String path,
            UUID targetUuid,
            MailboxData targetData,
            ItemStack mailItem,
            NotificationType notificationType
    ) {
        if (plugin.getMailDeliveryEventManager() == null) return;

        MailDeliveryOrigin origin = parseEventOrigin(deliveryState.getString(path + ".event.origin"));
        if (origin == null) origin = inferEventOrigin(notificationType);

        MailDeliveryType deliveryType = parseEventDeliveryType(deliveryState.getString(path + ".event.delivery-type"));
        if (deliveryType == null) deliveryType = inferEventDeliveryType(notificationType, mailItem);

        UUID senderUuid = parseUuid(deliveryState.getString(path + ".event.sender-uuid"));
        if (senderUuid == null) senderUuid = parseUuid(deliveryState.getString(path + ".sender-uuid"));

        String senderName = deliveryState.getString(path + ".event.sender-name", "");
        if (senderName == null || senderName.isBlank()) {
            senderName = inferEventSenderName(origin, deliveryType);
        }

        double codPrice = sanitizeEventAmount(deliveryState.getDouble(path + ".event.cod-price", 0D));
        String codPriceText = deliveryState.getString(path + ".event.cod-price-text", "");
        // For COD packages a zero price or blank price text is refilled from the package manager's
        // view of the delivered item.
        if (deliveryType == MailDeliveryType.COD_PACKAGE && plugin.getPackageManager() != null) {
            if (codPrice <= 0D) codPrice = sanitizeEventAmount(plugin.getPackageManager().getCodAmount(mailItem));
            if (codPriceText == null || codPriceText.isBlank()) {
                codPriceText = plugin.getPackageManager().getCodPaymentParser()
                        .formatPrice(plugin.getPackageManager().getCodPaymentPrice(mailItem));
            }
        }
        double moneyAmount = sanitizeEventAmount(deliveryState.getDouble(path + ".event.money-amount", 0D));
        // The key event.mass-mail is also accepted as marking a mass delivery.
        boolean partOfMassDelivery = deliveryState.getBoolean(path + ".event.part-of-mass-delivery", false)
                || deliveryState.getBoolean(path + ".event.mass-mail", false);

        // A blank stored target name falls back to the mailbox's last known name.
        String recipientName = deliveryState.getString(path + ".target-name", targetData.getLastKnownName());
        if (recipientName == null || recipientName.isBlank()) recipientName = targetData.getLastKnownName();

        plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                targetUuid,
                recipientName,
                senderUuid,
                senderName,
                origin,
                deliveryType,
                codPrice,
                codPriceText,
                moneyAmount,
                true,
                partOfMassDelivery,
                plugin.getMailMetadataManager().getMailId(mailItem),
                plugin.getMailMetadataManager().getExpirationTimestampMillis(mailItem)
        );
    }

    /**
     * Uses the destination already on the item; otherwise a package with a sender UUID returns to
     * the player, and anything else gets NONE.
     */
    private CodReturnDestination inferCodReturnDestination(ItemStack item) {
        CodReturnDestination stored = plugin.getMailMetadataManager().getCodReturnDestination(item);
        if (stored != CodReturnDestination.NONE) return stored;
        if (plugin.getPackageManager() != null && plugin.getPackageManager().getSenderUuid(item) != null) return CodReturnDestination.PLAYER;
        return CodReturnDestination.NONE;
    }

    /**
     * Case-insensitive; a blank or unknown value gives NONE instead of failing the delivery.
     */
    private CodReturnDestination parseCodReturnDestination(String value) {
        if (value == null || value.isBlank()) return CodReturnDestination.NONE;
        try {
            return CodReturnDestination.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return CodReturnDestination.NONE;
        }
    }

    /**
     * The switch expression is exhaustive, so adding a MailDeliveryType constant requires a new
     * case here; null maps to LEGACY_UNKNOWN.
     */
    private com.telvetor.mailboxgui.model.InternalMailType toInternalMailType(MailDeliveryType deliveryType) {
        if (deliveryType == null) return com.telvetor.mailboxgui.model.InternalMailType.LEGACY_UNKNOWN;
        return switch (deliveryType) {
            case LETTER -> com.telvetor.mailboxgui.model.InternalMailType.PAPER_LETTER;
            case BOOK_LETTER -> com.telvetor.mailboxgui.model.InternalMailType.BOOK_LETTER;
            case PACKAGE -> com.telvetor.mailboxgui.model.InternalMailType.PACKAGE;
            case COD_PACKAGE -> com.telvetor.mailboxgui.model.InternalMailType.COD_PACKAGE;
            case RETURNED_COD_PACKAGE -> com.telvetor.mailboxgui.model.InternalMailType.RETURNED_COD_PACKAGE;
            case COD_ITEM_CURRENCY_PAYMENT -> com.telvetor.mailboxgui.model.InternalMailType.COD_ITEM_CURRENCY_PAYMENT;
            case MONEY_MAIL -> com.telvetor.mailboxgui.model.InternalMailType.MONEY_MAIL;
        };
    }

    /**
     * Null maps to LEGACY_UNKNOWN; each known origin maps to the internal constant of the same
     * name.
     */
    private com.telvetor.mailboxgui.model.InternalMailOrigin toInternalMailOrigin(MailDeliveryOrigin origin) {
        if (origin == null) return com.telvetor.mailboxgui.model.InternalMailOrigin.LEGACY_UNKNOWN;
        return switch (origin) {
            case PLAYER -> com.telvetor.mailboxgui.model.InternalMailOrigin.PLAYER;
            case ADMIN -> com.telvetor.mailboxgui.model.InternalMailOrigin.ADMIN;
            case API -> com.telvetor.mailboxgui.model.InternalMailOrigin.API;
            case SYSTEM -> com.telvetor.mailboxgui.model.InternalMailOrigin.SYSTEM;
        };
    }

    /**
     * An explicit origin always wins over inference.
     */
    private MailDeliveryOrigin resolveEventOrigin(MailDeliveryOrigin eventOrigin, NotificationType notificationType) {
        return eventOrigin == null ? inferEventOrigin(notificationType) : eventOrigin;
    }

    private MailDeliveryType resolveEventDeliveryType(MailDeliveryType eventDeliveryType, NotificationType notificationType, ItemStack mailItem) {
        return eventDeliveryType == null ? inferEventDeliveryType(notificationType, mailItem) : eventDeliveryType;
    }

    /**
     * A null type gives SYSTEM; inference only ever yields PLAYER or ADMIN otherwise.
     */
    private MailDeliveryOrigin inferEventOrigin(NotificationType notificationType) {
        if (notificationType == null) return MailDeliveryOrigin.SYSTEM;
        return switch (notificationType) {
            case PLAYER_LETTER, PLAYER_PACKAGE, PLAYER_MONEY -> MailDeliveryOrigin.PLAYER;
            case ADMIN_LETTER, ADMIN_PACKAGE, ADMIN_MONEY -> MailDeliveryOrigin.ADMIN;
        };
    }

    /**
     * For package notifications the package manager can report a more specific type, such as a COD
     * package, when it recognizes the item; otherwise PACKAGE is used.
     */
    private MailDeliveryType inferEventDeliveryType(NotificationType notificationType, ItemStack mailItem) {
        if (notificationType == null) return MailDeliveryType.PACKAGE;
        return switch (notificationType) {
            case PLAYER_LETTER, ADMIN_LETTER -> MailDeliveryType.LETTER;
            case PLAYER_PACKAGE, ADMIN_PACKAGE -> plugin.getPackageManager() != null
                    && plugin.getPackageManager().isPackageItem(mailItem)
                    ? plugin.getPackageManager().getMailDeliveryType(mailItem)
                    : MailDeliveryType.PACKAGE;
            case PLAYER_MONEY, ADMIN_MONEY -> MailDeliveryType.MONEY_MAIL;
        };
    }

    /**
     * Player and API origins get the fixed names "Player" and "API". Admin and system mail use the
     * server name configured for the delivery type, colorized when a message manager exists, with
     * "&a&lServer" or "Server" used for a blank value.
     */
    private String inferEventSenderName(MailDeliveryOrigin origin, MailDeliveryType deliveryType) {
        if (origin == MailDeliveryOrigin.PLAYER) return "Player";
        if (origin == MailDeliveryOrigin.API) return "API";

        String configPath = switch (deliveryType) {
            case LETTER -> "letter.paper-letter.admin-mail.server-name";
            case BOOK_LETTER -> "letter.book-letter.admin-mail.server-name";
            case PACKAGE, COD_PACKAGE, RETURNED_COD_PACKAGE, COD_ITEM_CURRENCY_PAYMENT ->
                    "package.admin-mail.server-name";
            case MONEY_MAIL -> "money.admin-mail.server-name";
        };

        String configuredName = plugin.getConfig().getString(configPath, "&a&lServer");
        return plugin.getMessageManager() == null
                ? (configuredName == null || configuredName.isBlank() ? "Server" : configuredName)
                : plugin.getMessageManager().colorize(
                (configuredName == null || configuredName.isBlank() ? "&a&lServer" : configuredName)
        );
    }

    /**
     * Exact-case match against stored names; null tells the caller to infer a value.
     */
    private MailDeliveryOrigin parseEventOrigin(String input) {
        if (input == null || input.isBlank()) return null;
        try {
            return MailDeliveryOrigin.valueOf(input);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private MailDeliveryType parseEventDeliveryType(String input) {
        if (input == null || input.isBlank()) return null;
        try {
            return MailDeliveryType.valueOf(input);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Case-insensitive; blank or unknown values default to WHOLE_NETWORK.
     */
    private MailNetworkTargetType parseNetworkTargetType(String input) {
        if (input == null || input.isBlank()) return MailNetworkTargetType.WHOLE_NETWORK;
        try {
            return MailNetworkTargetType.valueOf(input.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return MailNetworkTargetType.WHOLE_NETWORK;
        }
    }

    /**
     * Example: [" Lobby ", "lobby", ""] becomes ["lobby"]. Blanks and later duplicates are
     * dropped, first-seen order is kept, and the result is immutable.
     */
    private List<String> normalizeBackendList(List<String> input) {
        if (input == null || input.isEmpty()) return List.of();
        List<String> normalized = new ArrayList<>();
        for (String value : input) {
            String token = normalizeBackendToken(value);
            if (token != null && !normalized.contains(token)) normalized.add(token);
        }
        return List.copyOf(normalized);
    }

    /**
     * Trims and lower-cases with the root locale; blank input gives null.
     */
    private String normalizeBackendToken(String value) {
        if (value == null || value.isBlank()) return null;
        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.isBlank() ? null : normalized;
    }

    /**
     * NaN, infinite and negative values become 0.
     */
    private double sanitizeEventAmount(double value) {
        return Double.isFinite(value) && value >= 0D ? value : 0D;
    }

    /**
     * Each of the six notification types has its own notifier call; nothing happens without a
     * notification manager.
     */
    private void notifyRecipient(UUID targetUuid, NotificationType notificationType) {
        if (plugin.getMailNotificationManager() == null) return;

        switch (notificationType) {
            case PLAYER_LETTER ->
                    plugin.getMailNotificationManager().notifyLetterDelivered(targetUuid);
            case PLAYER_PACKAGE ->
                    plugin.getMailNotificationManager().notifyPackageDelivered(targetUuid);
            case PLAYER_MONEY ->
                    plugin.getMailNotificationManager().notifyMoneyDelivered(targetUuid);
            case ADMIN_LETTER ->
                    plugin.getMailNotificationManager().notifyAdminLetterDelivered(targetUuid);
            case ADMIN_PACKAGE ->
                    plugin.getMailNotificationManager().notifyAdminPackageDelivered(targetUuid);
            case ADMIN_MONEY ->
                    plugin.getMailNotificationManager().notifyAdminMoneyDelivered(targetUuid);
        }
    }

    /**
     * Only a sender who is online gets the stored message key's text, with %target% replaced by
     * the stored target name; a missing sender or key sends nothing.
     */
    private void notifySenderIfOnline(YamlConfiguration deliveryState, String path) {
        UUID senderUuid = parseUuid(deliveryState.getString(path + ".sender-uuid"));
        String messageKey = deliveryState.getString(path + ".sender-success-message-key", "");
        String targetName = deliveryState.getString(path + ".sender-message-target-name", "");

        if (senderUuid == null || messageKey == null || messageKey.isBlank()) {
            return;
        }

        Player sender = Bukkit.getPlayer(senderUuid);
        if (sender == null || !sender.isOnline()) {
            return;
        }

        sender.sendMessage(
                plugin.getMessageManager().getMessage(sender, messageKey)
                        .replace("%target%", targetName == null ? "" : targetName)
        );
    }

    /**
     * Exact-case match; an unknown name gives null, which keeps the entry pending as unreadable.
     */
    private NotificationType parseNotificationType(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        try {
            return NotificationType.valueOf(input);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Blank or malformed text gives null instead of throwing.
     */
    private UUID parseUuid(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Stamps data-version 7 on every save. Returns false when there is no provider or when the
     * provider throws, and callers treat false as the operation not having taken place.
     */
    private boolean save() {
        if (plugin.getStorageProvider() == null) {
            return false;
        }

        configuration.set("data-version", 7);
        try {
            plugin.getStorageProvider().saveDelayedMailData(configuration);
            return true;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not save delayed mail queue: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Stored in entries by constant name, so a renamed constant makes existing entries parse to
     * null and stay pending with the unreadable warning.
     */
    public enum NotificationType {
        PLAYER_LETTER,
        PLAYER_PACKAGE,
        PLAYER_MONEY,
        ADMIN_LETTER,
        ADMIN_PACKAGE,
        ADMIN_MONEY
    }
}

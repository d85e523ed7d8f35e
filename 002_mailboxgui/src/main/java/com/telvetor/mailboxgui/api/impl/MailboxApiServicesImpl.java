/*
 * Exposes the plugin's public API as a set of service objects: inbox queries and mail mutations,
 * delayed-mail tracking, scheduled-task control, mailbox registry lookups, item codecs,
 * notification providers and resource-pack reports. Each service is a thin adapter that calls the
 * plugin's managers through the shared plugin reference and converts their records and status
 * enums into API model types using the outer class's helper methods. The API-facing methods of the
 * inbox, tracking, scheduled, registry and resource-pack services first check that they are on the
 * Bukkit primary thread. Codecs and notification providers sit in copy-on-write lists sorted by
 * descending priority, and the plugin runs them through prepareForStorage, restoreAfterStorage,
 * suppressDefaultNotification and notifyLifecycle.
 */
package com.telvetor.mailboxgui.api.impl;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.model.DelayedMailEntry;
import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxPage;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.model.MailMutationResult;
import com.telvetor.mailboxgui.api.model.MailboxLocation;
import com.telvetor.mailboxgui.api.model.PublicAccessNpc;
import com.telvetor.mailboxgui.api.model.PublicMailbox;
import com.telvetor.mailboxgui.api.model.RegisteredMailbox;
import com.telvetor.mailboxgui.api.model.ScheduledMailRunResult;
import com.telvetor.mailboxgui.api.model.ScheduledMailTask;
import com.telvetor.mailboxgui.api.service.MailboxInboxApi;
import com.telvetor.mailboxgui.api.service.MailboxItemCodecApi;
import com.telvetor.mailboxgui.api.service.MailboxNotificationApi;
import com.telvetor.mailboxgui.api.service.MailboxRegistryApi;
import com.telvetor.mailboxgui.api.service.MailboxResourcePackApi;
import com.telvetor.mailboxgui.api.service.MailboxScheduledMailApi;
import com.telvetor.mailboxgui.api.service.MailboxTrackingApi;
import com.telvetor.mailboxgui.api.spi.CustomItemCodec;
import com.telvetor.mailboxgui.api.spi.MailNotificationProvider;
import com.telvetor.mailboxgui.api.type.ApiOperationStatus;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.api.type.MailLifecycleStatus;
import com.telvetor.mailboxgui.api.type.MailType;
import com.telvetor.mailboxgui.manager.DelayedMailQueueManager;
import com.telvetor.mailboxgui.manager.MailboxMutationService;
import com.telvetor.mailboxgui.manager.ScheduledMailManager;
import com.telvetor.mailboxgui.model.DelayedMailRoutingEntry;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.util.RevisionGuard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

final class MailboxApiServicesImpl {
    private final MailboxGUIPlugin plugin;
    /**
     * These two fields have their concrete types rather than the interface types so the holder can
     * reach the package-private dispatch methods that the plugin calls.
     */
    private final CodecService codecs = new CodecService();
    private final NotificationService notifications = new NotificationService();
    /**
     * Each service is created once per holder, and the accessors below always return that same
     * instance.
     */
    private final MailboxInboxApi inbox = new InboxService();
    private final MailboxTrackingApi tracking = new TrackingService();
    private final MailboxScheduledMailApi scheduledMail = new ScheduledService();
    private final MailboxRegistryApi registry = new RegistryService();

    MailboxApiServicesImpl(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    MailboxInboxApi inbox() { return inbox; }
    MailboxTrackingApi tracking() { return tracking; }
    MailboxScheduledMailApi scheduledMail() { return scheduledMail; }
    MailboxRegistryApi registry() { return registry; }
    MailboxItemCodecApi codecs() { return codecs; }
    MailboxNotificationApi notifications() { return notifications; }
    /**
     * Unlike the other accessors, this one builds a new anonymous service on every call. It holds
     * no state of its own, so all instances act on the same provider pack state.
     */
    MailboxResourcePackApi resourcePacks() { return new MailboxResourcePackApi() {
        @Override
        public boolean report(Plugin source, UUID playerId, UUID packId, boolean loaded, Duration validity) {
            requirePrimaryThread();
            // A report for an unknown or offline player is rejected before the pack state is
            // touched, and the method returns false.
            Player player = playerId == null ? null : plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                return false;
            }
            // The icon mode is read before and after the report, so the GUI is refreshed only when
            // the report actually flips it. For example, false before and true after triggers a
            // refresh, while an accepted report that leaves it unchanged does not.
            boolean previousAppearance = plugin.getGuiAppearanceManager().usesCustomIcons(player);
            boolean accepted = plugin.getGuiAppearanceManager().getProviderPackState().report(source, playerId, packId, loaded, validity);
            if (accepted && previousAppearance != plugin.getGuiAppearanceManager().usesCustomIcons(player)) {
                refresh(playerId);
            }
            return accepted;
        }
        @Override
        public void clear(Plugin source, UUID playerId) {
            requirePrimaryThread();
            plugin.getGuiAppearanceManager().getProviderPackState().clear(source, playerId);
            // A null player id still clears the source's state in the pack store, but there is no
            // single player to refresh.
            if (playerId != null) {
                refresh(playerId);
            }
        }
        @Override
        public void clear(Plugin source) {
            requirePrimaryThread();
            // Every player id returned by the bulk clear is refreshed, so each player who lost
            // this source's pack state gets their GUI rebuilt.
            plugin.getGuiAppearanceManager().getProviderPackState().clear(source).forEach(this::refresh);
        }
        // Either manager may be absent. The refresh of that manager is then skipped instead of
        // failing.
        private void refresh(UUID playerId) {
            if (plugin.getInboxSessionManager() != null) {
                plugin.getInboxSessionManager().refreshAppearance(playerId);
            }
            if (plugin.getVisualNotificationManager() != null) {
                plugin.getVisualNotificationManager().refreshOwner(playerId);
            }
        }
    }; }

    ItemStack prepareForStorage(ItemStack item) { return codecs.prepareForStorage(item); }
    ItemStack restoreAfterStorage(ItemStack item) { return codecs.restoreAfterStorage(item); }
    boolean suppressDefaultNotification(MailNotificationProvider.NotificationContext context) {
        return notifications.dispatch(context);
    }
    void notifyLifecycle(MailNotificationProvider.LifecycleNotificationContext context) {
        notifications.dispatchLifecycle(context);
    }

    private final class InboxService implements MailboxInboxApi {
        @Override public InboxPage query(UUID ownerUuid, InboxQuery query) {
            requirePrimaryThread();
            // A null query falls back to the default first page.
            InboxQuery safeQuery = query == null ? InboxQuery.firstPage() : query;
            MailboxData data = ownerUuid == null ? null : plugin.getMailboxManager().getMailboxData(ownerUuid);
            // An unknown or null owner gives an empty page. The requested page and size are echoed
            // back, and the total and page count are both zero.
            if (data == null) return new InboxPage(ownerUuid, safeQuery.page(), safeQuery.pageSize(), 0, 0, List.of());

            List<InboxMailEntry> entries = new ArrayList<>();
            // Inbox items are collected before queued ones. addEntry drops air, expired and
            // off-type entries as the query dictates.
            for (ItemStack item : data.getInboxContents()) addEntry(entries, item, false, safeQuery);
            if (safeQuery.includeQueued()) {
                for (ItemStack item : data.getQueuedInboxItems()) addEntry(entries, item, true, safeQuery);
            }
            // The sort runs on the full filtered list before slicing, so page boundaries follow
            // the requested order.
            entries.sort(comparator(safeQuery.sortOrder()));
            int total = entries.size();
            // Pages are rounded up. For example, 25 entries with a page size of 10 give ceil(2.5)
            // = 3 pages.
            int pages = total == 0 ? 0 : (int) Math.ceil((double) total / safeQuery.pageSize());
            // Pages are zero-based, and both bounds are clamped to the total. With 25 entries and
            // size 10, page 2 slices 20..25 (five entries), and page 5 gives from = to = 25, an
            // empty list instead of an exception.
            int from = Math.min(total, safeQuery.page() * safeQuery.pageSize());
            int to = Math.min(total, from + safeQuery.pageSize());
            return new InboxPage(ownerUuid, safeQuery.page(), safeQuery.pageSize(), total, pages, entries.subList(from, to));
        }

        @Override public Optional<InboxMailEntry> findById(UUID ownerUuid, String mailId) {
            requirePrimaryThread();
            if (ownerUuid == null || mailId == null || mailId.isBlank()) {
                return Optional.empty();
            }
            // The first attempt reuses query on the newest 100 entries with an empty type set, so
            // no type filter applies. If the id is not there, findBeyondFirstPage scans every item
            // unfiltered.
            return query(ownerUuid, new InboxQuery(0, 100, Set.of(), true, true, InboxQuery.SortOrder.NEWEST_FIRST))
                    .entries().stream()
                    .filter(entry -> mailId.equals(entry.mailId()))
                    .findFirst()
                    .or(() -> findBeyondFirstPage(ownerUuid, mailId));
        }

        /**
         * This is a linear fallback scan with no sorting and no filtering. Inbox items are checked
         * before queued ones, and the first entry with a matching id wins.
         */
        private Optional<InboxMailEntry> findBeyondFirstPage(UUID ownerUuid, String mailId) {
            MailboxData data = plugin.getMailboxManager().getMailboxData(ownerUuid);
            if (data == null) {
                return Optional.empty();
            }
            for (ItemStack item : data.getInboxContents()) {
                InboxMailEntry entry = toEntry(item, false);
                if (entry != null && mailId.equals(entry.mailId())) {
                    return Optional.of(entry);
                }
            }
            for (ItemStack item : data.getQueuedInboxItems()) {
                InboxMailEntry entry = toEntry(item, true);
                if (entry != null && mailId.equals(entry.mailId())) {
                    return Optional.of(entry);
                }
            }
            return Optional.empty();
        }

        @Override public MailMutationResult delete(UUID ownerUuid, String mailId, long expectedRevision, String reason) {
            requirePrimaryThread();
            // A missing or blank reason becomes "api_delete". The expected revision is passed
            // through so the mutation service can reject stale deletes.
            return convertMutation(plugin.getMailboxMutationService().removeMailById(ownerUuid, mailId, null, normalizeReason(reason, "api_delete"), expectedRevision));
        }

        @Override public MailMutationResult claimMoney(UUID ownerUuid, String mailId, long expectedRevision, Player recipient) {
            requirePrimaryThread();
            return convertMutation(plugin.getMailboxMutationService().claimMoneyMailById(ownerUuid, mailId, recipient, expectedRevision));
        }

        @Override public MailMutationResult claimPackageContents(UUID ownerUuid, String mailId, long expectedRevision, Player recipient) {
            requirePrimaryThread();
            return convertMutation(plugin.getMailboxMutationService().takePackageContentsById(ownerUuid, mailId, recipient, expectedRevision));
        }

        @Override public ApiOperationStatus openPackageManagement(UUID ownerUuid, String mailId, long expectedRevision, Player recipient, int returnPage) {
            requirePrimaryThread();
            // Only the mailbox owner may open the package view. A null owner, a null recipient or
            // a different recipient yields INVALID_REQUEST.
            if (ownerUuid == null || recipient == null || !ownerUuid.equals(recipient.getUniqueId())) return ApiOperationStatus.INVALID_REQUEST;
            MailboxMutationService.MutationResult result = plugin.getMailboxMutationService().findMailById(ownerUuid, mailId);
            // Lookup failures reuse the shared mutation status mapping, so a missing mail reports
            // NOT_FOUND as the other mutations do.
            if (result.status() != MailboxMutationService.Status.SUCCESS) return mapMutationStatus(result.status());
            // The revision is compared before any package checks, so a stale caller gets
            // REVISION_CONFLICT even if the mail would also fail a later check.
            if (!RevisionGuard.matches(expectedRevision, result.revision())) return ApiOperationStatus.REVISION_CONFLICT;
            ItemStack packageItem = result.item();
            // The checks run in a fixed order (type, expiry, backend, item compatibility), and the
            // first failure decides the returned status.
            if (!plugin.getPackageManager().isPackageItem(packageItem)) {
                return ApiOperationStatus.INVALID_MAIL_TYPE;
            }
            if (plugin.getMailMetadataManager().isExpired(packageItem)) {
                return ApiOperationStatus.EXPIRED;
            }
            if (!plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(packageItem)) {
                return ApiOperationStatus.BACKEND_RESTRICTED;
            }
            if (!plugin.getPackageManager().checkPackageCompatibility(packageItem).claimable()) {
                return ApiOperationStatus.UNSUPPORTED_ITEM;
            }
            // A negative return page is clamped to zero. For example, -3 becomes page 0.
            plugin.getPackageManager().openPackageFromInbox(recipient, packageItem, Math.max(0, returnPage), mailId);
            return ApiOperationStatus.SUCCESS;
        }

        /**
         * A null or air item produces no entry. Expired entries are kept only when the query asks
         * for them, and an empty type set means every type passes.
         */
        private void addEntry(List<InboxMailEntry> entries, ItemStack item, boolean queued, InboxQuery query) {
            InboxMailEntry entry = toEntry(item, queued);
            if (entry == null) return;
            if (!query.includeExpired() && entry.status() == MailLifecycleStatus.EXPIRED) return;
            if (!query.mailTypes().isEmpty() && !query.mailTypes().contains(entry.mailType())) return;
            entries.add(entry);
        }
    }

    private final class TrackingService implements MailboxTrackingApi {
        @Override public List<DelayedMailEntry> getPending(UUID recipientUuid) {
            requirePrimaryThread();
            DelayedMailQueueManager manager = plugin.getDelayedMailQueueManager();
            // Without a delayed-queue manager there is nothing pending, so an empty list is
            // returned instead of failing.
            if (manager == null) return List.of();
            return manager.getQueuedRoutingEntries().stream()
                    .filter(entry -> recipientUuid == null || recipientUuid.equals(entry.targetUuid()))
                    .map(MailboxApiServicesImpl.this::toDelayedEntry)
                    .toList();
        }

        @Override public Optional<MailLifecycleStatus> getCurrentStatus(UUID recipientUuid, String mailOrQueueId) {
            requirePrimaryThread();
            if (mailOrQueueId == null || mailOrQueueId.isBlank()) {
                return Optional.empty();
            }
            // Queue ids are checked first, so an id that matches a pending entry reports QUEUED
            // even if an inbox mail shares it. With a null recipient, all recipients' queues are
            // searched.
            boolean pending = getPending(recipientUuid).stream()
                    .anyMatch(entry -> mailOrQueueId.equals(entry.queueId()));
            if (pending) {
                return Optional.of(MailLifecycleStatus.QUEUED);
            }
            // The inbox lookup needs an owner, so a null recipient that matched no queue entry has
            // no status.
            if (recipientUuid == null) {
                return Optional.empty();
            }
            return inbox.findById(recipientUuid, mailOrQueueId).map(InboxMailEntry::status);
        }

        @Override public ApiOperationStatus cancel(String queueId) {
            requirePrimaryThread();
            if (queueId == null || queueId.isBlank()) return ApiOperationStatus.INVALID_REQUEST;
            // The manager's boolean is the only signal, so any false result is reported as
            // NOT_FOUND.
            return plugin.getDelayedMailQueueManager().cancelQueuedMail(queueId)
                    ? ApiOperationStatus.SUCCESS : ApiOperationStatus.NOT_FOUND;
        }
    }

    private final class ScheduledService implements MailboxScheduledMailApi {
        @Override public List<ScheduledMailTask> getTasks() {
            requirePrimaryThread();
            ScheduledMailManager manager = plugin.getScheduledMailManager();
            if (manager == null) return List.of();
            // Snapshots are fetched id by id, and any id whose snapshot comes back null is dropped
            // from the list.
            return manager.getTaskIds().stream()
                    .map(manager::getApiTaskSnapshot)
                    .filter(Objects::nonNull)
                    .map(MailboxApiServicesImpl.this::toScheduledTask)
                    .toList();
        }

        @Override public Optional<ScheduledMailTask> getTask(String id) {
            requirePrimaryThread();
            ScheduledMailManager.ApiTaskSnapshot snapshot = plugin.getScheduledMailManager().getApiTaskSnapshot(id);
            return Optional.ofNullable(snapshot).map(MailboxApiServicesImpl.this::toScheduledTask);
        }

        @Override public ApiOperationStatus upsertTask(String id, Map<String, Object> definition) {
            requirePrimaryThread();
            // A rejected upsert maps to INVALID_REQUEST, while a false result from remove or
            // setEnabled maps to NOT_FOUND.
            return plugin.getScheduledMailManager().upsertTaskFromApi(id, definition)
                    ? ApiOperationStatus.SUCCESS : ApiOperationStatus.INVALID_REQUEST;
        }

        @Override public ApiOperationStatus removeTask(String id) {
            requirePrimaryThread();
            return plugin.getScheduledMailManager().removeTaskFromApi(id)
                    ? ApiOperationStatus.SUCCESS : ApiOperationStatus.NOT_FOUND;
        }

        @Override public ApiOperationStatus setEnabled(String id, boolean enabled) {
            requirePrimaryThread();
            return plugin.getScheduledMailManager().setTaskEnabledFromApi(id, enabled)
                    ? ApiOperationStatus.SUCCESS : ApiOperationStatus.NOT_FOUND;
        }

        @Override public ScheduledMailRunResult runNow(String id) {
            requirePrimaryThread();
            ScheduledMailManager.ApiRunResult result = plugin.getScheduledMailManager().runTaskFromApi(id);
            // The manager reports its outcome as a string. mapScheduledStatus converts it, and the
            // counts and message are passed through unchanged.
            return new ScheduledMailRunResult(mapScheduledStatus(result.status()), result.recipients(), result.delivered(), result.queued(), result.failed(), result.message());
        }

        @Override public void reload() {
            requirePrimaryThread();
            plugin.getScheduledMailManager().reload();
        }
    }

    private final class RegistryService implements MailboxRegistryApi {
        @Override public List<RegisteredMailbox> getPlayerMailboxes() {
            requirePrimaryThread();
            List<RegisteredMailbox> result = new ArrayList<>();
            // Each owner can have several physical mailboxes. They are flattened into one list,
            // and the result is an unmodifiable copy.
            for (MailboxData data : plugin.getMailboxManager().getRegisteredMailboxes()) {
                result.addAll(toRegisteredMailboxes(data));
            }
            return List.copyOf(result);
        }

        @Override public List<RegisteredMailbox> getPlayerMailboxes(UUID ownerUuid) {
            requirePrimaryThread();
            MailboxData data = ownerUuid == null ? null : plugin.getMailboxManager().getMailboxData(ownerUuid);
            return data == null ? List.of() : toRegisteredMailboxes(data);
        }

        @Override public List<PublicMailbox> getPublicMailboxes() {
            requirePrimaryThread();
            // Without a post-office manager there are no public mailboxes to list.
            if (plugin.getPostOfficeMailboxManager() == null) return List.of();
            return plugin.getPostOfficeMailboxManager().getRegisteredMailboxesSorted().stream()
                    .map(mailbox -> new PublicMailbox(
                            mailbox.getId(),
                            mailbox.getPostOfficeName(),
                            location(mailbox.getChestWorldName(), mailbox.getChestX(), mailbox.getChestY(), mailbox.getChestZ(), mailbox.getServerId()),
                            location(mailbox.getSignWorldName(), mailbox.getSignX(), mailbox.getSignY(), mailbox.getSignZ(), mailbox.getServerId())))
                    .toList();
        }

        @Override public List<PublicAccessNpc> getPublicAccessNpcs() {
            requirePrimaryThread();
            if (plugin.getPostOfficeNpcManager() == null) return List.of();
            return plugin.getPostOfficeNpcManager().getPostOfficeNpcMarkers().stream()
                    .map(npc -> new PublicAccessNpc(npc.id(), npc.name(), location(npc.location(), "")))
                    .toList();
        }
    }

    private static final class CodecService implements MailboxItemCodecApi {
        /**
         * The codec list is kept sorted by descending priority, and the transform and backend
         * checks iterate it in that order.
         */
        private final CopyOnWriteArrayList<CustomItemCodec> entries = new CopyOnWriteArrayList<>();

        /**
         * Registering an id that already exists replaces the old codec, because ids match
         * case-insensitively in unregister. The list is then re-sorted. The sort is stable, so a
         * re-registered codec moves behind other codecs of equal priority.
         */
        @Override public boolean register(CustomItemCodec codec) {
            if (codec == null || codec.getId() == null || codec.getId().isBlank()) return false;
            unregister(codec.getId());
            entries.add(codec);
            entries.sort(Comparator.comparingInt(CustomItemCodec::getPriority).reversed());
            return true;
        }

        @Override public boolean unregister(String codecId) {
            // A null id removes nothing and returns false. Otherwise the method returns true if
            // any codec with that id, compared case-insensitively, was removed.
            return codecId != null && entries.removeIf(entry -> entry.getId().equalsIgnoreCase(codecId));
        }

        @Override public List<String> getRegisteredCodecIds() {
            return entries.stream().map(CustomItemCodec::getId).toList();
        }

        @Override public ItemStack prepareForStorage(ItemStack item) {
            return transform(item, true);
        }

        @Override public ItemStack restoreAfterStorage(ItemStack item) {
            return transform(item, false);
        }

        /**
         * An item is rejected if it is null or air, if any codec that supports it says it is
         * unsupported on this backend, or if a codec throws. With no codecs registered, any
         * non-air item passes.
         */
        @Override public boolean isSupportedOnCurrentBackend(ItemStack item) {
            if (item == null || item.getType().isAir()) {
                return false;
            }
            for (CustomItemCodec codec : entries) {
                try {
                    if (codec.supports(item) && !codec.isSupportedOnCurrentBackend(item)) {
                        return false;
                    }
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Codecs are chained in priority order, so each supporting codec receives the previous
         * codec's output. Every codec gets a clone, and the result is cloned again, so no codec
         * can mutate the caller's item or another codec's input. A null or air result from a codec
         * is ignored, and the previous item is kept.
         */
        private ItemStack transform(ItemStack source, boolean storing) {
            // A null input returns null, and an air item is returned as a clone without running
            // any codec.
            if (source == null || source.getType().isAir()) return source == null ? null : source.clone();
            ItemStack current = source.clone();
            for (CustomItemCodec codec : entries) {
                try {
                    if (!codec.supports(current)) continue;
                    ItemStack transformed = storing ? codec.prepareForStorage(current.clone()) : codec.restoreAfterStorage(current.clone());
                    if (transformed != null && !transformed.getType().isAir()) {
                        current = transformed.clone();
                    }
                } catch (RuntimeException ignored) {
                    // A failing codec is skipped; the remaining codecs still run.
                }
            }
            return current;
        }
    }

    private static final class NotificationService implements MailboxNotificationApi {
        /**
         * Providers are kept in descending priority order and are called in that order for both
         * delivery and lifecycle events.
         */
        private final CopyOnWriteArrayList<MailNotificationProvider> providers = new CopyOnWriteArrayList<>();

        /**
         * Registration replaces any provider with the same id, compared case-insensitively, and
         * then re-sorts the list by priority.
         */
        @Override public boolean register(MailNotificationProvider provider) {
            if (provider == null || provider.getId() == null || provider.getId().isBlank()) return false;
            unregister(provider.getId());
            providers.add(provider);
            providers.sort(Comparator.comparingInt(MailNotificationProvider::getPriority).reversed());
            return true;
        }

        @Override public boolean unregister(String providerId) {
            return providerId != null && providers.removeIf(provider -> provider.getId().equalsIgnoreCase(providerId));
        }

        @Override public List<String> getRegisteredProviderIds() {
            return providers.stream().map(MailNotificationProvider::getId).toList();
        }

        /**
         * Every provider is called even after one has voted to suppress, because the compound
         * assignment always evaluates its right side. For example, providers returning the default
         * decision, SUPPRESS_DEFAULT and an exception yield true.
         */
        boolean dispatch(MailNotificationProvider.NotificationContext context) {
            boolean suppress = false;
            for (MailNotificationProvider provider : providers) {
                try {
                    suppress |= provider.onDelivery(context) == MailNotificationProvider.NotificationDecision.SUPPRESS_DEFAULT;
                } catch (RuntimeException ignored) {
                    // A failing provider does not stop the other providers.
                }
            }
            return suppress;
        }

        void dispatchLifecycle(MailNotificationProvider.LifecycleNotificationContext context) {
            for (MailNotificationProvider provider : providers) {
                try {
                    provider.onLifecycle(context);
                } catch (RuntimeException ignored) {
                    // A failing provider does not stop the other providers.
                }
            }
        }
    }

    /**
     * Status precedence is expired, then queued, then delivered. An expiry timestamp of zero or
     * less means the mail never expires. With expires = 1000 and now = 2000, the entry is EXPIRED
     * even if it is queued.
     */
    private InboxMailEntry toEntry(ItemStack item, boolean queued) {
        if (item == null || item.getType().isAir()) return null;
        InternalMailType internal = plugin.getMailMetadataManager().getMailType(item);
        MailType type = toApiType(internal);
        long expires = plugin.getMailMetadataManager().getExpirationTimestampMillis(item);
        boolean expired = expires > 0L && expires <= System.currentTimeMillis();
        String sender = senderName(item, internal);
        // The content count is filled only for package mail, and the money amount only for money
        // mail. Other types report 0 and 0.0. If the internal type is null, toApiType returns null
        // and both stay zero.
        int contents = type == MailType.PACKAGE && plugin.getPackageManager().getPackageContents(item) != null
                ? plugin.getPackageManager().getPackageContents(item).size() : 0;
        double money = type == MailType.MONEY ? plugin.getMoneyMailManager().getMoneyAmount(item) : 0.0D;
        return new InboxMailEntry(
                plugin.getMailMetadataManager().getMailId(item),
                type,
                expired ? MailLifecycleStatus.EXPIRED : queued ? MailLifecycleStatus.QUEUED : MailLifecycleStatus.DELIVERED,
                sender,
                plugin.getMailMetadataManager().getSentAtMillis(item),
                expires,
                plugin.getMailNotificationManager().isUncheckedMailItem(item),
                queued,
                contents,
                money,
                plugin.getMailLoreManager().getAttachedMessage(item),
                plugin.getMailMetadataManager().getOriginBackendId(item),
                MailboxMutationService.revisionOf(item),
                item
        );
    }

    /**
     * Letters use the letter sender name. Book letters fall back to the book-specific name when
     * that is null or blank, and a null result becomes an empty string. Money mail returns the
     * money manager's value directly. Every other type goes through the package manager, again
     * with null turned into an empty string.
     */
    private String senderName(ItemStack item, InternalMailType type) {
        if (type == InternalMailType.PAPER_LETTER || type == InternalMailType.BOOK_LETTER) {
            String value = plugin.getLetterManager().getLetterSenderName(item);
            if ((value == null || value.isBlank()) && type == InternalMailType.BOOK_LETTER) {
                value = plugin.getLetterManager().getBookLetterSenderName(item);
            }
            return value == null ? "" : value;
        }
        if (type == InternalMailType.MONEY_MAIL) return plugin.getMoneyMailManager().getMoneySenderName(item);
        String value = plugin.getPackageManager().getSenderName(item);
        return value == null ? "" : value;
    }

    private Comparator<InboxMailEntry> comparator(InboxQuery.SortOrder order) {
        // This newest-first comparator is also the tie-breaker for TYPE_THEN_NEWEST and the
        // default for any order not listed.
        Comparator<InboxMailEntry> newest = Comparator.comparingLong(InboxMailEntry::sentAtMillis).reversed();
        return switch (order) {
            case OLDEST_FIRST -> Comparator.comparingLong(InboxMailEntry::sentAtMillis);
            // Types are ordered by the MailType enum's declaration order, and each type group is
            // then ordered newest first.
            case TYPE_THEN_NEWEST -> Comparator.comparing(InboxMailEntry::mailType).thenComparing(newest);
            // Mail without an expiry counts as expiring at Long.MAX_VALUE, so it sorts last. For
            // example, expiries of 500, 0 and 200 sort as 200, 500, 0.
            case EXPIRING_FIRST -> Comparator.comparingLong(entry -> entry.expiresAtMillis() <= 0L ? Long.MAX_VALUE : entry.expiresAtMillis());
            default -> newest;
        };
    }

    private MailMutationResult convertMutation(MailboxMutationService.MutationResult result) {
        return new MailMutationResult(mapMutationStatus(result.status()), result.mailId(), toApiType(result.mailType()), result.revision(), result.updatedMailboxItemCount(), result.message());
    }

    /**
     * The stored delivery type is upper-cased in the root locale before the enum lookup, so
     * matching ignores case. An unknown value, or a null that makes toUpperCase throw, falls back
     * to PACKAGE.
     */
    private DelayedMailEntry toDelayedEntry(DelayedMailRoutingEntry entry) {
        MailDeliveryType type;
        try {
            type = MailDeliveryType.valueOf(entry.deliveryType().toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            type = MailDeliveryType.PACKAGE;
        }
        return new DelayedMailEntry(entry.queueId(), entry.targetUuid(), entry.targetName(), type,
                entry.createdAtMillis(), entry.deliverAtMillis(), entry.expirationDurationSeconds(),
                entry.originBackendId(), entry.processableOnCurrentBackend());
    }

    private ScheduledMailTask toScheduledTask(ScheduledMailManager.ApiTaskSnapshot task) {
        return new ScheduledMailTask(task.id(), task.enabled(), task.type(), task.from(),
                task.notifyRecipients(), task.nextDueMillis(), task.valid(), task.completed(),
                task.lastRunMillis(), task.lastDelivered(), task.lastQueued(), task.lastFailed(),
                task.lastFailure(), task.definition());
    }

    private List<RegisteredMailbox> toRegisteredMailboxes(MailboxData data) {
        List<RegisteredMailbox> result = new ArrayList<>();
        // Mailbox numbers start at 1 and follow the order in which the owner's data lists its
        // physical mailboxes.
        int number = 1;
        for (MailboxData.PhysicalMailbox mailbox : data.getMailboxes()) {
            result.add(new RegisteredMailbox(data.getOwnerUuid(), data.getLastKnownName(), number++,
                    location(mailbox.getChestWorldName(), mailbox.getChestX(), mailbox.getChestY(), mailbox.getChestZ(), mailbox.getServerId()),
                    location(mailbox.getSignWorldName(), mailbox.getSignX(), mailbox.getSignY(), mailbox.getSignZ(), mailbox.getServerId())));
        }
        return List.copyOf(result);
    }

    /**
     * A null location, or one without a world, gives an empty world name and a false flag. A
     * missing location also gives zero coordinates.
     */
    private MailboxLocation location(Location location, String backendId) {
        if (location == null) return new MailboxLocation("", 0, 0, 0, false, backendId);
        return new MailboxLocation(location.getWorld() == null ? "" : location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                location.getWorld() != null, backendId);
    }

    /**
     * The flag is true only when the world name is non-null and Bukkit currently has a world with
     * that name on this server.
     */
    private MailboxLocation location(String world, int x, int y, int z, String backendId) {
        return new MailboxLocation(world, x, y, z, world != null && Bukkit.getWorld(world) != null, backendId);
    }

    /**
     * A null internal type stays null. Both letter kinds map to LETTER, and any internal type
     * other than letters and money maps to PACKAGE.
     */
    private MailType toApiType(InternalMailType type) {
        if (type == null) return null;
        return switch (type) {
            case PAPER_LETTER, BOOK_LETTER -> MailType.LETTER;
            case MONEY_MAIL -> MailType.MONEY;
            default -> MailType.PACKAGE;
        };
    }

    /**
     * Each internal status maps one to one. A few are renamed, for example ALREADY_CLAIMED to
     * ALREADY_COMPLETED, PROVIDER_ERROR to STORAGE_FAILURE and CANCELLED to CANCELLED_BY_EVENT.
     */
    private ApiOperationStatus mapMutationStatus(MailboxMutationService.Status status) {
        return switch (status) {
            case SUCCESS -> ApiOperationStatus.SUCCESS;
            case NOT_FOUND -> ApiOperationStatus.NOT_FOUND;
            case ALREADY_CLAIMED -> ApiOperationStatus.ALREADY_COMPLETED;
            case EXPIRED -> ApiOperationStatus.EXPIRED;
            case INVALID_TYPE -> ApiOperationStatus.INVALID_MAIL_TYPE;
            case REVISION_CONFLICT -> ApiOperationStatus.REVISION_CONFLICT;
            case BUSY -> ApiOperationStatus.BUSY;
            case INSUFFICIENT_PAYMENT -> ApiOperationStatus.INSUFFICIENT_FUNDS;
            case ECONOMY_UNAVAILABLE -> ApiOperationStatus.ECONOMY_UNAVAILABLE;
            case INVENTORY_PROCESSING_FAILED -> ApiOperationStatus.INVENTORY_FAILURE;
            case PROVIDER_ERROR -> ApiOperationStatus.STORAGE_FAILURE;
            case VALIDATION_FAILED -> ApiOperationStatus.INVALID_REQUEST;
            case CANCELLED -> ApiOperationStatus.CANCELLED_BY_EVENT;
            case BACKEND_RESTRICTED -> ApiOperationStatus.BACKEND_RESTRICTED;
            case UNSUPPORTED_ITEM -> ApiOperationStatus.UNSUPPORTED_ITEM;
        };
    }

    /**
     * Matching is exact and case-sensitive. Both INVALID and NO_RECIPIENTS become INVALID_REQUEST,
     * and any other string, including null, becomes INTERNAL_ERROR.
     */
    private ApiOperationStatus mapScheduledStatus(String status) {
        if ("SUCCESS".equals(status)) return ApiOperationStatus.SUCCESS;
        if ("NOT_FOUND".equals(status)) return ApiOperationStatus.NOT_FOUND;
        if ("DISABLED".equals(status)) return ApiOperationStatus.DISABLED;
        if ("INVALID".equals(status) || "NO_RECIPIENTS".equals(status)) return ApiOperationStatus.INVALID_REQUEST;
        return ApiOperationStatus.INTERNAL_ERROR;
    }

    private String normalizeReason(String reason, String fallback) {
        // Non-blank reasons are trimmed. For example, "  cleanup " becomes "cleanup".
        return reason == null || reason.isBlank() ? fallback : reason.trim();
    }

    /**
     * The guarded API methods call this first, so a call from an async task fails fast with
     * IllegalStateException before any manager is touched.
     */
    private void requirePrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("MailboxGUI mutable/read APIs must be called on the Bukkit primary thread.");
        }
    }
}

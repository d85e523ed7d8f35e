/*
 * Publishes mailbox plugin state as PlaceholderAPI values under the "mailboxgui" identifier. Each
 * request is answered from one snapshot map per player UUID, or one shared snapshot when no player
 * is given. refresh builds the snapshot by merging additionalValues, the EXISTING_KEYS lookups and
 * the network bridge's edition placeholders, then keeps it for one second. Stale snapshots are
 * rebuilt inline on the main thread; from other threads a single rebuild per UUID is scheduled
 * onto the main thread while the old snapshot, or null, is served. Delayed-delivery summaries come
 * from the queue manager, are rebuilt at most once a second and are shared by all players.
 */
package com.telvetor.mailboxgui.hook;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.DelayedMailRoutingEntry;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Read-only, cached PlaceholderAPI bridge. */
public final class PlaceholderApiExpansion extends PlaceholderExpansion {
    private final MailboxGUIPlugin plugin;
    /**
     * Lifetime of both the per-player snapshots and the delivery summary snapshot, so each is
     * rebuilt at most once per second.
     */
    private static final long CACHE_MILLIS = 1000L;
    /**
     * Concurrent because onPlaceholderRequest reads it from any thread, while refresh writes to it
     * on the main thread.
     */
    private final Map<UUID, CachedValues> cache = new ConcurrentHashMap<>();
    /**
     * UUIDs that already have a main-thread refresh scheduled; add returning false stops a second
     * task being queued for the same UUID.
     */
    private final Set<UUID> refreshPending = ConcurrentHashMap.newKeySet();
    /**
     * Cache key for requests that come with no player, so all of them share one snapshot.
     */
    private static final UUID SERVER_CONTEXT = new UUID(0L, 0L);
    /**
     * Starts at zero, so the first refreshDeliverySummaries call always builds a snapshot; both
     * fields are only touched from refresh, which runs on the main thread.
     */
    private long delayedSnapshotAt;
    private Map<UUID, DeliverySummary> deliverySummaries = Map.of();
    // Keys resolved through existingValue.
    private static final String[] EXISTING_KEYS = {
            "storage_type", "delayed_mail_queued", "package_size_rows", "package_slot_limit", "package_content_limit",
            "loaded_player_data", "registered_mailboxes", "postoffice_mailboxes", "stored_mail_total",
            "has_mailbox", "mailbox_registered", "mailbox_count", "inbox_total", "pending_total",
            "pending_player_total", "pending_admin_total", "pending_letters", "pending_packages", "pending_money",
            "pending_admin_letters", "pending_admin_packages", "pending_admin_money"
    };

    public PlaceholderApiExpansion(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "mailboxgui";
    }

    @Override
    public String getAuthor() {
        // Falls back to a fixed name when the plugin description lists no authors; otherwise joins
        // them, e.g. ["A", "B"] becomes "A, B".
        if (this.plugin.getDescription().getAuthors().isEmpty()) {
            return "ExampleAuthor";
        } else {
            StringJoiner joiner = new StringJoiner(", ");

            for (String author : this.plugin.getDescription().getAuthors()) {
                joiner.add(author);
            }

            return joiner.toString();
        }
    }

    @Override
    public String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (params == null) {
            return null;
        } else {
            UUID playerUUID = player == null ? SERVER_CONTEXT : player.getUniqueId();
            CachedValues cached = this.cache.get(playerUUID);
            // A snapshot is stale once its age reaches CACHE_MILLIS: created at 5000 ms, a request
            // at 5999 ms reuses it and one at 6000 ms rebuilds it.
            if (cached == null || System.currentTimeMillis() - cached.createdAt() >= CACHE_MILLIS) {
                // Rebuilding inline keeps every plugin-manager read on the main thread; the fresh
                // snapshot answers this very request.
                if (Bukkit.isPrimaryThread()) {
                    cached = this.refresh(player, playerUUID);
                } else if (this.plugin.isEnabled() && this.refreshPending.add(playerUUID)) {
                    // Off the main thread: schedule one refresh and serve the stale values meanwhile.
                    Bukkit.getScheduler().runTask(this.plugin, () -> {
                        // Runs on the main thread; the result is cached by refresh, so the task
                        // ignores the return value.
                        try {
                            this.refresh(player, playerUUID);
                        } finally {
                            // Cleared in finally so a later stale request can schedule again even
                            // if refresh threw.
                            this.refreshPending.remove(playerUUID);
                        }
                    });
                }
            }

            // Keys are matched in lower case, so "Inbox_Total" and "inbox_total" are the same; an
            // unknown key, or an off-thread request before any snapshot exists, yields null.
            return cached == null ? null : cached.values().get(params.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Later sources win on duplicate keys: EXISTING_KEYS values overwrite additionalValues, and
     * the network bridge's placeholders overwrite both.
     */
    private CachedValues refresh(Player player, UUID playerUUID) {
        Map<String, String> values = this.additionalValues(player);

        for (String key : EXISTING_KEYS) {
            values.put(key, this.existingValue(player, key));
        }

        values.putAll(this.plugin.getNetworkBridge().getEditionPlaceholders(player));
        // Map.copyOf gives an unmodifiable snapshot, so readers on other threads cannot see it
        // change.
        CachedValues result = new CachedValues(System.currentTimeMillis(), Map.copyOf(values));
        this.cache.put(playerUUID, result);
        // Past 1024 entries, snapshots older than 60 seconds are evicted; if all are newer, the
        // map stays above that size.
        if (this.cache.size() > 1024) {
            this.cache.entrySet().removeIf(entry -> System.currentTimeMillis() - entry.getValue().createdAt() > 60_000L);
        }
        return result;
    }

    private String existingValue(Player player, String params) {
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "storage_type" -> this.getStorageType();
            case "delayed_mail_queued" -> String.valueOf(this.getDelayedMailQueuedCount());
            case "package_size_rows" -> String.valueOf(this.plugin.getPackageManager().getPackageSizeRows());
            // Two names for one value, the package's content slot count.
            case "package_slot_limit", "package_content_limit" ->
                    String.valueOf(this.plugin.getPackageManager().getPackageContentSlotCount());
            case "loaded_player_data" -> String.valueOf(this.plugin.getMailboxManager().getPlayerDataCount());
            case "registered_mailboxes" -> String.valueOf(this.plugin.getMailboxManager().getRegisteredMailboxEntryCount());
            case "postoffice_mailboxes" -> String.valueOf(this.getPostOfficeMailboxCount());
            case "stored_mail_total" -> String.valueOf(this.plugin.getMailboxManager().getStoredMailItemCount());
            // A player with no loaded data, or no player at all, reports "no".
            case "has_mailbox", "mailbox_registered" ->
                    this.yesNo(this.getPlayerData(player) != null && this.getPlayerData(player).isRegistered());
            case "mailbox_count" -> String.valueOf(this.getMailboxCount(player));
            case "inbox_total" -> String.valueOf(this.getInboxTotal(player));
            case "pending_total" -> String.valueOf(this.getPendingTotal(player));
            case "pending_player_total" -> String.valueOf(this.getPendingPlayerTotal(player));
            case "pending_admin_total" -> String.valueOf(this.getPendingAdminTotal(player));
            case "pending_letters" -> String.valueOf(this.getPendingLetters(player));
            case "pending_packages" -> String.valueOf(this.getPendingPackages(player));
            case "pending_money" -> String.valueOf(this.getPendingMoney(player));
            case "pending_admin_letters" -> String.valueOf(this.getPendingAdminLetters(player));
            case "pending_admin_packages" -> String.valueOf(this.getPendingAdminPackages(player));
            case "pending_admin_money" -> String.valueOf(this.getPendingAdminMoney(player));
            default -> null;
        };
    }

    /**
     * Works out the per-item counters in one pass over the player's mail and adds summary,
     * delivery, kit and settings values.
     */
    private Map<String, String> additionalValues(Player player) {
        Map<String, String> values = new HashMap<>();
        MailboxData data = this.getPlayerData(player);
        int inboxTotal = this.getInboxTotal(player);
        // Number of mail items queued beyond the visible inbox.
        int overflow = data == null ? 0 : data.getQueuedInboxCount();
        // Index layout: 0 paper letters, 1 book letters, 2 packages, 3 COD packages, 4 money mail.
        int[] inboxType = new int[5];
        int[] uncheckedType = new int[3]; // letters, packages, money
        int expiringCount = 0;
        long nextExpirationAt = Long.MAX_VALUE;
        double moneyValue = 0.0D;

        // Visible inbox slots first, then queued overflow items, so the running index tells the
        // two apart.
        List<ItemStack> inspectedMail = new ArrayList<>();
        if (data != null) {
            Collections.addAll(inspectedMail, data.getInboxContents());
            inspectedMail.addAll(data.getQueuedInboxItems());
        }

        int inboxIndex = 0;
        for (ItemStack item : inspectedMail) {
            // The index advances for every entry, including ones skipped below, so it stays
            // aligned with inbox slot positions.
            boolean visibleInbox = data != null && inboxIndex++ < data.getInboxContents().length;
            // Empty slots and expired mail are left out of every count, including unchecked and
            // expiring totals.
            if (item == null || item.getType().isAir() || this.plugin.getMailMetadataManager().isExpired(item)) {
                continue;
            }
            InternalMailType type = this.plugin.getMailMetadataManager().getMailType(item);
            if (type == null) {
                continue;
            }
            int typeIndex = switch (type) {
                case PAPER_LETTER -> 0;
                case BOOK_LETTER -> 1;
                case COD_PACKAGE -> 3;
                case MONEY_MAIL -> 4;
                // Plain packages, returned COD packages and item-currency COD payments are all
                // counted as packages.
                case PACKAGE, RETURNED_COD_PACKAGE, COD_ITEM_CURRENCY_PAYMENT -> 2;
                // Legacy mail of unknown type is skipped entirely.
                case LEGACY_UNKNOWN -> -1;
            };
            if (typeIndex < 0) {
                continue;
            }
            // Only visible inbox items feed the inbox_* counts and the money sum; queued items
            // still count toward unchecked and expiring totals.
            if (visibleInbox) {
                inboxType[typeIndex]++;
                if (typeIndex == 4) {
                    moneyValue += this.plugin.getMoneyMailManager().getMoneyAmount(item);
                }
            }
            if (this.plugin.getMailNotificationManager().isUncheckedMailItem(item)) {
                // Five types fold into three unread buckets: 0 and 1 become letters, 4 becomes
                // money, and 2 and 3 become packages, so a COD package (3) lands in bucket 1.
                int unreadIndex = typeIndex <= 1 ? 0 : (typeIndex == 4 ? 2 : 1);
                uncheckedType[unreadIndex]++;
            }
            long expiry = this.plugin.getMailMetadataManager().getExpirationTimestampMillis(item);
            // A timestamp of zero or less is treated as no expiration.
            if (expiry > 0L) {
                expiringCount++;
                nextExpirationAt = Math.min(nextExpirationAt, expiry);
            }
        }

        int uncheckedTotal = uncheckedType[0] + uncheckedType[1] + uncheckedType[2];
        values.put("unchecked_total", String.valueOf(uncheckedTotal));
        values.put("has_unchecked_mail", this.yesNo(uncheckedTotal > 0));
        values.put("unchecked_letters", String.valueOf(uncheckedType[0]));
        values.put("unchecked_packages", String.valueOf(uncheckedType[1]));
        values.put("unchecked_money", String.valueOf(uncheckedType[2]));
        values.put("inbox_paper_letters", String.valueOf(inboxType[0]));
        values.put("inbox_book_letters", String.valueOf(inboxType[1]));
        values.put("inbox_packages", String.valueOf(inboxType[2]));
        values.put("inbox_cod_packages", String.valueOf(inboxType[3]));
        values.put("inbox_money", String.valueOf(inboxType[4]));
        values.put("inbox_money_value", String.format(Locale.ROOT, "%.2f", moneyValue));
        values.put("inbox_overflow", String.valueOf(overflow));
        // inboxTotal counts every non-empty visible slot, expired ones included, while the type
        // counts above skip expired mail.
        values.put("mail_total", String.valueOf(inboxTotal + overflow));
        // Capacity is fixed at 144 slots; 150 occupied slots give 0 free slots and "yes" for
        // inbox_full.
        values.put("inbox_capacity", String.valueOf(144));
        values.put("inbox_free_slots", String.valueOf(Math.max(0, 144 - inboxTotal)));
        values.put("inbox_full", this.yesNo(inboxTotal >= 144));

        // Reuses the shared summary when it is under a second old.
        this.refreshDeliverySummaries();
        DeliverySummary delivery = player == null ? null : this.deliverySummaries.get(player.getUniqueId());
        int queuedForPlayer = delivery == null ? 0 : delivery.count();
        long nextDelivery = delivery == null ? Long.MAX_VALUE : delivery.nextAt();
        values.put("delivery_waiting", String.valueOf(queuedForPlayer));
        // Empty text when nothing is queued for the player or there is no player.
        values.put("next_delivery_time", nextDelivery == Long.MAX_VALUE ? "" : this.plugin.getMailLoreManager().formatServerTime(player, nextDelivery));
        // Clamped at zero, so a delivery already past due shows no time left instead of a negative
        // duration.
        values.put("next_delivery_remaining", nextDelivery == Long.MAX_VALUE ? "" : this.plugin.getMailNotificationManager().formatRemainingDuration(player, Math.max(0L, nextDelivery - System.currentTimeMillis())));
        values.put("expiring_total", String.valueOf(expiringCount));
        values.put("next_expiration_remaining", nextExpirationAt == Long.MAX_VALUE ? "" : this.plugin.getMailNotificationManager().formatRemainingDuration(player, Math.max(0L, nextExpirationAt - System.currentTimeMillis())));

        int mailboxLimit = this.plugin.getMailboxManager().getMaxMailboxesPerPlayer();
        values.put("mailbox_limit", String.valueOf(mailboxLimit));
        // Never goes below zero, even when a player owns more mailboxes than the current limit.
        values.put("mailbox_remaining", String.valueOf(Math.max(0, mailboxLimit - this.getMailboxCount(player))));
        values.put("kit_available", this.yesNo(player != null && this.plugin.getMailboxKitManager().canUseKit(player)));
        // With no player data the value is the configured maximum usages, or -1 when that maximum
        // is 0; otherwise it is the kit manager's remaining count for that data.
        values.put("kit_uses_remaining", String.valueOf(data == null ? (this.plugin.getMailboxKitManager().getMaxUsages() == 0 ? -1 : this.plugin.getMailboxKitManager().getMaxUsages()) : this.plugin.getMailboxKitManager().getRemainingUses(data)));
        // Without player data both notification settings report "yes".
        values.put("notifications_enabled", this.yesNo(data == null || data.isOnlineNotificationsEnabled()));
        values.put("notification_sound_enabled", this.yesNo(data == null || data.isOnlineNotificationSoundEnabled()));
        values.put("public_mailboxes", String.valueOf(this.getPostOfficeMailboxCount()));
        values.put("public_npcs", String.valueOf(this.plugin.getPostOfficeNpcManager().getPostOfficeNpcCount()));
        return values;
    }

    /**
     * One player's immutable snapshot and the time it was built, used for the staleness check.
     */
    private record CachedValues(long createdAt, Map<String, String> values) {}
    /**
     * Number of queued deliveries for one recipient and the earliest time any of them is due.
     */
    private record DeliverySummary(int count, long nextAt) {}

    /**
     * Groups the delayed-mail queue by recipient: entries for one UUID due at 5000 and 3000 give
     * count 2 and nextAt 3000. Entries with no target UUID are skipped. With no queue manager it
     * returns early and keeps the last summaries and timestamp.
     */
    private void refreshDeliverySummaries() {
        long now = System.currentTimeMillis();
        if (now - this.delayedSnapshotAt < CACHE_MILLIS || this.plugin.getDelayedMailQueueManager() == null) {
            return;
        }
        Map<UUID, DeliverySummary> next = new HashMap<>();
        for (DelayedMailRoutingEntry entry : this.plugin.getDelayedMailQueueManager().getQueuedRoutingEntries()) {
            if (entry.targetUuid() == null) {
                continue;
            }
            DeliverySummary old = next.get(entry.targetUuid());
            next.put(entry.targetUuid(), new DeliverySummary(
                    old == null ? 1 : old.count() + 1,
                    old == null ? entry.deliverAtMillis() : Math.min(old.nextAt(), entry.deliverAtMillis())));
        }
        // The new map replaces the old one in a single assignment, so readers see either the old
        // or the new summaries, never a partly built map.
        this.deliverySummaries = Map.copyOf(next);
        this.delayedSnapshotAt = now;
    }

    /**
     * Yields null when there is no player or no mailbox manager; callers turn that into zero
     * counts or defaults.
     */
    private MailboxData getPlayerData(Player player) {
        return player != null && this.plugin.getMailboxManager() != null ? this.plugin.getMailboxManager().getMailboxData(player.getUniqueId()) : null;
    }

    /**
     * Prefers the live storage provider, then the configured settings, and uses "YAML" only when
     * neither is available.
     */
    private String getStorageType() {
        if (this.plugin.getStorageProvider() != null) {
            return this.plugin.getStorageProvider().getStorageType().name();
        } else {
            return this.plugin.getStorageSettings() != null ? this.plugin.getStorageSettings().getStorageType().name() : "YAML";
        }
    }

    private int getDelayedMailQueuedCount() {
        return this.plugin.getDelayedMailQueueManager() == null ? 0 : this.plugin.getDelayedMailQueueManager().getQueuedMailCount();
    }

    private int getPostOfficeMailboxCount() {
        return this.plugin.getPostOfficeMailboxManager() == null ? 0 : this.plugin.getPostOfficeMailboxManager().getRegisteredMailboxCount();
    }

    private int getMailboxCount(Player player) {
        MailboxData data = this.getPlayerData(player);
        return data == null ? 0 : data.getMailboxCount();
    }

    /**
     * Counts occupied visible inbox slots only; queued overflow and expiry are not considered
     * here.
     */
    private int getInboxTotal(Player player) {
        MailboxData data = this.getPlayerData(player);
        if (data == null) {
            return 0;
        } else {
            int count = 0;

            for (ItemStack item : data.getInboxContents()) {
                if (item != null && !item.getType().isAir()) {
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * Sum of all six pending counters; each helper looks up the player data again.
     */
    private int getPendingTotal(Player player) {
        return this.getPendingPlayerTotal(player) + this.getPendingAdminTotal(player);
    }

    private int getPendingPlayerTotal(Player player) {
        return this.getPendingLetters(player) + this.getPendingPackages(player) + this.getPendingMoney(player);
    }

    private int getPendingAdminTotal(Player player) {
        return this.getPendingAdminLetters(player) + this.getPendingAdminPackages(player) + this.getPendingAdminMoney(player);
    }

    private int getPendingLetters(Player player) {
        MailboxData data = this.getPlayerData(player);
        return data == null ? 0 : data.getPendingLetters();
    }

    private int getPendingPackages(Player player) {
        MailboxData data = this.getPlayerData(player);
        return data == null ? 0 : data.getPendingPackages();
    }

    private int getPendingMoney(Player player) {
        MailboxData data = this.getPlayerData(player);
        return data == null ? 0 : data.getPendingMoney();
    }

    private int getPendingAdminLetters(Player player) {
        MailboxData data = this.getPlayerData(player);
        return data == null ? 0 : data.getPendingAdminLetters();
    }

    private int getPendingAdminPackages(Player player) {
        MailboxData data = this.getPlayerData(player);
        return data == null ? 0 : data.getPendingAdminPackages();
    }

    private int getPendingAdminMoney(Player player) {
        MailboxData data = this.getPlayerData(player);
        return data == null ? 0 : data.getPendingAdminMoney();
    }

    /**
     * Every boolean placeholder is rendered through this as "yes" or "no".
     */
    private String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}

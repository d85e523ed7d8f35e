/*
 * Stores and reads mail metadata in each item's persistent data container, under keys namespaced
 * to the plugin. Getters for type, origin, sent time and COD return destination fall back to
 * detection through the plugin's letter, package, money and lore managers when no usable value is
 * stored. That fallback result is never written back to the item. Every write goes through
 * mutateMeta, which fetches the item meta, applies one change and sets it back on the item.
 * prepareNewMailItem clones a source item, stamps the shared fields in a fixed order, then runs
 * validateNewMailItem, which throws if any required field is unusable. Backend allow and exclude
 * lists are kept as one comma-joined, lowercased string.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailNetworkTargetType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Persistent item metadata shared by all mail types.
 */
public final class MailMetadataManager {

    /**
     * Local key names that the constructor joins with the plugin namespace; values already stored
     * on items are found only under the same name, so renaming one makes old items read as if the
     * key were absent.
     */
    public static final String KEY_MAIL_ID = "mail_id";
    public static final String KEY_MAIL_TYPE = "mail_type";
    public static final String KEY_MAIL_ORIGIN = "mail_origin";
    public static final String KEY_MAIL_SENT_AT_MILLIS = "mail_sent_at_millis";
    public static final String KEY_MAIL_EXPIRES_AT_MILLIS = "mail_expires_at_millis";
    public static final String KEY_COD_RETURN_DESTINATION = "cod_return_destination";
    public static final String KEY_COD_PAYMENT_RETURN_ADMIN_INBOX = "cod_payment_return_admin_inbox";
    public static final String KEY_COD_DECLINED_EXPIRED_RETURN_ADMIN_INBOX = "cod_declined_expired_return_admin_inbox";
    /** ID of the COD mail this item came from. */
    public static final String KEY_SOURCE_COD_MAIL_ID = "source_cod_mail_id";
    /** Transaction ID linking the records of one COD transaction. */
    public static final String KEY_COD_TRANSACTION_ID = "cod_transaction_id";
    /** Marks the payment component of a COD transaction. */
    public static final String KEY_COD_PAYMENT_COMPONENT = "cod_payment_component";
    /** Reason for returned COD mail. */
    public static final String KEY_COD_RETURN_REASON = "cod_return_reason";
    /** Network origin and routing metadata. */
    public static final String KEY_ORIGIN_BACKEND_ID = "origin_backend_id";
    public static final String KEY_ORIGIN_BACKEND_DISPLAY_NAME = "origin_backend_display_name";
    public static final String KEY_NETWORK_TARGET_TYPE = "network_target_type";
    /**
     * Both backend lists are stored as a single comma-separated STRING, not as a list type; see
     * encodeBackendList and decodeBackendList.
     */
    public static final String KEY_NETWORK_ALLOWED_BACKENDS = "network_allowed_backends";
    public static final String KEY_NETWORK_EXCLUDED_BACKENDS = "network_excluded_backends";
    public static final String KEY_NETWORK_BACKEND_GROUP = "network_backend_group";

    /** Per-mail preference for whether delivery notifications are sent after this mail arrives. */
    public static final String KEY_DELIVERY_NOTIFICATIONS_ENABLED = "delivery_notifications_enabled";

    /**
     * Used as the key namespace and to reach the other managers and the network bridge for legacy
     * fallbacks and origin stamping.
     */
    private final MailboxGUIPlugin plugin;
    private final NamespacedKey mailIdKey;
    private final NamespacedKey mailTypeKey;
    private final NamespacedKey mailOriginKey;
    private final NamespacedKey sentAtMillisKey;
    private final NamespacedKey expiresAtMillisKey;

    private final NamespacedKey codReturnDestinationKey;
    private final NamespacedKey codPaymentReturnAdminInboxKey;
    private final NamespacedKey codDeclinedExpiredReturnAdminInboxKey;
    private final NamespacedKey sourceCodMailIdKey;
    private final NamespacedKey codTransactionIdKey;
    private final NamespacedKey codPaymentComponentKey;
    private final NamespacedKey codReturnReasonKey;
    private final NamespacedKey originBackendIdKey;
    private final NamespacedKey originBackendDisplayNameKey;
    private final NamespacedKey networkTargetTypeKey;
    private final NamespacedKey networkAllowedBackendsKey;
    private final NamespacedKey networkExcludedBackendsKey;
    private final NamespacedKey networkBackendGroupKey;
    private final NamespacedKey deliveryNotificationsEnabledKey;

    /**
     * Builds every NamespacedKey once, so each accessor reuses the same key instance instead of
     * allocating one per call.
     */
    public MailMetadataManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.mailIdKey = new NamespacedKey(plugin, KEY_MAIL_ID);
        this.mailTypeKey = new NamespacedKey(plugin, KEY_MAIL_TYPE);
        this.mailOriginKey = new NamespacedKey(plugin, KEY_MAIL_ORIGIN);
        this.sentAtMillisKey = new NamespacedKey(plugin, KEY_MAIL_SENT_AT_MILLIS);
        this.expiresAtMillisKey = new NamespacedKey(plugin, KEY_MAIL_EXPIRES_AT_MILLIS);
        this.codReturnDestinationKey = new NamespacedKey(plugin, KEY_COD_RETURN_DESTINATION);
        this.codPaymentReturnAdminInboxKey = new NamespacedKey(plugin, KEY_COD_PAYMENT_RETURN_ADMIN_INBOX);
        this.codDeclinedExpiredReturnAdminInboxKey = new NamespacedKey(plugin, KEY_COD_DECLINED_EXPIRED_RETURN_ADMIN_INBOX);
        this.sourceCodMailIdKey = new NamespacedKey(plugin, KEY_SOURCE_COD_MAIL_ID);
        this.codTransactionIdKey = new NamespacedKey(plugin, KEY_COD_TRANSACTION_ID);
        this.codPaymentComponentKey = new NamespacedKey(plugin, KEY_COD_PAYMENT_COMPONENT);
        this.codReturnReasonKey = new NamespacedKey(plugin, KEY_COD_RETURN_REASON);
        this.originBackendIdKey = new NamespacedKey(plugin, KEY_ORIGIN_BACKEND_ID);
        this.originBackendDisplayNameKey = new NamespacedKey(plugin, KEY_ORIGIN_BACKEND_DISPLAY_NAME);
        this.networkTargetTypeKey = new NamespacedKey(plugin, KEY_NETWORK_TARGET_TYPE);
        this.networkAllowedBackendsKey = new NamespacedKey(plugin, KEY_NETWORK_ALLOWED_BACKENDS);
        this.networkExcludedBackendsKey = new NamespacedKey(plugin, KEY_NETWORK_EXCLUDED_BACKENDS);
        this.networkBackendGroupKey = new NamespacedKey(plugin, KEY_NETWORK_BACKEND_GROUP);
        this.deliveryNotificationsEnabledKey = new NamespacedKey(plugin, KEY_DELIVERY_NOTIFICATIONS_ENABLED);
    }

    /**
     * Returns null for a null or air item, an item without meta, a missing key, or a stored value
     * that does not parse as a UUID, so a malformed ID counts as absent.
     */
    public String getMailId(ItemStack item) {
        ItemMeta meta = getMeta(item);
        if (meta == null) return null;
        String value = meta.getPersistentDataContainer().get(mailIdKey, PersistentDataType.STRING);
        return isValidUuid(value) ? value : null;
    }

    /**
     * A stored but invalid ID is treated as missing and gets replaced. The generated ID is
     * returned even if setMailId could not write it, for example when the item is air.
     */
    public String getOrCreateMailIdForNewMail(ItemStack item) {
        String existing = getMailId(item);
        if (existing != null) return existing;

        String generated = UUID.randomUUID().toString();
        setMailId(item, generated);
        return generated;
    }

    /**
     * Null or non-UUID input is dropped silently, and any ID already on the item stays.
     */
    public void setMailId(ItemStack item, String mailId) {
        if (!isValidUuid(mailId)) return;
        mutateMeta(item, meta -> meta.getPersistentDataContainer().set(mailIdKey, PersistentDataType.STRING, mailId));
    }

    public boolean hasValidMailId(ItemStack item) {
        return getMailId(item) != null;
    }

    /**
     * Enables or disables delivery notifications for this specific mail item.
     *
     * <p>The value is stored as an integer marker (1 or 0). Items without this key are
     * treated as enabled.</p>
     */
    public void setDeliveryNotificationsEnabled(ItemStack item, boolean enabled) {
        // Stored as an integer marker; the reader treats any value other than 0 as enabled.
        mutateMeta(item, meta -> meta.getPersistentDataContainer()
                .set(deliveryNotificationsEnabledKey, PersistentDataType.INTEGER, enabled ? 1 : 0));
    }

    /** Returns whether this mail item should produce a delivery notification. */
    public boolean isDeliveryNotificationsEnabled(ItemStack item) {
        // Missing meta or a missing key reads as enabled, the opposite default from getBoolean,
        // which reads absence as false.
        if (item == null || !item.hasItemMeta()) return true;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return true;
        Integer enabled = meta.getPersistentDataContainer()
                .get(deliveryNotificationsEnabledKey, PersistentDataType.INTEGER);
        return enabled == null || enabled != 0;
    }

    /**
     * A stored, parseable type wins; otherwise the type is worked out from the other managers on
     * each call.
     */
    public InternalMailType getMailType(ItemStack item) {
        InternalMailType stored = getEnum(item, mailTypeKey, InternalMailType.class);
        return stored != null ? stored : detectLegacyMailType(item);
    }

    public void setMailType(ItemStack item, InternalMailType mailType) {
        // A null type is stored as LEGACY_UNKNOWN, which validateNewMailItem rejects for new mail.
        setEnum(item, mailTypeKey, mailType == null ? InternalMailType.LEGACY_UNKNOWN : mailType);
    }

    public InternalMailType detectLegacyMailType(ItemStack item) {
        if (item == null || item.getType().isAir()) return InternalMailType.LEGACY_UNKNOWN;

        // Each manager is checked for null, and a missing manager's checks are skipped. A book
        // letter is tested before a plain letter, so an item that passes both checks is
        // BOOK_LETTER.
        if (plugin.getLetterManager() != null) {
            if (plugin.getLetterManager().isBookLetterItem(item)) return InternalMailType.BOOK_LETTER;
            if (plugin.getLetterManager().isLetterItem(item)) return InternalMailType.PAPER_LETTER;
        }
        if (plugin.getPackageManager() != null && plugin.getPackageManager().isPackageItem(item)) {
            // A returned COD package is recognized before any other package kind, so it never
            // falls through to COD_PACKAGE or PACKAGE.
            if (plugin.getPackageManager().isReturnedCodPackage(item)) return InternalMailType.RETURNED_COD_PACKAGE;
            // The more specific COD kinds are checked before the generic COD package.
            if (plugin.getPackageManager().isCodItemCurrencyPaymentPackage(item)) return InternalMailType.COD_ITEM_CURRENCY_PAYMENT;
            if (plugin.getPackageManager().isCodPackage(item)) return InternalMailType.COD_PACKAGE;
            return InternalMailType.PACKAGE;
        }
        if (plugin.getMoneyMailManager() != null && plugin.getMoneyMailManager().isMoneyItem(item)) {
            return InternalMailType.MONEY_MAIL;
        }
        return InternalMailType.LEGACY_UNKNOWN;
    }

    public InternalMailOrigin getMailOrigin(ItemStack item) {
        InternalMailOrigin stored = getEnum(item, mailOriginKey, InternalMailOrigin.class);
        return stored != null ? stored : detectLegacyMailOrigin(item);
    }

    public void setMailOrigin(ItemStack item, InternalMailOrigin origin) {
        setEnum(item, mailOriginKey, origin == null ? InternalMailOrigin.LEGACY_UNKNOWN : origin);
    }

    /**
     * Only an admin-origin package can be detected here; every other item yields LEGACY_UNKNOWN.
     */
    public InternalMailOrigin detectLegacyMailOrigin(ItemStack item) {
        if (plugin.getPackageManager() != null && plugin.getPackageManager().isPackageItem(item)) {
            if (plugin.getPackageManager().isAdminOriginPackage(item)) return InternalMailOrigin.ADMIN;
        }
        return InternalMailOrigin.LEGACY_UNKNOWN;
    }

    /**
     * Uses the stored time only when it is positive; otherwise it asks the lore manager and clamps
     * negatives to 0, so 0 means the sent time is unknown.
     */
    public long getSentAtMillis(ItemStack item) {
        Long stored = getLong(item, sentAtMillisKey);
        if (stored != null && stored > 0L) return stored;

        Long legacy = plugin.getMailLoreManager() == null ? null : plugin.getMailLoreManager().getSentAt(item);
        return legacy == null ? 0L : Math.max(0L, legacy);
    }

    public void setSentAtMillis(ItemStack item, long sentAtMillis) {
        // Non-positive times are ignored and leave any earlier value in place.
        if (sentAtMillis <= 0L) return;
        mutateMeta(item, meta -> meta.getPersistentDataContainer().set(sentAtMillisKey, PersistentDataType.LONG, sentAtMillis));
    }

    public long getExpirationTimestampMillis(ItemStack item) {
        Long stored = getLong(item, expiresAtMillisKey);
        // A stored negative value reads as 0, which every caller here treats as having no
        // expiration.
        return stored == null ? 0L : Math.max(0L, stored);
    }

    public void setExpirationTimestampMillis(ItemStack item, long expiresAtMillis) {
        // Zero or negative means no expiration, so the key is removed rather than written as 0.
        if (expiresAtMillis <= 0L) {
            clearExpiration(item);
            return;
        }
        mutateMeta(item, meta -> meta.getPersistentDataContainer().set(expiresAtMillisKey, PersistentDataType.LONG, expiresAtMillis));
    }

    public boolean hasExpiration(ItemStack item) {
        return getExpirationTimestampMillis(item) > 0L;
    }

    public boolean isExpired(ItemStack item) {
        long expiresAt = getExpirationTimestampMillis(item);
        // The boundary counts as expired: with expiresAt 1000, a clock reading 1000 returns true.
        // Items with no expiration never expire.
        return expiresAt > 0L && System.currentTimeMillis() >= expiresAt;
    }

    public void clearExpiration(ItemStack item) {
        mutateMeta(item, meta -> meta.getPersistentDataContainer().remove(expiresAtMillisKey));
    }

    /**
     * Without a stored value, an item whose sender UUID the package manager knows reads as PLAYER,
     * and anything else as NONE.
     */
    public CodReturnDestination getCodReturnDestination(ItemStack item) {
        CodReturnDestination stored = getEnum(item, codReturnDestinationKey, CodReturnDestination.class);
        if (stored != null) return stored;
        if (plugin.getPackageManager() != null && plugin.getPackageManager().getSenderUuid(item) != null) {
            return CodReturnDestination.PLAYER;
        }
        return CodReturnDestination.NONE;
    }

    public void setCodReturnDestination(ItemStack item, CodReturnDestination destination) {
        setEnum(item, codReturnDestinationKey, destination == null ? CodReturnDestination.NONE : destination);
    }

    /**
     * True only when the stored integer is exactly 1.
     */
    public boolean isCodPaymentReturnToAdminInbox(ItemStack item) {
        return getBoolean(item, codPaymentReturnAdminInboxKey);
    }

    public void setCodPaymentReturnToAdminInbox(ItemStack item, boolean value) {
        // Writing false removes the key, so false and absent cannot be told apart.
        setBoolean(item, codPaymentReturnAdminInboxKey, value);
    }

    public boolean isCodDeclinedExpiredReturnToAdminInbox(ItemStack item) {
        return getBoolean(item, codDeclinedExpiredReturnAdminInboxKey);
    }

    public void setCodDeclinedExpiredReturnToAdminInbox(ItemStack item, boolean value) {
        setBoolean(item, codDeclinedExpiredReturnAdminInboxKey, value);
    }

    /** ID of the COD mail this item came from. */
    public String getSourceCodMailId(ItemStack item) {
        // Blank stored strings read as null, the same as a missing key.
        return getString(item, sourceCodMailIdKey);
    }

    public void setSourceCodMailId(ItemStack item, String sourceCodMailId) {
        setString(item, sourceCodMailIdKey, sourceCodMailId);
    }

    /** Transaction ID shared by the records of one COD transaction. */
    public String getCodTransactionId(ItemStack item) {
        return getString(item, codTransactionIdKey);
    }

    public void setCodTransactionId(ItemStack item, String transactionId) {
        setString(item, codTransactionIdKey, transactionId);
    }

    /** Component label for COD payment mail. */
    public String getCodPaymentComponent(ItemStack item) {
        return getString(item, codPaymentComponentKey);
    }

    public void setCodPaymentComponent(ItemStack item, String component) {
        setString(item, codPaymentComponentKey, component);
    }

    /** Reason code for returned COD mail. */
    public String getCodReturnReason(ItemStack item) {
        return getString(item, codReturnReasonKey);
    }

    public void setCodReturnReason(ItemStack item, String reason) {
        setString(item, codReturnReasonKey, reason);
    }

    /** Backend/server ID that created this mail, when a network bridge ID is known. */
    public String getOriginBackendId(ItemStack item) {
        return getString(item, originBackendIdKey);
    }

    /** Friendly backend/server name that created this mail. */
    public String getOriginBackendDisplayName(ItemStack item) {
        return getString(item, originBackendDisplayNameKey);
    }

    /**
     * The ID is trimmed and lowercased; the display name is stored as given. A null or blank value
     * removes the matching key.
     */
    public void setOriginBackend(ItemStack item, String backendId, String backendDisplayName) {
        setString(item, originBackendIdKey, normalizeBackendToken(backendId));
        setString(item, originBackendDisplayNameKey, backendDisplayName);
    }

    /** Current routing target. Missing/old items default to the whole network. */
    public MailNetworkTargetType getNetworkTargetType(ItemStack item) {
        // A missing or unrecognized value reads as WHOLE_NETWORK.
        MailNetworkTargetType stored = getEnum(item, networkTargetTypeKey, MailNetworkTargetType.class);
        return stored == null ? MailNetworkTargetType.WHOLE_NETWORK : stored;
    }

    public void setNetworkTargetType(ItemStack item, MailNetworkTargetType targetType) {
        setEnum(item, networkTargetTypeKey, targetType == null ? MailNetworkTargetType.WHOLE_NETWORK : targetType);
    }

    public List<String> getNetworkAllowedBackends(ItemStack item) {
        // Returns an unmodifiable list of normalized, de-duplicated IDs, and an empty list when
        // nothing is stored.
        return decodeBackendList(getString(item, networkAllowedBackendsKey));
    }

    public void setNetworkAllowedBackends(ItemStack item, List<String> backendIds) {
        setString(item, networkAllowedBackendsKey, encodeBackendList(backendIds));
    }

    public List<String> getNetworkExcludedBackends(ItemStack item) {
        return decodeBackendList(getString(item, networkExcludedBackendsKey));
    }

    public void setNetworkExcludedBackends(ItemStack item, List<String> backendIds) {
        setString(item, networkExcludedBackendsKey, encodeBackendList(backendIds));
    }

    /** Backend group this mail is routed to, if any. */
    public String getNetworkBackendGroup(ItemStack item) {
        return getString(item, networkBackendGroupKey);
    }

    public void setNetworkBackendGroup(ItemStack item, String backendGroup) {
        // The group is trimmed and lowercased before storing, and blank clears it.
        setString(item, networkBackendGroupKey, normalizeBackendToken(backendGroup));
    }

    /** Copies the network origin and routing metadata from one item to another. */
    public void copyNetworkRoutingMetadata(ItemStack source, ItemStack target) {
        // Nothing is copied if either item is null or air.
        if (source == null || target == null || source.getType().isAir() || target.getType().isAir()) return;
        // The setters remove a key when given null or an empty list, so fields the source lacks
        // are cleared on the target; the target type is always written, as WHOLE_NETWORK if the
        // source has none.
        setOriginBackend(target, getOriginBackendId(source), getOriginBackendDisplayName(source));
        setNetworkTargetType(target, getNetworkTargetType(source));
        setNetworkAllowedBackends(target, getNetworkAllowedBackends(source));
        setNetworkExcludedBackends(target, getNetworkExcludedBackends(source));
        setNetworkBackendGroup(target, getNetworkBackendGroup(source));
    }

    /**
     * Clones the source into a normalized new mail item with a mail ID (an existing valid ID
     * is kept), type, origin, and the current time as sent timestamp.
     */
    public ItemStack prepareNewMailItem(ItemStack source, InternalMailType type, InternalMailOrigin origin) {
        // Uses the current time, COD destination NONE and both admin-inbox flags false.
        return prepareNewMailItem(source, type, origin, System.currentTimeMillis(), CodReturnDestination.NONE, false, false);
    }

    /**
     * Creates a normalized mail item with the given sent timestamp and COD return settings.
     */
    public ItemStack prepareNewMailItem(ItemStack source, InternalMailType type, InternalMailOrigin origin,
                                        long sentAtMillis, CodReturnDestination codReturnDestination,
                                        boolean codPaymentReturnToAdminInbox,
                                        boolean codDeclinedExpiredReturnToAdminInbox) {
        // Null or air comes back unchanged and is not validated.
        if (source == null || source.getType().isAir()) return source;

        // Works on a clone, so the caller's source item is never modified.
        ItemStack item = source.clone();
        // A valid ID already on the source is kept, so the clone carries the same ID as the
        // source.
        getOrCreateMailIdForNewMail(item);
        setMailType(item, type);
        setMailOrigin(item, origin);
        // A non-positive sent time is replaced by the current time, so the sent-time check in
        // validateNewMailItem passes.
        setSentAtMillis(item, sentAtMillis <= 0L ? System.currentTimeMillis() : sentAtMillis);
        // Drops any expiration copied from the source; a caller that wants one must set it after
        // this method returns.
        clearExpiration(item);
        setCodReturnDestination(item, codReturnDestination);
        // False flags remove their keys through setBoolean.
        setCodPaymentReturnToAdminInbox(item, codPaymentReturnToAdminInbox);
        setCodDeclinedExpiredReturnToAdminInbox(item, codDeclinedExpiredReturnToAdminInbox);
        // An origin backend ID copied from the source is kept; stamping fills it only when absent.
        stampLocalOriginBackendIfAvailable(item);
        // Throws when a required field cannot be read back. Example: a null type is stored as
        // LEGACY_UNKNOWN, getMailType reads that stored value without falling back to detection,
        // and the check throws IllegalStateException.
        validateNewMailItem(item);
        return item;
    }

    /**
     * Checks that newly created mail has all shared metadata.
     * COD-specific fields are allowed to remain NONE/false and are not checked here.
     */
    public void validateNewMailItem(ItemStack item) {
        // Checks run in order and stop at the first failure. Null or air gives
        // IllegalArgumentException; each later failure gives IllegalStateException.
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("New mail item cannot be null or air.");
        if (!hasValidMailId(item)) throw new IllegalStateException("New mail item is missing a valid mail ID.");
        if (getMailType(item) == InternalMailType.LEGACY_UNKNOWN) throw new IllegalStateException("New mail item is missing a recognized mail type.");
        if (getMailOrigin(item) == InternalMailOrigin.LEGACY_UNKNOWN) throw new IllegalStateException("New mail item is missing a recognized mail origin.");
        if (getSentAtMillis(item) <= 0L) throw new IllegalStateException("New mail item is missing a sent timestamp.");
        long expiresAt = getExpirationTimestampMillis(item);
        // Expiration must come strictly after sending: sent 5000 with expiry 5000 is rejected,
        // while expiry 5001 passes.
        if (expiresAt > 0L && expiresAt <= getSentAtMillis(item)) throw new IllegalStateException("New mail item expiration must be after the sent timestamp.");
    }

    /**
     * Trims and upper-cases the stored text before matching a constant name. Blank or unknown text
     * returns null, which lets each caller apply its own default or fallback.
     */
    private <T extends Enum<T>> T getEnum(ItemStack item, NamespacedKey key, Class<T> enumType) {
        ItemMeta meta = getMeta(item);
        if (meta == null) return null;
        String raw = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) return null;
        try {
            return Enum.valueOf(enumType, raw.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void setEnum(ItemStack item, NamespacedKey key, Enum<?> value) {
        // Calls value.name() without a null check; every caller shown replaces null with a default
        // first.
        mutateMeta(item, meta -> meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value.name()));
    }

    /**
     * Returns null rather than 0 when the key or meta is missing, so callers can tell absent from
     * a stored value.
     */
    private Long getLong(ItemStack item, NamespacedKey key) {
        ItemMeta meta = getMeta(item);
        return meta == null ? null : meta.getPersistentDataContainer().get(key, PersistentDataType.LONG);
    }

    private String getString(ItemStack item, NamespacedKey key) {
        ItemMeta meta = getMeta(item);
        if (meta == null) return null;
        String value = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Null or blank removes the key, so an empty string is never stored.
     */
    private void setString(ItemStack item, NamespacedKey key, String value) {
        mutateMeta(item, meta -> {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (value == null || value.isBlank()) pdc.remove(key);
            else pdc.set(key, PersistentDataType.STRING, value);
        });
    }

    /**
     * Normalizes each entry, drops blanks and keeps the first occurrence in order. Example: [" A
     * ", "a", "b", ""] becomes "a,b". An empty result returns null, so setString removes the key.
     */
    private String encodeBackendList(List<String> values) {
        if (values == null || values.isEmpty()) return null;
        List<String> normalized = new ArrayList<>();
        for (String value : values) {
            String token = normalizeBackendToken(value);
            if (token != null && !normalized.contains(token)) normalized.add(token);
        }
        return normalized.isEmpty() ? null : String.join(",", normalized);
    }

    /**
     * Normalizes and de-duplicates again while reading, so stored text like "a,,B, a" reads as [a,
     * b]. The result is made unmodifiable with List.copyOf.
     */
    private List<String> decodeBackendList(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        List<String> values = new ArrayList<>();
        for (String part : raw.split(",")) {
            String token = normalizeBackendToken(part);
            if (token != null && !values.contains(token)) values.add(token);
        }
        return List.copyOf(values);
    }

    private String normalizeBackendToken(String value) {
        if (value == null || value.isBlank()) return null;
        // Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? null : normalized;
    }

    /** Stamps new mail with this backend identity when a server bridge identity is available. */
    public void stampLocalOriginBackendIfAvailable(ItemStack item) {
        // Needs a bridge that exists and is enabled, and never overwrites an origin backend ID
        // already on the item.
        if (plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled()) return;
        if (getOriginBackendId(item) != null) return;
        setOriginBackend(item, plugin.getNetworkBridge().getServerId(), plugin.getNetworkBridge().getServerDisplayName());
    }

    /**
     * Reads flags written by setBoolean, which stores only 1 and removes the key for false.
     */
    private boolean getBoolean(ItemStack item, NamespacedKey key) {
        ItemMeta meta = getMeta(item);
        if (meta == null) return false;
        Integer value = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private void setBoolean(ItemStack item, NamespacedKey key, boolean value) {
        mutateMeta(item, meta -> {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (value) pdc.set(key, PersistentDataType.INTEGER, 1);
            else pdc.remove(key);
        });
    }

    private ItemMeta getMeta(ItemStack item) {
        // Checks hasItemMeta first, so reads never create meta on an item that had none.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return null;
        return item.getItemMeta();
    }

    /**
     * Bukkit's getItemMeta returns a copy, so setItemMeta is what makes the change stick. Air or a
     * null meta makes the write a silent no-op.
     */
    private void mutateMeta(ItemStack item, MetaMutation mutation) {
        if (item == null || item.getType() == Material.AIR) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        mutation.apply(meta);
        item.setItemMeta(meta);
    }

    /**
     * Any string that UUID.fromString accepts counts as valid; null, blank or unparsable text does
     * not.
     */
    private boolean isValidUuid(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Single-method callback so each setter can pass its change to mutateMeta as a lambda.
     */
    private interface MetaMutation {
        void apply(ItemMeta meta);
    }
}

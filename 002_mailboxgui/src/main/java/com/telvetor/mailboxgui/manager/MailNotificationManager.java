package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.api.spi.MailNotificationProvider;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.NotificationOfflineMode;
import com.telvetor.mailboxgui.util.LetterSendSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class MailNotificationManager {
    private static final long ONLINE_ALERT_SOUND_DEBOUNCE_TICKS = 10L;

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final NamespacedKey uncheckedMailKey;
    private final Map<UUID, BukkitTask> pendingOnlineAlertSounds = new HashMap<>();

    public MailNotificationManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.uncheckedMailKey = new NamespacedKey(plugin, "unchecked_mail");
    }

    public void notifyLetterDelivered(UUID targetUuid) {
        notifyDelivered(targetUuid, MailAlertType.LETTER);
    }

    public void notifyPackageDelivered(UUID targetUuid) {
        notifyDelivered(targetUuid, MailAlertType.PACKAGE);
    }

    public void notifyMoneyDelivered(UUID targetUuid) {
        notifyDelivered(targetUuid, MailAlertType.MONEY);
    }

    public void notifyAdminLetterDelivered(UUID targetUuid) {
        notifyDelivered(targetUuid, MailAlertType.ADMIN_LETTER);
    }

    public void notifyAdminPackageDelivered(UUID targetUuid) {
        notifyDelivered(targetUuid, MailAlertType.ADMIN_PACKAGE);
    }

    public void notifyAdminMoneyDelivered(UUID targetUuid) {
        notifyDelivered(targetUuid, MailAlertType.ADMIN_MONEY);
    }

    private void notifyDelivered(UUID targetUuid, MailAlertType type) {
        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        if (data == null) {
            return;
        }

        ItemStack newestMailItem = markNewestInboxItemUnchecked(data);

        Player player = Bukkit.getPlayer(targetUuid);
        data.setVisualNotificationPending(true);

        boolean suppressDefault = notifyExternalProviders(targetUuid, data.getLastKnownName(), type, newestMailItem);

        if (player != null && player.isOnline()) {
            if (!suppressDefault && data.isOnlineNotificationsEnabled()) {
                sendOnlineDeliveryMessage(player, type, newestMailItem);
            }
            if (!suppressDefault && data.isOnlineNotificationSoundEnabled()) {
                scheduleOnlineAlertSound(player);
            }
        } else {
            if (!suppressDefault) {
                incrementPending(data, type);
            }
        }

        plugin.getMailDataManager().saveMailboxData(data);

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshOwner(targetUuid);
        }
    }

    public void notifyRemoteOnlineDelivery(UUID targetUuid, MailDeliveryType deliveryType, MailDeliveryOrigin origin) {
        notifyRemoteOnlineDelivery(targetUuid, deliveryType, origin, null);
    }

    public void notifyRemoteOnlineDelivery(UUID targetUuid, MailDeliveryType deliveryType, MailDeliveryOrigin origin, String mailId) {
        Player player = Bukkit.getPlayer(targetUuid);
        if (player == null || !player.isOnline()) {
            return;
        }

        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        if (data == null) {
            return;
        }

        ItemStack newestMailItem = findDeliveredItem(data, mailId);
        if (newestMailItem == null) {
            return;
        }

        MailAlertType alertType = resolveAlertType(deliveryType, origin);
        boolean suppressDefault = notifyExternalProviders(targetUuid, data.getLastKnownName(), alertType, newestMailItem);

        if (!suppressDefault && data.isOnlineNotificationsEnabled()) {
            sendOnlineDeliveryMessage(player, alertType, newestMailItem);
        }
        if (!suppressDefault && data.isOnlineNotificationSoundEnabled()) {
            scheduleOnlineAlertSound(player);
        }

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshOwner(targetUuid);
        }
    }

    private ItemStack findDeliveredItem(MailboxData data, String mailId) {
        List<ItemStack> items = new ArrayList<>();
        if (data.getInboxContents() != null) {
            Collections.addAll(items, data.getInboxContents());
        }
        items.addAll(data.getQueuedInboxItems());

        ItemStack newest = null;
        long newestTime = Long.MIN_VALUE;
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            if (mailId != null && !mailId.isBlank()) {
                if (mailId.equals(plugin.getMailMetadataManager().getMailId(item))) {
                    return item.clone();
                }
                continue;
            }

            long sentAt = plugin.getMailMetadataManager().getSentAtMillis(item);
            if (newest == null || sentAt >= newestTime) {
                newest = item;
                newestTime = sentAt;
            }
        }
        return newest == null ? null : newest.clone();
    }

    private void scheduleOnlineAlertSound(Player player) {
        if (player == null || plugin.getSoundManager() == null) {
            return;
        }

        UUID playerUuid = player.getUniqueId();
        if (pendingOnlineAlertSounds.containsKey(playerUuid)) {
            return;
        }

        plugin.getSoundManager().play(player, "online-mail-alert");

        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            pendingOnlineAlertSounds.remove(playerUuid);
        }, ONLINE_ALERT_SOUND_DEBOUNCE_TICKS);
        pendingOnlineAlertSounds.put(playerUuid, task);
    }

    private boolean notifyExternalProviders(UUID recipientUuid, String recipientName, MailAlertType alertType, ItemStack item) {
        if (!(plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api)) {
            return false;
        }

        MailDeliveryType deliveryType;
        switch (alertType) {
            case LETTER, ADMIN_LETTER -> deliveryType = plugin.getLetterManager().isBookLetterItem(item)
                    ? MailDeliveryType.BOOK_LETTER
                    : MailDeliveryType.LETTER;
            case PACKAGE, ADMIN_PACKAGE -> deliveryType = plugin.getPackageManager().isCodPackage(item)
                    ? MailDeliveryType.COD_PACKAGE
                    : MailDeliveryType.PACKAGE;
            case MONEY, ADMIN_MONEY -> deliveryType = MailDeliveryType.MONEY_MAIL;
            default -> throw new IncompatibleClassChangeError();
        }

        MailDeliveryOrigin origin = alertType.isAdminOrigin() ? MailDeliveryOrigin.ADMIN : MailDeliveryOrigin.PLAYER;
        String senderName = "";
        if (deliveryType == MailDeliveryType.LETTER || deliveryType == MailDeliveryType.BOOK_LETTER) {
            senderName = plugin.getLetterManager().getLetterSenderName(item);
        } else if (deliveryType == MailDeliveryType.MONEY_MAIL) {
            senderName = plugin.getMoneyMailManager().getMoneySenderName(item);
        } else {
            senderName = plugin.getPackageManager().getSenderName(item);
        }

        return api.shouldSuppressDefaultNotification(new MailNotificationProvider.NotificationContext(
            recipientUuid,
            recipientName,
            plugin.getMailMetadataManager().getMailId(item),
            deliveryType,
            origin,
            senderName,
            plugin.getMailMetadataManager().getExpirationTimestampMillis(item)
        ));
    }

    public boolean isUncheckedMailItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        Integer value = meta.getPersistentDataContainer().get(uncheckedMailKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    public void clearUncheckedMailMarkers(MailboxData data) {
        if (data == null || data.getInboxContents() == null) {
            return;
        }

        ItemStack[] contents = data.getInboxContents().clone();
        boolean changed = false;

        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (!isUncheckedMailItem(item)) {
                continue;
            }

            ItemStack cleared = item.clone();
            ItemMeta meta = cleared.getItemMeta();
            if (meta == null) {
                continue;
            }

            meta.getPersistentDataContainer().remove(uncheckedMailKey);
            cleared.setItemMeta(meta);
            contents[i] = cleared;
            changed = true;
        }

        if (changed) {
            data.setInboxContents(contents);
        }
    }

    private void clearUncheckedQueuedMailMarkers(MailboxData data) {
        if (data == null) {
            return;
        }

        List<ItemStack> queued = new ArrayList<>(data.getQueuedInboxItems());
        boolean changed = false;
        for (int i = 0; i < queued.size(); i++) {
            ItemStack item = queued.get(i);
            if (!isUncheckedMailItem(item)) {
                continue;
            }
            ItemStack cleared = item.clone();
            ItemMeta meta = cleared.getItemMeta();
            if (meta == null) {
                continue;
            }
            meta.getPersistentDataContainer().remove(uncheckedMailKey);
            cleared.setItemMeta(meta);
            queued.set(i, cleared);
            changed = true;
        }
        if (changed) {
            data.setQueuedInboxItems(queued);
        }
    }

    public Set<String> getUncheckedMailIds(MailboxData data) {
        Set<String> mailIds = new HashSet<>();
        if (data == null || data.getInboxContents() == null) {
            return mailIds;
        }

        for (ItemStack item : data.getInboxContents()) {
            if (!isUncheckedMailItem(item)) {
                continue;
            }
            if (plugin.getMailMetadataManager().isExpired(item)) {
                continue;
            }
            String mailId = plugin.getMailMetadataManager().getMailId(item);
            if (mailId != null) {
                mailIds.add(mailId);
            }
        }
        return mailIds;
    }

    public void clearUncheckedMailMarkersByIds(UUID ownerUuid, Set<String> mailIds) {
        if (ownerUuid == null || mailIds == null || mailIds.isEmpty()) {
            return;
        }

        MailboxLoadResult loadResult = plugin.getMailDataManager().loadMailboxData(ownerUuid);
        MailboxData data = loadResult.getMailboxData();
        if (data == null || data.getInboxContents() == null) {
            return;
        }

        ItemStack[] contents = data.getInboxContents().clone();
        boolean changed = false;

        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (!isUncheckedMailItem(item)) {
                continue;
            }

            String mailId = plugin.getMailMetadataManager().getMailId(item);
            if (mailId == null || !mailIds.contains(mailId)) {
                continue;
            }

            ItemStack cleared = item.clone();
            ItemMeta meta = cleared.getItemMeta();
            if (meta == null) {
                continue;
            }

            meta.getPersistentDataContainer().remove(uncheckedMailKey);
            cleared.setItemMeta(meta);
            contents[i] = cleared;
            changed = true;
        }

        if (!changed) {
            return;
        }

        data.setInboxContents(contents);
        plugin.getMailDataManager().saveMailboxData(data);
        MailboxData cached = mailboxManager.getOrCreateData(ownerUuid, data.getLastKnownName());
        cached.setInboxContents(data.getInboxContents());
        cached.setVisualNotificationPending(data.hasVisualNotificationPending());

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().reconcileMailboxData(data);
        }
    }

    public int getUncheckedMailCount(UUID targetUuid) {
        return countUncheckedMailItems(mailboxManager.getMailboxData(targetUuid));
    }

    public int getPendingLoginNotificationCount(UUID targetUuid) {
        return getPendingLoginNotificationCount(mailboxManager.getMailboxData(targetUuid));
    }

    public boolean hasPendingMailNotification(UUID targetUuid) {
        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        if (data == null) {
            return false;
        }
        return data.hasVisualNotificationPending()
            || countUncheckedMailItems(data) + countUncheckedQueuedMailItems(data) > 0
            || getPendingLoginNotificationCount(data) > 0;
    }

    public boolean refreshMailNotification(UUID targetUuid) {
        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        if (data == null || plugin.getVisualNotificationManager() == null) {
            return false;
        }
        plugin.getVisualNotificationManager().reconcileMailboxData(data);
        return true;
    }

    public boolean clearMailNotification(UUID targetUuid) {
        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        if (data == null) {
            return false;
        }

        boolean changed = false;
        if (data.hasVisualNotificationPending()) {
            data.setVisualNotificationPending(false);
            changed = true;
        }
        if (getPendingLoginNotificationCount(data) > 0) {
            data.clearPendingNotifications();
            changed = true;
        }
        if (countUncheckedMailItems(data) + countUncheckedQueuedMailItems(data) > 0) {
            clearUncheckedMailMarkers(data);
            clearUncheckedQueuedMailMarkers(data);
            changed = true;
        }

        if (changed) {
            plugin.getMailDataManager().saveMailboxData(data);
        }
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().clearUnread(targetUuid);
        }
        return true;
    }

    private int countUncheckedMailItems(MailboxData data) {
        if (data == null || data.getInboxContents() == null) {
            return 0;
        }

        int count = 0;
        for (ItemStack item : data.getInboxContents()) {
            if (isUncheckedMailItem(item) && !plugin.getMailMetadataManager().isExpired(item)) {
                count++;
            }
        }
        return count;
    }

    private int getPendingLoginNotificationCount(MailboxData data) {
        if (data == null) {
            return 0;
        }
        return data.getPendingLetters()
            + data.getPendingPackages()
            + data.getPendingMoney()
            + data.getPendingAdminLetters()
            + data.getPendingAdminPackages()
            + data.getPendingAdminMoney();
    }

    private ItemStack markNewestInboxItemUnchecked(MailboxData data) {
        if (data == null || data.getInboxContents() == null) {
            return null;
        }

        ItemStack[] contents = data.getInboxContents().clone();
        List<ItemStack> queued = new ArrayList<>(data.getQueuedInboxItems());
        NewestMailLocation newest = null;
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            newest = newerLocation(newest, item, false, i);
        }
        for (int i = 0; i < queued.size(); i++) {
            ItemStack item = queued.get(i);
            newest = newerLocation(newest, item, true, i);
        }
        if (newest == null) {
            return null;
        }

        ItemStack marked = markUnchecked(newest.item());
        if (marked == null) {
            return newest.item().clone();
        }
        if (newest.queued()) {
            queued.set(newest.index(), marked);
            data.setQueuedInboxItems(queued);
        } else {
            contents[newest.index()] = marked;
            data.setInboxContents(contents);
        }
        return marked.clone();
    }

    private NewestMailLocation newerLocation(NewestMailLocation current, ItemStack item, boolean queued, int index) {
        if (item == null || item.getType().isAir()) {
            return current;
        }
        if (plugin.getMailMetadataManager().isExpired(item)) {
            return current;
        }
        long sentAt = plugin.getMailMetadataManager().getSentAtMillis(item);
        // On equal timestamps a queued item takes precedence
        if (current == null || sentAt > current.sentAtMillis() || sentAt == current.sentAtMillis() && queued) {
            return new NewestMailLocation(item.clone(), queued, index, sentAt);
        }
        return current;
    }

    private ItemStack markUnchecked(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemStack marked = item.clone();
        ItemMeta meta = marked.getItemMeta();
        if (meta == null) {
            return null;
        }
        meta.getPersistentDataContainer().set(uncheckedMailKey, PersistentDataType.INTEGER, 1);
        marked.setItemMeta(meta);
        return marked;
    }

    private record NewestMailLocation(ItemStack item, boolean queued, int index, long sentAtMillis) {
    }

    private int countUncheckedQueuedMailItems(MailboxData data) {
        if (data == null) {
            return 0;
        }
        int count = 0;
        for (ItemStack item : data.getQueuedInboxItems()) {
            if (isUncheckedMailItem(item) && !plugin.getMailMetadataManager().isExpired(item)) {
                count++;
            }
        }
        return count;
    }

    private void sendOnlineDeliveryMessage(Player player, MailAlertType type, ItemStack newestMailItem) {
        String senderName = resolveSenderDisplayName(type, newestMailItem);
        String mailType = resolveMailTypeLabel(player, type, newestMailItem);
        String expirationSuffix = formatExpirationNotification(player, newestMailItem);
        String messageKey = type.isAdminOrigin() ? "mail-alert-online-admin" : "mail-alert-online-player";
        String message = MailTextFormatting.replaceIsolated(
            plugin.getMessageManager().getRawMessage(player, messageKey),
            "%sender%",
            senderName
        );
        message = MailTextFormatting.replaceIsolated(message, "%type%", mailType).replace("%expiration%", expirationSuffix);
        if (!message.contains("%expiration%") && !expirationSuffix.isBlank() && !message.endsWith(expirationSuffix)) {
            message = message + expirationSuffix;
        }
        player.sendMessage(plugin.getMessageManager().colorize(message));
    }

    private String formatExpirationNotification(Player player, ItemStack item) {
        if (item == null || item.getType().isAir() || plugin.getMailMetadataManager() == null) {
            return "";
        }
        long expiresAt = plugin.getMailMetadataManager().getExpirationTimestampMillis(item);
        long remainingMillis = expiresAt - System.currentTimeMillis();
        if (expiresAt <= 0L || remainingMillis <= 0L) {
            return "";
        }
        return plugin.getMessageManager()
            .getRawMessage(player, "mail-alert-expiration-suffix")
            .replace("%time%", formatRemainingDuration(player, remainingMillis));
    }

    public String formatRemainingDuration(Player player, long remainingMillis) {
        long seconds = Math.max(1L, (remainingMillis + 999L) / 1000L);
        long days = (seconds + 86_399L) / 86_400L;
        if (days > 0L && seconds >= 86_400L) {
            return formatUnit(player, days, "mail-alert-expiration-day-singular", "mail-alert-expiration-day-plural");
        }
        long hours = (seconds + 3_599L) / 3_600L;
        if (hours > 0L && seconds >= 3_600L) {
            return formatUnit(player, hours, "mail-alert-expiration-hour-singular", "mail-alert-expiration-hour-plural");
        }
        long minutes = (seconds + 59L) / 60L;
        if (minutes > 0L && seconds >= 60L) {
            return formatUnit(player, minutes, "mail-alert-expiration-minute-singular", "mail-alert-expiration-minute-plural");
        }
        return formatUnit(player, seconds, "mail-alert-expiration-second-singular", "mail-alert-expiration-second-plural");
    }

    private String formatUnit(Player player, long amount, String singularKey, String pluralKey) {
        String language = plugin.getMessageManager().resolveLocale(player).getCode();
        String category = durationPluralCategory(language, amount);
        String key = switch (category) {
            case "one" -> singularKey;
            case "few", "many" -> pluralKey.replace("-plural", "-" + category);
            default -> pluralKey;
        };
        YamlConfiguration config = plugin.getMessageManager().getLocaleConfig(plugin.getMessageManager().resolveLocale(player));
        if (config == null || !config.contains("messages." + key)) {
            key = category.equals("one") ? singularKey : pluralKey;
        }
        return plugin.getMessageManager().getRawMessage(player, key).replace("%amount%", String.valueOf(amount));
    }

    public static String durationPluralCategory(String language, long amount) {
        long last = amount % 10L;
        long lastTwo = amount % 100L;
        if ("ru".equals(language) || "uk".equals(language)) {
            if (last == 1L && lastTwo != 11L) {
                return "one";
            }
            if (last >= 2L && last <= 4L && (lastTwo < 12L || lastTwo > 14L)) {
                return "few";
            }
            return "many";
        }
        if ("pl".equals(language)) {
            if (amount == 1L) {
                return "one";
            }
            if (last >= 2L && last <= 4L && (lastTwo < 12L || lastTwo > 14L)) {
                return "few";
            }
            return "many";
        }
        return amount == 1L ? "one" : "other";
    }

    private String resolveSenderDisplayName(MailAlertType type, ItemStack item) {
        String senderName = null;
        if (item != null && plugin.getLetterManager().isLetterItem(item)) {
            senderName = plugin.getLetterManager().getLetterSenderName(item);
        }
        if ((senderName == null || senderName.isBlank()) && item != null && plugin.getPackageManager().isPackageItem(item)) {
            senderName = plugin.getPackageManager().getSenderName(item);
        }
        if ((senderName == null || senderName.isBlank()) && item != null && plugin.getMoneyMailManager().isMoneyItem(item)) {
            senderName = plugin.getMoneyMailManager().getMoneySenderName(item);
        }
        if ((senderName == null || senderName.isBlank()) && item != null) {
            senderName = extractSenderNameFromLore(item);
        }

        if (senderName != null && !senderName.isBlank()) {
            return senderName;
        }

        if (type.isAdminOrigin()) {
            return resolveConfiguredAdminSenderName(type, item);
        }

        return plugin.getMessageManager().getRawMessage("gui-common-unknown-player");
    }

    private String resolveConfiguredAdminSenderName(MailAlertType type, ItemStack item) {
        String configPath = switch (type) {
            case ADMIN_LETTER -> LetterSendSettings.path(plugin.getLetterManager().isBookLetterItem(item)) + ".admin-mail.server-name";
            case ADMIN_PACKAGE -> "package.admin-mail.server-name";
            case ADMIN_MONEY -> "money.admin-mail.server-name";
            default -> LetterSendSettings.path(plugin.getLetterManager().isBookLetterItem(item)) + ".admin-mail.server-name";
        };
        return plugin.getMailSendCapabilityResolver().resolveAdminServerName(configPath, "&a&lServer");
    }

    private String extractSenderNameFromLore(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore() || meta.getLore() == null) {
            return null;
        }

        for (String line : meta.getLore()) {
            String stripped = ChatColor.stripColor(plugin.getMessageManager().colorize(line));
            if (stripped == null) {
                continue;
            }

            String trimmed = stripped.trim();
            if (trimmed.toLowerCase().startsWith("from:")) {
                return trimmed.substring("from:".length()).trim();
            }
        }

        return null;
    }

    private String resolveMailTypeLabel(Player player, MailAlertType type, ItemStack item) {
        if (item != null && plugin.getPackageManager().isPackageItem(item)) {
            if (plugin.getPackageManager().isReturnedCodPackage(item)) {
                return plugin.getMessageManager().getRawMessage(player, "mail-type-returned-cod-package");
            }
            if (plugin.getPackageManager().isCodPackage(item) && !plugin.getPackageManager().isAcceptedCodPackage(item)) {
                return plugin.getMessageManager().getRawMessage(player, "mail-type-cod-package");
            }

            return plugin.getMessageManager().getRawMessage(player, "mail-type-package");
        }

        if (item != null && plugin.getMoneyMailManager().isMoneyItem(item)) {
            return plugin.getMessageManager().getRawMessage(player, "mail-type-money-mail");
        }

        String key = switch (type) {
            case LETTER, ADMIN_LETTER -> "mail-type-letter";
            case PACKAGE, ADMIN_PACKAGE -> "mail-type-package";
            case MONEY, ADMIN_MONEY -> "mail-type-money-mail";
            default -> throw new IncompatibleClassChangeError();
        };

        return plugin.getMessageManager().getRawMessage(player, key);
    }

    private MailAlertType resolveAlertType(ItemStack item) {
        InternalMailType mailType = plugin.getMailMetadataManager().getMailType(item);
        InternalMailOrigin origin = plugin.getMailMetadataManager().getMailOrigin(item);
        boolean adminOrigin = origin != InternalMailOrigin.PLAYER;

        return switch (mailType) {
            case MONEY_MAIL -> adminOrigin ? MailAlertType.ADMIN_MONEY : MailAlertType.MONEY;
            case PACKAGE, COD_PACKAGE, RETURNED_COD_PACKAGE, COD_ITEM_CURRENCY_PAYMENT -> adminOrigin
                ? MailAlertType.ADMIN_PACKAGE
                : MailAlertType.PACKAGE;
            case PAPER_LETTER, BOOK_LETTER, LEGACY_UNKNOWN -> adminOrigin
                ? MailAlertType.ADMIN_LETTER
                : MailAlertType.LETTER;
        };
    }

    private MailAlertType resolveAlertType(MailDeliveryType deliveryType, MailDeliveryOrigin origin) {
        boolean adminOrigin = origin == null || origin != MailDeliveryOrigin.PLAYER;
        return switch (deliveryType == null ? MailDeliveryType.LETTER : deliveryType) {
            case MONEY_MAIL -> adminOrigin ? MailAlertType.ADMIN_MONEY : MailAlertType.MONEY;
            case PACKAGE, COD_PACKAGE, RETURNED_COD_PACKAGE, COD_ITEM_CURRENCY_PAYMENT -> adminOrigin
                ? MailAlertType.ADMIN_PACKAGE
                : MailAlertType.PACKAGE;
            case LETTER, BOOK_LETTER -> adminOrigin
                ? MailAlertType.ADMIN_LETTER
                : MailAlertType.LETTER;
        };
    }

    private void incrementPending(MailboxData data, MailAlertType type) {
        switch (type) {
            case LETTER -> data.incrementPendingLetters();
            case PACKAGE -> data.incrementPendingPackages();
            case MONEY -> data.incrementPendingMoney();
            case ADMIN_LETTER -> data.incrementPendingAdminLetters();
            case ADMIN_PACKAGE -> data.incrementPendingAdminPackages();
            case ADMIN_MONEY -> data.incrementPendingAdminMoney();
            default -> {
            }
        }
    }

    public void sendLoginSummary(Player player) {
        MailboxData data = mailboxManager.getMailboxData(player.getUniqueId());
        if (data == null) {
            return;
        }

        int letters = data.getPendingLetters();
        int packages = data.getPendingPackages();
        int money = data.getPendingMoney();
        int adminLetters = data.getPendingAdminLetters();
        int adminPackages = data.getPendingAdminPackages();
        int adminMoney = data.getPendingAdminMoney();

        int total = letters + packages + money + adminLetters + adminPackages + adminMoney;
        if (total <= 0) {
            return;
        }

        NotificationOfflineMode summaryMode = data.getOfflineNotificationMode();
        data.clearPendingNotifications();
        plugin.getMailDataManager().saveMailboxData(data);
        if (summaryMode == NotificationOfflineMode.OFF) {
            return;
        }

        if (summaryMode == NotificationOfflineMode.ADVANCED) {
            sendAdvancedLoginSummary(player, data, letters, packages, money, adminLetters, adminPackages, adminMoney);
            return;
        }

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "mail-alert-login-simple")
            .replace("%total%", String.valueOf(total)));
    }

    private void sendAdvancedLoginSummary(
        Player player,
        MailboxData data,
        int letters,
        int packages,
        int money,
        int adminLetters,
        int adminPackages,
        int adminMoney
    ) {
        MailNotificationCounts uncheckedCounts = countUncheckedMailCategories(data);
        int combinedLetters = Math.max(letters + adminLetters, uncheckedCounts.letters());
        int combinedPackages = Math.max(packages + adminPackages, uncheckedCounts.packages());
        int combinedCodPackages = uncheckedCounts.codPackages();
        int combinedMoney = Math.max(money + adminMoney, uncheckedCounts.money());

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "mail-alert-advanced-line"));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "mail-alert-advanced-title"));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "mail-alert-advanced-line"));
        sendAdvancedLoginLine(player, formatCountLabel(player, combinedLetters, "mail-type-letter", "mail-type-letters"), combinedLetters);
        sendAdvancedLoginLine(player, formatCountLabel(player, combinedPackages, "mail-type-package", "mail-type-packages"), combinedPackages);
        sendAdvancedLoginLine(player, formatCountLabel(player, combinedCodPackages, "mail-type-cod-package", "mail-type-cod-packages"), combinedCodPackages);
        sendAdvancedLoginLine(player, plugin.getMessageManager().getRawMessage(player, "mail-type-money"), combinedMoney);
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "mail-alert-advanced-line"));
    }

    private void sendAdvancedLoginLine(Player player, String label, int count) {
        if (count <= 0) {
            return;
        }
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "mail-alert-advanced-count-line")
            .replace("%label%", label)
            .replace("%count%", String.valueOf(count)));
    }

    private String formatCountLabel(Player player, int count, String singularKey, String pluralKey) {
        return plugin.getMessageManager().getRawMessage(player, count == 1 ? singularKey : pluralKey);
    }

    private MailNotificationCounts countUncheckedMailCategories(MailboxData data) {
        if (data == null || data.getInboxContents() == null) {
            return new MailNotificationCounts(0, 0, 0, 0);
        }

        int letters = 0;
        int packages = 0;
        int codPackages = 0;
        int money = 0;
        for (ItemStack item : data.getInboxContents()) {
            if (!isUncheckedMailItem(item) || plugin.getMailMetadataManager().isExpired(item)) {
                continue;
            }
            if (plugin.getLetterManager().isLetterItem(item)) {
                letters++;
            } else if (plugin.getMoneyMailManager().isMoneyItem(item)) {
                money++;
            } else if (plugin.getPackageManager().isPackageItem(item)) {
                if (plugin.getPackageManager().isCodPackage(item)
                    && !plugin.getPackageManager().isReturnedCodPackage(item)
                    && !plugin.getPackageManager().isAcceptedCodPackage(item)) {
                    codPackages++;
                } else {
                    packages++;
                }
            }
        }
        return new MailNotificationCounts(letters, packages, codPackages, money);
    }

    private record MailNotificationCounts(int letters, int packages, int codPackages, int money) {
    }

    private enum MailAlertType {
        LETTER,
        PACKAGE,
        MONEY,
        ADMIN_LETTER,
        ADMIN_PACKAGE,
        ADMIN_MONEY;

        public boolean isAdminOrigin() {
            return this == ADMIN_LETTER || this == ADMIN_PACKAGE || this == ADMIN_MONEY;
        }
    }
}

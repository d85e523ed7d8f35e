package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.util.MailItemMarker;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PackageManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final NamespacedKey packageKey;
    private final NamespacedKey packageReturnedCodKey;
    private final NamespacedKey packageAdminOriginKey;
    private final NamespacedKey packageAcceptedCodKey;
    private final NamespacedKey packageCodPaymentReturnKey;
    private final NamespacedKey packageExperienceItemKey;
    private final NamespacedKey packageExperienceAmountKey;
    private final NamespacedKey packageManifestKey;
    private final CodPaymentParser codPaymentParser;

    private boolean deliverPackage(Player sender, UUID targetUuid, String targetName, ItemStack packageItem) {
        // The delay is read before the item is validated. Zero or a negative delay takes the
        // immediate-delivery branch; any positive value queues the package instead.
        int delaySeconds = getDeliveryDelaySeconds();
        if (packageItem == null || packageItem.getType().isAir()) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "mail-message-invalid"));
            return false;
        }
        if (delaySeconds <= 0) {
            ItemStack deliveredItem = plugin.getMailMetadataManager().prepareNewMailItem(
                    packageItem,
                    toInternalMailType(getMailDeliveryType(packageItem)),
                    InternalMailOrigin.PLAYER,
                    System.currentTimeMillis(),
                    getSenderUuid(packageItem) == null ? CodReturnDestination.NONE : CodReturnDestination.PLAYER,
                    false,
                    false
            );
            String mailId = plugin.getMailMetadataManager().getMailId(deliveredItem);
            // The mail id from the prepared item is passed along with the reason tag, so the
            // mutation service can tell a repeat delivery of the same mail from a new one.
            MailboxMutationService.DeliveryResult result = plugin.getMailboxMutationService().deliverMail(
                    targetUuid,
                    deliveredItem,
                    mailId,
                    "player_package_delivered"
            );
            // A rejected delivery reports the network as busy to the sender, logs the service
            // message, and returns false without notifying anyone.
            if (!result.accepted()) {
                sendNetworkBusyMessage(sender);
                plugin.getLogger().warning("Package delivery rejected: " + result.message());
                return false;
            }
            // When the mail was already present (not newly delivered), the method still returns
            // true but skips the notification, the delivery event and the sender confirmation, so
            // they are not sent twice.
            if (result.newlyDelivered()) {
                // These side effects wait for the storage commit, so the recipient is never told
                // about mail that was rolled back.
                afterDeliveryCommit(() -> {
                    plugin.getMailNotificationManager().notifyPackageDelivered(targetUuid);
                    MailDeliveryType deliveryType = getMailDeliveryType(deliveredItem);
                    // Price data is read from the delivered item, not the input, and only for COD
                    // packages. Other types report an empty price and a null price text.
                    CodPaymentPrice price = deliveryType == MailDeliveryType.COD_PACKAGE ? getCodPaymentPrice(deliveredItem) : CodPaymentPrice.empty();
                    String priceText = deliveryType == MailDeliveryType.COD_PACKAGE ? codPaymentParser.formatPrice(price) : null;
                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                            targetUuid, targetName, sender.getUniqueId(), sender.getName(),
                            MailDeliveryOrigin.PLAYER, deliveryType, price.getVaultAmount(),
                            priceText, 0.0D, false, false, mailId
                    );
                    sender.sendMessage(plugin.getMessageManager().getMessage(sender, "package-sent").replace("%target%", targetName));
                });
            }
            return true;
        }

        // For a delayed delivery, the type and COD price are captured now from the original item
        // and stored with the queue entry. This is needed because the queued item has not yet been
        // through prepareNewMailItem.
        MailDeliveryType queuedDeliveryType = getMailDeliveryType(packageItem);
        CodPaymentPrice queuedCodPaymentPrice = queuedDeliveryType == MailDeliveryType.COD_PACKAGE ? getCodPaymentPrice(packageItem) : CodPaymentPrice.empty();
        String queuedCodPriceText = queuedDeliveryType == MailDeliveryType.COD_PACKAGE ? codPaymentParser.formatPrice(queuedCodPaymentPrice) : null;
        boolean queued = plugin.getDelayedMailQueueManager().queueMail(
                targetUuid,
                targetName,
                packageItem,
                delaySeconds,
                DelayedMailQueueManager.NotificationType.PLAYER_PACKAGE,
                true,
                sender.getUniqueId(),
                "package-sent",
                targetName,
                MailDeliveryOrigin.PLAYER,
                queuedDeliveryType,
                sender.getUniqueId(),
                sender.getName(),
                queuedCodPaymentPrice.getVaultAmount(),
                queuedCodPriceText,
                0.0D,
                false
        );
        // A failed enqueue is the only delayed-path failure. The sender gets a dedicated message
        // and the call returns false.
        if (!queued) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "package-delayed-queue-failed"));
            plugin.getLogger().warning("[MailboxGUI] Failed to queue delayed package from " + sender.getName() + " to " + targetName + ".");
            return false;
        }
        // The scheduled message reports the configured delay in whole seconds, for example
        // "%seconds%" becomes "30".
        sender.sendMessage(plugin.getMessageManager().getMessage(sender, "package-scheduled")
                .replace("%target%", targetName)
                .replace("%seconds%", String.valueOf(delaySeconds)));
        return true;
    }

    /**
     * Wraps the action so that a runtime exception inside a post-commit callback is logged and
     * swallowed. This keeps it from disturbing the storage provider's commit handling.
     */
    private void afterDeliveryCommit(Runnable action) {
        plugin.getStorageProvider().afterCommit(() -> {
            try {
                action.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Committed package delivery notification failed: " + exception.getMessage());
            }
        });
    }

    public boolean isPackageItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return MailItemMarker.has(pdc, packageKey);
    }

    /**
     * A package counts as COD only while it has a non-empty price and is neither returned nor
     * already accepted. Accepting or returning it therefore turns the COD state off without
     * clearing the price.
     */
    public boolean isCodPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        return !getCodPaymentPrice(item).isEmpty()
                && !isReturnedCodPackage(item)
                && !isAcceptedCodPackage(item);
    }

    public boolean isReturnedCodPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageReturnedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    public boolean isCodItemCurrencyPaymentPackage(ItemStack item) {
        // The material test uses the appearance manager's control material when one exists, so
        // reskinned items still match. It falls back to the raw item type otherwise.
        if (!isPackageItem(item) || (plugin.getGuiAppearanceManager() == null ? item.getType() : plugin.getGuiAppearanceManager().getControlMaterial(item)) != Material.PURPLE_SHULKER_BOX || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return false;
        }

        // Identification is by display name. The name must match the current message, or the same
        // key in any loaded locale file, after colour codes are stripped, whitespace is trimmed
        // and case is folded.
        String displayName = normalizePackageDisplayName(meta.getDisplayName());
        if (displayName.equals(normalizePackageDisplayName(plugin.getMessageManager().getRawMessage("item-package-cod-item-payment-name")))) {
            return true;
        }
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            YamlConfiguration config = plugin.getMessageManager().getLocaleConfig(locale);
            // Locales without a loaded config are skipped rather than treated as a mismatch.
            if (config == null) {
                continue;
            }
            String localized = config.getString("messages.item-package-cod-item-payment-name");
            if (displayName.equals(normalizePackageDisplayName(localized))) {
                return true;
            }
        }
        return false;
    }

    private String normalizePackageDisplayName(String input) {
        // A null input becomes "", so a missing localized string normalizes to empty instead of
        // throwing.
        String colored = plugin.getMessageManager().colorize(input == null ? "" : input);
        String stripped = ChatColor.stripColor(colored);
        return stripped == null ? "" : stripped.trim().toLowerCase(Locale.ROOT);
    }

    public boolean isAdminOriginPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageAdminOriginKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    public boolean shouldReturnCodPaymentToSender(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageCodPaymentReturnKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * A null type maps to PACKAGE. The switch covers every delivery type explicitly.
     */
    private InternalMailType toInternalMailType(MailDeliveryType deliveryType) {
        if (deliveryType == null) {
            return InternalMailType.PACKAGE;
        }
        return switch (deliveryType) {
            case LETTER -> InternalMailType.PAPER_LETTER;
            case BOOK_LETTER -> InternalMailType.BOOK_LETTER;
            case PACKAGE -> InternalMailType.PACKAGE;
            case COD_PACKAGE -> InternalMailType.COD_PACKAGE;
            case RETURNED_COD_PACKAGE -> InternalMailType.RETURNED_COD_PACKAGE;
            case COD_ITEM_CURRENCY_PAYMENT -> InternalMailType.COD_ITEM_CURRENCY_PAYMENT;
            case MONEY_MAIL -> InternalMailType.MONEY_MAIL;
        };
    }

    /**
     * This mutates and returns the same stack. Items without meta come back unchanged and
     * unmarked.
     */
    private ItemStack markCodPaymentReturnToSender(ItemStack item, boolean returnCodPaymentToSender) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (returnCodPaymentToSender) {
            // The flag is stored as integer 1, which is the only value
            // shouldReturnCodPaymentToSender accepts. False removes the key rather than storing 0.
            pdc.set(packageCodPaymentReturnKey, PersistentDataType.INTEGER, 1);
        } else {
            pdc.remove(packageCodPaymentReturnKey);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null for a non-positive amount, so callers must handle the absence of an item.
     */
    public ItemStack createPackageExperienceItem(int experienceAmount) {
        if (experienceAmount <= 0) {
            return null;
        }
        String materialName = plugin.getConfig().getString("package.experience.item.material", "EXPERIENCE_BOTTLE");
        // An unknown or null material name falls back to EXPERIENCE_BOTTLE instead of failing.
        Material material = Material.matchMaterial(materialName == null ? "EXPERIENCE_BOTTLE" : materialName);
        if (material == null) {
            material = Material.EXPERIENCE_BOTTLE;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        String displayName = plugin.getConfig().getString("package.experience.item.display-name", "&aExperience Package");
        meta.setDisplayName(plugin.getMessageManager().colorize(displayName));
        List<String> loreTemplate = plugin.getConfig().getStringList("package.experience.item.lore");
        List<String> lore = new ArrayList<>();
        // Empty lore, or the exact older two-line default, is replaced with the current default
        // lore. A custom lore is kept as written.
        if (loreTemplate == null || loreTemplate.isEmpty() || isOldDefaultPackageExperienceClaimLore(loreTemplate)) {
            loreTemplate = List.of("&7Stored Experience: &a%experience%", "&e&lAny click to claim");
        }
        for (String line : loreTemplate) {
            lore.add(plugin.getMessageManager().colorize(line.replace("%experience%", String.valueOf(experienceAmount))));
        }
        meta.setLore(lore);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(packageExperienceItemKey, PersistentDataType.INTEGER, 1);
        // The amount is stored beside the marker, and getPackageExperienceAmount reads it back and
        // clamps it at zero.
        pdc.set(packageExperienceAmountKey, PersistentDataType.INTEGER, experienceAmount);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Matches only the exact two-line older default, so any edited lore is left alone.
     */
    private boolean isOldDefaultPackageExperienceClaimLore(List<String> loreTemplate) {
        return loreTemplate.size() == 2
                && "&7Stored Experience: &a%experience%".equals(loreTemplate.get(0))
                && "&7Right-click or Shift-Left-click to deposit this experience.".equals(loreTemplate.get(1));
    }

    public ItemStack normalizePackageExperienceClaimLore(ItemStack item) {
        return normalizePackageExperienceClaimLore(null, item);
    }

    /**
     * Works on a clone, so the caller's stack is never modified. The original is returned when it
     * is not an experience item or has no meta.
     */
    public ItemStack normalizePackageExperienceClaimLore(Player viewer, ItemStack item) {
        if (!isPackageExperienceItem(item) || !item.hasItemMeta()) {
            return item;
        }
        int experienceAmount = getPackageExperienceAmount(item);
        ItemStack normalized = item.clone();
        ItemMeta meta = normalized.getItemMeta();
        if (meta == null) {
            return item;
        }
        localizeExperienceDisplay(viewer, meta, experienceAmount, false);
        normalized.setItemMeta(meta);
        return normalized;
    }

    /**
     * Empty or air slots become null entries so slot positions stay aligned. Every non-empty entry
     * is a copy, never the input stack.
     */
    private List<ItemStack> normalizePackageExperienceContents(List<ItemStack> contents) {
        List<ItemStack> normalizedContents = new ArrayList<>();
        if (contents == null) {
            return normalizedContents;
        }
        for (ItemStack item : contents) {
            if (item == null || item.getType().isAir()) {
                normalizedContents.add(null);
                continue;
            }
            if (isPackageExperienceItem(item)) {
                normalizedContents.add(normalizePackageExperienceClaimLore(item));
            } else {
                normalizedContents.add(item.clone());
            }
        }
        return normalizedContents;
    }

    /**
     * Always returns a clone. Only experience items get the COD-preview lore, which says the XP
     * cannot be claimed until the COD package is accepted.
     */
    public ItemStack createCodPreviewDisplayItem(Player viewer, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemStack previewItem = item.clone();
        if (!isPackageExperienceItem(previewItem) || !previewItem.hasItemMeta()) {
            return previewItem;
        }

        int experienceAmount = getPackageExperienceAmount(previewItem);
        ItemMeta meta = previewItem.getItemMeta();
        if (meta == null) {
            return previewItem;
        }
        localizeExperienceDisplay(viewer, meta, experienceAmount, true);
        previewItem.setItemMeta(meta);
        return previewItem;
    }

    private void localizeExperienceDisplay(Player viewer, ItemMeta meta, int amount, boolean codPreview) {
        MessageManager messages = plugin.getMessageManager();
        String name = plugin.getConfig().getString("package.experience.item.display-name", "&aExperience Package");
        // Only the stock display name is swapped for the viewer's localized message. A customized
        // name is just colorized.
        meta.setDisplayName("&aExperience Package".equals(name)
                ? messages.getRawMessage(viewer, "package-experience-display-name", name)
                : messages.colorize(name));

        String action = codPreview ? "&cAccept COD Package before you can claim this XP" : "&e&lAny click to claim";
        List<String> stock = List.of("&7Stored Experience: &a%experience%", action);
        List<String> configured = plugin.getConfig().getStringList(codPreview
                ? "package.experience.item.cod-preview-lore" : "package.experience.item.lore");
        // Lore counts as default when it is unset, equal to the stock lines, or (for claim lore
        // only) equal to the older default. Default lore is localized per viewer, while custom
        // lore is used verbatim.
        boolean defaults = configured.isEmpty() || configured.equals(stock)
                || (!codPreview && isOldDefaultPackageExperienceClaimLore(configured));
        List<String> lines = defaults ? List.of(
                messages.getRawMessage(viewer, "package-experience-display-stored", stock.get(0)),
                messages.getRawMessage(viewer, codPreview
                        ? "package-experience-display-cod-preview" : "package-experience-display-claim", action)
        ) : configured;
        meta.setLore(lines.stream()
                .map(line -> messages.colorize(line.replace("%experience%", String.valueOf(amount))))
                .toList());
    }

    public boolean isPackageExperienceItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageExperienceItemKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    public int getPackageExperienceAmount(ItemStack item) {
        if (!isPackageExperienceItem(item) || !item.hasItemMeta()) {
            return 0;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageExperienceAmountKey, PersistentDataType.INTEGER);
        // Missing values read as 0 and negative stored values are clamped to 0, so redeeming such
        // an item is refused.
        return value == null ? 0 : Math.max(0, value);
    }

    public boolean redeemPackageExperienceItem(Player player, ItemStack item) {
        int amount = getPackageExperienceAmount(item);
        if (amount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeem-invalid"));
            return false;
        }

        // The item is not consumed here. Removing it is left to the caller.
        player.giveExp(amount);
        plugin.getSoundManager().play(player, "package-experience-redeem");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeemed")
                .replace("%experience%", String.valueOf(amount)));
        return true;
    }

    public int getPlayerTotalExperience(Player player) {
        if (player == null) {
            return 0;
        }
        int level = player.getLevel();
        int experienceAtLevel = getExperienceAtLevel(level);
        // Level progress is the bar fraction times the experience for the next level. For example,
        // level 5 gives 55, and a half-filled bar with 17 to level adds 9 (8.5 rounded), for 64 in
        // total.
        int progressExperience = Math.round(player.getExp() * player.getExpToLevel());
        return Math.max(0, experienceAtLevel + progressExperience);
    }

    private boolean removeExperience(Player player, int amount) {
        if (amount <= 0) {
            return true;
        }
        int currentExperience = getPlayerTotalExperience(player);
        // Refuses the whole removal rather than partially draining the player when the balance is
        // short.
        if (currentExperience < amount) {
            return false;
        }
        setPlayerTotalExperience(player, currentExperience - amount);
        return true;
    }

    private void setPlayerTotalExperience(Player player, int amount) {
        int safeAmount = Math.max(0, amount);
        // Level, bar and total are reset before giveExp so the level and bar are rebuilt from the
        // new total instead of stacking on the old values.
        player.setExp(0.0F);
        player.setLevel(0);
        player.setTotalExperience(0);
        if (safeAmount > 0) {
            player.giveExp(safeAmount);
        }
    }

    // Total experience needed to reach the given level, per the vanilla level curve.
    private int getExperienceAtLevel(int level) {
        if (level <= 0) {
            return 0;
        }
        if (level <= 16) {
            // Example: level 16 gives 256 + 96 = 352.
            return level * level + 6 * level;
        }
        if (level <= 31) {
            // Example: level 17 gives 722.5 - 688.5 + 360 = 394.
            return (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D);
        }
        // Example: level 32 gives 4608 - 5200 + 2220 = 1628.
        return (int) Math.floor(4.5D * level * level - 162.5D * level + 2220.0D);
    }

    public boolean isAcceptedCodPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageAcceptedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * Returns loaded data when present. Otherwise it creates and saves data, taking the name from
     * the offline player, then the package's sender, then the UUID string.
     */
    private MailboxData getOrCreateApiCodPaymentSenderData(ItemStack packageItem, UUID senderUuid) {
        if (senderUuid == null) {
            return null;
        }
        MailboxData existingData = mailboxManager.getMailboxData(senderUuid);
        if (existingData != null) {
            return existingData;
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(senderUuid);
        String senderName = offlinePlayer.getName();
        if (senderName == null || senderName.isBlank()) {
            senderName = getSenderName(packageItem);
        }
        if (senderName == null || senderName.isBlank()) {
            senderName = senderUuid.toString();
        }

        MailboxData createdData = mailboxManager.getOrCreateData(senderUuid, senderName);
        plugin.getMailDataManager().saveMailboxData(createdData);
        return createdData;
    }

    /**
     * Rebuilds the package with an empty price and the accepted flag set, keeping the sender, the
     * admin origin, the sent time and the message. A package without contents is returned
     * unchanged.
     */
    private ItemStack markAsAcceptedCodPackage(ItemStack item, String senderName, String attachedMessage) {
        if (item == null || !isPackageItem(item)) {
            return item;
        }
        List<ItemStack> contents = getPackageContents(item);
        if (contents == null || contents.isEmpty()) {
            return item;
        }

        String safeSenderName = senderName;
        if (safeSenderName == null || safeSenderName.isBlank()) {
            safeSenderName = getSenderName(item);
        }
        if (safeSenderName == null || safeSenderName.isBlank()) {
            safeSenderName = "Unknown";
        }
        String preservedMessage = attachedMessage;
        if (preservedMessage == null || preservedMessage.isBlank()) {
            preservedMessage = plugin.getMailLoreManager().getAttachedMessage(item);
        }

        // The original content bytes and manifest carry over only when they can be preserved.
        // Otherwise the rebuilt item is built from the parsed contents alone.
        byte[] preserved = canPreservePackageContentBytes(item) ? packagePayloadBytes(item) : null;
        ItemStack rebuilt = buildPackageInboxItem(safeSenderName, getSenderUuid(item), contents, CodPaymentPrice.empty(), false,
                isAdminOriginPackage(item), true,
                plugin.getMailLoreManager().getSentAtOrNow(item), preservedMessage,
                preserved);
        if (rebuilt != null && preserved != null) {
            ItemMeta meta = rebuilt.getItemMeta();
            String manifest = item.getItemMeta().getPersistentDataContainer().get(packageManifestKey, PersistentDataType.STRING);
            if (manifest != null) {
                meta.getPersistentDataContainer().set(packageManifestKey, PersistentDataType.STRING, manifest);
            }
            rebuilt.setItemMeta(meta);
        }
        if (rebuilt != null) {
            // Routing metadata is copied so the rebuilt item stays tied to the same network mail.
            plugin.getMailMetadataManager().copyNetworkRoutingMetadata(item, rebuilt);
        }
        // If the rebuild fails, the original item is returned unchanged, still unaccepted.
        return rebuilt == null ? item : rebuilt;
    }

    public MailDeliveryType getMailDeliveryType(ItemStack item) {
        // Returned is checked first. isCodPackage also excludes returned and accepted items, so an
        // accepted COD package reports as a plain PACKAGE.
        if (isReturnedCodPackage(item)) {
            return MailDeliveryType.RETURNED_COD_PACKAGE;
        }
        if (isCodPackage(item)) {
            return MailDeliveryType.COD_PACKAGE;
        }
        return MailDeliveryType.PACKAGE;
    }

    public double getCodAmount(ItemStack item) {
        return getCodPaymentPrice(item).getVaultAmount();
    }
}

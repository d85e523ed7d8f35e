package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.gui.PackageComposeGUI;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.PackageComposeSession;
import com.telvetor.mailboxgui.model.PackageComposeStage;
import com.telvetor.mailboxgui.util.MailItemMarker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PackageManager {

    private final MailboxGUIPlugin plugin;
    private final Map<UUID, PackageComposeSession> activeSessions = new HashMap<>();
    private final PackageComposeGUI composeGUI;
    private final NamespacedKey packageKey;
    private final NamespacedKey packageDataBytesKey;
    private final NamespacedKey packageSenderUuidKey;
    private final NamespacedKey packageSenderNameKey;
    private final NamespacedKey packageCodAmountKey;
    private final NamespacedKey packageCodPaymentBytesKey;
    private final NamespacedKey packageReturnedCodKey;
    private final NamespacedKey packageAdminOriginKey;
    private final NamespacedKey packageAcceptedCodKey;
    private final NamespacedKey packageManifestKey;
    private final CodPaymentParser codPaymentParser;
    private final CodPaymentPriceCodec codPaymentPriceCodec;

    // 中文：处理玩家在聊天栏输入的封包经验值；cancel 返回封包界面，off、none 或 0 清除本次封包经验值。
    // English: Process package experience amount input from chat; cancel returns to the compose GUI, off, none, or 0 clears it.
    private void handleExperienceChatInput(Player player, PackageComposeSession session, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-cancelled"));
            return;
        }

        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("0")) {
            session.clearPackageExperience();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-cleared"));
            return;
        }

        int amount;
        try {
            amount = Integer.parseInt(input);
        } catch (NumberFormatException ignored) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-invalid-amount"));
            return;
        }

        if (amount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-invalid-amount"));
            return;
        }

        // A limit of -1, the default, means no maximum; 0 or more caps the amount, for example max
        // 500 rejects 501.
        int max = plugin.getConfig().getInt("package.experience.max-experience-per-package", -1);
        if (max > -1 && amount > max) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-limit-reached")
                    .replace("%max%", String.valueOf(max)));
            return;
        }

        int availableExperience = getPlayerTotalExperience(player);
        if (amount > availableExperience) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-not-enough")
                    .replace("%experience%", String.valueOf(availableExperience)));
            return;
        }

        List<ItemStack> strippedDraft = stripPackageExperienceItems(session.getDraftContents());
        // A slot is required only when no experience item is in the draft yet; replacing an
        // existing amount reuses the slot freed by stripping the old item.
        if (!hasEmptyContentSlotForExperience(strippedDraft) && !session.hasPackageExperience()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-no-empty-slot"));
            return;
        }

        // The stripped draft is saved before the new amount so only one experience item can ever
        // appear in the compose GUI after reopening.
        session.setDraftContents(strippedDraft);
        session.setPackageExperienceAmount(amount);
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        composeGUI.open(player);
        plugin.getSoundManager().play(player, "package-experience-set");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-set")
                .replace("%experience%", String.valueOf(amount)));
    }

    // 中文：取消封包时把物品（经验值物品除外）返还给玩家；背包不足的物品会掉落到玩家附近。
    // English: Return composed package items (except experience items) when cancelled; items that do not fit are dropped near the player.
    public void cancelComposeAndReturnItems(Player player, Inventory inventory) {
        for (int slot : getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            // Experience items are skipped because they exist only in the GUI; the experience was
            // never taken from the player at compose time.
            if (item == null || item.getType().isAir() || isPackageExperienceItem(item)) continue;
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            // Items that do not fit the inventory are dropped at the player's feet, so cancelling
            // never destroys items.
            leftover.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            session.clearDraftContents();
            session.clearPackageExperience();
        }
        endSession(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cancelled"));
    }

    // 中文：确认发送封包；会校验封包物品、防套娃规则、经验值和 COD 配置。
    // English: Confirm and send a package; validates contents, nesting rules, experience, and COD config.
    public void confirmAndSend(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }

        List<ItemStack> packageItems = new ArrayList<>();
        int packageExperienceAmount = 0;
        for (int slot : getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                if (isPackageExperienceItem(item)) {
                    // If several experience items sit in the slots, only the largest amount
                    // counts; the amounts are never added together.
                    packageExperienceAmount = Math.max(packageExperienceAmount, getPackageExperienceAmount(item));
                } else {
                    packageItems.add(item.clone());
                }
            }
        }

        // A zero here means no experience item was placed in the slots, so the amount typed in
        // chat and stored on the session is used instead.
        if (packageExperienceAmount <= 0) {
            packageExperienceAmount = session.getPackageExperienceAmount();
        }

        // Refusing here covers both an empty GUI and a zero session amount, so a package with
        // neither items nor experience is never built.
        if (packageItems.isEmpty() && packageExperienceAmount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-empty"));
            return;
        }

        // 中文：在创建物品前校验套娃和非空潜影盒。
        // English: Validate nesting and non-empty shulker boxes before creating the item.
        if (containsNestedPackage(packageItems)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-nesting-blocked"));
            return;
        }
        if (containsNonEmptyShulkerBox(packageItems)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-shulker-not-empty"));
            return;
        }

        // Limit and balance are checked again at send time because the player may have lost levels
        // or the config may have changed since the chat input.
        if (packageExperienceAmount > 0) {
            if (!isPackageExperienceEnabled()) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-disabled"));
                return;
            }
            if (!player.hasPermission("mailboxgui.player.use")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
                return;
            }
            int max = plugin.getConfig().getInt("package.experience.max-experience-per-package", -1);
            if (max > -1 && packageExperienceAmount > max) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-limit-reached")
                        .replace("%max%", String.valueOf(max)));
                return;
            }
            int availableExperience = getPlayerTotalExperience(player);
            if (packageExperienceAmount > availableExperience) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-not-enough")
                        .replace("%experience%", String.valueOf(availableExperience)));
                return;
            }
            ItemStack experienceItem = createPackageExperienceItem(packageExperienceAmount);
            if (experienceItem == null) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeem-failed"));
                return;
            }
            // Experience travels as one extra content item, which is why the inbox lore counts it
            // in the size line and reads the total back from the contents.
            packageItems.add(experienceItem);
        }

        CodPaymentPrice codPaymentPrice = session.getCodPaymentPrice();
        // An unusable COD price clears the whole COD from the session and reopens the GUI, so the
        // player must set the price again before sending.
        if (!codPaymentPrice.isEmpty() && !canProcessCodPaymentPrice(codPaymentPrice)) {
            session.clearCod();
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        ItemStack packageItem = createPackageItem(player, packageItems, codPaymentPrice, false, session.getAttachedMessage());

        if (packageItem == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            plugin.getLogger().warning("[MailboxGUI] Failed to create package item for sender " + player.getName() + ".");
            return;
        }

        // Experience is taken only after the package item exists, so a build failure never costs
        // the sender experience; a false return aborts without delivering.
        if (packageExperienceAmount > 0
                && plugin.getConfig().getBoolean("package.experience.withdraw-from-sender-on-send", true)
                && !removeExperience(player, packageExperienceAmount)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-not-enough")
                    .replace("%experience%", String.valueOf(getPlayerTotalExperience(player))));
            return;
        }

        // When delivery fails, the withdrawn experience is given back through giveExp, guarded by
        // the same config flag so it is only refunded if it was taken.
        if (!deliverPackage(player, session.getTargetUuid(), session.getTargetName(), packageItem)) {
            if (packageExperienceAmount > 0
                    && plugin.getConfig().getBoolean("package.experience.withdraw-from-sender-on-send", true)) {
                player.giveExp(packageExperienceAmount);
            }
            return;
        }

        plugin.getSoundManager().play(player, "package-send");
        // The draft and experience are cleared before the session ends so nothing left in them can
        // be returned a second time by a later cancel.
        session.clearDraftContents();
        session.clearPackageExperience();
        endSession(player.getUniqueId());
        player.closeInventory();
    }

    // 中文：读取封包延迟加入收件箱的秒数。
    // English: Read the package delivery delay in seconds.
    private int getDeliveryDelaySeconds() {
        return plugin.getConfig().getInt("package.delivery-delay-seconds", 5);
    }

    // 中文：创建管理员来源的封包收件箱物品；COD 不标记为返还给发送者。
    // English: Create an admin-origin package inbox item; COD is not marked for return to the sender.
    public ItemStack createAdminOriginPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, double codAmount) {
        // Legacy double-amount overloads wrap the amount as a Vault-only price, so 0.0 becomes an
        // empty COD price.
        return createAdminOriginPackageItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.vaultOnly(codAmount), false);
    }

    // 中文：创建管理员来源封包收件箱物品；可选择把 COD 标记为返还给发送者。
    // English: Create an admin-origin package inbox item; optionally mark collection COD for return to the sender.
    public ItemStack createAdminOriginPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, double codAmount, boolean returnCodPaymentToSender) {
        return createAdminOriginPackageItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.vaultOnly(codAmount), returnCodPaymentToSender);
    }

    // 中文：创建管理员来源的支持混合 COD 的封包收件箱物品。
    // English: Create an admin-origin package inbox item with mixed collection COD support.
    public ItemStack createAdminOriginPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnCodPaymentToSender) {
        ItemStack item = buildPackageInboxItem(senderDisplayName, senderUuid, contents, codPaymentPrice, false, true, false, null);
        // The return-to-sender mark is added after building, so the flag is only written on an
        // item that was built.
        return markCodPaymentReturnToSender(item, returnCodPaymentToSender);
    }

    // 中文：创建管理员来源的封包收件箱物品并携带短消息。
    // English: Create an admin-origin package inbox item with a short message.
    public ItemStack createAdminOriginPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnCodPaymentToSender, String message) {
        ItemStack item = buildPackageInboxItem(senderDisplayName, senderUuid, contents, codPaymentPrice, false, true, false, null, message);
        return markCodPaymentReturnToSender(item, returnCodPaymentToSender);
    }

    // 中文：创建管理员来源的测试封包；无 COD 并标记为已退回。
    // English: Create an admin-origin test package without COD, marked as returned.
    public ItemStack createAdminInboxTestPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents) {
        // Test packages are stored as returned COD, which also sets the returned-at time in the
        // lore data.
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.empty(), true, true, false, null);
    }

    // 中文：创建管理员来源且已支付接收方 COD 的封包。
    // English: Create an admin-origin package whose receiver COD has already been paid.
    public ItemStack createAdminOriginAcceptedCodPackageItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents) {
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.empty(), false, true, true, null);
    }

    // 中文：创建使用紫色潜影盒外观的物品付款来源封包。
    // English: Create an item-payment origin package rendered as a purple shulker box.
    public ItemStack createAdminOriginCodItemPaymentItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents) {
        ItemStack packageItem = buildPackageInboxItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.empty(), false, true, false, null);
        // Returns null when the build fails, so the material and name change below never runs on
        // an air item.
        if (packageItem == null || packageItem.getType().isAir()) return null;

        packageItem.setType(Material.PURPLE_SHULKER_BOX);
        ItemMeta meta = packageItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-package-cod-item-payment-name"));
            packageItem.setItemMeta(meta);
        }
        return packageItem;
    }

    // 中文：创建玩家来源的封包物品，保留发送者、内容、COD 和短消息数据。
    // English: Create a player-origin package item preserving sender, contents, COD, and short message data.
    private ItemStack createPackageItem(Player sender, List<ItemStack> contents, double codAmount, boolean returnedCod) {
        return createPackageItem(sender, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod);
    }

    private ItemStack createPackageItem(Player sender, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod) {
        return createPackageItem(sender, contents, codPaymentPrice, returnedCod, null);
    }

    private ItemStack createPackageItem(Player sender, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, String message) {
        return buildPackageInboxItem(sender.getName(), sender.getUniqueId(), contents, codPaymentPrice, returnedCod, false, false, null, message);
    }

    // 中文：构建封包在玩家收件箱中的展示物品、Lore 和 PDC 数据。
    // English: Build the displayed inbox item, lore, and PDC data for a package.
    private ItemStack buildPackageInboxItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, double codAmount, boolean returnedCod, boolean adminOrigin, boolean acceptedCod, Long timestampOverride) {
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod, adminOrigin, acceptedCod, timestampOverride);
    }

    private ItemStack buildPackageInboxItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean adminOrigin, boolean acceptedCod, Long timestampOverride) {
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, codPaymentPrice, returnedCod, adminOrigin, acceptedCod, timestampOverride, null);
    }

    private ItemStack buildPackageInboxItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean adminOrigin, boolean acceptedCod, Long timestampOverride, String message) {
        return buildPackageInboxItem(senderDisplayName, senderUuid, contents, codPaymentPrice, returnedCod, adminOrigin, acceptedCod, timestampOverride, message, null);
    }

    private ItemStack buildPackageInboxItem(String senderDisplayName, UUID senderUuid, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean adminOrigin, boolean acceptedCod, Long timestampOverride, String message, byte[] preservedPayload) {
        // A non-empty message that fails MailMessageRules aborts the whole build with null; null
        // or empty messages skip the check and produce no attached-message lore.
        if (message != null && !message.isEmpty() && !MailMessageRules.isValid(message)) return null;

        List<ItemStack> sanitizedContents = sanitizeContents(contents);
        if (sanitizedContents.isEmpty()) return null;

        // Accepted COD always stores an empty price, so the item can never ask the receiver to pay
        // twice; the caller's price is copied so later edits to the session price do not change
        // this item.
        CodPaymentPrice safeCodPaymentPrice = acceptedCod
                ? CodPaymentPrice.empty()
                : codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();
        // A preserved payload is stored as is instead of re-serializing the sanitized list, so the
        // stored bytes stay identical to the ones passed in; lore and manifest still come from the
        // sanitized list.
        byte[] serializedContents = preservedPayload == null ? serializeItemList(sanitizedContents) : preservedPayload;
        // A null or zero-length payload means the contents could not be stored, so no item is
        // built rather than an item that opens empty.
        if (serializedContents == null || serializedContents.length == 0) return null;

        long timestamp = timestampOverride == null ? plugin.getMailLoreManager().now() : timestampOverride;
        // Blank or null sender names become "Unknown" in both the lore and the stored sender-name
        // entry.
        String safeSenderName = senderDisplayName == null || senderDisplayName.isBlank() ? "Unknown" : senderDisplayName;
        ItemStack item = new ItemStack(getPackageInboxMaterial(safeCodPaymentPrice, returnedCod, acceptedCod));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        meta.setDisplayName(plugin.getMessageManager().getRawMessage(getPackageInboxNameKey(safeCodPaymentPrice, returnedCod, acceptedCod)));
        meta.setLore(buildPackageInboxLore(safeSenderName, sanitizedContents, safeCodPaymentPrice, returnedCod, acceptedCod, timestamp, message));
        plugin.getMailLoreManager().setSentAt(meta, timestamp);
        if (returnedCod) {
            plugin.getMailLoreManager().setReturnedAt(meta, timestamp);
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        MailItemMarker.set(pdc, packageKey);
        pdc.set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, serializedContents);
        // The sender UUID is only written when known; readers must handle packages that have a
        // name but no UUID.
        if (senderUuid != null) {
            pdc.set(packageSenderUuidKey, PersistentDataType.STRING, senderUuid.toString());
        }
        pdc.set(packageSenderNameKey, PersistentDataType.STRING, safeSenderName);
        // The Vault amount is always written, even when it is zero, while the full COD bytes are
        // removed when the codec gives nothing.
        pdc.set(packageCodAmountKey, PersistentDataType.DOUBLE, safeCodPaymentPrice.getVaultAmount());
        byte[] serializedCodPaymentPrice = codPaymentPriceCodec.serialize(safeCodPaymentPrice);
        if (serializedCodPaymentPrice.length > 0) {
            pdc.set(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY, serializedCodPaymentPrice);
        } else {
            pdc.remove(packageCodPaymentBytesKey);
        }
        pdc.set(packageReturnedCodKey, PersistentDataType.INTEGER, returnedCod ? 1 : 0);
        pdc.set(packageAdminOriginKey, PersistentDataType.INTEGER, adminOrigin ? 1 : 0);
        pdc.set(packageAcceptedCodKey, PersistentDataType.INTEGER, acceptedCod ? 1 : 0);
        pdc.set(packageManifestKey, PersistentDataType.STRING, buildPackageManifestText(sanitizedContents));
        item.setItemMeta(meta);
        plugin.getMailLoreManager().setAttachedMessage(item, message);
        return item;
    }

    // 中文：生成封包收件箱物品的 Lore，包含来源、数量、经验值、COD 和打开/预览提示。
    // English: Build package inbox lore including sender, count, experience, COD, and open/preview hint.
    private List<String> buildPackageInboxLore(String senderDisplayName, List<ItemStack> contents, double codAmount, boolean returnedCod, boolean acceptedCod, long timestampMillis) {
        return buildPackageInboxLore(senderDisplayName, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod, acceptedCod, timestampMillis);
    }

    private List<String> buildPackageInboxLore(String senderDisplayName, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean acceptedCod, long timestampMillis) {
        return buildPackageInboxLore(senderDisplayName, contents, codPaymentPrice, returnedCod, acceptedCod, timestampMillis, null);
    }

    private List<String> buildPackageInboxLore(String senderDisplayName, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returnedCod, boolean acceptedCod, long timestampMillis, String message) {
        List<String> lore = new ArrayList<>();
        CodPaymentPrice safeCodPaymentPrice = codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("package-item-from-lore").replace("%sender%", senderDisplayName));
        plugin.getMailLoreManager().appendSentAtLore(lore, timestampMillis);
        lore.add(plugin.getMessageManager().getRawMessage("package-item-size-lore").replace("%count%", String.valueOf(contents.size())));
        int experienceAmount = getPackageExperienceTotal(contents);
        if (experienceAmount > 0) {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-experience-lore").replace("%experience%", String.valueOf(experienceAmount)));
        }
        // The price line and the preview hint share one condition: only a package with an unpaid,
        // unreturned COD price shows the price and asks for a preview instead of opening.
        if (!safeCodPaymentPrice.isEmpty() && !returnedCod && !acceptedCod) {
            appendWrappedCodPriceLore(lore, codPaymentParser.formatPrice(safeCodPaymentPrice));
        }
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        plugin.getMailLoreManager().appendAttachedMessageLore(lore, message);
        if (!safeCodPaymentPrice.isEmpty() && !returnedCod && !acceptedCod) {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-preview-lore"));
        } else {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-open-lore"));
        }
        return lore;
    }

    // 中文：将过长的 COD 价格按照物品描述框宽度折行，第一行预留标签长度，后续行使用续行样式。
    // English: Wrap long COD price lines to the item description width, reserving label width on the first row and using a continuation style after that.
    private void appendWrappedCodPriceLore(List<String> lore, String formattedPrice) {
        if (lore == null) return;
        String safeFormattedPrice = formattedPrice == null ? "" : formattedPrice.trim();
        if (safeFormattedPrice.isEmpty()) return;

        String priceTemplate = plugin.getMessageManager().getRawMessage("package-item-price-lore");
        String continuationTemplate = plugin.getMessageManager().getRawMessage("package-item-price-continued-lore");
        // Templates missing the %price% placeholder fall back to built-in ones, because the prefix
        // split below needs that placeholder to exist.
        if (priceTemplate == null || priceTemplate.isBlank() || !priceTemplate.contains("%price%")) {
            priceTemplate = "&cPrice: &f%price%";
        }
        if (continuationTemplate == null || continuationTemplate.isBlank() || !continuationTemplate.contains("%price%")) {
            continuationTemplate = "&f%price%";
        }

        String pricePrefix = priceTemplate.substring(0, priceTemplate.indexOf("%price%"));
        int separatorLength = getPackageLoreSeparatorVisibleLength();
        // The first line loses the visible width of the label; with a 30-wide separator and an
        // 8-wide "Price: " prefix it allows 22 characters, never fewer than 8.
        int firstLineLimit = Math.max(8, separatorLength - getVisibleLoreLength(pricePrefix));
        // Continuation lines carry no label, so they may use the full separator width, with the
        // same floor of 8.
        int continuationLineLimit = Math.max(8, separatorLength);
        List<String> wrappedLines = wrapCodPriceText(safeFormattedPrice, firstLineLimit, continuationLineLimit);
        for (int index = 0; index < wrappedLines.size(); index++) {
            String line = wrappedLines.get(index);
            // Only the first wrapped line gets the labelled template; later lines use the
            // continuation style.
            if (index == 0) {
                lore.add(priceTemplate.replace("%price%", line));
            } else {
                lore.add(continuationTemplate.replace("%price%", line));
            }
        }
    }

}

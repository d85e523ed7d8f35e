/*
 * Runs the money-mail flow and handles the gold-nugget items that carry the money. A player picks
 * a target mailbox, chooses whether to attach a message, then types an amount in chat. The amount
 * is withdrawn, an item is built that stores the amount and sender in persistent data, and it is
 * either queued for delayed delivery or delivered at once, with a refund when delivery is
 * rejected. A per-player session map carries state between GUI clicks and chat input, so the calls
 * must run in this order: openTargetSelection, selectTargetAndPromptAmount, chooseMessageMode,
 * then handleChatInput. Claiming reads the stored amount back and deposits it, optionally under a
 * network claim lock.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.gui.MoneyMessageModeGUI;
import com.telvetor.mailboxgui.gui.MoneyTargetGUI;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.model.MoneyComposeSession;
import com.telvetor.mailboxgui.model.MoneyComposeStage;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;
import com.telvetor.mailboxgui.util.MailItemMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class MoneyMailManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final EconomyHookManager economyHookManager;
    private final MoneyTargetGUI targetGUI;
    private final MoneyMessageModeGUI messageModeGUI;

    /**
     * One compose session per player UUID. selectTargetAndPromptAmount creates it and replaces any
     * earlier one. endSession removes it on cancel, on a successful send, or when the economy or
     * the target mailbox disappears. Other failures keep it, so the player can type another
     * amount.
     */
    private final Map<UUID, MoneyComposeSession> activeSessions = new HashMap<>();

    /**
     * Items built by createMoneyItem carry three persistent-data entries: a marker under
     * moneyItemKey, the amount as a decimal string under moneyAmountKey, and the sender name under
     * moneySenderKey. Every reader in this class depends on these keys.
     */
    private final NamespacedKey moneyItemKey;
    private final NamespacedKey moneyAmountKey;
    private final NamespacedKey moneySenderKey;

    public MoneyMailManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager, EconomyHookManager economyHookManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.economyHookManager = economyHookManager;
        this.targetGUI = new MoneyTargetGUI(plugin);
        this.messageModeGUI = new MoneyMessageModeGUI(plugin);
        this.moneyItemKey = new NamespacedKey(plugin, "MailboxGUI_money_item");
        this.moneyAmountKey = new NamespacedKey(plugin, "MailboxGUI_money_amount");
        this.moneySenderKey = new NamespacedKey(plugin, "MailboxGUI_money_sender");
    }

    /**
     * Both conditions must hold: the money.enabled config flag, which defaults to true, and a
     * working economy hook.
     */
    public boolean isMoneyEnabled() {
        return plugin.getConfig().getBoolean("money.enabled", true) && economyHookManager.isAvailable();
    }

    public EconomyHookManager getEconomyHookManager() {
        return economyHookManager;
    }

    public MoneyTargetGUI getTargetGUI() {
        return targetGUI;
    }

    /**
     * Any admin send state for the player is cleared first, so it is gone even when the economy
     * check or the empty-target check then returns early.
     */
    public void openTargetSelection(Player player, int page) {
        plugin.getServerLetterManager().clearAllAdminSendState(player.getUniqueId());
        if (!economyHookManager.isAvailable()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-economy-unavailable"));
            return;
        }

        List<MailboxData> availableTargets = mailboxManager.getAvailableDeliveryTargets(player);
        if (availableTargets.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        targetGUI.open(player, availableTargets, page);
        plugin.getSoundManager().play(player, "selector-open");
    }

    /**
     * Each call starts a fresh session with the chosen target UUID and its last known name,
     * overwriting any session the player already had. The stage stays at whatever the
     * MoneyComposeSession constructor sets.
     */
    public void selectTargetAndPromptAmount(Player player, UUID targetUuid) {
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
        if (targetData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        MoneyComposeSession session = new MoneyComposeSession(player.getUniqueId());
        session.setTargetUuid(targetUuid);
        session.setTargetName(targetData.getLastKnownName());
        activeSessions.put(player.getUniqueId(), session);
        messageModeGUI.open(player);
    }

    public MoneyMessageModeGUI getMessageModeGUI() {
        return messageModeGUI;
    }

    /**
     * With no session, the player only gets the inventory closed. Choosing a message moves to
     * WAITING_FOR_MESSAGE so the next chat line is read as the message. Choosing no message clears
     * any earlier message and goes straight to the amount prompt.
     */
    public void chooseMessageMode(Player player, boolean withMessage) {
        MoneyComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }

        if (withMessage) {
            session.setStage(MoneyComposeStage.WAITING_FOR_MESSAGE);
            player.closeInventory();
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-message-prompt"));
            return;
        }

        session.setAttachedMessage(null);
        promptForAmount(player, session);
    }

    /**
     * The stage is set before the inventory closes, so the next chat line is parsed as an amount.
     * The target name shown is the one stored at selection time.
     */
    private void promptForAmount(Player player, MoneyComposeSession session) {
        session.setStage(MoneyComposeStage.WAITING_FOR_AMOUNT);
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().getMessage(player, "money-prompt-amount")
                .replace("%target%", session.getTargetName()));
    }

    public boolean hasActiveSession(UUID uuid) {
        return activeSessions.containsKey(uuid);
    }

    /**
     * Returns false both when there is no session and while the player is still choosing a message
     * mode in the GUI. Among the shown stages, WAITING_FOR_MESSAGE and WAITING_FOR_AMOUNT return
     * true.
     */
    public boolean isWaitingForChatInput(UUID uuid) {
        MoneyComposeSession session = activeSessions.get(uuid);
        return session != null && session.getStage() != MoneyComposeStage.SELECTING_MESSAGE_MODE;
    }

    public void endSession(UUID uuid) {
        activeSessions.remove(uuid);
    }

    /**
     * The behaviour depends on the session stage. In WAITING_FOR_MESSAGE, the keywords "cancel"
     * and "off" are compared case-insensitively on the normalized input, but validation and
     * storage use the raw input. Any other stage is treated as amount entry, where "cancel" ends
     * the session and reopens target selection at page 0.
     */
    public void handleChatInput(Player player, String input) {
        MoneyComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) return;

        String normalizedInput = ChatInputSanitizer.normalizeControlInput(input);

        if (session.getStage() == MoneyComposeStage.WAITING_FOR_MESSAGE) {
            if (normalizedInput.equalsIgnoreCase("cancel")) {
                // Cancelling the message returns to the mode GUI and keeps the session and target.
                session.setStage(MoneyComposeStage.SELECTING_MESSAGE_MODE);
                messageModeGUI.open(player);
                return;
            }
            if (normalizedInput.equalsIgnoreCase("off")) {
                session.setAttachedMessage(null);
                promptForAmount(player, session);
                return;
            }
            if (!MailMessageRules.isValid(input)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "mail-message-invalid"));
                return;
            }
            session.setAttachedMessage(input);
            promptForAmount(player, session);
            return;
        }

        if (normalizedInput.equalsIgnoreCase("cancel")) {
            endSession(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-send-cancelled"));
            openTargetSelection(player, 0);
            return;
        }

        // The economy is checked again here because it can disappear between the prompt and the
        // reply. In that case the session is dropped instead of kept for a retry.
        if (!economyHookManager.isAvailable()) {
            endSession(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-economy-unavailable"));
            return;
        }

        double amount = parseAmount(normalizedInput);
        // parseAmount returns 0 for blank, unparsable or non-positive text, so this one check
        // covers every invalid reply. The session is kept for another try.
        if (amount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-invalid-amount"));
            return;
        }

        // This balance check happens before any item is built. withdraw can still fail later and
        // is checked on its own.
        if (!economyHookManager.has(player, amount)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-insufficient-funds"));
            return;
        }

        // The target is looked up again because its mailbox may have been removed since it was
        // selected.
        MailboxData targetData = mailboxManager.getMailboxData(session.getTargetUuid());
        if (targetData == null) {
            endSession(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        // Builds the nugget with the sender's name, the current time and any attached message. A
        // null or air result is reported with the invalid-message text.
        ItemStack draftItem = createMoneyItemForInbox(player.getName(), amount, session.getAttachedMessage());
        if (draftItem == null || draftItem.getType().isAir()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mail-message-invalid"));
            return;
        }

        // Tags the draft as player-origin MONEY_MAIL and returns the stack that gets delivered.
        // Its mail id is read from it later.
        ItemStack moneyItem = plugin.getMailMetadataManager().prepareNewMailItem(
                draftItem,
                InternalMailType.MONEY_MAIL,
                InternalMailOrigin.PLAYER
        );
        if (moneyItem == null || moneyItem.getType().isAir()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-send-failed"));
            return;
        }

        // The sender is charged before any delivery attempt and refunded if delivery is rejected.
        if (!economyHookManager.withdraw(player, amount)) {
            // A failed withdrawal stops here before anything is queued or delivered. The session
            // stays at the amount stage.
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-send-failed"));
            return;
        }

        // With the default of 5 seconds the mail is queued. A value of 0 or less skips the queue
        // and delivers at once.
        int delaySeconds = getDeliveryDelaySeconds();
        if (delaySeconds > 0) {
            // The queue gets the prepared item, the delay, the PLAYER_MONEY notification type, the
            // sender's UUID and name, and the amount. It returns false if it does not accept the
            // mail.
            boolean queued = plugin.getDelayedMailQueueManager().queueMail(
                    session.getTargetUuid(),
                    targetData.getLastKnownName(),
                    moneyItem,
                    delaySeconds,
                    DelayedMailQueueManager.NotificationType.PLAYER_MONEY,
                    true,
                    player.getUniqueId(),
                    "",
                    targetData.getLastKnownName(),
                    MailDeliveryOrigin.PLAYER,
                    MailDeliveryType.MONEY_MAIL,
                    player.getUniqueId(),
                    player.getName(),
                    0.0,
                    amount,
                    false
            );
            // A refused queue entry refunds the withdrawn amount. The session stays open, so the
            // player can type another amount.
            if (!queued) {
                refundRejectedSend(player, amount);
                player.sendMessage(plugin.getMessageManager().getMessage(player, "money-delayed-queue-failed"));
                return;
            }

            // The session ends only after the mail is queued. With a 5-second delay the scheduled
            // message shows 5 for %seconds%.
            endSession(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-scheduled")
                    .replace("%target%", session.getTargetName())
                    .replace("%amount%", economyHookManager.format(amount))
                    .replace("%seconds%", String.valueOf(delaySeconds)));
            return;
        }

        // The same mail id is passed to delivery and later to the delivery event, so both refer to
        // one mail.
        String mailId = plugin.getMailMetadataManager().getMailId(moneyItem);
        MailboxMutationService.DeliveryResult result = plugin.getMailboxMutationService().deliverMail(
                session.getTargetUuid(),
                moneyItem,
                mailId,
                "player_money_delivered");
        // A rejected delivery refunds the sender, keeps the session, and logs the reason from the
        // result.
        if (!result.accepted()) {
            refundRejectedSend(player, amount);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-send-failed"));
            plugin.getLogger().warning("Money mail delivery rejected: " + result.message());
            return;
        }
        // The session is removed once delivery is accepted, before notifications run. The lambda
        // below still reads the captured session object.
        endSession(player.getUniqueId());

        // Notifications, the delivery event and the sender's confirmation are deferred until
        // storage commits. An accepted result that is not newly delivered instead refunds the
        // sender, and the session is already ended in that case.
        if (result.newlyDelivered()) {
            plugin.getStorageProvider().afterCommit(() -> {
                // Any runtime failure in the deferred block is only logged, because the money has
                // already moved by then.
                try {
                    plugin.getMailNotificationManager().notifyMoneyDelivered(session.getTargetUuid());
                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                            session.getTargetUuid(),
                            targetData.getLastKnownName(),
                            player.getUniqueId(),
                            player.getName(),
                            MailDeliveryOrigin.PLAYER,
                            MailDeliveryType.MONEY_MAIL,
                            0.0,
                            amount,
                            false,
                            false,
                            mailId);
                    player.sendMessage(plugin.getMessageManager().getMessage(player, "money-sent")
                            .replace("%target%", session.getTargetName())
                            .replace("%amount%", economyHookManager.format(amount)));
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Committed money delivery notification failed: " + exception.getMessage());
                }
            });
        } else {
            refundRejectedSend(player, amount);
        }
    }

    /**
     * There is no retry here. A failed deposit only logs the player UUID and amount at severe
     * level.
     */
    private void refundRejectedSend(Player player, double amount) {
        if (!economyHookManager.deposit(player, amount)) {
            plugin.getLogger().severe("Money mail refund FAILED for " + player.getUniqueId()
                    + "; amount " + amount + " requires manual reimbursement.");
        }
    }

    private int getDeliveryDelaySeconds() {
        return plugin.getConfig().getInt("money.delivery-delay-seconds", 5);
    }

    /**
     * Currency tokens are removed by normalizeAmountInput first. Blank, unparsable and
     * non-positive values all become 0. Positive values are rounded to cents with Math.round, for
     * example "12.345" gives 1234.5, which rounds to 1235 and yields 12.35.
     */
    public double parseAmount(String input) {
        String cleaned = ChatInputSanitizer.normalizeAmountInput(input, getCurrencyInputTokens());
        if (cleaned.isEmpty()) {
            return 0.0D;
        }

        try {
            double value = Double.parseDouble(cleaned);
            if (value <= 0D) {
                return 0.0D;
            }
            return Math.round(value * 100D) / 100D;
        } catch (NumberFormatException ignored) {
            return 0.0D;
        }
    }

    /**
     * Collects the words that can appear beside a number in the player's reply: the singular and
     * plural currency names, the non-numeric parts of the economy's formatted 1 and 2, and the
     * literal text of money.custom-format. LinkedHashSet drops duplicates and keeps insertion
     * order.
     */
    private Set<String> getCurrencyInputTokens() {
        Set<String> tokens = new LinkedHashSet<>();
        if (economyHookManager != null && economyHookManager.isAvailable()) {
            addCurrencyToken(tokens, economyHookManager.getCurrencyNameSingular());
            addCurrencyToken(tokens, economyHookManager.getCurrencyNamePlural());
            addCurrencyTokensFromFormattedAmount(tokens, economyHookManager.format(1D));
            addCurrencyTokensFromFormattedAmount(tokens, economyHookManager.format(2D));
        }

        String customFormat = plugin.getConfig().getString("money.custom-format", "");
        // Each placeholder is replaced with a space, so only the literal text of the format is
        // kept as tokens.
        if (customFormat != null && !customFormat.isBlank()) {
            String withoutPlaceholders = customFormat
                    .replace("%amount%", " ")
                    .replace("%raw_amount%", " ")
                    .replace("%currency_singular%", " ")
                    .replace("%currency_plural%", " ");
            addCurrencyTokensFromFormattedAmount(tokens, withoutPlaceholders);
        }

        return tokens;
    }

    private void addCurrencyToken(Set<String> tokens, String token) {
        String cleaned = ChatInputSanitizer.normalizeControlInput(token);
        if (!cleaned.isBlank()) {
            tokens.add(cleaned);
        }
    }

    private void addCurrencyTokensFromFormattedAmount(Set<String> tokens, String formattedAmount) {
        String cleaned = ChatInputSanitizer.normalizeControlInput(formattedAmount);
        if (cleaned.isBlank()) {
            return;
        }

        // Removes runs of digits, commas, spaces, dots, plus and minus signs, leaving only
        // currency words. For example, "$1.00 USD" becomes "$ USD" and splits into "$" and "USD".
        String tokenText = cleaned.replaceAll("[0-9, .+\\-]+", " ").trim();
        if (tokenText.isBlank()) {
            return;
        }

        for (String token : tokenText.split("\\s+")) {
            addCurrencyToken(tokens, token);
        }
    }

    /**
     * The material comes from the GUI appearance manager when one exists, and from the raw item
     * type otherwise. It must be GOLD_NUGGET and carry the money marker. Name and lore are not
     * checked.
     */
    public boolean isMoneyItem(ItemStack item) {
        if (item == null) {
            return false;
        }
        Material type = plugin.getGuiAppearanceManager() == null
                ? item.getType()
                : plugin.getGuiAppearanceManager().getControlMaterial(item);
        if (type != Material.GOLD_NUGGET || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && MailItemMarker.has(meta.getPersistentDataContainer(), moneyItemKey);
    }

    /**
     * Returns the original untouched unless it is a raw GOLD_NUGGET whose stored amount parses
     * above 0. Otherwise it rebuilds the item, keeping the amount, the sent time and the attached
     * message. The sender comes from the stored key, or from the lore "from:" line when the key is
     * absent.
     */
    public ItemStack upgradeExistingMoneyItem(ItemStack original) {
        if (original == null || original.getType() != Material.GOLD_NUGGET || !original.hasItemMeta()) {
            return original;
        }

        ItemMeta meta = original.getItemMeta();
        if (meta == null) {
            return original;
        }

        String rawAmount = meta.getPersistentDataContainer().get(moneyAmountKey, PersistentDataType.STRING);
        double amount = parseAmount(rawAmount);
        if (amount <= 0D) {
            return original;
        }

        String senderName = meta.getPersistentDataContainer().get(moneySenderKey, PersistentDataType.STRING);
        boolean storedSenderPresent = senderName != null && !senderName.isBlank();
        if (!storedSenderPresent) {
            senderName = extractMoneySenderFromLore(meta);
        }
        // The server sender style is used only when the name came from lore and matches one of the
        // configured server names. A stored sender is never reclassified.
        boolean adminServerMoney = !storedSenderPresent && isConfiguredAdminMoneySender(senderName);
        if (adminServerMoney) {
            senderName = getConfiguredAdminMoneySenderName();
        }

        if (senderName == null || senderName.isBlank()) {
            senderName = plugin.getMessageManager().getRawMessage("gui-common-unknown-player");
        }

        // COD detection here compares only with the English phrase after color stripping and
        // lowercasing. isCodPaymentItem also checks the current and per-locale message values.
        boolean codPayment = meta.hasDisplayName()
                && normalizeMoneyDisplayName(meta.getDisplayName()).equals("cash on demand payment");
        // The original sent time is kept when the item has one, so an upgraded item does not look
        // newly sent.
        long sentAt = plugin.getMailLoreManager().getSentAtOrNow(original);
        // Rebuild the stack from the hidden stored amount.
        return codPayment
                ? createMoneyItem(
                    senderName,
                    amount,
                    plugin.getMessageManager().getRawMessage("item-money-cod-payment-name"),
                    sentAt,
                    adminServerMoney,
                    plugin.getMailLoreManager().getAttachedMessage(original))
                : createMoneyItem(
                    senderName,
                    amount,
                    plugin.getMessageManager().getRawMessage("item-money-name"),
                    sentAt,
                    adminServerMoney,
                    plugin.getMailLoreManager().getAttachedMessage(original));
    }

    /**
     * Prefers the stored sender key. Otherwise it falls back to the lore "from:" line, mapped to
     * the configured admin name when it matches a server name. Returns null when there is no meta
     * or no matching lore line.
     */
    public String getMoneySenderName(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        String senderName = meta.getPersistentDataContainer().get(moneySenderKey, PersistentDataType.STRING);
        if (senderName != null && !senderName.isBlank()) {
            return senderName;
        }

        senderName = extractMoneySenderFromLore(meta);
        if (isConfiguredAdminMoneySender(senderName)) {
            return getConfiguredAdminMoneySenderName();
        }
        return senderName;
    }

    /**
     * Returns 0 for air, a missing meta, or a missing or invalid stored amount. Valid values come
     * back rounded to cents by parseAmount.
     */
    public double getMoneyAmount(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return 0.0D;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return 0.0D;
        }

        String rawAmount = meta.getPersistentDataContainer().get(moneyAmountKey, PersistentDataType.STRING);
        return Math.max(0.0D, parseAmount(rawAmount));
    }

    public String formatMoneyAmount(double amount) {
        return economyHookManager.format(amount);
    }

    /**
     * Matches the normalized display name against three things in turn: the current COD message,
     * the English phrase, and the COD name in each locale config. A locale with no config is
     * skipped.
     */
    public boolean isCodPaymentItem(ItemStack item) {
        if (!isMoneyItem(item) || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return false;
        }

        String codPaymentName = plugin.getMessageManager().getRawMessage("item-money-cod-payment-name");
        String displayName = normalizeMoneyDisplayName(meta.getDisplayName());
        if (displayName.equals(normalizeMoneyDisplayName(codPaymentName))) {
            return true;
        }

        if (displayName.equals("cash on demand payment")) {
            return true;
        }

        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            YamlConfiguration config = plugin.getMessageManager().getLocaleConfig(locale);
            if (config == null) {
                continue;
            }

            // A missing key normalizes to an empty string through normalizeMoneyDisplayName.
            String localized = config.getString("messages.item-money-cod-payment-name");
            if (displayName.equals(normalizeMoneyDisplayName(localized))) {
                return true;
            }
        }

        return false;
    }

    /**
     * A blank sender never matches. Otherwise the normalized name is compared with the money,
     * paper-letter, book-letter and package admin server names, the "&a&lServer" default, and the
     * plain word "server".
     */
    private boolean isConfiguredAdminMoneySender(String senderName) {
        String normalizedSender = normalizeSenderName(senderName);
        if (normalizedSender.isBlank()) {
            return false;
        }

        return normalizedSender.equals(normalizeSenderName(getConfiguredAdminMoneySenderName()))
                || normalizedSender.equals(normalizeSenderName(plugin.getConfig().getString("letter.paper-letter.admin-mail.server-name", "&a&lServer")))
                || normalizedSender.equals(normalizeSenderName(plugin.getConfig().getString("letter.book-letter.admin-mail.server-name", "&a&lServer")))
                || normalizedSender.equals(normalizeSenderName(plugin.getConfig().getString("package.admin-mail.server-name", "&a&lServer")))
                || normalizedSender.equals(normalizeSenderName("&a&lServer"))
                || normalizedSender.equals("server");
    }

    private String getConfiguredAdminMoneySenderName() {
        String configuredServerName = plugin.getConfig().getString("money.admin-mail.server-name", "&a&lServer");
        return plugin.getMessageManager().colorize(configuredServerName);
    }

    /**
     * Colorizes first so that both code-style and already-colored names end up as the same
     * stripped, trimmed, lowercase text before comparison.
     */
    private String normalizeSenderName(String input) {
        String colored = plugin.getMessageManager().colorize(input == null ? "" : input);
        String stripped = ChatColor.stripColor(colored);
        return stripped == null ? "" : stripped.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the text after the first lore line whose stripped, trimmed form starts with "from:"
     * in any case. For example, "From:  Sender " gives "Sender". Returns null when no line
     * matches.
     */
    private String extractMoneySenderFromLore(org.bukkit.inventory.meta.ItemMeta meta) {
        if (meta == null || !meta.hasLore() || meta.getLore() == null) {
            return null;
        }

        for (String line : meta.getLore()) {
            String stripped = ChatColor.stripColor(plugin.getMessageManager().colorize(line));
            if (stripped == null) {
                continue;
            }

            String trimmed = stripped.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("from:")) {
                return trimmed.substring("from:".length()).trim();
            }
        }
        return null;
    }

    private String normalizeMoneyDisplayName(String input) {
        String colored = plugin.getMessageManager().colorize(input == null ? "" : input);
        String stripped = ChatColor.stripColor(colored);
        return stripped == null ? "" : stripped.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The lock is null when there is no network bridge. In that case the claim runs unlocked, and
     * try-with-resources skips closing a null resource. A lock that was not acquired, or one that
     * is only local while network mode is on, refuses the claim with the busy message.
     */
    public boolean claimMoneyItem(Player player, ItemStack item) {
        if (!isMoneyItem(item)) {
            return false;
        }
        try (OperationLock lock = acquireMoneyClaimLock(player, item)) {
            if (lock != null && (!lock.isAcquired() || lock.isLocalOnly() && isNetworkMode())) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "money-network-busy"));
                return false;
            }
            return claimMoneyItemLocked(player, item);
        }
    }

    /**
     * Claims the economy payload without acquiring the network claim lock.
     */
    public boolean claimMoneyItemPayload(Player player, ItemStack item) {
        return claimMoneyItemPayload(player, item, true);
    }

    /**
     * Skips the claim lock entirely. When notify is false, every failure and success is silent and
     * only the return value reports the outcome.
     */
    public boolean claimMoneyItemPayload(Player player, ItemStack item, boolean notify) {
        if (!isMoneyItem(item)) {
            return false;
        }
        return claimMoneyItemLocked(player, item, notify);
    }

    private boolean claimMoneyItemLocked(Player player, ItemStack item) {
        return claimMoneyItemLocked(player, item, true);
    }

    /**
     * Only deposits the stored amount. The item stack is not changed here. It returns true only
     * after a successful deposit, and the amount is re-parsed from persistent data rather than
     * taken from the lore.
     */
    private boolean claimMoneyItemLocked(Player player, ItemStack item, boolean notify) {
        if (!economyHookManager.isAvailable()) {
            if (notify) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "money-economy-unavailable"));
            }
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        String rawAmount = meta.getPersistentDataContainer().get(moneyAmountKey, PersistentDataType.STRING);
        double amount = parseAmount(rawAmount);
        if (amount <= 0) {
            if (notify) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "money-invalid-item"));
            }
            return false;
        }

        if (!economyHookManager.deposit(player, amount)) {
            if (notify) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "money-claim-failed"));
            }
            return false;
        }

        if (notify) {
            plugin.getSoundManager().play(player, "money-claim");
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-received")
                    .replace("%amount%", economyHookManager.format(amount)));
        }
        return true;
    }

    /**
     * The lock is keyed by the player's UUID and the item's mail id, as read by the metadata
     * manager.
     */
    private OperationLock acquireMoneyClaimLock(Player player, ItemStack item) {
        if (player != null && item != null && plugin.getNetworkBridge() != null) {
            return plugin.getNetworkBridge().acquireMailClaimLock(
                    player.getUniqueId(),
                    plugin.getMailMetadataManager().getMailId(item));
        }
        return null;
    }

    private boolean isNetworkMode() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * The overloads below fill in defaults for the full builder: current time, non-admin sender
     * style and no message. They differ only in the display-name message key and whether a message
     * is attached.
     */
    public ItemStack createMoneyItemForInbox(String senderName, double amount) {
        return createMoneyItem(senderName, amount, plugin.getMessageManager().getRawMessage("item-money-name"));
    }

    public ItemStack createMoneyItemForInbox(String senderName, double amount, String message) {
        return createMoneyItem(senderName, amount,
                plugin.getMessageManager().getRawMessage("item-money-name"),
                plugin.getMailLoreManager().now(),
                false,
                message);
    }

    public ItemStack createCodPaymentItemForInbox(String senderName, double amount) {
        return createMoneyItem(senderName, amount, plugin.getMessageManager().getRawMessage("item-money-cod-payment-name"));
    }

    private ItemStack createMoneyItem(String senderName, double amount, String displayName) {
        return createMoneyItem(senderName, amount, displayName, plugin.getMailLoreManager().now());
    }

    private ItemStack createMoneyItem(String senderName, double amount, String displayName, long sentAt) {
        return createMoneyItem(senderName, amount, displayName, sentAt, false);
    }

    private ItemStack createMoneyItem(String senderName, double amount, String displayName, long sentAt, boolean adminOrigin) {
        return createMoneyItem(senderName, amount, displayName, sentAt, adminOrigin, null);
    }

    private ItemStack createMoneyItem(String senderName, double amount, String displayName, long sentAt, boolean adminOrigin,
            String message) {
        // When the meta is null, the plain nugget is returned without a marker, so isMoneyItem
        // reports false for it.
        ItemStack item = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        // Lore order: separator, sender line (admin variant when adminOrigin), sent time,
        // formatted amount, separator, attached message, claim hint.
        List<String> lore = new ArrayList<>();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        String senderLoreKey = adminOrigin ? "item-money-lore-from-admin" : "item-money-lore-from";
        lore.add(plugin.getMessageManager().getRawMessage(senderLoreKey).replace("%sender%", senderName));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-amount")
                .replace("%amount%", economyHookManager.format(amount)));
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        plugin.getMailLoreManager().appendAttachedMessageLore(lore, message);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-claim"));

        meta.setDisplayName(displayName);
        meta.setLore(lore);
        plugin.getMailLoreManager().setSentAt(meta, sentAt);
        MailItemMarker.set(meta.getPersistentDataContainer(), moneyItemKey);
        // The amount is stored as String.valueOf(double), for example 12.35 becomes "12.35".
        // parseAmount reads it back on claim and on upgrade.
        meta.getPersistentDataContainer().set(moneyAmountKey, PersistentDataType.STRING, String.valueOf(amount));
        meta.getPersistentDataContainer().set(moneySenderKey, PersistentDataType.STRING, senderName);
        item.setItemMeta(meta);
        // This call comes after setItemMeta because it works on the item itself. Calling it
        // earlier would let setItemMeta overwrite it with the local meta copy.
        plugin.getMailLoreManager().setAttachedMessage(item, message);
        return item;
    }
}

/*
 * Lets players mail money through a chat prompt and turns each mailed sum into a tagged gold
 * nugget that the recipient later claims back into their balance. openTargetSelection shows the
 * target GUI, selectTargetAndPromptAmount opens a compose session keyed by the sender's UUID, and
 * handleChatInput reads the amount, withdraws it, builds the nugget and puts it in the target's
 * inbox before ending the session. Nuggets carry a marker, the amount and the sender in persistent
 * data, and claimMoneyItem reads the amount under a network lock and deposits it.
 * upgradeExistingMoneyItem rebuilds stored nuggets with the current templates, recovering the
 * sender from lore when none is stored.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.gui.MoneyTargetGUI;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MoneyComposeSession;
import com.telvetor.mailboxgui.network.NetworkLockManager;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;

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
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class MoneyMailManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final EconomyHookManager economyHookManager;
    private final MoneyTargetGUI targetGUI;
    /**
     * One session per sender UUID; it is added by selectTargetAndPromptAmount and removed through
     * endSession on cancel, unavailable economy, missing target or a completed send.
     */
    private final Map<UUID, MoneyComposeSession> activeSessions = new HashMap<>();

    /**
     * These keys live in the plugin's namespace and their fixed names are what lets already
     * delivered nuggets be recognized and claimed, so changing a name orphans existing items.
     */
    private final NamespacedKey moneyItemKey;
    private final NamespacedKey moneyAmountKey;
    private final NamespacedKey moneySenderKey;

    public MoneyMailManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager, EconomyHookManager economyHookManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.economyHookManager = economyHookManager;
        this.targetGUI = new MoneyTargetGUI(plugin);

        this.moneyItemKey = new NamespacedKey(plugin, "MailboxGUI_money_item");
        this.moneyAmountKey = new NamespacedKey(plugin, "MailboxGUI_money_amount");
        this.moneySenderKey = new NamespacedKey(plugin, "MailboxGUI_money_sender");
    }

    /**
     * Both the config flag (default true) and a working economy hook are required.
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

    public void openTargetSelection(Player player, int page) {
        // Pending admin send state for this player is cleared first, so this flow starts without
        // any leftover admin-send state.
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

    public void selectTargetAndPromptAmount(Player player, UUID targetUuid) {
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
        if (targetData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        MoneyComposeSession session = new MoneyComposeSession(player.getUniqueId());
        session.setTargetUuid(targetUuid);
        session.setTargetName(targetData.getLastKnownName());
        // put replaces any earlier session of the same sender, so picking a new target discards
        // the previous choice.
        activeSessions.put(player.getUniqueId(), session);

        // The inventory is closed so the player can type the amount in chat, where handleChatInput
        // picks it up.
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().getMessage(player, "money-prompt-amount")
                .replace("%target%", targetData.getLastKnownName()));
    }

    public boolean hasActiveSession(UUID uuid) {
        return activeSessions.containsKey(uuid);
    }

    public void endSession(UUID uuid) {
        activeSessions.remove(uuid);
    }

    /**
     * Checks run in a fixed order: cancel, economy, amount, balance, target, then withdrawal. An
     * invalid amount, too little money or a failed withdrawal keep the session so the player can
     * type again, while an unavailable economy or a vanished mailbox end it.
     */
    public void handleChatInput(Player player, String input) {
        MoneyComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        String normalizedInput = ChatInputSanitizer.normalizeControlInput(input);
        if (normalizedInput.equalsIgnoreCase("cancel")) {
            endSession(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-send-cancelled"));
            openTargetSelection(player, 0);
            return;
        }

        if (!economyHookManager.isAvailable()) {
            endSession(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-economy-unavailable"));
            return;
        }

        double amount = parseAmount(normalizedInput);
        if (amount <= 0D) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-invalid-amount"));
            return;
        }

        // The target is looked up again only after the balance check, and withdrawal happens only
        // once that lookup succeeds, so a mailbox that disappeared never costs the sender
        // anything.
        if (!economyHookManager.has(player, amount)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-insufficient-funds"));
            return;
        }

        MailboxData targetData = mailboxManager.getMailboxData(session.getTargetUuid());
        if (targetData == null) {
            endSession(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        if (!economyHookManager.withdraw(player, amount)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-send-failed"));
            return;
        }

        // The nugget is added and the mailbox saved only after a successful withdrawal, then the
        // recipient is notified and a MONEY_MAIL delivery event is fired with the sent amount.
        ItemStack moneyItem = createMoneyItemForInbox(player.getName(), amount);
        targetData.addInboxItem(moneyItem);
        plugin.getMailDataManager().saveMailboxData(targetData);
        plugin.getMailNotificationManager().notifyMoneyDelivered(session.getTargetUuid());
        plugin.getMailDeliveryEventManager().fireIndividualDelivery(session.getTargetUuid(), targetData.getLastKnownName(), player.getUniqueId(), player.getName(), MailDeliveryOrigin.PLAYER, MailDeliveryType.MONEY_MAIL, 0.0D, amount, false, false);
        endSession(player.getUniqueId());

        // The local session reference still holds the target name after endSession removed it from
        // the map.
        player.sendMessage(plugin.getMessageManager().getMessage(player, "money-sent")
                .replace("%target%", session.getTargetName())
                .replace("%amount%", economyHookManager.format(amount)));
    }

    /**
     * Currency words are stripped first, then the rest is parsed and rounded to two decimals:
     * "12.345" gives 1234.5 after multiplying, Math.round makes 1235, and dividing gives 12.35.
     * Empty, non-numeric, zero or negative input all return 0, which every caller treats as
     * invalid. The same method reparses amounts stored on nuggets.
     */
    public double parseAmount(String input) {
        String cleaned = ChatInputSanitizer.normalizeAmountInput(input, getCurrencyInputTokens());
        if (cleaned.isEmpty()) {
            return 0D;
        }

        try {
            double value = Double.parseDouble(cleaned);
            if (value <= 0D) {
                return 0D;
            }
            return Math.round(value * 100D) / 100D;
        } catch (NumberFormatException ignored) {
            return 0D;
        }
    }

    /**
     * Collects words to strip from typed amounts: the singular and plural currency names, the
     * non-numeric parts of the formatted values 1 and 2 (so formats whose symbol changes with
     * plural are both covered), and literal text from the custom format. LinkedHashSet drops
     * duplicates and keeps insertion order.
     */
    private Set<String> getCurrencyInputTokens() {
        Set<String> tokens = new LinkedHashSet<>();
        if (economyHookManager != null && economyHookManager.isAvailable()) {
            addCurrencyToken(tokens, economyHookManager.getCurrencyNameSingular());
            addCurrencyToken(tokens, economyHookManager.getCurrencyNamePlural());
            addCurrencyTokensFromFormattedAmount(tokens, economyHookManager.format(1D));
            addCurrencyTokensFromFormattedAmount(tokens, economyHookManager.format(2D));
        }

        // Placeholders become spaces so only the literal text remains; "%amount% coins" leaves the
        // token "coins".
        String customFormat = plugin.getConfig().getString("money.custom-format", "");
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
        // Runs of digits, commas, spaces, dots, plus and minus signs collapse to one space, so
        // "$1.00" leaves "$" and "2 coins" leaves "coins"; what remains is split on whitespace.
        String tokenText = cleaned.replaceAll("[0-9, .+\\-]+", " ").trim();
        if (tokenText.isBlank()) {
            return;
        }
        for (String token : tokenText.split("\\s+")) {
            addCurrencyToken(tokens, token);
        }
    }

    /**
     * Recognition needs only a gold nugget with the marker key; the amount is checked later when
     * the item is claimed.
     */
    public boolean isMoneyItem(ItemStack item) {
        if (item == null || item.getType() != Material.GOLD_NUGGET || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(moneyItemKey, PersistentDataType.STRING);
    }

    /**
     * Returns the original untouched unless it is a gold nugget whose stored amount parses as
     * positive; it relies on the amount key rather than the marker. Otherwise a new nugget is
     * built from current message templates, keeping amount, sender and sent time.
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

        // The admin flag is set only when the sender came from lore; a stored sender is kept as it
        // is even if it matches a server name.
        boolean adminServerMoney = !storedSenderPresent && isConfiguredAdminMoneySender(senderName);
        if (adminServerMoney) {
            senderName = getConfiguredAdminMoneySenderName();
        }

        if (senderName == null || senderName.isBlank()) {
            // Without any sender, the raw unknown-player message is shown instead.
            senderName = plugin.getMessageManager().getRawMessage("gui-common-unknown-player");
        }

        // Cash-on-demand payment items are recognized by their fixed display name
        boolean codPayment = meta.hasDisplayName()
                && normalizeMoneyDisplayName(meta.getDisplayName()).equals("cash on demand payment");
        // The original sent time is kept when present, otherwise the current time is used.
        long sentAt = plugin.getMailLoreManager().getSentAtOrNow(original);
        return codPayment
                ? createMoneyItem(senderName, amount, plugin.getMessageManager().getRawMessage("item-money-cod-payment-name"), sentAt, adminServerMoney)
                : createMoneyItem(senderName, amount, plugin.getMessageManager().getRawMessage("item-money-name"), sentAt, adminServerMoney);
    }

    /**
     * Unlike upgradeExistingMoneyItem, any sender matching a server name, stored or from lore, is
     * replaced by the configured admin name. Returns null when the item has no meta or no sender
     * can be found.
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
        if (senderName == null || senderName.isBlank()) {
            senderName = extractMoneySenderFromLore(meta);
        }

        if (isConfiguredAdminMoneySender(senderName)) {
            return getConfiguredAdminMoneySenderName();
        }
        return senderName;
    }

    /**
     * A blank sender never matches. Otherwise the normalized name is compared with the configured
     * money, letter and package admin names, the default "&a&lServer" and plain "server";
     * "&a&lServer" colorizes, strips to "Server" and lowercases to "server".
     */
    private boolean isConfiguredAdminMoneySender(String senderName) {
        String normalizedSender = normalizeSenderName(senderName);
        if (normalizedSender.isBlank()) {
            return false;
        }
        return normalizedSender.equals(normalizeSenderName(getConfiguredAdminMoneySenderName()))
                || normalizedSender.equals(normalizeSenderName(plugin.getConfig().getString("letter.admin-server-name", "&a&lServer")))
                || normalizedSender.equals(normalizeSenderName(plugin.getConfig().getString("package.admin-server-name", "&a&lServer")))
                || normalizedSender.equals(normalizeSenderName("&a&lServer"))
                || normalizedSender.equals("server");
    }

    private String getConfiguredAdminMoneySenderName() {
        String configuredServerName = plugin.getConfig().getString("money.admin-server-name", "&a&lServer");
        return plugin.getMessageManager().colorize(configuredServerName);
    }

    /**
     * Color codes are translated first so stripColor removes them, then the text is trimmed and
     * lowercased with ROOT locale for locale-independent comparison.
     */
    private String normalizeSenderName(String input) {
        String colored = plugin.getMessageManager().colorize(input == null ? "" : input);
        String stripped = ChatColor.stripColor(colored);
        return stripped == null ? "" : stripped.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the text after the first lore line that begins with "from:" in any case once colors
     * are stripped, so "From:  Sender " yields "Sender". Lore built from a template whose line
     * does not start with "from:" yields null.
     */
    private String extractMoneySenderFromLore(ItemMeta meta) {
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
     * A null lock, when there is no lock manager or no player or item, lets the claim run
     * unlocked; only a lock that was returned but not acquired refuses it. try-with-resources
     * releases the lock after the claim. This method never removes the item; true only means the
     * deposit succeeded.
     */
    public boolean claimMoneyItem(Player player, ItemStack item) {
        if (!isMoneyItem(item)) {
            return false;
        }

        try (NetworkLockManager.NetworkLock lock = acquireMoneyClaimLock(player, item)) {
            if (lock != null && !lock.isAcquired()) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "money-network-busy"));
                return false;
            }
            return claimMoneyItemLocked(player, item);
        }
    }

    private boolean claimMoneyItemLocked(Player player, ItemStack item) {
        if (!economyHookManager.isAvailable()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-economy-unavailable"));
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        // The amount comes from persistent data, not from lore, so editing the lore text does not
        // change the payout.
        String rawAmount = meta.getPersistentDataContainer().get(moneyAmountKey, PersistentDataType.STRING);
        double amount = parseAmount(rawAmount);
        if (amount <= 0D) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-invalid-item"));
            return false;
        }

        // A failed deposit returns false and leaves the item as it was, so the claim can be
        // retried.
        if (!economyHookManager.deposit(player, amount)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-claim-failed"));
            return false;
        }

        plugin.getSoundManager().play(player, "money-claim");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "money-received")
                .replace("%amount%", economyHookManager.format(amount)));
        return true;
    }

    private NetworkLockManager.NetworkLock acquireMoneyClaimLock(Player player, ItemStack item) {
        if (player == null || item == null || plugin.getNetworkLockManager() == null) {
            return null;
        }
        return plugin.getNetworkLockManager().acquireMailClaimLock(player.getUniqueId(), buildMoneyClaimLockResource(item));
    }

    /**
     * The lock resource joins amount, stored sender, stripped display name and sent time, so
     * identical nuggets share one lock. Amount "12.35", sender "Alex", name "Money" and sent time
     * 42 give "money:12.35:Alex:Money:42".
     */
    private String buildMoneyClaimLockResource(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return "money:unknown";
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return "money:unknown";
        }
        String amount = meta.getPersistentDataContainer().get(moneyAmountKey, PersistentDataType.STRING);
        String sender = meta.getPersistentDataContainer().get(moneySenderKey, PersistentDataType.STRING);
        Long sentAt = plugin.getMailLoreManager().getSentAt(item);
        String displayName = meta.hasDisplayName() ? ChatColor.stripColor(plugin.getMessageManager().colorize(meta.getDisplayName())) : "";
        return "money:" + sanitizeLockPart(amount) + ":" + sanitizeLockPart(sender) + ":" + sanitizeLockPart(displayName) + ":" + (sentAt == null ? "no-sent-at" : sentAt);
    }

    /**
     * Null or blank parts become "blank", and spaces, slashes and colons become underscores so the
     * colon separators in the resource stay unambiguous.
     */
    private String sanitizeLockPart(String value) {
        if (value == null || value.isBlank()) {
            return "blank";
        }
        return value.trim().replace(" ", "_").replace("/", "_").replace("\\", "_").replace(":", "_");
    }

    /**
     * The two public factories differ only in the display-name message; both stamp the current
     * time and a non-admin sender line.
     */
    public ItemStack createMoneyItemForInbox(String senderName, double amount) {
        return createMoneyItem(senderName, amount, plugin.getMessageManager().getRawMessage("item-money-name"));
    }

    public ItemStack createCodPaymentItemForInbox(String senderName, double amount) {
        return createMoneyItem(senderName, amount, plugin.getMessageManager().getRawMessage("item-money-cod-payment-name"));
    }

    /**
     * The overloads fill in defaults step by step: the current time as sent time, then false for
     * admin origin.
     */
    private ItemStack createMoneyItem(String senderName, double amount, String displayName) {
        return createMoneyItem(senderName, amount, displayName, plugin.getMailLoreManager().now());
    }

    private ItemStack createMoneyItem(String senderName, double amount, String displayName, long sentAt) {
        return createMoneyItem(senderName, amount, displayName, sentAt, false);
    }

    /**
     * If no meta is available the bare nugget is returned without tags, and isMoneyItem will not
     * recognize it. Lore order is separator, sender line (admin or player template), sent time,
     * formatted amount, separator and claim hint.
     */
    private ItemStack createMoneyItem(String senderName, double amount, String displayName, long sentAt, boolean adminOrigin) {
        ItemStack item = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        List<String> lore = new ArrayList<>();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        String senderLoreKey = adminOrigin ? "item-money-lore-from-admin" : "item-money-lore-from";
        lore.add(plugin.getMessageManager().getRawMessage(senderLoreKey)
                .replace("%sender%", senderName));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-amount")
                .replace("%amount%", economyHookManager.format(amount)));
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-claim"));

        meta.setDisplayName(displayName);
        meta.setLore(lore);
        plugin.getMailLoreManager().setSentAt(meta, sentAt);
        meta.getPersistentDataContainer().set(moneyItemKey, PersistentDataType.STRING, "true");
        // The amount is stored as String.valueOf(double), so 12.35 becomes "12.35", and
        // parseAmount reads it back when the item is claimed or upgraded.
        meta.getPersistentDataContainer().set(moneyAmountKey, PersistentDataType.STRING, String.valueOf(amount));
        meta.getPersistentDataContainer().set(moneySenderKey, PersistentDataType.STRING, senderName);
        item.setItemMeta(meta);
        return item;
    }
}

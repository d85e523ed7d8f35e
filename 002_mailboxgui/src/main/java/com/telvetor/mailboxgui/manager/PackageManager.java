package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.gui.PackageComposeGUI;
import com.telvetor.mailboxgui.gui.PackagePreviewGUI;
import com.telvetor.mailboxgui.gui.PackageReceiveGUI;
import com.telvetor.mailboxgui.gui.PackageTargetGUI;
import com.telvetor.mailboxgui.model.CodPaymentParseResult;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.PackageComposeSession;
import com.telvetor.mailboxgui.model.PackageComposeStage;
import com.telvetor.mailboxgui.model.PackagePreviewContext;
import com.telvetor.mailboxgui.model.PackageReceiveContext;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Drives the package flow: holds each player's compose session and chat-input stage, exposes
 * configuration switches for cash-on-delivery and experience, and lays out the package content
 * grid. All per-player maps are keyed by player UUID and are plain HashMaps, so they are only
 * meant to be touched from one thread.
 */
public class PackageManager {

    private static final int PACKAGE_ITEM_BYTES_MAGIC = -1296515667;
    private static final NamespacedKey OPAQUE_PACKAGE_INDEX = new NamespacedKey("mailboxgui", "opaque-package-content-index");
    private static final NamespacedKey OPAQUE_PACKAGE_BYTES = new NamespacedKey("mailboxgui", "opaque-package-content-bytes");
    private static final NamespacedKey OPAQUE_PACKAGE_SOURCE = new NamespacedKey("mailboxgui", "opaque-package-source");
    private static final int PACKAGE_CONTENT_ROWS = 4;
    private static final int MAX_MANIFEST_SHULKER_DEPTH = 4;
    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final Map<UUID, PackageComposeSession> activeSessions = new HashMap<>();
    private final Map<UUID, PackagePreviewContext> previewContexts = new HashMap<>();
    private final Map<UUID, PackageReceiveContext> receiveContexts = new HashMap<>();
    private final Map<UUID, OperationLock> receiveNetworkLocks = new HashMap<>();
    private final Map<UUID, BukkitTask> pendingReceiveRefreshTasks = new HashMap<>();
    private final Set<UUID> receiveViewRefreshes = new HashSet<>();
    private final PackageComposeGUI composeGUI;
    private final PackageTargetGUI targetGUI;
    private final PackagePreviewGUI previewGUI;
    private final PackageReceiveGUI receiveGUI;
    private final NamespacedKey packageKey;
    private final NamespacedKey packageDataKey;
    private final NamespacedKey packageDataBytesKey;
    private final NamespacedKey packageSenderUuidKey;
    private final NamespacedKey packageSenderNameKey;
    private final NamespacedKey packageCodAmountKey;
    private final NamespacedKey packageCodPaymentBytesKey;
    private final NamespacedKey packageReturnedCodKey;
    private final NamespacedKey packageAdminOriginKey;
    private final NamespacedKey packageAcceptedCodKey;
    private final NamespacedKey packageCodPaymentReturnKey;
    private final NamespacedKey packageExperienceItemKey;
    private final NamespacedKey packageExperienceAmountKey;
    private final NamespacedKey packageManifestKey;
    private final NamespacedKey packageLegacyCompatibilityKey;
    private final NamespacedKey packageLegacyCompatibilityReasonKey;
    private final CodPaymentParser codPaymentParser;
    private final CodPaymentPriceCodec codPaymentPriceCodec;

    public PackageManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.composeGUI = new PackageComposeGUI(plugin);
        this.targetGUI = new PackageTargetGUI(plugin);
        this.previewGUI = new PackagePreviewGUI(plugin);
        this.receiveGUI = new PackageReceiveGUI(plugin);
        this.packageKey = new NamespacedKey(plugin, "MailboxGUI_package");
        this.packageDataKey = new NamespacedKey(plugin, "MailboxGUI_package_data");
        this.packageDataBytesKey = new NamespacedKey(plugin, "MailboxGUI_package_data_bytes");
        this.packageSenderUuidKey = new NamespacedKey(plugin, "MailboxGUI_package_sender_uuid");
        this.packageSenderNameKey = new NamespacedKey(plugin, "MailboxGUI_package_sender_name");
        this.packageCodAmountKey = new NamespacedKey(plugin, "MailboxGUI_package_cod_amount");
        this.packageCodPaymentBytesKey = new NamespacedKey(plugin, "MailboxGUI_package_cod_payment_bytes");
        this.packageReturnedCodKey = new NamespacedKey(plugin, "MailboxGUI_package_returned_cod");
        this.packageAdminOriginKey = new NamespacedKey(plugin, "MailboxGUI_package_admin_origin");
        this.packageAcceptedCodKey = new NamespacedKey(plugin, "MailboxGUI_package_accepted_cod");
        this.packageCodPaymentReturnKey = new NamespacedKey(plugin, "MailboxGUI_package_cod_payment_return");
        this.packageExperienceItemKey = new NamespacedKey(plugin, "MailboxGUI_package_experience_item");
        this.packageExperienceAmountKey = new NamespacedKey(plugin, "MailboxGUI_package_experience_amount");
        this.packageManifestKey = new NamespacedKey(plugin, "MailboxGUI_package_manifest");
        this.packageLegacyCompatibilityKey = new NamespacedKey(plugin, "MailboxGUI_package_legacy_compatibility");
        this.packageLegacyCompatibilityReasonKey = new NamespacedKey(plugin, "MailboxGUI_package_legacy_compatibility_reason");
        this.codPaymentParser = new CodPaymentParser(plugin);
        this.codPaymentPriceCodec = new CodPaymentPriceCodec(plugin);

        // The listener is registered only when a broadcaster exists; without one, open receive
        // views get no live refresh from outside changes.
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().register(event -> {
                // Receive-triggered changes are skipped so a player's own package receipt does not
                // schedule a second refresh of the view that caused it; every other mailbox change
                // for that owner does.
                if (!event.reason().startsWith("package_receive")) {
                    scheduleReceiveLiveRefresh(event.ownerUuid());
                }
            });
        }
    }

    public boolean isPackageEnabled() {
        return plugin.getConfig().getBoolean("package.enabled", true);
    }

    /**
     * Cash-on-delivery availability here means Vault economy only; item-currency payment is
     * checked separately by isItemCurrencyCodEnabled and isAnyCodCurrencyAvailable.
     */
    public boolean isCodAvailable() {
        return isVaultCodAvailable();
    }

    public boolean isCodGloballyEnabled() {
        return plugin.getConfig().getBoolean("package.cash-on-demand.enabled", true);
    }

    public boolean isVaultCodEnabled() {
        return plugin.getConfig().getBoolean("package.cash-on-demand.vault-economy-currency", true);
    }

    public boolean isVaultCodAvailable() {
        // Vault payment needs the global switch, its own switch, and a hooked economy that reports
        // itself available; any one missing turns it off.
        return isCodGloballyEnabled()
                && isVaultCodEnabled()
                && plugin.getEconomyHookManager() != null
                && plugin.getEconomyHookManager().isAvailable();
    }

    public boolean isItemCurrencyCodEnabled() {
        return isCodGloballyEnabled()
                && plugin.getConfig().getBoolean("package.cash-on-demand.item-currency", true);
    }

    public boolean isAnyCodCurrencyAvailable() {
        return isVaultCodAvailable() || isItemCurrencyCodEnabled();
    }

    public CodPaymentParser getCodPaymentParser() {
        return codPaymentParser;
    }

    public CodPaymentPriceCodec getCodPaymentPriceCodec() {
        return codPaymentPriceCodec;
    }

    public boolean isPackageExperienceEnabled() {
        return plugin.getConfig().getBoolean("package.experience.enabled", true);
    }

    /**
     * True when the experience item has somewhere to go: an empty slot, a slot already holding the
     * experience item (it will be replaced), or room to append because the list is shorter than
     * the content slot count. A null list counts as empty, so it returns true.
     */
    public boolean hasEmptyContentSlotForExperience(List<ItemStack> draftContents) {
        List<ItemStack> safeContents = draftContents == null ? new ArrayList<>() : draftContents;
        for (ItemStack item : safeContents) {
            if (item == null || item.getType().isAir()) {
                return true;
            }
            if (isPackageExperienceItem(item)) {
                return true;
            }
        }
        return safeContents.size() < getPackageContentSlotCount();
    }

    /**
     * Builds the display list with at most one experience item, placed at the first empty or
     * existing experience slot. Extra experience items after the first are dropped instead of left
     * as gaps, and extra empty slots stay null so positions line up. With an amount of zero or
     * less, no experience item is added and old ones are removed.
     */
    public List<ItemStack> withVisiblePackageExperienceItem(List<ItemStack> draftContents, int experienceAmount) {
        List<ItemStack> visible = new ArrayList<>();
        List<ItemStack> safeContents = draftContents == null ? new ArrayList<>() : draftContents;
        boolean inserted = false;

        for (ItemStack item : safeContents) {
            if (item == null || item.getType().isAir()) {
                if (!inserted && experienceAmount > 0) {
                    visible.add(createPackageExperienceItem(experienceAmount));
                    inserted = true;
                } else {
                    visible.add(null);
                }
                continue;
            }
            if (isPackageExperienceItem(item)) {
                if (!inserted && experienceAmount > 0) {
                    visible.add(createPackageExperienceItem(experienceAmount));
                    inserted = true;
                }
                continue;
            }
            visible.add(item.clone());
        }

        // Appended only if no gap was found and the list still has room; the loop below then trims
        // anything past the slot count.
        if (!inserted && experienceAmount > 0 && visible.size() < getPackageContentSlotCount()) {
            visible.add(createPackageExperienceItem(experienceAmount));
        }
        while (visible.size() > getPackageContentSlotCount()) {
            visible.remove(visible.size() - 1);
        }
        return visible;
    }

    /**
     * Replaces every experience item with null instead of removing it, so each remaining item
     * keeps its slot index. Non-null items are cloned, so later edits do not reach the caller's
     * stacks.
     */
    public List<ItemStack> stripPackageExperienceItems(List<ItemStack> draftContents) {
        List<ItemStack> stripped = new ArrayList<>();
        if (draftContents == null) {
            return stripped;
        }
        for (ItemStack item : draftContents) {
            if (item == null || item.getType().isAir()) {
                stripped.add(null);
                continue;
            }
            if (isPackageExperienceItem(item)) {
                stripped.add(null);
                continue;
            }
            stripped.add(item.clone());
        }
        return stripped;
    }

    public boolean shouldSendCodRewardInMail() {
        return plugin.getConfig().getBoolean("package.cash-on-demand.send-reward-in-mail", true);
    }

    public int getPackageSizeRows() {
        return PACKAGE_CONTENT_ROWS;
    }

    public int getPackageContentSlotCount() {
        // Seven usable columns per row, so 4 rows give 28 content slots.
        return getPackageSizeRows() * 7;
    }

    // Content slots are the inner seven columns of each row below the top row.
    public List<Integer> getPackageContentSlots() {
        List<Integer> slots = new ArrayList<>();
        int rows = getPackageSizeRows();
        for (int row = 1; row <= rows; row++) {
            // Row 0 is skipped, so with 4 rows the slots are 10-16, 19-25, 28-34 and 37-43;
            // columns 0 and 8 of each row stay free for GUI controls.
            int rowStart = row * 9;
            for (int slot = rowStart + 1; slot <= rowStart + 7; slot++) {
                slots.add(slot);
            }
        }
        return slots;
    }

    public PackageTargetGUI getTargetGUI() {
        return targetGUI;
    }

    public PackagePreviewGUI getPreviewGUI() {
        return previewGUI;
    }

    public PackageReceiveGUI getReceiveGUI() {
        return receiveGUI;
    }

    public boolean hasOpenReceiveContext(UUID uuid) {
        return receiveContexts.containsKey(uuid);
    }

    public boolean consumeReceiveViewRefresh(UUID uuid) {
        return uuid != null && receiveViewRefreshes.remove(uuid);
    }

    public void openTargetSelection(Player player) {
        openTargetSelection(player, 0);
    }

    public void openTargetSelection(Player player, int page) {
        // Any pending admin-send state is cleared first so that flow cannot take over this
        // player's next chat input or click.
        plugin.getServerLetterManager().clearAllAdminSendState(player.getUniqueId());
        List<MailboxData> availableTargets = mailboxManager.getAvailableDeliveryTargets(player);
        if (availableTargets.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        targetGUI.open(player, availableTargets, page);
        plugin.getSoundManager().play(player, "selector-open");
    }

    public void selectTargetAndOpenCompose(Player player, UUID targetUuid) {
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
        if (targetData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        // A new session replaces any earlier one for this player, which drops an unfinished draft.
        PackageComposeSession session = new PackageComposeSession(player.getUniqueId());
        // The owner UUID is taken from the stored mailbox data rather than the argument, so the
        // session always points at an existing mailbox owner.
        session.setTargetUuid(targetData.getOwnerUuid());
        session.setTargetName(targetData.getLastKnownName());
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        activeSessions.put(player.getUniqueId(), session);

        composeGUI.open(player);
        plugin.getSoundManager().play(player, "compose-open");

        String composeMessageKey = isAnyCodCurrencyAvailable() ? "package-compose-opened" : "package-compose-opened-no-cod";

        player.sendMessage(plugin.getMessageManager().getMessage(player, composeMessageKey)
            .replace("%count%", String.valueOf(getPackageContentSlotCount())));
    }

    public boolean hasActiveSession(UUID uuid) {
        return activeSessions.containsKey(uuid);
    }

    public PackageComposeSession getSession(UUID uuid) {
        return activeSessions.get(uuid);
    }

    public boolean isWaitingForCodInput(UUID uuid) {
        PackageComposeSession session = activeSessions.get(uuid);
        return session != null && session.getStage() == PackageComposeStage.WAITING_FOR_COD_AMOUNT;
    }

    public boolean isWaitingForExperienceInput(UUID uuid) {
        PackageComposeSession session = activeSessions.get(uuid);
        return session != null && session.getStage() == PackageComposeStage.WAITING_FOR_EXPERIENCE_AMOUNT;
    }

    public boolean isWaitingForMessageInput(UUID uuid) {
        PackageComposeSession session = activeSessions.get(uuid);
        return session != null && session.getStage() == PackageComposeStage.WAITING_FOR_MESSAGE;
    }

    /**
     * Chat listeners should check this before consuming a message; it covers every stage that
     * reads the next chat line.
     */
    public boolean isWaitingForPackageChatInput(UUID uuid) {
        return isWaitingForCodInput(uuid) || isWaitingForExperienceInput(uuid) || isWaitingForMessageInput(uuid);
    }

    public void endSession(UUID uuid) {
        activeSessions.remove(uuid);
    }

    /**
     * Rebuilds the slot list on each call; the check is a linear search over at most 28 entries.
     */
    public boolean isAllowedPackageSlot(int slot) {
        return getPackageContentSlots().contains(slot);
    }

    public void beginExperiencePrompt(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }
        if (!isPackageExperienceEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-disabled"));
            return;
        }
        // This check comes after the session check, so a player without permission keeps the
        // compose GUI open and the session unchanged.
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return;
        }

        // The draft is saved before the inventory closes, because the close ends access to the
        // items. Experience items are stripped so the visible placeholder is not kept as a real
        // item.
        session.setDraftContents(stripPackageExperienceItems(readDraftContents(inventory)));
        session.setStage(PackageComposeStage.WAITING_FOR_EXPERIENCE_AMOUNT);
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-prompt")
                .replace("%experience%", String.valueOf(getPlayerTotalExperience(player))));
    }

    public void beginCodPrompt(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }
        // If no currency is usable, the stage and draft are left as they are and the GUI stays
        // open.
        if (!isAnyCodCurrencyAvailable()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-unavailable"));
            return;
        }

        session.setDraftContents(stripPackageExperienceItems(readDraftContents(inventory)));
        session.setStage(PackageComposeStage.WAITING_FOR_COD_AMOUNT);
        player.closeInventory();
        String promptKey;
        // Picks the prompt that matches the payment forms that can be entered: both, Vault only,
        // or item only.
        if (isVaultCodAvailable() && isItemCurrencyCodEnabled()) {
            promptKey = "package-cod-prompt-combined";
        } else if (isVaultCodAvailable()) {
            promptKey = "package-cod-prompt";
        } else {
            promptKey = "package-cod-item-prompt";
        }
            player.sendMessage(plugin.getMessageManager().getMessage(player, promptKey)
                    .replace("%currency%", getCodPromptCurrencyName())
                    .replace("%packagesize%", String.valueOf(getPackageContentSlotCount())));
    }

    public void beginMessagePrompt(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }

        session.setDraftContents(stripPackageExperienceItems(readDraftContents(inventory)));
        session.setStage(PackageComposeStage.WAITING_FOR_MESSAGE);
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-message-prompt"));
    }

    public void handleChatInput(Player player, String input) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        // Control words such as cancel and off are matched on the normalized text; the raw input
        // goes on to the message handler so the stored message keeps its original form.
        String normalizedInput = ChatInputSanitizer.normalizeControlInput(input);
        if (session.getStage() == PackageComposeStage.WAITING_FOR_COD_AMOUNT) {
            handleCodChatInput(player, session, normalizedInput);
            return;
        }
        if (session.getStage() == PackageComposeStage.WAITING_FOR_EXPERIENCE_AMOUNT) {
            handleExperienceChatInput(player, session, normalizedInput);
            return;
        }

        if (session.getStage() == PackageComposeStage.WAITING_FOR_MESSAGE) {
            handleMessageChatInput(player, session, input);
        }
    }

    private void handleMessageChatInput(Player player, PackageComposeSession session, String input) {
        String normalized = ChatInputSanitizer.normalizeControlInput(input);
        // Cancel returns to the compose GUI and keeps any message already attached; off removes
        // it.
        if (normalized.equalsIgnoreCase("cancel")) {
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-message-cancelled"));
            return;
        }
        if (normalized.equalsIgnoreCase("off")) {
            session.clearAttachedMessage();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-message-cleared"));
            return;
        }
        // Validation uses the raw input, so a message that only passes after normalization is
        // rejected.
        if (input == null || input.isBlank() || !MailMessageRules.isValid(input)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mail-message-invalid"));
            return;
        }

        session.setAttachedMessage(input);
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        composeGUI.open(player);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-message-set"));
    }

        private String getCodPromptCurrencyName() {
            if (plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable()) {
                return plugin.getEconomyHookManager().getCurrencyNamePlural();
            }
            // Used only for prompt text when no economy is hooked, such as item-only
            // cash-on-delivery.
            return "currency";
        }

    private void handleCodChatInput(Player player, PackageComposeSession session, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-cancelled"));
            return;
        }
        // Zero is treated as turning cash-on-delivery off, not as a zero price.
        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("0")) {
            session.clearCod();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-cleared"));
            return;
        }
        // Availability is checked again at input time because the economy hook or configuration
        // may have changed after the prompt was shown; the stored price is cleared so a stale one
        // is not sent.
        if (!isAnyCodCurrencyAvailable()) {
            session.clearCod();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-unavailable"));
            return;
        }

        CodPaymentParseResult parseResult = codPaymentParser.parse(
            input,
            isVaultCodAvailable(),
            isItemCurrencyCodEnabled(),
            getPackageContentSlotCount()
        );
        // On a parse failure the player stays in the input stage and can try again; a blank key
        // from the parser falls back to the generic invalid message.
        if (!parseResult.isSuccessful()) {
            String messageKey = parseResult.getMessageKey();
            if (messageKey == null || messageKey.isBlank()) {
                messageKey = "package-cod-invalid";
            }
            player.sendMessage(plugin.getMessageManager().getMessage(player, messageKey)
                    .replace("%packagesize%", String.valueOf(getPackageContentSlotCount()))
                    .replace("%currency%", getCodPromptCurrencyName()));
            return;
        }

        CodPaymentPrice codPaymentPrice = parseResult.getPrice();
        // A price that parsed but uses a payment type that cannot be processed now is rejected
        // without leaving the input stage.
        if (!canProcessCodPaymentPrice(codPaymentPrice)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        session.setCodPaymentPrice(codPaymentPrice);
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        composeGUI.open(player);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-set")
            .replace("%price%", codPaymentParser.formatPrice(player, codPaymentPrice)));
    }

}

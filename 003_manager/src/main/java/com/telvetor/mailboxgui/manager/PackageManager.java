/*
 * Runs package mail: a player composes a package in a chest GUI, may attach a cash-on-delivery
 * (COD) price and stored experience, and the contents become a tagged shulker-box inbox item that
 * can later be opened, accepted, declined or partly claimed. All package state lives in the item's
 * persistent data container under the keys built in the constructor, with the contents stored as
 * serialized bytes. Compose progress is kept per player in activeSessions, and the session stage
 * decides whether chat input goes to the COD handler or the experience handler. COD previews and
 * partial claims keep their inbox page and slot in previewContexts and receiveContexts, are
 * guarded by network locks, and write rebuilt items back to that same inbox index.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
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
import com.telvetor.mailboxgui.network.NetworkLockManager;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class PackageManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;

    /**
     * Compose sessions keyed by the composing player's UUID, at most one per player.
     * selectTargetAndOpenCompose puts a fresh session, replacing any earlier one, and both the
     * stage checks and chat routing read from this map.
     */
    private final Map<UUID, PackageComposeSession> activeSessions = new HashMap<>();
    /**
     * COD preview state keyed by the viewer's UUID, holding the inbox page, slot and package item.
     * It is set when a COD package is opened from the inbox and removed on the accept, cancel and
     * decline paths.
     */
    private final Map<UUID, PackagePreviewContext> previewContexts = new HashMap<>();
    /**
     * Receive state for non-COD packages opened from the inbox. An entry lives until
     * handleReceiveClose removes it and writes whatever the player left in the GUI back into the
     * inbox slot.
     */
    private final Map<UUID, PackageReceiveContext> receiveContexts = new HashMap<>();
    /**
     * Claim locks held while a receive GUI is open, keyed by player. A stored value can be null
     * when the plugin has no network lock manager. The lock is released when the GUI closes or
     * when the same player opens another package.
     */
    private final Map<UUID, NetworkLockManager.NetworkLock> receiveNetworkLocks = new HashMap<>();

    private final PackageComposeGUI composeGUI;
    private final PackageTargetGUI targetGUI;
    private final PackagePreviewGUI previewGUI;
    private final PackageReceiveGUI receiveGUI;

    /**
     * Marker key. isPackageItem only tests that some string is present under it, and
     * buildPackageInboxItem always writes "true".
     */
    private final NamespacedKey packageKey;
    /**
     * Base64 string form of the contents. This class only reads it, in getPackageContents and the
     * upgrade path, and never writes it; new items store bytes under packageDataBytesKey instead.
     */
    private final NamespacedKey packageDataKey;
    /**
     * Serialized contents from serializeItemList. When both forms are present, readers use this
     * one first.
     */
    private final NamespacedKey packageDataBytesKey;
    private final NamespacedKey packageSenderUuidKey;
    private final NamespacedKey packageSenderNameKey;
    /**
     * Economy part of the COD price as a double. It is written on every build (0.0 when there is
     * none) and is read only as a fallback when the codec bytes are missing or decode to an empty
     * price.
     */
    private final NamespacedKey packageCodAmountKey;
    /**
     * Full COD price as encoded by CodPaymentPriceCodec. It is removed whenever the codec returns
     * zero bytes, so a stale price cannot survive a rebuild.
     */
    private final NamespacedKey packageCodPaymentBytesKey;
    /**
     * This flag and the admin-origin and accepted-COD flags are stored as integers 1 or 0. The
     * readers treat only an exact 1 as true.
     */
    private final NamespacedKey packageReturnedCodKey;
    private final NamespacedKey packageAdminOriginKey;
    private final NamespacedKey packageAcceptedCodKey;
    /**
     * Written only by markCodPaymentReturnToSender. For admin-origin packages it decides whether
     * the COD payment, or a declined package, goes back to the sender UUID.
     */
    private final NamespacedKey packageCodPaymentReturnKey;
    /**
     * Marks an experience-carrier item. packageExperienceAmountKey on the same item holds how many
     * experience points it stores.
     */
    private final NamespacedKey packageExperienceItemKey;
    private final NamespacedKey packageExperienceAmountKey;
    private final CodPaymentParser codPaymentParser;
    private final CodPaymentPriceCodec codPaymentPriceCodec;

    /**
     * The key strings are namespaced to this plugin and must stay exactly as they are, or items
     * already tagged with them will no longer be recognized as packages.
     */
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
        this.codPaymentParser = new CodPaymentParser(plugin);
        this.codPaymentPriceCodec = new CodPaymentPriceCodec(plugin);
    }

    public boolean isPackageEnabled() {
        return plugin.getConfig().getBoolean("package.enabled", true);
    }

    /**
     * Reports only the economy currency. Callers that also accept item currency use
     * isAnyCodCurrencyAvailable instead.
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

    /**
     * Economy COD needs the global switch, its own config switch, and an economy hook that exists
     * and reports itself available. If any of these is missing, economy prices are refused both at
     * compose time and at accept time.
     */
    public boolean isVaultCodAvailable() {
        return isCodGloballyEnabled()
                && isVaultCodEnabled()
                && plugin.getEconomyHookManager() != null
                && plugin.getEconomyHookManager().isAvailable();
    }

    /**
     * Item-currency COD needs only the two config switches, with no external hook.
     */
    public boolean isItemCurrencyCodEnabled() {
        return isCodGloballyEnabled()
                && plugin.getConfig().getBoolean("package.cash-on-demand.item-currency", true);
    }

    /**
     * Gates the COD prompt and chooses which compose-opened message is shown.
     */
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
     * Tells whether an experience item would fit in the draft. It returns true on a null or air
     * slot, or on an existing experience item whose slot can be reused. Example with 7 slots:
     * [dirt] has size 1, below 7, so there is room; seven real stacks give false.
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

        // Slots beyond the end of the draft are still empty.
        return safeContents.size() < getPackageContentSlotCount();
    }

    /**
     * Builds the list the compose GUI shows. The experience item takes the first empty slot or the
     * first existing experience item, whichever comes first. Example: [dirt, null, stone] with
     * amount 50 gives [dirt, xp(50), stone]. With an amount of zero or less, empty slots stay null
     * and no experience item is added.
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

            // Any further experience item is skipped without a null placeholder, so the items
            // after it move one position earlier in the returned list.
            if (isPackageExperienceItem(item)) {
                if (!inserted && experienceAmount > 0) {
                    visible.add(createPackageExperienceItem(experienceAmount));
                    inserted = true;
                }
                continue;
            }

            visible.add(item.clone());
        }

        // When no gap was found, the item is appended only if the list is still below the slot
        // count. For example, seven real stacks in a 7-slot package get no experience item.
        if (!inserted && experienceAmount > 0 && visible.size() < getPackageContentSlotCount()) {
            visible.add(createPackageExperienceItem(experienceAmount));
        }

        // Trims the list so it never has more entries than the package has content slots.
        while (visible.size() > getPackageContentSlotCount()) {
            visible.remove(visible.size() - 1);
        }

        return visible;
    }

    /**
     * Removes experience items but keeps every position: both air and experience entries become
     * null, so the indexes still match the GUI slots.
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
            } else {
                stripped.add(item.clone());
            }
        }

        return stripped;
    }

    public boolean shouldSendCodRewardInMail() {
        return plugin.getConfig().getBoolean("package.cash-on-demand.send-reward-in-mail", true);
    }

    /**
     * Rows are clamped to the range 1 to 3. A configured 5 gives 3, and 0 or a negative value
     * gives 1.
     */
    public int getPackageSizeRows() {
        int rows = plugin.getConfig().getInt("package.size-in-rows", 1);
        return Math.max(1, Math.min(3, rows));
    }

    public int getPackageContentSlotCount() {
        return getPackageSizeRows() * 7;
    }

    /**
     * Content slots are columns 1 to 7 of inventory rows 1 to rows, skipping row 0 and the two
     * edge columns. For 2 rows this gives slots 10 to 16 and 19 to 25, which is 14 slots, matching
     * getPackageContentSlotCount.
     */
    public List<Integer> getPackageContentSlots() {
        List<Integer> slots = new ArrayList<>();
        int rows = getPackageSizeRows();
        for (int row = 1; row <= rows; row++) {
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

    public void openTargetSelection(Player player) {
        openTargetSelection(player, 0);
    }

    public void openTargetSelection(Player player, int page) {
        // Any pending admin send state for this player is cleared first, so the two flows do not
        // overlap.
        plugin.getServerLetterManager().clearAllAdminSendState(player.getUniqueId());

        List<MailboxData> availableTargets = mailboxManager.getAvailableDeliveryTargets(player);
        // With no deliverable mailboxes the player gets a message, and no GUI or sound is played.
        if (availableTargets.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        targetGUI.open(player, availableTargets, page);
        plugin.getSoundManager().play(player, "selector-open");
    }

    /**
     * Looks the target up again by UUID; a missing mailbox aborts before any session is created.
     */
    public void selectTargetAndOpenCompose(Player player, UUID targetUuid) {
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
        if (targetData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        // The session stores the mailbox owner's UUID and last known name, not the UUID passed in.
        // It starts in WAITING_FOR_ITEMS.
        PackageComposeSession session = new PackageComposeSession(player.getUniqueId());
        session.setTargetUuid(targetData.getOwnerUuid());
        session.setTargetName(targetData.getLastKnownName());
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);

        activeSessions.put(player.getUniqueId(), session);
        composeGUI.open(player);
        plugin.getSoundManager().play(player, "compose-open");

        // When no COD currency is usable, the opened message uses a variant key; %count% is the
        // content slot count.
        String composeMessageKey = isAnyCodCurrencyAvailable()
                ? "package-compose-opened"
                : "package-compose-opened-no-cod";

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

    public boolean isWaitingForPackageChatInput(UUID uuid) {
        return isWaitingForCodInput(uuid) || isWaitingForExperienceInput(uuid);
    }

    public void endSession(UUID uuid) {
        activeSessions.remove(uuid);
    }

    /**
     * Checks membership against the configured slot list, so a slot outside the 7-wide area, such
     * as 9 or 17, is rejected.
     */
    public boolean isAllowedPackageSlot(int slot) {
        return getPackageContentSlots().contains(slot);
    }

    /**
     * The draft is saved only after the session, config and permission checks pass. The inventory
     * is still open when it is read, so no item in the GUI is lost while the player types an
     * amount.
     */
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

        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return;
        }

        // Experience items are stripped from the saved draft, because the amount is kept on the
        // session and redrawn later through withVisiblePackageExperienceItem.
        session.setDraftContents(stripPackageExperienceItems(readDraftContents(inventory)));
        session.setStage(PackageComposeStage.WAITING_FOR_EXPERIENCE_AMOUNT);

        // Closing the inventory hands input over to chat, where isWaitingForExperienceInput now
        // returns true.
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-prompt")
                .replace("%experience%", String.valueOf(getPlayerTotalExperience(player))));
    }

    /**
     * Mirrors the experience prompt. The draft is saved and the stage switches to
     * WAITING_FOR_COD_AMOUNT before the inventory closes.
     */
    public void beginCodPrompt(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }

        if (!isAnyCodCurrencyAvailable()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-unavailable"));
            return;
        }

        session.setDraftContents(stripPackageExperienceItems(readDraftContents(inventory)));
        session.setStage(PackageComposeStage.WAITING_FOR_COD_AMOUNT);

        player.closeInventory();

        String promptKey;
        // The prompt key follows the enabled currencies: both, economy only, or item currency
        // only. The final branch is reached only when item currency alone is on, since
        // isAnyCodCurrencyAvailable passed above.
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

    /**
     * Input arriving with no session, or with the session in WAITING_FOR_ITEMS, is ignored.
     */
    public void handleChatInput(Player player, String input) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        // Input is normalized before the keyword comparisons in both handlers.
        input = ChatInputSanitizer.normalizeControlInput(input);
        if (session.getStage() == PackageComposeStage.WAITING_FOR_COD_AMOUNT) {
            handleCodChatInput(player, session, input);
        } else if (session.getStage() == PackageComposeStage.WAITING_FOR_EXPERIENCE_AMOUNT) {
            handleExperienceChatInput(player, session, input);
        }
    }

    /**
     * The plural currency name comes from the economy hook when it is available; otherwise the
     * literal word "currency" fills %currency%.
     */
    private String getCodPromptCurrencyName() {
        if (plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable()) {
            return plugin.getEconomyHookManager().getCurrencyNamePlural();
        }
        return "currency";
    }

    /**
     * "cancel" keeps any COD already set and returns to the compose GUI. The off keywords clear
     * it. Anything else is parsed into a price.
     */
    private void handleCodChatInput(Player player, PackageComposeSession session, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-cancelled"));
            return;
        }

        // "0" counts as a keyword here, so it clears COD and is never handed to the parser.
        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("0")) {
            session.clearCod();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-cleared"));
            return;
        }

        // Availability is checked again because the prompt was shown earlier; if no currency is
        // usable now, any COD on the session is dropped.
        if (!isAnyCodCurrencyAvailable()) {
            session.clearCod();
            session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-unavailable"));
            return;
        }

        // The parser is given which currencies are enabled and the package slot count. A failed
        // result may name its own message key.
        CodPaymentParseResult parseResult = codPaymentParser.parse(
                input,
                isVaultCodAvailable(),
                isItemCurrencyCodEnabled(),
                getPackageContentSlotCount()
        );

        if (!parseResult.isSuccessful()) {
            String messageKey = parseResult.getMessageKey();
            // A missing or blank message key from the parser falls back to the generic
            // invalid-amount message.
            if (messageKey == null || messageKey.isBlank()) {
                messageKey = "package-cod-invalid";
            }

            player.sendMessage(plugin.getMessageManager().getMessage(player, messageKey)
                    .replace("%packagesize%", String.valueOf(getPackageContentSlotCount()))
                    .replace("%currency%", getCodPromptCurrencyName()));
            return;
        }

        com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice = parseResult.getPrice();
        // A successful parse can still produce a price that uses a disabled currency. The player
        // stays in chat mode and can try again.
        if (!canProcessCodPaymentPrice(codPaymentPrice)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        session.setCodPaymentPrice(codPaymentPrice);
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        composeGUI.open(player);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-set")
                .replace("%price%", codPaymentParser.formatPrice(codPaymentPrice)));
    }

    /**
     * Same keyword handling as COD input, then the amount passes through parsing, positivity, the
     * configured cap, the player's current experience and free-slot checks, in that order.
     */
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
            // parseInt rejects decimals such as "12.5" and values outside the int range, and both
            // lead to the invalid-amount message.
            amount = Integer.parseInt(input);
        } catch (NumberFormatException ignored) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-invalid-amount"));
            return;
        }

        // Zero never gets here because "0" was taken as a keyword above, so this rejects negative
        // input such as "-5".
        if (amount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-invalid-amount"));
            return;
        }

        // A cap of -1, the default, means no limit. With a cap of 1000, input 1500 is refused, and
        // a cap of 0 refuses every positive amount.
        int max = plugin.getConfig().getInt("package.experience.max-experience-per-package", -1);
        if (max > -1 && amount > max) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-limit-reached")
                    .replace("%max%", String.valueOf(max)));
            return;
        }

        // Experience is only compared here. It is withdrawn later in confirmAndSend.
        int availableExperience = getPlayerTotalExperience(player);
        if (amount > availableExperience) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-not-enough")
                    .replace("%experience%", String.valueOf(availableExperience)));
            return;
        }

        List<ItemStack> strippedDraft = stripPackageExperienceItems(session.getDraftContents());
        // The free-slot check is skipped when the session already has experience. Because
        // experience items in the draft are stripped to null, their slots count as empty anyway.
        if (!hasEmptyContentSlotForExperience(strippedDraft) && !session.hasPackageExperience()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-no-empty-slot"));
            return;
        }

        session.setDraftContents(strippedDraft);
        session.setPackageExperienceAmount(amount);
        session.setStage(PackageComposeStage.WAITING_FOR_ITEMS);
        composeGUI.open(player);
        plugin.getSoundManager().play(player, "package-experience-set");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-set")
                .replace("%experience%", String.valueOf(amount)));
    }

    /**
     * Gives back every real item from the content slots. Experience items are skipped because the
     * experience is only recorded on the session and is not withdrawn before sending.
     */
    public void cancelComposeAndReturnItems(Player player, Inventory inventory) {
        for (int slot : getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir() || isPackageExperienceItem(item)) {
                continue;
            }

            // Items that do not fit in the player's inventory are dropped at the player's
            // location.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            leftover.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }

        // The draft and experience are cleared before the session is removed, in case another
        // holder of the same session object still reads it.
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            session.clearDraftContents();
            session.clearPackageExperience();
        }

        endSession(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cancelled"));
    }

    /**
     * Collects the GUI contents and settles the experience amount, then validates it: empty
     * package, nested package, loaded shulker, experience rules and COD currency. It builds the
     * package item, withdraws experience, and only then delivers and ends the session.
     */
    public void confirmAndSend(Player player, Inventory inventory) {
        PackageComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return;
        }

        // Experience items are left out of packageItems here; one fresh item with the final amount
        // is appended after validation.
        List<ItemStack> packageItems = new ArrayList<>();
        int packageExperienceAmount = 0;
        for (int slot : getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }

            if (isPackageExperienceItem(item)) {
                // When several experience items are present, the largest amount wins. Amounts are
                // not summed.
                packageExperienceAmount = Math.max(packageExperienceAmount, getPackageExperienceAmount(item));
                continue;
            }

            packageItems.add(item.clone());
        }

        // Falls back to the session amount when no experience item is visible in the GUI.
        if (packageExperienceAmount <= 0) {
            packageExperienceAmount = session.getPackageExperienceAmount();
        }

        // A package needs at least one real item or a positive experience amount.
        if (packageItems.isEmpty() && packageExperienceAmount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-empty"));
            return;
        }

        // Nesting is checked before shulker contents. A package is itself a shulker box, so
        // placing one in a package produces the nesting message.
        if (containsNestedPackage(packageItems)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-nesting-blocked"));
            return;
        }

        if (containsNonEmptyShulkerBox(packageItems)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-shulker-not-empty"));
            return;
        }

        // The experience rules are checked again at send time, because the config, permissions or
        // the player's experience may have changed since the prompt.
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

            // A null item here can only come from a missing item meta, because the amount is
            // already known to be positive.
            ItemStack experienceItem = createPackageExperienceItem(packageExperienceAmount);
            if (experienceItem == null) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeem-failed"));
                return;
            }

            packageItems.add(experienceItem);
        }

        // An empty price skips the currency check, since canProcessCodPaymentPrice returns false
        // for empty prices.
        com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice = session.getCodPaymentPrice();
        if (!codPaymentPrice.isEmpty() && !canProcessCodPaymentPrice(codPaymentPrice)) {
            session.clearCod();
            composeGUI.open(player);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        // The item is built before any experience is taken, so a build failure costs the sender
        // nothing.
        ItemStack packageItem = createPackageItem(player, packageItems, codPaymentPrice, false);
        if (packageItem == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            plugin.getLogger().warning("[MailboxGUI] Failed to create package item for sender " + player.getName() + ".");
            return;
        }

        // With withdraw-from-sender-on-send turned off, the experience is packaged without being
        // taken from the sender.
        if (packageExperienceAmount > 0
                && plugin.getConfig().getBoolean("package.experience.withdraw-from-sender-on-send", true)) {
            if (!removeExperience(player, packageExperienceAmount)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-not-enough")
                        .replace("%experience%", String.valueOf(getPlayerTotalExperience(player))));
                return;
            }
        }

        // Delivery may be immediate or queued; either way the session is ended right after the
        // call.
        deliverPackage(player, session.getTargetUuid(), session.getTargetName(), packageItem);
        plugin.getSoundManager().play(player, "package-send");

        // The session is cleared and ended before the inventory closes.
        session.clearDraftContents();
        session.clearPackageExperience();
        endSession(player.getUniqueId());
        player.closeInventory();
    }

    private int getDeliveryDelaySeconds() {
        return plugin.getConfig().getInt("package.delivery-delay-seconds", 0);
    }

    /**
     * Creates a package item using the same inbox package item template as
     * normal package delivery.
     */
    public ItemStack createAdminOriginPackageItem(String senderDisplayName,
                                                  java.util.UUID senderUuid,
                                                  List<ItemStack> contents,
                                                  double codAmount) {
        return createAdminOriginPackageItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.vaultOnly(codAmount), false);
    }

    /**
     * Creates an admin/API package item using the same inbox package item
     * template as normal package delivery.
     */
    public ItemStack createAdminOriginPackageItem(String senderDisplayName,
                                                  java.util.UUID senderUuid,
                                                  List<ItemStack> contents,
                                                  double codAmount,
                                                  boolean returnCodPaymentToSender) {
        return createAdminOriginPackageItem(senderDisplayName, senderUuid, contents, CodPaymentPrice.vaultOnly(codAmount), returnCodPaymentToSender);
    }

    /**
     * Admin and API packages are built with adminOrigin set and the sender details given by the
     * caller. The result is null when contents has no real items; markCodPaymentReturnToSender
     * returns a null item unchanged.
     */
    public ItemStack createAdminOriginPackageItem(String senderDisplayName,
                                                  java.util.UUID senderUuid,
                                                  List<ItemStack> contents,
                                                  com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice,
                                                  boolean returnCodPaymentToSender) {
        ItemStack item = buildPackageInboxItem(
                senderDisplayName,
                senderUuid,
                contents,
                codPaymentPrice,
                false,
                true,
                false,
                null
        );

        // Without this flag, accepting or declining an admin-origin package sends nothing back to
        // its sender.
        return markCodPaymentReturnToSender(item, returnCodPaymentToSender);
    }

    /**
     * Wraps the amount as an economy-only price and delegates.
     */
    private ItemStack createPackageItem(Player sender,
                                        List<ItemStack> contents,
                                        double codAmount,
                                        boolean returnedCod) {
        return createPackageItem(sender, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod);
    }

    /**
     * Player packages are never admin-origin or accepted at build time, and use the current time.
     */
    private ItemStack createPackageItem(Player sender,
                                        List<ItemStack> contents,
                                        com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice,
                                        boolean returnedCod) {
        return buildPackageInboxItem(
                sender.getName(),
                sender.getUniqueId(),
                contents,
                codPaymentPrice,
                returnedCod,
                false,
                false,
                null
        );
    }

    /**
     * Economy-only form of the builder below.
     */
    private ItemStack buildPackageInboxItem(String senderDisplayName,
                                            java.util.UUID senderUuid,
                                            List<ItemStack> contents,
                                            double codAmount,
                                            boolean returnedCod,
                                            boolean adminOrigin,
                                            boolean acceptedCod,
                                            Long timestampOverride) {
        return buildPackageInboxItem(
                senderDisplayName,
                senderUuid,
                contents,
                CodPaymentPrice.vaultOnly(codAmount),
                returnedCod,
                adminOrigin,
                acceptedCod,
                timestampOverride
        );
    }

    /**
     * Builds every inbox package variant. It returns null when no real items remain, when
     * serialization yields nothing, or when the material has no item meta. All the state a later
     * reader needs is written into the persistent data container.
     */
    private ItemStack buildPackageInboxItem(String senderDisplayName,
                                            java.util.UUID senderUuid,
                                            List<ItemStack> contents,
                                            com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice,
                                            boolean returnedCod,
                                            boolean adminOrigin,
                                            boolean acceptedCod,
                                            Long timestampOverride) {
        // Null and air entries are dropped, so the stored contents have no gaps and the lore count
        // reflects only real stacks.
        List<ItemStack> sanitizedContents = sanitizeContents(contents);
        if (sanitizedContents.isEmpty()) {
            return null;
        }

        // An accepted package never carries a price, whatever was passed in. Other prices are
        // copied so the item does not share a mutable price with the caller.
        com.telvetor.mailboxgui.model.CodPaymentPrice safeCodPaymentPrice = acceptedCod
                ? CodPaymentPrice.empty()
                : codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();

        // Serialization sanitizes the list again and returns null for an empty list or on an
        // IOException.
        byte[] serializedContents = serializeItemList(sanitizedContents);
        if (serializedContents == null || serializedContents.length == 0) {
            return null;
        }

        // The override lets rebuilds keep the original sent or returned time instead of stamping a
        // new one.
        long timestamp = timestampOverride == null ? plugin.getMailLoreManager().now() : timestampOverride;
        // A null or blank sender name is shown and stored as "Unknown".
        String safeSenderName = (senderDisplayName == null || senderDisplayName.isBlank())
                ? "Unknown"
                : senderDisplayName;

        // Material and display-name key follow the same precedence: accepted, then returned, then
        // priced, then plain.
        ItemStack item = new ItemStack(getPackageInboxMaterial(safeCodPaymentPrice, returnedCod, acceptedCod));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        meta.setDisplayName(plugin.getMessageManager().getRawMessage(
                getPackageInboxNameKey(safeCodPaymentPrice, returnedCod, acceptedCod)));
        meta.setLore(buildPackageInboxLore(
                safeSenderName,
                sanitizedContents,
                safeCodPaymentPrice,
                returnedCod,
                acceptedCod,
                timestamp
        ));
        // A returned package also gets a returned-at stamp equal to the same timestamp.
        plugin.getMailLoreManager().setSentAt(meta, timestamp);
        if (returnedCod) {
            plugin.getMailLoreManager().setReturnedAt(meta, timestamp);
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // A null sender UUID leaves the UUID key unset, which getSenderUuid later reads as null.
        pdc.set(packageKey, PersistentDataType.STRING, "true");
        pdc.set(packageDataBytesKey, PersistentDataType.BYTE_ARRAY, serializedContents);
        if (senderUuid != null) {
            pdc.set(packageSenderUuidKey, PersistentDataType.STRING, senderUuid.toString());
        }
        pdc.set(packageSenderNameKey, PersistentDataType.STRING, safeSenderName);
        // The economy part is stored as a double even when it is 0.0.
        pdc.set(packageCodAmountKey, PersistentDataType.DOUBLE, safeCodPaymentPrice.getVaultAmount());

        // Encodes the full price. The byte key is removed when the codec yields nothing, so
        // getCodPaymentPrice falls back to the double.
        byte[] serializedCodPaymentPrice = codPaymentPriceCodec.serialize(safeCodPaymentPrice);
        if (serializedCodPaymentPrice.length > 0) {
            pdc.set(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY, serializedCodPaymentPrice);
        } else {
            pdc.remove(packageCodPaymentBytesKey);
        }

        // All three flags are written on every build, so a rebuild also resets any flag not passed
        // in.
        pdc.set(packageReturnedCodKey, PersistentDataType.INTEGER, returnedCod ? 1 : 0);
        pdc.set(packageAdminOriginKey, PersistentDataType.INTEGER, adminOrigin ? 1 : 0);
        pdc.set(packageAcceptedCodKey, PersistentDataType.INTEGER, acceptedCod ? 1 : 0);
        item.setItemMeta(meta);
        return item;
    }

    private List<String> buildPackageInboxLore(String senderDisplayName,
                                               List<ItemStack> contents,
                                               double codAmount,
                                               boolean returnedCod,
                                               boolean acceptedCod,
                                               long timestampMillis) {
        return buildPackageInboxLore(
                senderDisplayName,
                contents,
                CodPaymentPrice.vaultOnly(codAmount),
                returnedCod,
                acceptedCod,
                timestampMillis
        );
    }

    /**
     * Lore order: separator, sender, sent time, stack count, optional experience, price lines for
     * an active COD, separator, then either the preview hint or the open hint.
     */
    private List<String> buildPackageInboxLore(String senderDisplayName,
                                               List<ItemStack> contents,
                                               com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice,
                                               boolean returnedCod,
                                               boolean acceptedCod,
                                               long timestampMillis) {
        List<String> lore = new ArrayList<>();
        com.telvetor.mailboxgui.model.CodPaymentPrice safeCodPaymentPrice = codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();

        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("package-item-from-lore")
                .replace("%sender%", senderDisplayName));
        plugin.getMailLoreManager().appendSentAtLore(lore, timestampMillis);
        // %count% is the number of stacks, including the experience item. Three full stacks of 64
        // show 3.
        lore.add(plugin.getMessageManager().getRawMessage("package-item-size-lore")
                .replace("%count%", String.valueOf(contents.size())));

        // Shown only when the package carries experience items. Their amounts are summed here,
        // unlike confirmAndSend, which takes a maximum.
        int experienceAmount = getPackageExperienceTotal(contents);
        if (experienceAmount > 0) {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-experience-lore")
                    .replace("%experience%", String.valueOf(experienceAmount)));
        }

        // A price is shown only while the package is an active COD; returned or accepted packages
        // get no price line and get the open hint.
        if (!safeCodPaymentPrice.isEmpty() && !returnedCod && !acceptedCod) {
            appendWrappedCodPriceLore(lore, codPaymentParser.formatPrice(safeCodPaymentPrice));
        }

        plugin.getMailLoreManager().appendSeparatorLore(lore);

        if (!safeCodPaymentPrice.isEmpty() && !returnedCod && !acceptedCod) {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-preview-lore"));
        } else {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-open-lore"));
        }

        return lore;
    }

    /**
     * Writes the formatted price across several lore lines so that no line is wider than the
     * configured separator. The first line uses the price template, and later lines use the
     * continuation template.
     */
    private void appendWrappedCodPriceLore(List<String> lore, String formattedPrice) {
        if (lore == null) {
            return;
        }

        String safeFormattedPrice = formattedPrice == null ? "" : formattedPrice.trim();
        if (safeFormattedPrice.isEmpty()) {
            return;
        }

        String priceTemplate = plugin.getMessageManager().getRawMessage("package-item-price-lore");
        String continuationTemplate = plugin.getMessageManager().getRawMessage("package-item-price-continued-lore");

        // A template is replaced by its built-in default when it is missing, blank, or lacks
        // %price%, because the prefix is cut at that placeholder below.
        if (priceTemplate == null || priceTemplate.isBlank() || !priceTemplate.contains("%price%")) {
            priceTemplate = "&cPrice: &f%price%";
        }

        if (continuationTemplate == null || continuationTemplate.isBlank() || !continuationTemplate.contains("%price%")) {
            continuationTemplate = "&f%price%";
        }

        // The prefix is the template text before %price%. For "&cPrice: &f%price%" it is "&cPrice:
        // &f", which has 7 visible characters ("Price: ").
        String pricePrefix = priceTemplate.substring(0, priceTemplate.indexOf("%price%"));
        int separatorLength = getPackageLoreSeparatorVisibleLength();

        int firstLineLimit = Math.max(8, separatorLength - getVisibleLoreLength(pricePrefix));
        int continuationLineLimit = Math.max(8, separatorLength);

        List<String> wrappedLines = wrapCodPriceText(safeFormattedPrice, firstLineLimit, continuationLineLimit);

        for (int index = 0; index < wrappedLines.size(); index++) {
            String line = wrappedLines.get(index);
            if (index == 0) {
                lore.add(priceTemplate.replace("%price%", line));
            } else {
                lore.add(continuationTemplate.replace("%price%", line));
            }
        }
    }

    /**
     * Packs comma-separated price parts greedily into lines. Example with limits 21 and 28: "100
     * Coins, 5x Diamond" is exactly 21 and fills line one; adding ", 3x Emerald" would make 33, so
     * "3x Emerald" starts line two.
     */
    private List<String> wrapCodPriceText(String text, int firstLineLimit, int continuationLineLimit) {
        List<String> wrappedLines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return wrappedLines;
        }

        // The text is split only on ", ", so a part without that separator is treated as one unit.
        String[] parts = text.split(", ");
        StringBuilder currentLine = new StringBuilder();
        int currentLimit = Math.max(8, firstLineLimit);

        for (String rawPart : parts) {
            String part = rawPart == null ? "" : rawPart.trim();
            if (part.isEmpty()) {
                continue;
            }

            // On an empty line, a part that fits starts the line. A part that does not fit is
            // split into fixed chunks, and from then on the continuation limit applies.
            if (currentLine.length() == 0) {
                if (getVisibleLoreLength(part) <= currentLimit) {
                    currentLine.append(part);
                } else {
                    wrappedLines.addAll(splitLongCodPricePart(part, currentLimit));
                    currentLimit = Math.max(8, continuationLineLimit);
                }
                continue;
            }

            // The candidate is measured with its separator included, so the ", " counts toward the
            // width.
            String candidate = currentLine + ", " + part;
            if (getVisibleLoreLength(candidate) <= currentLimit) {
                currentLine.append(", ").append(part);
                continue;
            }

            // Once a line is full it is flushed, and every following line uses the continuation
            // limit.
            wrappedLines.add(currentLine.toString());
            currentLine.setLength(0);
            currentLimit = Math.max(8, continuationLineLimit);

            if (getVisibleLoreLength(part) <= currentLimit) {
                currentLine.append(part);
            } else {
                wrappedLines.addAll(splitLongCodPricePart(part, currentLimit));
            }
        }

        if (currentLine.length() > 0) {
            wrappedLines.add(currentLine.toString());
        }

        return wrappedLines;
    }

    /**
     * Splits one oversized part into chunks of limit raw characters while its visible length is
     * over the limit. Example: a 30-character part at limit 21 becomes 21 characters followed by
     * 9.
     */
    private List<String> splitLongCodPricePart(String part, int visibleLimit) {
        List<String> lines = new ArrayList<>();
        if (part == null || part.isBlank()) {
            return lines;
        }

        String remaining = part.trim();
        int limit = Math.max(8, visibleLimit);

        // The loop condition counts visible characters, while substring cuts raw characters.
        while (getVisibleLoreLength(remaining) > limit) {
            lines.add(remaining.substring(0, Math.min(limit, remaining.length())));
            remaining = remaining.substring(Math.min(limit, remaining.length()));
        }

        if (!remaining.isBlank()) {
            lines.add(remaining);
        }

        return lines;
    }

    /**
     * Falls back to 28 when the separator message has no visible characters.
     */
    private int getPackageLoreSeparatorVisibleLength() {
        String separator = plugin.getMessageManager().getRawMessage("item-mail-lore-separator");
        int length = getVisibleLoreLength(separator);
        return length <= 0 ? 28 : length;
    }

    /**
     * Returns the length as seen in game: ampersand codes are translated to colour codes and then
     * stripped. "&cPrice: &f" measures 7.
     */
    private int getVisibleLoreLength(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        String translated = ChatColor.translateAlternateColorCodes('&', text);
        String stripped = ChatColor.stripColor(translated);
        return stripped == null ? 0 : stripped.length();
    }


    private String getPackageInboxNameKey(double codAmount, boolean returnedCod, boolean acceptedCod) {
        return getPackageInboxNameKey(CodPaymentPrice.vaultOnly(codAmount), returnedCod, acceptedCod);
    }

    /**
     * An accepted package outranks a returned one, and both outrank a price, so a stale price
     * never changes their name.
     */
    private String getPackageInboxNameKey(com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice,
                                           boolean returnedCod,
                                           boolean acceptedCod) {
        if (acceptedCod) {
            return "item-package-accepted-cod-name";
        }

        if (returnedCod) {
            return "item-package-returned-cod-name";
        }

        if (hasCodPaymentPrice(codPaymentPrice)) {
            return "item-package-cod-name";
        }

        return "item-package-name";
    }

    private org.bukkit.Material getPackageInboxMaterial(double codAmount, boolean returnedCod, boolean acceptedCod) {
        return getPackageInboxMaterial(CodPaymentPrice.vaultOnly(codAmount), returnedCod, acceptedCod);
    }

    /**
     * Colour marks state: blue for accepted, yellow for returned, red for an active COD and plain
     * for the rest. Item-currency payments are switched to purple after they are built.
     */
    private org.bukkit.Material getPackageInboxMaterial(com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice,
                                                         boolean returnedCod,
                                                         boolean acceptedCod) {
        if (acceptedCod) {
            return org.bukkit.Material.BLUE_SHULKER_BOX;
        }

        if (returnedCod) {
            return org.bukkit.Material.YELLOW_SHULKER_BOX;
        }

        if (hasCodPaymentPrice(codPaymentPrice)) {
            return org.bukkit.Material.RED_SHULKER_BOX;
        }

        return org.bukkit.Material.SHULKER_BOX;
    }

    /**
     * A null price counts as no price.
     */
    private boolean hasCodPaymentPrice(com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice) {
        return codPaymentPrice != null && !codPaymentPrice.isEmpty();
    }

    /**
     * Sums every experience item, and the total is never negative.
     */
    private int getPackageExperienceTotal(List<ItemStack> contents) {
        if (contents == null || contents.isEmpty()) {
            return 0;
        }

        int total = 0;
        for (ItemStack item : contents) {
            if (isPackageExperienceItem(item)) {
                total += getPackageExperienceAmount(item);
            }
        }
        return Math.max(0, total);
    }

    /**
     * Delivers the package now or queues it when a positive delay is configured. A queue failure
     * falls back to delivering immediately.
     */
    private void deliverPackage(Player sender, UUID targetUuid, String targetName, ItemStack packageItem) {
        int delaySeconds = getDeliveryDelaySeconds();

        // The task looks the mailbox up again when it runs. If the mailbox is gone it only
        // messages the sender, and the built package is not kept.
        Runnable deliveryTask = () -> {
            MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
            if (targetData == null) {
                sender.sendMessage(plugin.getMessageManager().getMessage(sender, "target-no-mailbox"));
                return;
            }

            // The mailbox is saved right after the item is added, and the notification and
            // delivery event follow.
            targetData.addInboxItem(packageItem);
            plugin.getMailDataManager().saveMailboxData(targetData);
            plugin.getMailNotificationManager().notifyPackageDelivered(targetUuid);

            // The event's COD amount and price text come from the stored item, not from the
            // session. For non-COD packages the text is null and the amount is 0.0.
            MailDeliveryType deliveryType = getMailDeliveryType(packageItem);
            CodPaymentPrice deliveryCodPaymentPrice = deliveryType == MailDeliveryType.COD_PACKAGE
                    ? getCodPaymentPrice(packageItem)
                    : CodPaymentPrice.empty();
            String deliveryCodPriceText = deliveryType == MailDeliveryType.COD_PACKAGE
                    ? codPaymentParser.formatPrice(deliveryCodPaymentPrice)
                    : null;
            plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                    targetUuid,
                    targetData.getLastKnownName(),
                    sender.getUniqueId(),
                    sender.getName(),
                    MailDeliveryOrigin.PLAYER,
                    deliveryType,
                    deliveryCodPaymentPrice.getVaultAmount(),
                    deliveryCodPriceText,
                    0.0D,
                    false,
                    false
            );

            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "package-sent")
                    .replace("%target%", targetName));
        };

        if (delaySeconds <= 0) {
            deliveryTask.run();
            return;
        }

        // For the queue, the delivery type and price are worked out now, because the queued entry
        // carries them for its later event.
        MailDeliveryType queuedDeliveryType = getMailDeliveryType(packageItem);
        CodPaymentPrice queuedCodPaymentPrice = queuedDeliveryType == MailDeliveryType.COD_PACKAGE
                ? getCodPaymentPrice(packageItem)
                : CodPaymentPrice.empty();
        String queuedCodPriceText = queuedDeliveryType == MailDeliveryType.COD_PACKAGE
                ? codPaymentParser.formatPrice(queuedCodPaymentPrice)
                : null;

        // queueMail receives the sender message key and target name, so it can tell the sender
        // when the delayed delivery lands.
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

        // A failed queue informs the sender and falls back to immediate delivery, so the package
        // and the experience taken earlier are not lost.
        if (!queued) {
            sender.sendMessage(ChatColor.RED + "Package could not be queued for delayed delivery.");
            plugin.getLogger().warning("[MailboxGUI] Failed to queue delayed package from "
                    + sender.getName() + " to " + targetName + ".");
            deliveryTask.run();
            return;
        }

        // Shown only when queueing succeeded; %seconds% is the configured delay.
        sender.sendMessage(plugin.getMessageManager().getMessage(sender, "package-scheduled")
                .replace("%target%", targetName)
                .replace("%seconds%", String.valueOf(delaySeconds)));
    }

    /**
     * Any item carrying the marker key counts, whatever its material or other keys.
     */
    public boolean isPackageItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.has(packageKey, PersistentDataType.STRING);
    }

    /**
     * A package is an active COD when it has a non-empty price and is neither returned nor
     * accepted.
     */
    public boolean isCodPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        return !getCodPaymentPrice(item).isEmpty() && !isReturnedCodPackage(item) && !isAcceptedCodPackage(item);
    }

    public boolean isReturnedCodPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }
        // The flag is true only for a stored value of exactly 1. A missing key or 0 means false.
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageReturnedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    public boolean isAdminOriginPackage(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }

        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageAdminOriginKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * This flag matters only for admin-origin packages; player packages return their payment to
     * the sender without checking it.
     */
    public boolean shouldReturnCodPaymentToSender(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return false;
        }

        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageCodPaymentReturnKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * A null, air or meta-less item is returned untouched. Passing false removes the key rather
     * than writing 0.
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
            pdc.set(packageCodPaymentReturnKey, PersistentDataType.INTEGER, 1);
        } else {
            pdc.remove(packageCodPaymentReturnKey);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a tagged carrier item for a positive amount; zero or less returns null. An unknown
     * configured material falls back to the experience bottle.
     */
    public ItemStack createPackageExperienceItem(int experienceAmount) {
        if (experienceAmount <= 0) {
            return null;
        }

        String materialName = plugin.getConfig().getString("package.experience.item.material", "EXPERIENCE_BOTTLE");
        // matchMaterial returns null for an unknown name such as a typo, which is then replaced by
        // the default below.
        org.bukkit.Material material = org.bukkit.Material.matchMaterial(materialName == null ? "EXPERIENCE_BOTTLE" : materialName);
        if (material == null) {
            material = org.bukkit.Material.EXPERIENCE_BOTTLE;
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

        // An empty lore list, or one exactly matching the two-line template checked in
        // isOldDefaultPackageExperienceClaimLore, is replaced with the built-in claim lore.
        if (loreTemplate == null || loreTemplate.isEmpty() || isOldDefaultPackageExperienceClaimLore(loreTemplate)) {
            loreTemplate = List.of(
                    "&7Stored Experience: &a%experience%",
                    "&e&lAny click to claim"
            );
        }

        // %experience% is filled in before colorizing, so the amount can sit inside coloured text.
        for (String line : loreTemplate) {
            lore.add(plugin.getMessageManager().colorize(line.replace("%experience%", String.valueOf(experienceAmount))));
        }

        meta.setLore(lore);

        // The marker and the amount are what later code reads; the name and lore are only for
        // display.
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(packageExperienceItemKey, PersistentDataType.INTEGER, 1);
        pdc.set(packageExperienceAmountKey, PersistentDataType.INTEGER, experienceAmount);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Matches that exact two-line template only; any other edit to the config lore is kept as
     * written.
     */
    private boolean isOldDefaultPackageExperienceClaimLore(List<String> loreTemplate) {
        return loreTemplate.size() == 2
                && "&7Stored Experience: &a%experience%".equals(loreTemplate.get(0))
                && "&7Right-click or Shift-Left-click to deposit this experience.".equals(loreTemplate.get(1));
    }

    /**
     * Rebuilds the name and lore of an experience item on a clone, so the persistent data, amount
     * included, stays as it was. Non-experience items are returned unchanged.
     */
    public ItemStack normalizePackageExperienceClaimLore(ItemStack item) {
        if (!isPackageExperienceItem(item) || !item.hasItemMeta()) {
            return item;
        }

        int experienceAmount = getPackageExperienceAmount(item);
        ItemStack normalized = item.clone();
        ItemMeta meta = normalized.getItemMeta();
        if (meta == null) {
            return item;
        }

        String displayName = plugin.getConfig().getString("package.experience.item.display-name", "&aExperience Package");
        meta.setDisplayName(plugin.getMessageManager().colorize(displayName));

        List<String> loreTemplate = plugin.getConfig().getStringList("package.experience.item.lore");
        if (loreTemplate == null || loreTemplate.isEmpty() || isOldDefaultPackageExperienceClaimLore(loreTemplate)) {
            loreTemplate = List.of(
                    "&7Stored Experience: &a%experience%",
                    "&e&lAny click to claim"
            );
        }

        List<String> lore = new ArrayList<>();
        for (String line : loreTemplate) {
            lore.add(plugin.getMessageManager().colorize(line.replace("%experience%", String.valueOf(experienceAmount))));
        }

        meta.setLore(lore);
        normalized.setItemMeta(meta);
        return normalized;
    }

    /**
     * Keeps positions, with null for air. Experience items are given current lore, and everything
     * else is cloned.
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
                continue;
            }

            normalizedContents.add(item.clone());
        }

        return normalizedContents;
    }

    /**
     * Builds a display copy for the COD preview. Only experience items are changed, and they get
     * lore saying the package must be accepted first. The original item is never modified.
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

        String displayName = plugin.getConfig().getString("package.experience.item.display-name", "&aExperience Package");
        meta.setDisplayName(plugin.getMessageManager().colorize(displayName));

        // This lore list has its own config key and no check against an old template; an empty
        // list uses the built-in lines.
        List<String> loreTemplate = plugin.getConfig().getStringList("package.experience.item.cod-preview-lore");
        List<String> lore = new ArrayList<>();
        if (loreTemplate == null || loreTemplate.isEmpty()) {
            loreTemplate = List.of(
                    "&7Stored Experience: &a%experience%",
                    "&cAccept COD Package before you can claim this XP"
            );
        }

        for (String line : loreTemplate) {
            lore.add(plugin.getMessageManager().colorize(line.replace("%experience%", String.valueOf(experienceAmount))));
        }

        meta.setLore(lore);
        previewItem.setItemMeta(meta);
        return previewItem;
    }

    /**
     * True only when the experience marker is exactly 1.
     */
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
        // A missing amount reads as 0 and a negative one is clamped to 0, so redeem refuses both.
        return value == null ? 0 : Math.max(0, value);
    }

    /**
     * Gives the stored amount. Removing the carrier item is left to the caller, since this method
     * only returns whether it succeeded.
     */
    public boolean redeemPackageExperienceItem(Player player, ItemStack item) {
        int amount = getPackageExperienceAmount(item);
        if (amount <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeem-invalid"));
            return false;
        }

        player.giveExp(amount);
        plugin.getSoundManager().play(player, "package-experience-redeem");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-experience-redeemed")
                .replace("%experience%", String.valueOf(amount)));
        return true;
    }

    /**
     * Whole-level experience plus the current progress. Example: level 10 gives 10·10+6·10 = 160;
     * with exp 0.5 and 27 points to the next level, progress rounds 13.5 up to 14, for a total of
     * 174.
     */
    public int getPlayerTotalExperience(Player player) {
        if (player == null) {
            return 0;
        }

        int level = player.getLevel();
        int experienceAtLevel = getExperienceAtLevel(level);
        int progressExperience = Math.round(player.getExp() * player.getExpToLevel());
        return Math.max(0, experienceAtLevel + progressExperience);
    }

    /**
     * Refuses and changes nothing when the player has less than the amount; zero or less counts as
     * done.
     */
    private boolean removeExperience(Player player, int amount) {
        if (amount <= 0) {
            return true;
        }

        int currentExperience = getPlayerTotalExperience(player);
        if (currentExperience < amount) {
            return false;
        }

        setPlayerTotalExperience(player, currentExperience - amount);
        return true;
    }

    /**
     * Everything is zeroed so that giveExp rebuilds level and progress from scratch. Example: 550
     * minus 100 resets to 0 and then gives 450.
     */
    private void setPlayerTotalExperience(Player player, int amount) {
        int safeAmount = Math.max(0, amount);
        player.setExp(0.0F);
        player.setLevel(0);
        player.setTotalExperience(0);
        if (safeAmount > 0) {
            player.giveExp(safeAmount);
        }
    }

    /**
     * Total points needed to reach a level, in three formula bands. Examples: level 10 gives 160,
     * level 20 gives 2.5·400−40.5·20+360 = 550, level 35 gives 4.5·1225−162.5·35+2220 = 2045.
     */
    private int getExperienceAtLevel(int level) {
        if (level <= 0) {
            return 0;
        }
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            return (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D);
        }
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
     * For admin-origin packages, whose sender may have no mailbox yet. The name is taken from the
     * offline player, then the package's stored sender name, then the UUID text, and the new
     * mailbox is saved at once.
     */
    private MailboxData getOrCreateApiCodPaymentSenderData(ItemStack packageItem, UUID senderUuid) {
        if (senderUuid == null) {
            return null;
        }

        MailboxData existingData = mailboxManager.getMailboxData(senderUuid);
        if (existingData != null) {
            return existingData;
        }

        org.bukkit.OfflinePlayer offlinePlayer = org.bukkit.Bukkit.getOfflinePlayer(senderUuid);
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
     * Rebuilds the package as accepted: no price, the same sender and admin flag, and the original
     * sent time. If the contents cannot be read, the item is returned unchanged.
     */
    private ItemStack markAsAcceptedCodPackage(ItemStack item, String senderName) {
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

        ItemStack rebuilt = buildPackageInboxItem(
                safeSenderName,
                getSenderUuid(item),
                contents,
                0.0D,
                false,
                isAdminOriginPackage(item),
                true,
                plugin.getMailLoreManager().getSentAtOrNow(item)
        );

        return rebuilt == null ? item : rebuilt;
    }

    /**
     * The returned check comes first, so a returned package is never reported as an active COD.
     */
    public MailDeliveryType getMailDeliveryType(ItemStack item) {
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

    /**
     * The codec bytes are preferred. If they are missing, or decode to an empty price, the double
     * key is used. Example: no bytes and 25.0 stored gives an economy-only 25.0; 0.0 gives an
     * empty price.
     */
    public com.telvetor.mailboxgui.model.CodPaymentPrice getCodPaymentPrice(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return CodPaymentPrice.empty();
        }

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();

        byte[] codPaymentBytes = pdc.get(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY);
        if (codPaymentBytes != null && codPaymentBytes.length > 0) {
            CodPaymentPrice decodedPrice = codPaymentPriceCodec.deserialize(codPaymentBytes);
            if (!decodedPrice.isEmpty()) {
                return decodedPrice;
            }
        }

        Double amount = pdc.get(packageCodAmountKey, PersistentDataType.DOUBLE);
        if (amount != null && amount > 0.0D) {
            return CodPaymentPrice.vaultOnly(amount);
        }

        return CodPaymentPrice.empty();
    }

    private boolean canProcessCodPaymentPrice(ItemStack item) {
        return canProcessCodPaymentPrice(getCodPaymentPrice(item));
    }

    /**
     * Empty prices are refused. Each part present needs its currency enabled: a price with item
     * currency while item currency is off is refused, even if its economy part could be paid.
     */
    private boolean canProcessCodPaymentPrice(com.telvetor.mailboxgui.model.CodPaymentPrice price) {
        if (price == null || price.isEmpty()) {
            return false;
        }

        if (price.hasVaultAmount() && !isVaultCodAvailable()) {
            return false;
        }

        if (price.hasItemCurrency() && !isItemCurrencyCodEnabled()) {
            return false;
        }

        return price.hasVaultAmount() || price.hasItemCurrency();
    }

    /**
     * A missing, empty or malformed UUID string gives null instead of an exception.
     */
    public UUID getSenderUuid(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }

        String raw = item.getItemMeta().getPersistentDataContainer().get(packageSenderUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isEmpty()) {
            return null;
        }

        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public String getSenderName(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }

        return item.getItemMeta().getPersistentDataContainer().get(packageSenderNameKey, PersistentDataType.STRING);
    }

    /**
     * Rewrites any package-tagged item through the current builder. Unlike isPackageItem, it also
     * accepts items that have only a data key. If nothing can be read or built, the original is
     * returned.
     */
    public ItemStack upgradeExistingPackageItem(ItemStack original) {
        if (original == null || !original.hasItemMeta()) {
            return original;
        }

        PersistentDataContainer pdc = original.getItemMeta().getPersistentDataContainer();
        // The item must carry at least one of the marker key, the byte data or the string data to
        // be treated as a package.
        if (!pdc.has(packageKey, PersistentDataType.STRING)
                && !pdc.has(packageDataBytesKey, PersistentDataType.BYTE_ARRAY)
                && !pdc.has(packageDataKey, PersistentDataType.STRING)) {
            return original;
        }

        List<ItemStack> contents = getPackageContentsForUpgrade(original);
        if (contents == null || contents.isEmpty()) {
            return original;
        }

        // Experience items inside get current lore, and their stored amounts are kept.
        contents = normalizePackageExperienceContents(contents);

        String senderName = getSenderNameForUpgrade(original);
        java.util.UUID senderUuid = getSenderUuidForUpgrade(original);
        com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice = getCodPaymentPriceForUpgrade(original);
        boolean returnedCod = isReturnedCodPackageForUpgrade(original);
        boolean acceptedCod = isAcceptedCodPackageForUpgrade(original);
        boolean adminOrigin = isAdminOriginPackageForUpgrade(original);
        // A returned package keeps its returned-at time, and every other package keeps its sent-at
        // time; each falls back to now when no stamp exists.
        long timestamp = returnedCod
                ? plugin.getMailLoreManager().getReturnedAtOrNow(original)
                : plugin.getMailLoreManager().getSentAtOrNow(original);

        // Accepted packages are rebuilt without a price, the same rule buildPackageInboxItem
        // applies.
        com.telvetor.mailboxgui.model.CodPaymentPrice rebuiltCodPaymentPrice = acceptedCod
                ? CodPaymentPrice.empty()
                : codPaymentPrice;

        ItemStack upgraded = buildPackageInboxItem(
                senderName == null || senderName.isBlank() ? "Unknown" : senderName,
                senderUuid,
                contents,
                rebuiltCodPaymentPrice,
                returnedCod,
                adminOrigin,
                acceptedCod,
                timestamp
        );

        return upgraded == null ? original : upgraded;
    }

    /**
     * Like getPackageContents, but it does not need the marker key and logs nothing. Byte data
     * still wins over the Base64 string.
     */
    private List<ItemStack> getPackageContentsForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();

        byte[] byteData = pdc.get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);
        if (byteData != null && byteData.length > 0) {
            return deserializeItemList(byteData);
        }

        String legacyData = pdc.get(packageDataKey, PersistentDataType.STRING);
        if (legacyData != null && !legacyData.isBlank()) {
            return deserializeLegacyItemList(legacyData);
        }

        return null;
    }

    /**
     * Falls back to "Unknown" instead of null, so the rebuild always has a display name.
     */
    private String getSenderNameForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return "Unknown";
        }

        String name = item.getItemMeta().getPersistentDataContainer().get(packageSenderNameKey, PersistentDataType.STRING);
        return name == null || name.isBlank() ? "Unknown" : name;
    }

    private java.util.UUID getSenderUuidForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        String raw = item.getItemMeta().getPersistentDataContainer().get(packageSenderUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return null;
        }

        try {
            return java.util.UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }


    /**
     * Same reading order as getCodPaymentPrice, but without requiring the marker key.
     */
    private com.telvetor.mailboxgui.model.CodPaymentPrice getCodPaymentPriceForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return CodPaymentPrice.empty();
        }

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();

        byte[] codPaymentBytes = pdc.get(packageCodPaymentBytesKey, PersistentDataType.BYTE_ARRAY);
        if (codPaymentBytes != null && codPaymentBytes.length > 0) {
            CodPaymentPrice decodedPrice = codPaymentPriceCodec.deserialize(codPaymentBytes);
            if (!decodedPrice.isEmpty()) {
                return decodedPrice;
            }
        }

        Double amount = pdc.get(packageCodAmountKey, PersistentDataType.DOUBLE);
        if (amount != null && amount > 0.0D) {
            return CodPaymentPrice.vaultOnly(amount);
        }

        return CodPaymentPrice.empty();
    }

    /**
     * This reader and the two below mirror the public flag checks, but skip the marker-key
     * requirement.
     */
    private boolean isReturnedCodPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageReturnedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private boolean isAcceptedCodPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageAcceptedCodKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private boolean isAdminOriginPackageForUpgrade(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageAdminOriginKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    private ItemStack recreatePackageItemFromOriginal(ItemStack original,
                                                      List<ItemStack> contents,
                                                      double codAmount,
                                                      boolean returnedCod) {
        return recreatePackageItemFromOriginal(original, contents, CodPaymentPrice.vaultOnly(codAmount), returnedCod);
    }

    /**
     * Rebuilds a package with new contents and a new price, keeping the sender, admin flag,
     * accepted flag and sent time of the original. The result is null when no real items are left.
     */
    private ItemStack recreatePackageItemFromOriginal(ItemStack original,
                                                      List<ItemStack> contents,
                                                      com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice,
                                                      boolean returnedCod) {
        List<ItemStack> sanitizedContents = sanitizeContents(contents);
        if (sanitizedContents.isEmpty()) {
            return null;
        }

        String senderName = getSenderName(original);
        UUID senderUuid = getSenderUuid(original);
        boolean adminOrigin = isAdminOriginPackage(original);
        boolean acceptedCod = isAcceptedCodPackage(original);
        if (senderName == null || senderName.isBlank()) {
            senderName = "Unknown";
        }

        // An accepted original stays unpriced, whatever price was passed in.
        com.telvetor.mailboxgui.model.CodPaymentPrice rebuiltCodPaymentPrice = acceptedCod
                ? CodPaymentPrice.empty()
                : codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();

        return buildPackageInboxItem(
                senderName,
                senderUuid,
                sanitizedContents,
                rebuiltCodPaymentPrice,
                returnedCod,
                adminOrigin,
                acceptedCod,
                plugin.getMailLoreManager().getSentAtOrNow(original)
        );
    }

    /**
     * True when any entry carries the package marker. Null and empty lists give false.
     */
    public boolean containsNestedPackage(List<ItemStack> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }

        for (ItemStack item : items) {
            if (isPackageItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When deny-loaded-shulker-box is off this always returns false. Otherwise any material whose
     * name ends in SHULKER_BOX is checked for at least one real item inside.
     */
    public boolean containsNonEmptyShulkerBox(List<ItemStack> items) {
        if (!plugin.getConfig().getBoolean("package.deny-loaded-shulker-box", true)) {
            return false;
        }

        if (items == null || items.isEmpty()) {
            return false;
        }

        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            if (!item.getType().name().endsWith("SHULKER_BOX")) {
                continue;
            }

            // Only items whose meta exposes a shulker-box block state can be inspected; others are
            // let through.
            if (item.getItemMeta() instanceof org.bukkit.inventory.meta.BlockStateMeta blockStateMeta) {
                if (blockStateMeta.getBlockState() instanceof org.bukkit.block.ShulkerBox shulkerBox) {
                    for (ItemStack shulkerItem : shulkerBox.getInventory().getContents()) {
                        if (shulkerItem != null && !shulkerItem.getType().isAir()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the stored contents or null, never an empty list. Unreadable data is logged.
     */
    public List<ItemStack> getPackageContents(ItemStack item) {
        if (!isPackageItem(item) || !item.hasItemMeta()) {
            return null;
        }

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();

        byte[] byteData = pdc.get(packageDataBytesKey, PersistentDataType.BYTE_ARRAY);
        if (byteData != null && byteData.length > 0) {
            List<ItemStack> contents = deserializeItemList(byteData);
            if (contents != null && !contents.isEmpty()) {
                return contents;
            }

            // Byte data that is present but unreadable does not fall through to the string form.
            plugin.getLogger().warning("[MailboxGUI] Package byte-data was present but could not be read.");
            return null;
        }

        String legacyData = pdc.get(packageDataKey, PersistentDataType.STRING);
        if (legacyData != null && !legacyData.isEmpty()) {
            List<ItemStack> contents = deserializeLegacyItemList(legacyData);
            if (contents != null && !contents.isEmpty()) {
                return contents;
            }

            plugin.getLogger().warning("[MailboxGUI] Legacy package string-data was present but could not be read.");
            return null;
        }

        return null;
    }

    /**
     * Opens a package directly into the player's inventory. Active COD packages are refused,
     * because they must be accepted from the inbox first.
     */
    public void openPackage(Player player, ItemStack packageItem) {
        if (isCodPackage(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-open-from-inbox"));
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            plugin.getLogger().warning("[MailboxGUI] " + player.getName() + " attempted to open an invalid or unreadable package.");
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        boolean delivered = deliverPackageContents(player, contents);
        if (!delivered) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // The stack shrinks only after at least one item reached the player, so a failed open
        // keeps the package.
        packageItem.setAmount(packageItem.getAmount() - 1);
        plugin.getSoundManager().play(player, "package-claim");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-received-opened"));
    }

    /**
     * COD packages go to the preview GUI, and other packages go to the receive GUI under a claim
     * lock keyed by page and slot.
     */
    public void openPackageFromInbox(Player player, ItemStack packageItem, int page, int inboxSlot) {
        if (!isPackageItem(packageItem)) {
            return;
        }

        // A COD whose currency is now disabled cannot be previewed at all.
        if (isCodPackage(packageItem) && !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // The preview keeps the package item as it was, and accept or decline act on that copy.
        if (isCodPackage(packageItem)) {
            previewContexts.put(player.getUniqueId(), new PackagePreviewContext(page, inboxSlot, packageItem));
            previewGUI.open(player, contents, getCodPaymentPrice(packageItem), false);
            plugin.getSoundManager().play(player, "compose-open");
            return;
        }

        // A null lock means no lock manager, and opening goes ahead. A lock that is present but
        // not acquired means another holder is claiming this slot, so the inbox is shown again.
        NetworkLockManager.NetworkLock receiveLock = acquirePackageReceiveLock(player, page, inboxSlot);
        if (receiveLock != null && !receiveLock.isAcquired()) {
            sendNetworkBusyMessage(player);
            plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
            plugin.getInboxManager().openInbox(player, page);
            return;
        }

        // Any lock left over from an earlier receive GUI is released before the new one is stored.
        releaseReceiveNetworkLock(player.getUniqueId());
        receiveNetworkLocks.put(player.getUniqueId(), receiveLock);

        receiveContexts.put(player.getUniqueId(), new PackageReceiveContext(page, inboxSlot, packageItem));
        receiveGUI.open(player, contents, isReturnedCodPackage(packageItem));
        plugin.getSoundManager().play(player, "compose-open");
    }

    /**
     * Checks the context and the price, then runs the payment under a COD transaction lock.
     * Try-with-resources releases the lock however the locked body exits.
     */
    public void handlePreviewAccept(Player player) {
        PackagePreviewContext context = previewContexts.get(player.getUniqueId());
        if (context == null) {
            player.closeInventory();
            return;
        }

        ItemStack packageItem = context.getPackageItem();
        // A package that is no longer an active COD drops the preview context without charging
        // anything.
        if (packageItem == null || !isCodPackage(packageItem)) {
            previewContexts.remove(player.getUniqueId());
            player.closeInventory();
            return;
        }

        // A currency switched off since the preview opened sends the player back to the inbox
        // page.
        if (!canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
            plugin.getInboxManager().openInbox(player, context.getPage());
            previewContexts.remove(player.getUniqueId());
            return;
        }

        try (NetworkLockManager.NetworkLock lock = acquireCodTransactionLock(player, context)) {
            if (lock != null && !lock.isAcquired()) {
                sendNetworkBusyMessage(player);
                plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
                plugin.getInboxManager().openInbox(player, context.getPage());
                return;
            }

            handlePreviewAcceptLocked(player, context, packageItem);
        }
    }

    /**
     * Does everything that can fail before any money moves: reads the price and contents, builds
     * the replacement, checks both currencies, resolves the sender's mailbox and builds the
     * payment items. Only then are the economy and item currency taken and the sender paid.
     */
    private void handlePreviewAcceptLocked(Player player, PackagePreviewContext context, ItemStack packageItem) {

        com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice = getCodPaymentPrice(packageItem);
        String formattedPrice = codPaymentParser.formatPrice(codPaymentPrice);
        // The price is read again under the lock, since the preview's checks ran before the lock
        // was taken.
        if (codPaymentPrice.isEmpty() || !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // The unpriced replacement is built before charging, so a rebuild failure costs the buyer
        // nothing.
        ItemStack regularPackage = recreatePackageItemFromOriginal(packageItem, contents, CodPaymentPrice.empty(), false);
        if (regularPackage == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // Both balance checks only compare; nothing is taken yet.
        if (codPaymentPrice.hasVaultAmount() && !plugin.getEconomyHookManager().has(player, codPaymentPrice.getVaultAmount())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-insufficient")
                    .replace("%price%", formattedPrice));
            return;
        }

        if (codPaymentPrice.hasItemCurrency() && !hasRequiredCodItemCurrency(player, codPaymentPrice.getItemCurrencyContents())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-insufficient")
                    .replace("%price%", formattedPrice));
            return;
        }

        boolean adminOrigin = isAdminOriginPackage(packageItem);
        // Player packages always pay the sender. Admin-origin packages pay the sender only when
        // their return flag is set; otherwise the payment is simply taken.
        boolean returnCodPaymentToSender = !adminOrigin || shouldReturnCodPaymentToSender(packageItem);

        UUID senderUuid = getSenderUuid(packageItem);
        if (returnCodPaymentToSender && senderUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        MailboxData senderData = returnCodPaymentToSender
                ? mailboxManager.getMailboxData(senderUuid)
                : null;

        // Only admin-origin senders get a mailbox created here; a player sender must already have
        // one.
        if (senderData == null && returnCodPaymentToSender && adminOrigin) {
            senderData = getOrCreateApiCodPaymentSenderData(packageItem, senderUuid);
        }

        if (returnCodPaymentToSender && senderData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        // Payment items are built before withdrawing, so a failed build stops the accept before
        // the buyer is charged.
        ItemStack codMoneyItem = null;
        ItemStack codItemCurrencyPaymentPackage = null;
        String buyerName = player.getName();
        // Mailing the economy payment is optional; when mailing is off, the amount is deposited to
        // the sender's account directly further down.
        if (returnCodPaymentToSender && codPaymentPrice.hasVaultAmount() && shouldSendCodRewardInMail()) {
            codMoneyItem = plugin.getMoneyMailManager().createCodPaymentItemForInbox(
                    buyerName,
                    codPaymentPrice.getVaultAmount()
            );
            if (codMoneyItem == null || codMoneyItem.getType().isAir()) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
                return;
            }
        }

        // Paid items go back as a separate package attributed to the buyer.
        if (returnCodPaymentToSender && codPaymentPrice.hasItemCurrency()) {
            codItemCurrencyPaymentPackage = createCodItemCurrencyPaymentPackage(
                    buyerName,
                    player.getUniqueId(),
                    codPaymentPrice.getItemCurrencyContents()
            );
            if (codItemCurrencyPaymentPackage == null || codItemCurrencyPaymentPackage.getType().isAir()) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
                return;
            }
        }

        // The economy part is taken first. If the item removal below fails, that amount is
        // deposited back to the buyer.
        boolean vaultWithdrawn = false;
        if (codPaymentPrice.hasVaultAmount()) {
            vaultWithdrawn = plugin.getEconomyHookManager().withdraw(player, codPaymentPrice.getVaultAmount());
            if (!vaultWithdrawn) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-failed"));
                return;
            }
        }

        if (codPaymentPrice.hasItemCurrency()) {
            if (!removeRequiredCodItemCurrency(player, codPaymentPrice.getItemCurrencyContents())) {
                // vaultWithdrawn is true only when an economy amount was taken, so a price made
                // only of items triggers no refund.
                if (vaultWithdrawn) {
                    plugin.getEconomyHookManager().deposit(player, codPaymentPrice.getVaultAmount());
                }
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-failed"));
                return;
            }
        }

        // Only reached after the buyer has paid in full. The sender's mailbox is saved once, after
        // all inbox additions.
        if (returnCodPaymentToSender) {
            boolean saveSenderData = false;

            if (codPaymentPrice.hasVaultAmount()) {
                if (shouldSendCodRewardInMail()) {
                    senderData.addInboxItem(codMoneyItem);
                    saveSenderData = true;
                    plugin.getMailNotificationManager().notifyMoneyDelivered(senderUuid);

                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                            senderUuid,
                            senderData.getLastKnownName(),
                            player.getUniqueId(),
                            buyerName,
                            MailDeliveryOrigin.PLAYER,
                            MailDeliveryType.MONEY_MAIL,
                            0.0D,
                            codPaymentPrice.getVaultAmount(),
                            false,
                            false
                    );
                } else {
                    // The direct deposit needs no mailbox item, so saveSenderData stays false for
                    // this path.
                    OfflinePlayer sender = org.bukkit.Bukkit.getOfflinePlayer(senderUuid);
                    plugin.getEconomyHookManager().deposit(sender, codPaymentPrice.getVaultAmount());
                }
            }

            if (codPaymentPrice.hasItemCurrency()) {
                senderData.addInboxItem(codItemCurrencyPaymentPackage);
                saveSenderData = true;
                plugin.getMailNotificationManager().notifyPackageDelivered(senderUuid);

                plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                        senderUuid,
                        senderData.getLastKnownName(),
                        player.getUniqueId(),
                        buyerName,
                        MailDeliveryOrigin.PLAYER,
                        MailDeliveryType.COD_ITEM_CURRENCY_PAYMENT,
                        0.0D,
                        0.0D,
                        false,
                        false
                );
            }

            if (saveSenderData) {
                plugin.getMailDataManager().saveMailboxData(senderData);
            }
        }

        // The name passed is the sender of the original package, so the accepted item keeps
        // showing who sent it.
        regularPackage = markAsAcceptedCodPackage(regularPackage, getSenderName(packageItem));

        // The accepted package replaces the COD item at its exact inbox index, and the mailbox is
        // saved.
        setInboxPackageItem(player, context.getPage(), context.getInboxSlot(), regularPackage);
        previewContexts.remove(player.getUniqueId());

        plugin.getSoundManager().play(player, "package-claim");
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-accepted")
                .replace("%price%", formattedPrice));

        // The inbox manager is told to skip its next close save before the inbox is reopened,
        // after the mailbox data has been written here directly.
        plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
        plugin.getInboxManager().openInbox(player, context.getPage());
    }

    /**
     * Wraps the paid items as a plain package from the buyer, then recolours and renames it.
     * Returns null when no real items remain.
     */
    private ItemStack createCodItemCurrencyPaymentPackage(
            String buyerName,
            UUID buyerUuid,
            List<ItemStack> paymentContents
    ) {
        String safeBuyerName = (buyerName == null || buyerName.isBlank()) ? "Unknown" : buyerName;

        ItemStack packageItem = buildPackageInboxItem(
                safeBuyerName,
                buyerUuid,
                paymentContents,
                CodPaymentPrice.empty(),
                false,
                false,
                false,
                plugin.getMailLoreManager().now()
        );

        if (packageItem == null || packageItem.getType().isAir()) {
            return null;
        }

        // Material and name are changed after the build; the persistent data still marks it as an
        // ordinary package without a price.
        packageItem.setType(org.bukkit.Material.PURPLE_SHULKER_BOX);

        ItemMeta meta = packageItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-package-cod-item-payment-name"));
            packageItem.setItemMeta(meta);
        }

        return packageItem;
    }

    /**
     * Checks without changing anything. Experience requirements come from experience items in the
     * price, and the other required items are matched against clones of the storage stacks.
     */
    private boolean hasRequiredCodItemCurrency(Player player, List<ItemStack> requiredItems) {
        if (player == null) {
            return false;
        }

        int requiredExperience = getRequiredCodPaymentExperience(requiredItems);
        if (requiredExperience > 0 && getPlayerTotalExperience(player) < requiredExperience) {
            return false;
        }

        // The required list is copied, so matching reduces the copies and never the price.
        List<ItemStack> remainingItems = copyRequiredCodPaymentInventoryItems(requiredItems);

        // Only storage contents are searched, so armour and off-hand slots do not count toward
        // payment.
        for (ItemStack inventoryItem : player.getInventory().getStorageContents()) {
            if (remainingItems.isEmpty()) {
                return true;
            }

            if (inventoryItem == null || inventoryItem.getType().isAir()) {
                continue;
            }

            ItemStack available = inventoryItem.clone();
            reduceRequiredCodInventoryItems(remainingItems, available);
        }

        return remainingItems.isEmpty();
    }

    /**
     * Checks again, takes the experience part, then removes items from an array of storage
     * contents. The array is written back to the inventory only when every requirement was met.
     */
    private boolean removeRequiredCodItemCurrency(Player player, List<ItemStack> requiredItems) {
        if (player == null || !hasRequiredCodItemCurrency(player, requiredItems)) {
            return false;
        }

        int requiredExperience = getRequiredCodPaymentExperience(requiredItems);
        // Experience is taken before the items.
        if (requiredExperience > 0 && !removeExperience(player, requiredExperience)) {
            return false;
        }

        List<ItemStack> remainingItems = copyRequiredCodPaymentInventoryItems(requiredItems);
        ItemStack[] storageContents = player.getInventory().getStorageContents();

        for (int slot = 0; slot < storageContents.length; slot++) {
            if (remainingItems.isEmpty()) {
                break;
            }

            ItemStack inventoryItem = storageContents[slot];
            if (inventoryItem == null || inventoryItem.getType().isAir()) {
                continue;
            }

            int originalAmount = inventoryItem.getAmount();
            // The return value is what remains of this stack after it has paid toward the
            // remaining requirements.
            int remainingAmount = reduceRequiredCodInventoryItems(remainingItems, inventoryItem);

            // An unchanged amount means this stack matched nothing, so the slot stays as it is.
            if (remainingAmount == originalAmount) {
                continue;
            }

            if (remainingAmount <= 0) {
                storageContents[slot] = null;
            } else {
                inventoryItem.setAmount(remainingAmount);
                storageContents[slot] = inventoryItem;
            }
        }

        if (!remainingItems.isEmpty()) {
            return false;
        }

        // The changed array replaces the storage contents in one step, and updateInventory
        // refreshes the client view.
        player.getInventory().setStorageContents(storageContents);
        player.updateInventory();
        return true;
    }

    /**
     * Takes from one available stack to pay down matching requirements and returns what is left of
     * it. Example: 10 diamonds against a need of 16 leaves 6 needed and returns 0; a later stack
     * of 64 then clears the need and returns 58.
     */
    private int reduceRequiredCodInventoryItems(List<ItemStack> remainingItems, ItemStack availableItem) {
        if (remainingItems == null || remainingItems.isEmpty() || availableItem == null || availableItem.getType().isAir()) {
            return 0;
        }

        int availableAmount = Math.max(0, availableItem.getAmount());

        for (int index = 0; index < remainingItems.size() && availableAmount > 0; index++) {
            ItemStack requiredItem = remainingItems.get(index);
            // Null or air requirements are pruned as they are met; the index steps back so no
            // entry is skipped.
            if (requiredItem == null || requiredItem.getType().isAir()) {
                remainingItems.remove(index);
                index--;
                continue;
            }

            // isSimilar compares everything except amount, so a renamed or enchanted item does not
            // match a plain one.
            if (!availableItem.isSimilar(requiredItem)) {
                continue;
            }

            // A requirement is always treated as at least 1 item.
            int requiredAmount = Math.max(1, requiredItem.getAmount());
            int removedAmount = Math.min(availableAmount, requiredAmount);
            availableAmount -= removedAmount;
            requiredAmount -= removedAmount;

            if (requiredAmount <= 0) {
                remainingItems.remove(index);
                index--;
            } else {
                requiredItem.setAmount(requiredAmount);
            }
        }

        return availableAmount;
    }

    /**
     * Experience items are left out here because hasRequiredCodItemCurrency and
     * removeRequiredCodItemCurrency handle them through the experience total.
     */
    private List<ItemStack> copyRequiredCodPaymentInventoryItems(List<ItemStack> requiredItems) {
        List<ItemStack> copy = new ArrayList<>();
        if (requiredItems == null) {
            return copy;
        }

        for (ItemStack item : requiredItems) {
            if (item != null && !item.getType().isAir() && !isPackageExperienceItem(item)) {
                copy.add(item.clone());
            }
        }

        return copy;
    }

    /**
     * Sums the experience items in a price; the result is never negative.
     */
    private int getRequiredCodPaymentExperience(List<ItemStack> requiredItems) {
        int total = 0;
        if (requiredItems == null) {
            return total;
        }

        for (ItemStack item : requiredItems) {
            if (isPackageExperienceItem(item)) {
                total += getPackageExperienceAmount(item);
            }
        }

        return Math.max(0, total);
    }

    /**
     * Leaves the package untouched and returns to the inbox page it came from.
     */
    public void handlePreviewCancel(Player player) {
        PackagePreviewContext context = previewContexts.remove(player.getUniqueId());
        if (context == null) {
            player.closeInventory();
            return;
        }

        plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
        plugin.getInboxManager().openInbox(player, context.getPage());
    }

    /**
     * Checks the context and then runs the decline under the same COD transaction lock as accept.
     */
    public void handlePreviewDecline(Player player) {
        PackagePreviewContext context = previewContexts.get(player.getUniqueId());
        if (context == null) {
            player.closeInventory();
            return;
        }

        ItemStack packageItem = context.getPackageItem();
        if (packageItem == null) {
            previewContexts.remove(player.getUniqueId());
            player.closeInventory();
            return;
        }

        // Declining is also blocked while the price's currency is disabled.
        if (isCodPackage(packageItem) && !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
            plugin.getInboxManager().openInbox(player, context.getPage());
            previewContexts.remove(player.getUniqueId());
            return;
        }

        try (NetworkLockManager.NetworkLock lock = acquireCodTransactionLock(player, context)) {
            if (lock != null && !lock.isAcquired()) {
                sendNetworkBusyMessage(player);
                plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
                plugin.getInboxManager().openInbox(player, context.getPage());
                return;
            }

            handlePreviewDeclineLocked(player, context, packageItem);
        }
    }

    /**
     * Declining either deletes the package or sends its contents back to the sender as a returned
     * package, and then clears the recipient's inbox slot.
     */
    private void handlePreviewDeclineLocked(Player player, PackagePreviewContext context, ItemStack packageItem) {

        boolean adminOrigin = isAdminOriginPackage(packageItem);
        // The same rule as for accept: player packages always return, and admin-origin ones return
        // only when flagged.
        boolean returnPackageToSender = !adminOrigin || shouldReturnCodPaymentToSender(packageItem);

        // A non-returnable admin package is simply removed from the recipient's inbox.
        if (!returnPackageToSender) {
            clearInboxPackageItem(player, context.getPage(), context.getInboxSlot());
            previewContexts.remove(player.getUniqueId());

            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-declined"));
            plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
            plugin.getInboxManager().openInbox(player, context.getPage());
            return;
        }

        UUID senderUuid = getSenderUuid(packageItem);
        if (senderUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // Only admin-origin senders get a mailbox created on demand.
        MailboxData senderData = mailboxManager.getMailboxData(senderUuid);
        if (senderData == null && adminOrigin) {
            senderData = getOrCreateApiCodPaymentSenderData(packageItem, senderUuid);
        }
        if (senderData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // The online name is preferred, then the offline name, then "Unknown".
        OfflinePlayer sender = org.bukkit.Bukkit.getOfflinePlayer(senderUuid);
        Player senderPlayer = sender.getPlayer();
        String senderName = senderPlayer != null ? senderPlayer.getName() : (sender.getName() != null ? sender.getName() : "Unknown");

        // Built before the recipient's slot is cleared, so a failure leaves the original in place.
        ItemStack returnedPackage = createReturnedCodPackage(senderUuid, senderPlayer, senderName, contents);
        if (returnedPackage == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        // The returned package lands in the sender's inbox and is saved before the recipient's
        // copy is removed.
        senderData.addInboxItem(returnedPackage);
        plugin.getMailDataManager().saveMailboxData(senderData);
        plugin.getMailNotificationManager().notifyPackageDelivered(senderUuid);

        plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                senderUuid,
                senderData.getLastKnownName(),
                player.getUniqueId(),
                player.getName(),
                MailDeliveryOrigin.PLAYER,
                MailDeliveryType.RETURNED_COD_PACKAGE,
                0.0D,
                0.0D,
                false,
                false
        );

        clearInboxPackageItem(player, context.getPage(), context.getInboxSlot());
        previewContexts.remove(player.getUniqueId());

        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-declined"));
        plugin.getInboxManager().markSkipNextCloseSave(player.getUniqueId());
        plugin.getInboxManager().openInbox(player, context.getPage());
    }

    /**
     * Returns null when there is no lock manager, and callers treat null as permission to proceed.
     */
    private NetworkLockManager.NetworkLock acquirePackageReceiveLock(Player player, int page, int inboxSlot) {
        if (player == null || plugin.getNetworkLockManager() == null) {
            return null;
        }

        return plugin.getNetworkLockManager().acquireMailClaimLock(
                player.getUniqueId(),
                buildInboxLockResource(page, inboxSlot)
        );
    }

    /**
     * Removes the lock from the map without releasing it, so the caller decides when to release.
     */
    private NetworkLockManager.NetworkLock removeReceiveNetworkLock(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }

        return receiveNetworkLocks.remove(playerUuid);
    }

    /**
     * Removes any lock stored for the player and releases it; a null lock is ignored.
     */
    private void releaseReceiveNetworkLock(UUID playerUuid) {
        releaseReceiveNetworkLock(removeReceiveNetworkLock(playerUuid));
    }

    private void releaseReceiveNetworkLock(NetworkLockManager.NetworkLock lock) {
        if (lock != null) {
            lock.release();
        }
    }

    private NetworkLockManager.NetworkLock acquireCodTransactionLock(Player player, PackagePreviewContext context) {
        if (player == null || context == null || plugin.getNetworkLockManager() == null) {
            return null;
        }

        return plugin.getNetworkLockManager().acquireCodTransactionLock(
                player.getUniqueId(),
                buildInboxLockResource(context.getPage(), context.getInboxSlot())
        );
    }

    /**
     * Names the locked resource by inbox position; page 2, slot 3 gives "inbox:2:3". Claim and COD
     * locks share this format.
     */
    private String buildInboxLockResource(int page, int inboxSlot) {
        return "inbox:" + page + ":" + inboxSlot;
    }

    private void sendNetworkBusyMessage(Player player) {
        if (player == null) {
            return;
        }

        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-network-busy"));
    }

    /**
     * A returned package carries no price, has the returned flag and gets a fresh timestamp. The
     * name falls back to the online player's name, then "Unknown".
     */
    private ItemStack createReturnedCodPackage(UUID senderUuid, Player senderPlayer, String senderName, List<ItemStack> contents) {
        String safeSenderName = senderName;
        if ((safeSenderName == null || safeSenderName.isBlank()) && senderPlayer != null) {
            safeSenderName = senderPlayer.getName();
        }
        if (safeSenderName == null || safeSenderName.isBlank()) {
            safeSenderName = "Unknown";
        }

        return buildPackageInboxItem(
                safeSenderName,
                senderUuid,
                contents,
                0.0D,
                true,
                false,
                false,
                plugin.getMailLoreManager().now()
        );
    }

    /**
     * Adds each item to the inventory and drops any overflow. It returns true when at least one
     * item was handed over, even if others failed.
     */
    private boolean deliverPackageContents(Player player, List<ItemStack> contents) {
        int deliveredCount = 0;
        int failedCount = 0;

        for (int i = 0; i < contents.size(); i++) {
            ItemStack item = contents.get(i);
            // Null or air entries count as failures and are logged by their index.
            if (item == null || item.getType().isAir()) {
                failedCount++;
                plugin.getLogger().warning("[MailboxGUI] Skipped invalid package item at index " + i
                        + " while " + player.getName() + " was opening a package.");
                continue;
            }

            try {
                ItemStack safeItem = item.clone();

                // A clone is added so the contents list is not changed by the inventory.
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(safeItem);
                leftover.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

                deliveredCount++;
            } catch (Exception ex) {
                failedCount++;
                plugin.getLogger().log(
                        Level.SEVERE,
                        "[MailboxGUI] Failed to deliver package item at index " + i
                                + " to " + player.getName() + " while opening a package.",
                        ex
                );
            }
        }

        if (failedCount > 0) {
            plugin.getLogger().warning("[MailboxGUI] Package opened for " + player.getName()
                    + " with partial recovery. Delivered: " + deliveredCount
                    + ", Failed: " + failedCount + ".");
        }

        return deliveredCount > 0;
    }

    /**
     * Clears one inbox index, computed at 45 slots per page. Page 2, slot 3 is index 93. An index
     * out of range leaves the contents as they are, but they are still saved.
     */
    private void clearInboxPackageItem(Player player, int page, int inboxSlot) {
        MailboxData data = mailboxManager.getMailboxData(player.getUniqueId());
        if (data == null) {
            return;
        }

        ItemStack[] contents = data.getInboxContents().clone();
        // Works on a copy of the inbox array and stores it back with setInboxContents.
        int contentIndex = page * 45 + inboxSlot;
        if (contentIndex >= 0 && contentIndex < contents.length) {
            contents[contentIndex] = null;
        }

        data.setInboxContents(contents);
        plugin.getMailDataManager().saveMailboxData(data);
    }

    /**
     * Like clearInboxPackageItem, but writes the given item at the index.
     */
    private void setInboxPackageItem(Player player, int page, int inboxSlot, ItemStack packageItem) {
        MailboxData data = mailboxManager.getMailboxData(player.getUniqueId());
        if (data == null) {
            return;
        }

        ItemStack[] contents = data.getInboxContents().clone();
        int contentIndex = page * 45 + inboxSlot;
        if (contentIndex >= 0 && contentIndex < contents.length) {
            contents[contentIndex] = packageItem;
        }

        data.setInboxContents(contents);
        plugin.getMailDataManager().saveMailboxData(data);
    }

    /**
     * Writes whatever the player left in the receive GUI back into the inbox slot. It clears the
     * slot when nothing is left and keeps the original package if a rebuild fails. The claim lock
     * is released in every case.
     */
    public void handleReceiveClose(Player player, Inventory inventory) {
        PackageReceiveContext context = receiveContexts.remove(player.getUniqueId());
        // The lock is removed together with the context, so a second close event finds neither.
        NetworkLockManager.NetworkLock receiveLock = removeReceiveNetworkLock(player.getUniqueId());
        if (context == null) {
            releaseReceiveNetworkLock(receiveLock);
            return;
        }

        int page = context.getPage();

        try {
            // The GUI is read through the package content slots, with air and null entries
            // dropped.
            List<ItemStack> remainingContents = sanitizeContents(readDraftContents(inventory));

            if (remainingContents.isEmpty()) {
                clearInboxPackageItem(player, page, context.getInboxSlot());
                reopenInboxNextTick(player, page);
                return;
            }

            // A missing original is treated like an emptied package, and the slot is cleared.
            ItemStack originalPackage = context.getPackageItem();
            if (originalPackage == null) {
                clearInboxPackageItem(player, page, context.getInboxSlot());
                reopenInboxNextTick(player, page);
                return;
            }

            // A partial claim keeps the package's COD price and returned flag, so its state does
            // not change.
            com.telvetor.mailboxgui.model.CodPaymentPrice codPaymentPrice = getCodPaymentPrice(originalPackage);
            boolean returnedCod = isReturnedCodPackage(originalPackage);

            ItemStack rebuiltPackage = recreatePackageItemFromOriginal(
                    originalPackage,
                    remainingContents,
                    codPaymentPrice,
                    returnedCod
            );

            // When the rebuild fails, the untouched original is written back.
            if (rebuiltPackage == null) {
                plugin.getLogger().warning("[MailboxGUI] Could not rebuild package for "
                        + player.getName() + " after receive close. Preserving the original package to prevent mail loss.");

                setInboxPackageItem(player, page, context.getInboxSlot(), originalPackage);
            } else {
                setInboxPackageItem(player, page, context.getInboxSlot(), rebuiltPackage);
            }

            reopenInboxNextTick(player, page);
        } finally {
            // The lock is released even when the code above throws.
            releaseReceiveNetworkLock(receiveLock);
        }
    }

    /**
     * Reopening is deferred to the next server tick through the scheduler, and skipped if the
     * player has gone offline by then.
     */
    private void reopenInboxNextTick(Player player, int page) {
        if (player == null) {
            return;
        }

        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }

            plugin.getInboxManager().openInbox(player, page);
        });
    }

    /**
     * Reads one entry per content slot in slot order, with null for empty slots; values are cloned
     * so later GUI changes do not reach the draft.
     */
    private List<ItemStack> readDraftContents(Inventory inventory) {
        List<ItemStack> contents = new ArrayList<>();
        if (inventory == null) {
            return contents;
        }

        for (int slot : getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            contents.add(item == null ? null : item.clone());
        }
        return contents;
    }

    /**
     * Drops null and air entries and clones the rest; null input gives an empty list.
     */
    private List<ItemStack> sanitizeContents(List<ItemStack> items) {
        List<ItemStack> sanitized = new ArrayList<>();
        if (items == null) {
            return sanitized;
        }

        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) {
                sanitized.add(item.clone());
            }
        }
        return sanitized;
    }

    /**
     * Format: an int count followed by one map per item from ItemStack.serialize. Returns null for
     * an empty list or on an IOException.
     */
    private byte[] serializeItemList(List<ItemStack> items) {
        List<ItemStack> sanitizedItems = sanitizeContents(items);
        if (sanitizedItems.isEmpty()) {
            return null;
        }

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {

            // The count comes first so that deserializeItemList knows how many objects to read.
            dataOutput.writeInt(sanitizedItems.size());
            for (ItemStack item : sanitizedItems) {
                dataOutput.writeObject(item.serialize());
            }
            dataOutput.flush();
            return outputStream.toByteArray();
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[MailboxGUI] Failed to serialize package contents.", e);
            return null;
        }
    }

    /**
     * Reads the count, then that many objects. Entries that fail are logged and skipped. It
     * returns null for a count of zero or less, for no readable items, or on a stream error.
     */
    private List<ItemStack> deserializeItemList(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {

            int size = dataInput.readInt();
            if (size <= 0) {
                return null;
            }

            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                Object raw = dataInput.readObject();
                ItemStack item = null;

                // Map entries are the form written by serializeItemList; ItemStack objects are
                // also accepted.
                if (raw instanceof Map<?, ?>) {
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> itemMap = (Map<String, Object>) raw;
                        item = ItemStack.deserialize(itemMap);
                    } catch (Exception ex) {
                        plugin.getLogger().log(Level.WARNING,
                                "[MailboxGUI] Failed to deserialize serialized item map at package index " + i + ".", ex);
                    }
                } else if (raw instanceof ItemStack) {
                    item = (ItemStack) raw;
                } else {
                    plugin.getLogger().warning("[MailboxGUI] Package contained an unsupported entry at index " + i + ".");
                }

                if (item != null && !item.getType().isAir()) {
                    items.add(item);
                }
            }

            // An empty result becomes null, so callers treat "nothing readable" and "no data" the
            // same way.
            return items.isEmpty() ? null : items;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            plugin.getLogger().log(Level.SEVERE, "[MailboxGUI] Failed to deserialize package contents.", e);
            return null;
        }
    }

    /**
     * Decodes the Base64 string and reads it with the same format as the byte data; invalid Base64
     * is logged and gives null.
     */
    private List<ItemStack> deserializeLegacyItemList(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }

        try {
            byte[] decoded = Base64.getDecoder().decode(data);
            return deserializeItemList(decoded);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().log(Level.SEVERE, "[MailboxGUI] Failed to decode legacy package contents.", e);
            return null;
        }
    }
}

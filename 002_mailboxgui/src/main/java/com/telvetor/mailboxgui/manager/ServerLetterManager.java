/*
 * Runs the admin-tools side of mail sending for paper and book letters, packages and money mail,
 * from picking an audience or recipients to building the mail item and delivering it. Each admin's
 * progress is held in the UUID-keyed maps and sets below; starting a compose flow calls
 * clearAllAdminSendState, so leftovers from another kind of send are dropped. Chat input is routed
 * by whichever "waiting" set holds the admin. The chosen expiration and network target outlive
 * those resets until a send succeeds. All three send paths queue mail when a delivery delay is
 * configured, otherwise deliver at once, and queue again when the mailbox is busy. Delivery events
 * run only after the storage commit.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.api.type.NetworkDeliveryTarget;
import com.telvetor.mailboxgui.edition.NetworkPlayerRecord;
import com.telvetor.mailboxgui.gui.AdminLetterTypeSelectionGUI;
import com.telvetor.mailboxgui.gui.AdminMailAudienceGUI;
import com.telvetor.mailboxgui.gui.AdminPackageComposeGUI;
import com.telvetor.mailboxgui.gui.AdminSendMailGUI;
import com.telvetor.mailboxgui.model.AdminMailAudience;
import com.telvetor.mailboxgui.model.CodPaymentParseResult;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.LetterComposeType;
import com.telvetor.mailboxgui.model.MailDurationParseResult;
import com.telvetor.mailboxgui.model.MailNetworkTargetType;
import com.telvetor.mailboxgui.model.MailSendCapability;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailSendType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.util.BookLetterBodyPages;
import com.telvetor.mailboxgui.util.BookLetterInformationRenderer;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;
import com.telvetor.mailboxgui.util.LetterSendSettings;
import com.telvetor.mailboxgui.util.MailDurationParser;
import com.telvetor.mailboxgui.util.MailItemMarker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds no per-player objects of its own: every flow is a set of map entries keyed by the admin's
 * UUID, and which entries exist decides which prompt a chat line answers and where a cancel
 * returns to.
 */
public class ServerLetterManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final AdminSendMailGUI adminSendMailGUI;
    private final AdminPackageComposeGUI adminPackageComposeGUI;
    /**
     * Audience chosen for a bulk letter (all, online or offline mailboxes). A key here, or in
     * either selected-target map, makes hasActivePrompt true.
     */
    private final Map<UUID, AdminMailAudience> activeLetterPrompts = new HashMap<>();
    /**
     * Audience-based package sessions. Sessions for picked recipients are marked in
     * activeSelectedPackageSessions instead, and confirmAndSendPackage checks both.
     */
    private final Map<UUID, AdminMailAudience> activePackageSessions = new HashMap<>();
    /**
     * Audience for a bulk money send. The amount prompt reads it only after the multi-target and
     * single-target selections are found empty.
     */
    private final Map<UUID, AdminMailAudience> activeMoneyPrompts = new HashMap<>();
    /**
     * Optional message attached to money mail, stored trimmed. No entry means the money item
     * carries no message.
     */
    private final Map<UUID, String> adminMoneyMessages = new HashMap<>();
    /**
     * Set while the admin is to type the money message. handleMoneyChatInput checks this before
     * the amount flag, so the message step always comes first.
     */
    private final Set<UUID> waitingForAdminMoneyMessageInput = new HashSet<>();
    /**
     * Set while the admin is to type the money amount. It stays set after a rejected amount, so
     * the admin can simply try again.
     */
    private final Set<UUID> waitingForAdminMoneyAmountInput = new HashSet<>();
    /**
     * A key here means the admin has finished the expiration step, with or without a duration.
     * openMenu then continues the compose instead of starting it over.
     */
    private final Set<UUID> selectedAdminExpirationModes = new HashSet<>();
    /**
     * Set while a chat line is expected to hold an expiration duration. Cleared once the input
     * parses or the admin cancels.
     */
    private final Set<UUID> waitingForAdminExpirationDuration = new HashSet<>();
    /**
     * Expiration length in seconds per admin. No entry means mail is sent without an expiry date.
     */
    private final Map<UUID, Long> adminExpirationDurations = new HashMap<>();
    /**
     * Backend scope for the admin's next mail. No entry reads as whole network in
     * getAdminNetworkDeliveryTarget.
     */
    private final Map<UUID, NetworkDeliveryTarget> adminNetworkDeliveryTargets = new HashMap<>();
    /**
     * Letter style picked by the admin. handleAdminBookDraftEdit only takes over book edits while
     * this holds BOOK.
     */
    private final Map<UUID, LetterComposeType> pendingAdminLetterTypes = new HashMap<>();
    /**
     * Book-letter title waiting to be sent. Filled either from the chat title step or when the
     * draft book is signed.
     */
    private final Map<UUID, String> pendingAdminBookLetterTitles = new HashMap<>();
    private final Map<UUID, String> pendingAdminBookLetterMessages = new HashMap<>();
    /**
     * Current book-letter pages. Replaced on every edit of the draft book and used to rebuild the
     * draft item.
     */
    private final Map<UUID, List<String>> pendingAdminBookLetterPages = new HashMap<>();
    /**
     * What the admin held before the draft book was put in the hand. The value may be null for an
     * empty hand, so the draft counts as open by key presence (containsKey), never by a non-null
     * value.
     */
    private final Map<UUID, ItemStack> pendingAdminBookDraftHandBackups = new HashMap<>();
    /**
     * Inventory slot where the draft book was placed. restoreAdminBookDraftHand puts the backup
     * back into this slot.
     */
    private final Map<UUID, Integer> pendingAdminBookDraftSlots = new HashMap<>();
    private final Set<UUID> waitingForAdminBookLetterTitle = new HashSet<>();
    private final Set<UUID> waitingForAdminBookLetterMessage = new HashSet<>();
    /**
     * Set while the letter recipient-picker GUI is open for this admin. The money and package
     * flows each have their own set below.
     */
    private final Set<UUID> pendingLetterTargetSelections = new HashSet<>();
    private final Set<UUID> pendingPackageTargetSelections = new HashSet<>();
    private final Set<UUID> pendingMoneyTargetSelections = new HashSet<>();
    /**
     * One picked letter recipient. The select methods remove the multi-target entries
     * (selectedLetterTargetUuids and its names) whenever they fill this, and the reverse, so at
     * most one form is present.
     */
    private final Map<UUID, UUID> selectedLetterTargets = new HashMap<>();
    private final Map<UUID, String> selectedLetterTargetNames = new HashMap<>();
    /**
     * Several picked letter recipients, stored as UUIDs. They are looked up again at send time, so
     * mailboxes removed in between are skipped.
     */
    private final Map<UUID, List<UUID>> selectedLetterTargetUuids = new HashMap<>();
    private final Map<UUID, List<String>> selectedLetterTargetDisplayNames = new HashMap<>();
    /**
     * Marks a package session with picked recipients rather than an audience.
     * confirmAndSendPackage uses it to choose the delivery branch.
     */
    private final Set<UUID> activeSelectedPackageSessions = new HashSet<>();
    private final Map<UUID, UUID> selectedPackageTargets = new HashMap<>();
    private final Map<UUID, String> selectedPackageTargetNames = new HashMap<>();
    private final Map<UUID, List<UUID>> selectedPackageTargetUuids = new HashMap<>();
    private final Map<UUID, List<String>> selectedPackageTargetDisplayNames = new HashMap<>();
    /**
     * Cash-on-delivery price for the admin's package. Read through getAdminPackageCodPaymentPrice,
     * which hands back price.copy() instead of the stored object.
     */
    private final Map<UUID, CodPaymentPrice> adminPackageCodPaymentPrices = new HashMap<>();
    /**
     * Experience points to put into the package. 0 or no entry means none.
     */
    private final Map<UUID, Integer> adminPackageExperienceAmounts = new HashMap<>();
    /**
     * Snapshot of the package content slots, positions kept with nulls for empty slots. Taken
     * before chat prompts close the compose inventory, so the draft can be read back later.
     */
    private final Map<UUID, List<ItemStack>> adminPackageDraftContents = new HashMap<>();
    private final Map<UUID, String> adminPackageMessages = new HashMap<>();
    /**
     * Set by the admin-inbox toggles. createAdminPackageItem only uses them when the package has a
     * COD price.
     */
    private final Map<UUID, Boolean> adminPackageCodPaymentReturnToAdminInbox = new HashMap<>();
    private final Map<UUID, Boolean> adminPackageCodDeclinedExpiredReturnToAdminInbox = new HashMap<>();
    private final Set<UUID> waitingForAdminPackageCodInput = new HashSet<>();
    private final Set<UUID> waitingForAdminPackageExperienceInput = new HashSet<>();
    private final Set<UUID> waitingForAdminPackageMessageInput = new HashSet<>();
    /**
     * One-shot flag set after a toggle reopens the compose GUI. consumeAdminPackageComposeRefresh
     * returns true for it once, then clears it.
     */
    private final Set<UUID> adminPackageComposeRefreshes = new HashSet<>();
    private final Map<UUID, UUID> selectedMoneyTargets = new HashMap<>();
    private final Map<UUID, String> selectedMoneyTargetNames = new HashMap<>();
    private final Map<UUID, List<UUID>> selectedMoneyTargetUuids = new HashMap<>();
    private final Map<UUID, List<String>> selectedMoneyTargetDisplayNames = new HashMap<>();
    /**
     * Plugin-namespaced keys for the items' persistent data containers. adminBookLetterDraftKey
     * marks the writable draft book with the integer 1, which isAdminBookDraftItem looks for.
     */
    private final NamespacedKey packageKey;
    private final NamespacedKey packageDataBytesKey;
    private final NamespacedKey moneyItemKey;
    private final NamespacedKey moneyAmountKey;
    private final NamespacedKey moneySenderKey;
    private final NamespacedKey bookLetterKey;
    private final NamespacedKey bookLetterTitleKey;
    private final NamespacedKey bookLetterSenderNameKey;
    private final NamespacedKey adminBookLetterDraftKey;

    private static final int MAX_VISIBLE_MESSAGE_LENGTH = 256;
    private static final int MAX_VISIBLE_LINE_LENGTH = 28;
    /**
     * Cap on pages in a built book letter. The info page counts toward it, so at most 99 body
     * pages follow it.
     */
    private static final int MAX_BOOK_PAGES = 100;
    /**
     * Lines per page after the first in repaginateBookBodyPages. The first page uses the caller's
     * limit.
     */
    private static final int MAX_BOOK_BODY_LINES_PER_PAGE = 14;
    /**
     * Pixel budget for one book line. It is compared against sums of minecraftBookGlyphWidth.
     */
    private static final int MAX_BOOK_BODY_WIDTH_PIXELS = 114;
    private static final int ADMIN_BACK_FIRST_PAGE_BODY_LINES = 10;

    /**
     * Both GUIs are created once and reused for every admin. Per-admin state lives in this
     * manager, not in the GUI objects.
     */
    public ServerLetterManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.adminSendMailGUI = new AdminSendMailGUI();
        this.adminPackageComposeGUI = new AdminPackageComposeGUI();
        this.packageKey = new NamespacedKey(plugin, "MailboxGUI_package");
        this.packageDataBytesKey = new NamespacedKey(plugin, "MailboxGUI_package_data_bytes");
        this.moneyItemKey = new NamespacedKey(plugin, "MailboxGUI_money_item");
        this.moneyAmountKey = new NamespacedKey(plugin, "MailboxGUI_money_amount");
        this.moneySenderKey = new NamespacedKey(plugin, "MailboxGUI_money_sender");
        this.bookLetterKey = new NamespacedKey(plugin, "MailboxGUI_book_letter");
        this.bookLetterTitleKey = new NamespacedKey(plugin, "MailboxGUI_book_letter_title");
        this.bookLetterSenderNameKey = new NamespacedKey(plugin, "MailboxGUI_book_letter_sender_name");
        this.adminBookLetterDraftKey = new NamespacedKey(plugin, "MailboxGUI_admin_book_letter_draft");
    }

    /**
     * If the expiration step is already done, the admin continues at the next compose step.
     * Otherwise the admin-tools compose starts from its first step. The sound plays in both cases.
     */
    public void openMenu(Player admin) {
        if (hasAdminExpirationMode(admin.getUniqueId())) {
            plugin.getMailComposeRouter().continueAdminToolsCompose(admin);
        } else {
            plugin.getMailComposeRouter().openAdminToolsCompose(admin);
        }
        plugin.getSoundManager().play(admin, "selector-open");
    }

    public void startPrompt(Player admin) {
        openMenu(admin);
    }

    public boolean hasAdminExpirationMode(UUID uuid) {
        return selectedAdminExpirationModes.contains(uuid);
    }

    public boolean isWaitingForAdminExpirationDuration(UUID uuid) {
        return waitingForAdminExpirationDuration.contains(uuid);
    }

    /**
     * Resets the expiration choice and the network target together. Every successful send calls
     * this, so the next mail starts fresh; a null UUID does nothing.
     */
    public void clearAdminExpirationMode(UUID uuid) {
        if (uuid == null) {
            return;
        }
        selectedAdminExpirationModes.remove(uuid);
        waitingForAdminExpirationDuration.remove(uuid);
        adminExpirationDurations.remove(uuid);
        adminNetworkDeliveryTargets.remove(uuid);
    }

    /**
     * Marks the expiration step as done with no duration. getAdminExpirationDurationSeconds then
     * returns 0, and applyExpirationMetadata adds no expiry.
     */
    public void selectAdminNoExpiration(Player admin) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        selectedAdminExpirationModes.add(adminUuid);
        waitingForAdminExpirationDuration.remove(adminUuid);
        adminExpirationDurations.remove(adminUuid);
        continueAfterAdminExpiration(admin);
    }

    /**
     * Clears any earlier choice and sets the waiting flag that isWaitingForAdminExpirationDuration
     * reports. The inventory is closed so the admin can type the duration in chat.
     */
    public void startAdminExpirationDurationPrompt(Player admin) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        selectedAdminExpirationModes.remove(adminUuid);
        adminExpirationDurations.remove(adminUuid);
        waitingForAdminExpirationDuration.add(adminUuid);
        admin.closeInventory();
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-expiration-prompt"));
    }

    /**
     * "cancel" resets the expiration and network choice and reopens the compose from the start.
     * Input that does not parse leaves the waiting flag set, so the next line is read as a
     * duration again.
     */
    public void handleAdminExpirationDurationInput(Player admin, String input) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        String normalizedInput = ChatInputSanitizer.normalizeControlInput(input);
        if (normalizedInput.equalsIgnoreCase("cancel")) {
            waitingForAdminExpirationDuration.remove(adminUuid);
            clearAdminExpirationMode(adminUuid);
            plugin.getMailComposeRouter().openAdminToolsCompose(admin);
            plugin.getSoundManager().play(admin, "selector-open");
            return;
        }
        // MailDurationParser turns the text into seconds. Only a successful result is stored.
        MailDurationParseResult result = MailDurationParser.parse(normalizedInput);
        if (!result.isSuccessful()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-expiration-invalid"));
            return;
        }
        waitingForAdminExpirationDuration.remove(adminUuid);
        selectedAdminExpirationModes.add(adminUuid);
        // Stores the parsed seconds. They become the expiry base used by applyExpirationMetadata
        // for each delivered item.
        adminExpirationDurations.put(adminUuid, result.seconds());
        continueAfterAdminExpiration(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * Math.max clamps a stored negative to 0. Callers treat 0 as no expiration.
     */
    public long getAdminExpirationDurationSeconds(UUID adminUuid) {
        return Math.max(0L, adminExpirationDurations.getOrDefault(adminUuid, 0L));
    }

    /**
     * A null UUID, or an admin who never picked a scope, gets the whole-network target. This
     * method therefore never returns null.
     */
    public NetworkDeliveryTarget getAdminNetworkDeliveryTarget(UUID adminUuid) {
        return adminUuid == null
                ? NetworkDeliveryTarget.wholeNetwork()
                : adminNetworkDeliveryTargets.getOrDefault(adminUuid, NetworkDeliveryTarget.wholeNetwork());
    }

    public void selectAdminWholeNetworkTarget(Player admin) {
        setAdminNetworkDeliveryTarget(admin, NetworkDeliveryTarget.wholeNetwork());
    }

    /**
     * A blank or null backend id is ignored and leaves the previous choice in place. Otherwise the
     * target allows exactly this one backend.
     */
    public void selectAdminBackendTarget(Player admin, String backendId) {
        if (backendId == null || backendId.isBlank()) {
            return;
        }
        setAdminNetworkDeliveryTarget(admin, NetworkDeliveryTarget.onlyBackends(List.of(backendId)));
    }

    public void selectAdminBackendGroupTarget(Player admin, String groupName) {
        if (groupName == null || groupName.isBlank()) {
            return;
        }
        setAdminNetworkDeliveryTarget(admin, NetworkDeliveryTarget.backendGroup(groupName));
    }

    /**
     * A null target is stored as whole network. After storing, the compose continues and plays the
     * selector sound.
     */
    private void setAdminNetworkDeliveryTarget(Player admin, NetworkDeliveryTarget target) {
        if (admin == null) {
            return;
        }
        adminNetworkDeliveryTargets.put(admin.getUniqueId(), target == null
                ? NetworkDeliveryTarget.wholeNetwork()
                : target);
        plugin.getMailComposeRouter().continueAdminToolsCompose(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * If a network bridge exists and it opens its target picker, the compose waits for that
     * choice, which later comes back through the select methods above. Otherwise the compose
     * continues straight away.
     */
    private void continueAfterAdminExpiration(Player admin) {
        if (admin != null
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().openAdminNetworkTarget(admin)) {
            plugin.getSoundManager().play(admin, "selector-open");
            return;
        }
        plugin.getMailComposeRouter().continueAdminToolsCompose(admin);
    }

    /**
     * Clears all letter, package and money state first, so nothing from an earlier flow carries
     * over. A null type falls back to CLASSIC. The audience GUI opens next.
     */
    public void selectAdminLetterType(Player admin, LetterComposeType composeType) {
        if (admin == null) {
            return;
        }
        clearAllAdminSendState(admin.getUniqueId());
        pendingAdminLetterTypes.put(admin.getUniqueId(), composeType == null
                ? LetterComposeType.CLASSIC
                : composeType);
        new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.LETTER).open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * Drops the book-draft entries, the hand backup included, without putting the backed-up item
     * back. cleanupAdminBookDraft and cancelActiveAdminBookDraft call restoreAdminBookDraftHand
     * before clearing instead.
     */
    public void clearPendingAdminLetterType(UUID uuid) {
        if (uuid == null) {
            return;
        }
        pendingAdminLetterTypes.remove(uuid);
        pendingAdminBookLetterTitles.remove(uuid);
        pendingAdminBookLetterMessages.remove(uuid);
        pendingAdminBookLetterPages.remove(uuid);
        pendingAdminBookDraftHandBackups.remove(uuid);
        pendingAdminBookDraftSlots.remove(uuid);
        waitingForAdminBookLetterTitle.remove(uuid);
        waitingForAdminBookLetterMessage.remove(uuid);
    }

    /**
     * The restore has to run first, because clearLetterSelectionState removes the backup and slot
     * entries that restoreAdminBookDraftHand reads.
     */
    public void cleanupAdminBookDraft(Player admin) {
        if (admin == null) {
            return;
        }
        restoreAdminBookDraftHand(admin);
        clearLetterSelectionState(admin.getUniqueId());
    }

    public boolean isAdminBookDraftActive(Player admin) {
        if (admin == null) {
            return false;
        }
        return pendingAdminBookDraftHandBackups.containsKey(admin.getUniqueId());
    }

    /**
     * Only a WRITABLE_BOOK whose data holds the draft marker 1 counts. Signed books and other
     * items never match.
     */
    public boolean isAdminBookDraftItem(ItemStack item) {
        if (item == null || item.getType() != Material.WRITABLE_BOOK || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        Integer draftMarker = meta.getPersistentDataContainer().get(adminBookLetterDraftKey, PersistentDataType.INTEGER);
        return draftMarker != null && draftMarker == 1;
    }

    /**
     * Puts the admin's original item back, drops the letter state and returns to the letter-type
     * GUI.
     */
    public void cancelActiveAdminBookDraft(Player admin) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        restoreAdminBookDraftHand(admin);
        clearLetterSelectionState(adminUuid);
        new AdminLetterTypeSelectionGUI(plugin).open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * If the letter type is not configured for admin tools, the admin is sent to the help command
     * instead. The type is read before clearAllAdminSendState, because that clear also removes the
     * pendingAdminLetterTypes entry.
     */
    public void startLetterPrompt(Player admin, AdminMailAudience audience) {
        LetterComposeType composeType = pendingAdminLetterTypes.getOrDefault(admin.getUniqueId(), LetterComposeType.CLASSIC);
        if (!isAdminLetterTypeEnabled(composeType)) {
            admin.performCommand("mba help");
            return;
        }
        clearAllAdminSendState(admin.getUniqueId());
        // Puts back the type that the clear above just removed, so the chat and book-edit handlers
        // still see it.
        pendingAdminLetterTypes.put(admin.getUniqueId(), composeType);
        activeLetterPrompts.put(admin.getUniqueId(), audience);
        admin.closeInventory();
        // Book letters skip the chat prompt and put an editable draft book in the admin's hand.
        if (composeType == LetterComposeType.BOOK) {
            openAdminBookDraft(admin);
            return;
        }
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-prompt")
                        .replace("%audience%", formatAudience(admin, audience))
        );
    }

    /**
     * Same type check and re-store as startLetterPrompt. With no deliverable mailboxes the picker
     * never opens and no pending flag is set.
     */
    public void openLetterTargetSelection(Player admin, int page) {
        LetterComposeType composeType = pendingAdminLetterTypes.getOrDefault(admin.getUniqueId(), LetterComposeType.CLASSIC);
        if (!isAdminLetterTypeEnabled(composeType)) {
            admin.performCommand("mba help");
            return;
        }
        clearAllAdminSendState(admin.getUniqueId());
        pendingAdminLetterTypes.put(admin.getUniqueId(), composeType);
        // The GUI receives the list of mailboxes this admin may deliver to; page picks which page
        // of it is shown.
        List<MailboxData> availableTargets = mailboxManager.getAvailableAdminDeliveryTargets(admin);
        if (availableTargets.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            return;
        }
        pendingLetterTargetSelections.add(admin.getUniqueId());
        plugin.getLetterManager().getTargetGUI().open(admin, availableTargets, page, true);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * LetterSendSettings decides if book or paper letters are enabled for the admin-tools route.
     */
    private boolean isAdminLetterTypeEnabled(LetterComposeType type) {
        return LetterSendSettings.isConfigured(plugin.getConfig(), type == LetterComposeType.BOOK, MailSendRoute.ADMIN_TOOLS);
    }

    public boolean isPendingLetterTargetSelection(UUID uuid) {
        return pendingLetterTargetSelections.contains(uuid);
    }

    /**
     * Clears only the picker flag and goes back to where the admin came from (see
     * returnToAdminComposeOrigin).
     */
    public void cancelLetterTargetSelection(Player admin) {
        pendingLetterTargetSelections.remove(admin.getUniqueId());
        returnToAdminComposeOrigin(admin);
    }

    /**
     * One recipient: an unknown UUID stops here with a message. The multi-target entries and the
     * audience prompt are cleared, so handleChatInput takes the single-recipient branch.
     */
    public void selectLetterTargetAndPromptMessage(Player admin, UUID targetUuid) {
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
        if (targetData == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        LetterComposeType composeType = pendingAdminLetterTypes.getOrDefault(adminUuid, LetterComposeType.CLASSIC);
        pendingLetterTargetSelections.remove(adminUuid);
        activeLetterPrompts.remove(adminUuid);
        selectedLetterTargetUuids.remove(adminUuid);
        selectedLetterTargetDisplayNames.remove(adminUuid);
        // The owner UUID and last known name come from the stored mailbox data, not from the UUID
        // passed in.
        selectedLetterTargets.put(adminUuid, targetData.getOwnerUuid());
        selectedLetterTargetNames.put(adminUuid, targetData.getLastKnownName());
        admin.closeInventory();
        if (composeType == LetterComposeType.BOOK) {
            openAdminBookDraft(admin);
            return;
        }
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-selected-prompt")
                        .replace("%target%", targetData.getLastKnownName())
        );
    }

    /**
     * Several recipients: an empty or null list only sends the no-mailbox message. Names are
     * captured now for the confirmation text; UUIDs are looked up again at send time.
     */
    public void selectLetterTargetsAndPromptMessage(Player admin, List<MailboxData> targets) {
        if (admin == null || targets == null || targets.isEmpty()) {
            if (admin != null) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            }
            return;
        }

        UUID adminUuid = admin.getUniqueId();
        LetterComposeType composeType = pendingAdminLetterTypes.getOrDefault(adminUuid, LetterComposeType.CLASSIC);
        pendingLetterTargetSelections.remove(adminUuid);
        activeLetterPrompts.remove(adminUuid);
        selectedLetterTargets.remove(adminUuid);
        selectedLetterTargetNames.remove(adminUuid);
        selectedLetterTargetUuids.put(adminUuid, collectTargetUuids(targets));
        selectedLetterTargetDisplayNames.put(adminUuid, collectTargetNames(targets));
        admin.closeInventory();

        if (composeType == LetterComposeType.BOOK) {
            openAdminBookDraft(admin);
            return;
        }
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-selected-prompt")
                        .replace("%target%", formatSelectedTargetNames(selectedLetterTargetDisplayNames.get(adminUuid)))
        );
    }

    /**
     * Money mail needs the admin-tools MONEY_MAIL capability. The flow starts with the
     * message-mode GUI; the amount is asked for later.
     */
    public void startMoneyPrompt(Player admin, AdminMailAudience audience) {
        if (!isAdminToolsMoneyAvailable(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-economy-unavailable"));
            return;
        }
        clearAllAdminSendState(admin.getUniqueId());
        activeMoneyPrompts.put(admin.getUniqueId(), audience);
        plugin.getMoneyMailManager().getMessageModeGUI().open(admin);
    }

    /**
     * Like openLetterTargetSelection, minus the letter-type step: every send state is cleared,
     * then the picker opens only when there is a deliverable mailbox.
     */
    public void openMoneyTargetSelection(Player admin, int page) {
        if (!isAdminToolsMoneyAvailable(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-economy-unavailable"));
            return;
        }
        clearAllAdminSendState(admin.getUniqueId());
        List<MailboxData> availableTargets = mailboxManager.getAvailableAdminDeliveryTargets(admin);
        if (availableTargets.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            return;
        }
        pendingMoneyTargetSelections.add(admin.getUniqueId());
        plugin.getMoneyMailManager().getTargetGUI().open(admin, availableTargets, page, true);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    public boolean isPendingMoneyTargetSelection(UUID uuid) {
        return pendingMoneyTargetSelections.contains(uuid);
    }

    public void cancelMoneyTargetSelection(Player admin) {
        pendingMoneyTargetSelections.remove(admin.getUniqueId());
        returnToAdminComposeOrigin(admin);
    }

    /**
     * Checks money availability again, because it may have changed since the picker opened. One
     * recipient replaces any multi-target selection.
     */
    public void selectMoneyTargetAndPromptAmount(Player admin, UUID targetUuid) {
        if (!isAdminToolsMoneyAvailable(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-economy-unavailable"));
            return;
        }
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
        if (targetData == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        selectedMoneyTargetUuids.remove(adminUuid);
        selectedMoneyTargetDisplayNames.remove(adminUuid);
        selectedMoneyTargets.put(adminUuid, targetData.getOwnerUuid());
        selectedMoneyTargetNames.put(adminUuid, targetData.getLastKnownName());
        plugin.getMoneyMailManager().getMessageModeGUI().open(admin);
    }

    /**
     * Stores the recipient UUIDs and display names, drops any single selection and goes on to the
     * message-mode choice.
     */
    public void selectMoneyTargetsAndPromptAmount(Player admin, List<MailboxData> targets) {
        if (!isAdminToolsMoneyAvailable(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-economy-unavailable"));
            return;
        }
        if (admin == null || targets == null || targets.isEmpty()) {
            if (admin != null) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            }
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        selectedMoneyTargets.remove(adminUuid);
        selectedMoneyTargetNames.remove(adminUuid);
        selectedMoneyTargetUuids.put(adminUuid, collectTargetUuids(targets));
        selectedMoneyTargetDisplayNames.put(adminUuid, collectTargetNames(targets));
        plugin.getMoneyMailManager().getMessageModeGUI().open(admin);
    }

    /**
     * Ignored, apart from closing the GUI, unless a money compose (audience or recipients) exists.
     * With a message, chat waits for the text; without one, any stored message is dropped and the
     * amount prompt follows.
     */
    public void chooseAdminMoneyMessageMode(Player admin, boolean withMessage) {
        UUID adminUuid = admin.getUniqueId();
        if (!isAdminMoneyComposeActive(adminUuid)) {
            admin.closeInventory();
            return;
        }
        if (withMessage) {
            waitingForAdminMoneyMessageInput.add(adminUuid);
            admin.closeInventory();
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-message-prompt"));
            return;
        }
        waitingForAdminMoneyMessageInput.remove(adminUuid);
        adminMoneyMessages.remove(adminUuid);
        promptAdminMoneyAmount(admin);
    }

    /**
     * The prompt wording follows the same priority as the send step: several recipients first,
     * then one recipient, then an audience. With none of them the waiting flag is still set, but
     * no prompt is shown.
     */
    private void promptAdminMoneyAmount(Player admin) {
        UUID adminUuid = admin.getUniqueId();
        waitingForAdminMoneyAmountInput.add(adminUuid);
        admin.closeInventory();
        if (selectedMoneyTargetUuids.containsKey(adminUuid)) {
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-money-selected-prompt")
                            .replace("%target%", formatSelectedTargetNames(selectedMoneyTargetDisplayNames.get(adminUuid)))
            );
            return;
        }
        if (selectedMoneyTargets.containsKey(adminUuid)) {
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-money-selected-prompt")
                            .replace("%target%", selectedMoneyTargetNames.getOrDefault(adminUuid,
                                    plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player")))
            );
            return;
        }
        AdminMailAudience audience = activeMoneyPrompts.get(adminUuid);
        if (audience != null) {
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-money-prompt")
                            .replace("%audience%", formatAudience(admin, audience))
            );
        }
    }

    /**
     * True for any paper or book letter session: an audience prompt, one recipient, or a list of
     * recipients.
     */
    public boolean hasActivePrompt(UUID uuid) {
        return activeLetterPrompts.containsKey(uuid)
                || selectedLetterTargets.containsKey(uuid)
                || selectedLetterTargetUuids.containsKey(uuid);
    }

    /**
     * Only true while a money chat step is waiting; selection state alone does not count.
     */
    public boolean hasActiveMoneyPrompt(UUID uuid) {
        return waitingForAdminMoneyMessageInput.contains(uuid)
                || waitingForAdminMoneyAmountInput.contains(uuid);
    }

    /**
     * True once an audience or recipients have been chosen for money mail, even before any chat
     * step.
     */
    public boolean isAdminMoneyComposeActive(UUID uuid) {
        return activeMoneyPrompts.containsKey(uuid)
                || selectedMoneyTargets.containsKey(uuid)
                || selectedMoneyTargetUuids.containsKey(uuid);
    }

    /**
     * Notes which flow was active before clearing, because the clear below wipes the facts that
     * decide where to return. Priority: letter recipients, then money recipients, then letter
     * audience, then money audience. For example, an admin with three letter recipients who types
     * cancel lands on page 0 of the letter picker.
     */
    public void cancelPrompt(Player admin) {
        UUID adminUuid = admin.getUniqueId();
        boolean hadSelectedLetterTarget = selectedLetterTargets.containsKey(adminUuid)
                || selectedLetterTargetUuids.containsKey(adminUuid);
        boolean hadSelectedMoneyTarget = selectedMoneyTargets.containsKey(adminUuid)
                || selectedMoneyTargetUuids.containsKey(adminUuid);
        AdminMailAudience letterAudience = activeLetterPrompts.get(adminUuid);
        AdminMailAudience moneyAudience = activeMoneyPrompts.get(adminUuid);
        waitingForAdminBookLetterTitle.remove(adminUuid);
        waitingForAdminBookLetterMessage.remove(adminUuid);
        pendingAdminBookLetterTitles.remove(adminUuid);
        pendingAdminBookLetterMessages.remove(adminUuid);
        pendingAdminBookLetterPages.remove(adminUuid);
        // The hand backup is dropped here without a restore. Book drafts are cancelled through
        // cancelAdminBookLetterDraft, which restores the hand first.
        pendingAdminBookDraftHandBackups.remove(adminUuid);
        pendingAdminBookDraftSlots.remove(adminUuid);
        activeLetterPrompts.remove(adminUuid);
        activeMoneyPrompts.remove(adminUuid);
        selectedLetterTargets.remove(adminUuid);
        selectedLetterTargetNames.remove(adminUuid);
        selectedLetterTargetUuids.remove(adminUuid);
        selectedLetterTargetDisplayNames.remove(adminUuid);
        selectedMoneyTargets.remove(adminUuid);
        selectedMoneyTargetNames.remove(adminUuid);
        selectedMoneyTargetUuids.remove(adminUuid);
        selectedMoneyTargetDisplayNames.remove(adminUuid);
        waitingForAdminMoneyMessageInput.remove(adminUuid);
        waitingForAdminMoneyAmountInput.remove(adminUuid);
        adminMoneyMessages.remove(adminUuid);
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-cancelled"));
        // openLetterTargetSelection clears all send state again and re-stores the letter type
        // before the picker opens.
        if (hadSelectedLetterTarget) {
            openLetterTargetSelection(admin, 0);
            return;
        }
        if (hadSelectedMoneyTarget) {
            openMoneyTargetSelection(admin, 0);
            return;
        }
        if (letterAudience != null) {
            new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.LETTER).open(admin);
            plugin.getSoundManager().play(admin, "selector-open");
            return;
        }
        if (moneyAudience != null) {
            new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.MONEY).open(admin);
            plugin.getSoundManager().play(admin, "selector-open");
        }
    }

    /**
     * Handles letter chat input. "cancel" is checked on the normalized text; the title and message
     * steps keep the raw text. Each send branch clears its state only after at least one recipient
     * accepted the mail, so after a failed queue the same session can be retried with another
     * message.
     */
    public void handleChatInput(Player admin, String message) {
        UUID adminUuid = admin.getUniqueId();
        String normalizedMessage = ChatInputSanitizer.normalizeControlInput(message);
        if (normalizedMessage.equalsIgnoreCase("cancel")) {
            cancelPrompt(admin);
            return;
        }
        // Book title step: normalizeBookTitle strips colors and caps the title at 32 characters. A
        // blank result keeps the admin on this step.
        if (waitingForAdminBookLetterTitle.contains(adminUuid)) {
            String title = normalizeBookTitle(message);
            if (title.isBlank()) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-title-invalid"));
                return;
            }
            waitingForAdminBookLetterTitle.remove(adminUuid);
            pendingAdminBookLetterTitles.put(adminUuid, title);
            // If the message was entered before the title, both are now present: the text is split
            // into pages and the book letter is sent at once.
            if (pendingAdminBookLetterMessages.containsKey(adminUuid)) {
                pendingAdminBookLetterPages.put(adminUuid, splitBookPages(pendingAdminBookLetterMessages.get(adminUuid)));
                sendAdminBookLetterDraft(admin);
                return;
            }
            waitingForAdminBookLetterMessage.add(adminUuid);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-message-prompt"));
            return;
        }
        // remove returns true only if the admin was waiting, so one check both tests and clears
        // the message step.
        if (waitingForAdminBookLetterMessage.remove(adminUuid)) {
            pendingAdminBookLetterMessages.put(adminUuid, message);
            pendingAdminBookLetterPages.put(adminUuid, splitBookPages(message));
            sendAdminBookLetterDraft(admin);
            return;
        }
        // From here on the message is a paper-letter body and must pass MailMessageRules; a
        // rejected line leaves the state unchanged for another try.
        if (!MailMessageRules.isValid(message)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mail-message-invalid"));
            return;
        }

        // bookLetter and bookTitle keep these values through this method, so each branch below
        // builds a paper letter with delivery type LETTER.
        boolean bookLetter = false;
        String bookTitle = null;
        MailDeliveryType deliveryType = MailDeliveryType.LETTER;
        // Recipient list first: stored UUIDs are looked up again, and if none still resolve, the
        // whole letter selection is dropped.
        List<UUID> selectedTargetUuids = selectedLetterTargetUuids.get(adminUuid);
        if (selectedTargetUuids != null && !selectedTargetUuids.isEmpty()) {
            List<MailboxData> targets = resolveSelectedTargets(selectedTargetUuids);
            if (targets.isEmpty()) {
                clearLetterSelectionState(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }

            ItemStack adminLetter = bookLetter
                    ? createAdminBookLetterItem(message, bookTitle, null)
                    : createAdminLetterItem(message);
            int sentCount = sendLetterToTargets(targets, adminLetter, admin.getUniqueId(),
                    resolveAdminSenderName(null, "letter.paper-letter.admin-mail.server-name"),
                    deliveryType,
                    getAdminExpirationDurationSeconds(adminUuid));
            if (sentCount <= 0) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "letter-delayed-queue-failed"));
                return;
            }

            // The names are read before clearLetterSelectionState removes them.
            String targetNames = formatSelectedTargetNames(selectedLetterTargetDisplayNames.get(adminUuid));
            clearLetterSelectionState(adminUuid);
            clearAdminExpirationMode(adminUuid);
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-sent-selected")
                            .replace("%target%", targetNames)
                            .replace("%count%", String.valueOf(sentCount))
            );
            return;
        }
        // Single recipient: the name falls back to the localized unknown-player text. A mailbox
        // that vanished since selection clears only the single-target entries.
        UUID selectedTargetUuid = selectedLetterTargets.get(adminUuid);
        if (selectedTargetUuid != null) {
            String targetName = selectedLetterTargetNames.getOrDefault(adminUuid, plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player"));
            MailboxData targetData = mailboxManager.getMailboxData(selectedTargetUuid);
            if (targetData == null) {
                selectedLetterTargets.remove(adminUuid);
                selectedLetterTargetNames.remove(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }
            ItemStack adminLetter = bookLetter
                    ? createAdminBookLetterItem(message, bookTitle, null)
                    : createAdminLetterItem(message);
            int sentCount = sendLetterToTargets(List.of(targetData), adminLetter, admin.getUniqueId(),
                    resolveAdminSenderName(null, "letter.paper-letter.admin-mail.server-name"),
                    deliveryType,
                    getAdminExpirationDurationSeconds(adminUuid));
            if (sentCount <= 0) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "letter-delayed-queue-failed"));
                return;
            }
            selectedLetterTargets.remove(adminUuid);
            selectedLetterTargetNames.remove(adminUuid);
            pendingAdminLetterTypes.remove(adminUuid);
            clearAdminExpirationMode(adminUuid);
            // The single-recipient confirmation only fills %target%; no recipient count is
            // substituted.
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-sent-selected")
                            .replace("%target%", targetName)
            );
            return;
        }

        // No audience and no recipients means this chat line does not belong to a letter compose,
        // so it is ignored.
        AdminMailAudience audience = activeLetterPrompts.get(adminUuid);
        if (audience == null) {
            return;
        }

        // The audience is resolved now, at send time, so players who came online or went offline
        // since the prompt are taken into account.
        List<MailboxData> targets = getTargets(admin, audience);
        if (targets.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-no-targets"));
            return;
        }

        ItemStack adminLetter = bookLetter
                ? createAdminBookLetterItem(message, bookTitle, null)
                : createAdminLetterItem(message);
        int sentCount = sendLetterToTargets(targets, adminLetter, admin.getUniqueId(),
                resolveAdminSenderName(null, "letter.paper-letter.admin-mail.server-name"),
                deliveryType,
                getAdminExpirationDurationSeconds(adminUuid));
        if (sentCount <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "letter-delayed-queue-failed"));
            return;
        }
        activeLetterPrompts.remove(adminUuid);
        pendingAdminLetterTypes.remove(adminUuid);
        clearAdminExpirationMode(adminUuid);
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-sent")
                        .replace("%count%", String.valueOf(sentCount))
                        .replace("%audience%", formatAudience(admin, audience))
        );
    }

    /**
     * Money chat has two steps, picked by the waiting sets. During the message step, "cancel"
     * returns to the mode GUI and "off" continues without a message; valid text is stored trimmed.
     */
    public void handleMoneyChatInput(Player admin, String input) {
        UUID adminUuid = admin.getUniqueId();
        String normalizedInput = ChatInputSanitizer.normalizeControlInput(input);
        if (waitingForAdminMoneyMessageInput.contains(adminUuid)) {
            if (normalizedInput.equalsIgnoreCase("cancel")) {
                waitingForAdminMoneyMessageInput.remove(adminUuid);
                plugin.getMoneyMailManager().getMessageModeGUI().open(admin);
                return;
            }
            if (normalizedInput.equalsIgnoreCase("off")) {
                waitingForAdminMoneyMessageInput.remove(adminUuid);
                adminMoneyMessages.remove(adminUuid);
                promptAdminMoneyAmount(admin);
                return;
            }
            if (!MailMessageRules.isValid(input)) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mail-message-invalid"));
                return;
            }
            waitingForAdminMoneyMessageInput.remove(adminUuid);
            adminMoneyMessages.put(adminUuid, input.trim());
            promptAdminMoneyAmount(admin);
            return;
        }
        if (!waitingForAdminMoneyAmountInput.contains(adminUuid)) {
            return;
        }
        // During the amount step, "cancel" drops the whole money compose through cancelPrompt.
        if (normalizedInput.equalsIgnoreCase("cancel")) {
            cancelPrompt(admin);
            return;
        }
        // The economy can become unavailable between prompts. In that case the selection and
        // audience entries are dropped, so the admin has to start over.
        if (!isAdminToolsMoneyAvailable(admin)) {
            activeMoneyPrompts.remove(adminUuid);
            selectedMoneyTargets.remove(adminUuid);
            selectedMoneyTargetNames.remove(adminUuid);
            selectedMoneyTargetUuids.remove(adminUuid);
            selectedMoneyTargetDisplayNames.remove(adminUuid);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-economy-unavailable"));
            return;
        }

        // parseAmount decides the number format. Zero or a negative result is rejected and the
        // amount step stays active.
        double amount = plugin.getMoneyMailManager().parseAmount(normalizedInput);
        if (amount <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-invalid-amount"));
            return;
        }

        // The same three-way recipient priority as letters. All three branches pass the stored
        // message (or null) to createAdminMoneyItem.
        List<UUID> selectedTargetUuids = selectedMoneyTargetUuids.get(adminUuid);
        if (selectedTargetUuids != null && !selectedTargetUuids.isEmpty()) {
            List<MailboxData> targets = resolveSelectedTargets(selectedTargetUuids);
            if (targets.isEmpty()) {
                clearMoneySelectionState(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }
            ItemStack adminMoneyItem = createAdminMoneyItem(amount, null, adminMoneyMessages.get(adminUuid));
            int sentCount = sendMoneyToTargets(targets, adminMoneyItem, admin.getUniqueId(),
                    resolveAdminSenderName(null, "money.admin-mail.server-name"),
                    amount,
                    getAdminExpirationDurationSeconds(adminUuid));
            if (sentCount <= 0) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-send-failed"));
                return;
            }

            String targetNames = formatSelectedTargetNames(selectedMoneyTargetDisplayNames.get(adminUuid));
            clearMoneySelectionState(adminUuid);
            clearAdminExpirationMode(adminUuid);
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-money-sent-selected")
                            .replace("%target%", targetNames)
                            .replace("%count%", String.valueOf(sentCount))
                            .replace("%amount%", formatMoney(amount))
            );
            return;
        }

        UUID selectedTargetUuid = selectedMoneyTargets.get(adminUuid);
        if (selectedTargetUuid != null) {
            String targetName = selectedMoneyTargetNames.getOrDefault(adminUuid, plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player"));
            MailboxData targetData = mailboxManager.getMailboxData(selectedTargetUuid);
            if (targetData == null) {
                selectedMoneyTargets.remove(adminUuid);
                selectedMoneyTargetNames.remove(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }

            ItemStack adminMoneyItem = createAdminMoneyItem(amount, null, adminMoneyMessages.get(adminUuid));
            int sentCount = sendMoneyToTargets(List.of(targetData), adminMoneyItem, admin.getUniqueId(),
                    resolveAdminSenderName(null, "money.admin-mail.server-name"),
                    amount,
                    getAdminExpirationDurationSeconds(adminUuid));
            if (sentCount <= 0) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-send-failed"));
                return;
            }
            // Single-recipient success clears its own entries, the waiting flag and the message,
            // but not a recipient list (none is present on this path).
            selectedMoneyTargets.remove(adminUuid);
            selectedMoneyTargetNames.remove(adminUuid);
            waitingForAdminMoneyAmountInput.remove(adminUuid);
            adminMoneyMessages.remove(adminUuid);
            clearAdminExpirationMode(adminUuid);
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-money-sent-selected")
                            .replace("%target%", targetName)
                            .replace("%amount%", formatMoney(amount))
            );
            return;
        }

        AdminMailAudience audience = activeMoneyPrompts.get(adminUuid);
        if (audience == null) {
            return;
        }

        List<MailboxData> targets = getTargets(admin, audience);
        if (targets.isEmpty()) {
            activeMoneyPrompts.remove(adminUuid);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-no-targets"));
            return;
        }

        ItemStack adminMoneyItem = createAdminMoneyItem(amount, null, adminMoneyMessages.get(adminUuid));
        int sentCount = sendMoneyToTargets(targets, adminMoneyItem, admin.getUniqueId(),
                resolveAdminSenderName(null, "money.admin-mail.server-name"),
                amount,
                getAdminExpirationDurationSeconds(adminUuid));
        if (sentCount <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-send-failed"));
            return;
        }
        activeMoneyPrompts.remove(adminUuid);
        waitingForAdminMoneyAmountInput.remove(adminUuid);
        adminMoneyMessages.remove(adminUuid);
        clearAdminExpirationMode(adminUuid);
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, "admin-sendmail-money-sent")
                        .replace("%count%", String.valueOf(sentCount))
                        .replace("%audience%", formatAudience(admin, audience))
                        .replace("%amount%", formatMoney(amount))
        );
    }

    /**
     * Reads the Vault part of the stored COD price; with no price this is the empty price's value.
     */
    public double getAdminPackageCodAmount(UUID uuid) {
        return getAdminPackageCodPaymentPrice(uuid).getVaultAmount();
    }

    /**
     * Returns CodPaymentPrice.empty() when no price is set, otherwise price.copy() in place of the
     * stored instance.
     */
    public CodPaymentPrice getAdminPackageCodPaymentPrice(UUID uuid) {
        CodPaymentPrice price = adminPackageCodPaymentPrices.get(uuid);
        return price == null ? CodPaymentPrice.empty() : price.copy();
    }

    public boolean isAdminPackageCodPaymentReturnToAdminInbox(UUID uuid) {
        return adminPackageCodPaymentReturnToAdminInbox.getOrDefault(uuid, false);
    }

    public boolean isAdminPackageCodDeclinedExpiredReturnToAdminInbox(UUID uuid) {
        return adminPackageCodDeclinedExpiredReturnToAdminInbox.getOrDefault(uuid, false);
    }

    /**
     * The admin-inbox toggles show only when the admin inbox is on, some COD currency is
     * available, and the admin holds one of the package send permissions.
     */
    public boolean shouldShowAdminPackageAdminInboxToggles(Player admin) {
        return plugin.isAdminInboxEnabled()
                && plugin.getPackageManager().isAnyCodCurrencyAvailable()
                && canUseAdminPackageExperience(admin);
    }

    /**
     * The slots are saved first so the draft survives the GUI being reopened. If the toggles are
     * not allowed any more, both flags are cleared and the GUI reopens without changing anything.
     */
    public void toggleAdminPackageCodPaymentReturn(Player admin, Inventory inventory) {
        UUID adminUuid = admin.getUniqueId();
        preserveAdminPackageDraft(adminUuid, inventory);
        if (!shouldShowAdminPackageAdminInboxToggles(admin)) {
            clearAdminPackageCodReturnToggles(adminUuid);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-inbox-disabled"));
            adminPackageComposeGUI.open(admin);
            return;
        }

        // Flips the flag; a missing entry counts as false, so the first click turns it on.
        boolean enabled = !isAdminPackageCodPaymentReturnToAdminInbox(adminUuid);
        adminPackageCodPaymentReturnToAdminInbox.put(adminUuid, enabled);
        // Sets the one-shot refresh flag before reopening, so whoever consumes it can tell this
        // open is a refresh.
        beginAdminPackageComposeRefresh(adminUuid);
        adminPackageComposeGUI.open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, enabled
                ? "admin-package-cod-payment-return-enabled"
                : "admin-package-cod-payment-return-disabled"));
    }

    public void toggleAdminPackageCodDeclinedExpiredReturn(Player admin, Inventory inventory) {
        UUID adminUuid = admin.getUniqueId();
        preserveAdminPackageDraft(adminUuid, inventory);
        if (!shouldShowAdminPackageAdminInboxToggles(admin)) {
            clearAdminPackageCodReturnToggles(adminUuid);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-inbox-disabled"));
            adminPackageComposeGUI.open(admin);
            return;
        }

        boolean enabled = !isAdminPackageCodDeclinedExpiredReturnToAdminInbox(adminUuid);
        adminPackageCodDeclinedExpiredReturnToAdminInbox.put(adminUuid, enabled);
        beginAdminPackageComposeRefresh(adminUuid);
        adminPackageComposeGUI.open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, enabled
                ? "admin-package-cod-declined-return-enabled"
                : "admin-package-cod-declined-return-disabled"));
    }

    public int getAdminPackageExperienceAmount(UUID uuid) {
        return adminPackageExperienceAmounts.getOrDefault(uuid, 0);
    }

    /**
     * Stores 0 instead of removing the key; getAdminPackageExperienceAmount reads both the same
     * way.
     */
    public void clearAdminPackageExperience(UUID uuid) {
        adminPackageExperienceAmounts.put(uuid, 0);
    }

    /**
     * Returns a new list with item clones, null slots kept, so changes made by callers do not
     * touch the stored draft. No draft gives an empty list.
     */
    public List<ItemStack> getAdminPackageDraftContents(UUID uuid) {
        List<ItemStack> contents = adminPackageDraftContents.get(uuid);
        if (contents == null) {
            return new ArrayList<>();
        }
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : contents) {
            copy.add(item == null ? null : item.clone());
        }
        return copy;
    }

    public boolean isWaitingForAdminPackageCodInput(UUID uuid) {
        return waitingForAdminPackageCodInput.contains(uuid);
    }

    public boolean isWaitingForAdminPackageExperienceInput(UUID uuid) {
        return waitingForAdminPackageExperienceInput.contains(uuid);
    }

    /**
     * True while any of the three package chat steps (COD, experience or message) is waiting.
     */
    public boolean isWaitingForAdminPackageChatInput(UUID uuid) {
        return isWaitingForAdminPackageCodInput(uuid)
                || isWaitingForAdminPackageExperienceInput(uuid)
                || waitingForAdminPackageMessageInput.contains(uuid);
    }

    public String getAdminPackageMessage(UUID uuid) {
        return adminPackageMessages.get(uuid);
    }

    /**
     * Saves the slots and sets the message flag, clearing the COD and experience flags.
     * handleAdminPackageChatInput checks COD and experience first, so without this clearing a
     * leftover flag would take the line.
     */
    public void beginAdminPackageMessagePrompt(Player admin, Inventory inventory) {
        UUID adminUuid = admin.getUniqueId();
        preserveAdminPackageDraft(adminUuid, inventory);
        waitingForAdminPackageMessageInput.add(adminUuid);
        waitingForAdminPackageCodInput.remove(adminUuid);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
        admin.closeInventory();
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-message-prompt"));
    }

    private void beginAdminPackageComposeRefresh(UUID uuid) {
        if (uuid != null) {
            adminPackageComposeRefreshes.add(uuid);
        }
    }

    /**
     * Set.remove returns true only when the flag was there, so the flag is consumed in the same
     * call. A null UUID gives false.
     */
    public boolean consumeAdminPackageComposeRefresh(UUID uuid) {
        return uuid != null && adminPackageComposeRefreshes.remove(uuid);
    }

    /**
     * Any one of these admin or package-send permissions is enough for package experience and for
     * the admin-inbox toggles.
     */
    private boolean canUseAdminPackageExperience(Player admin) {
        return admin.hasPermission("mailboxgui.admin")
                || admin.hasPermission("mailboxgui.admin.tools.*")
                || admin.hasPermission("mailboxgui.admin.tools.sendmail.*")
                || admin.hasPermission("mailboxgui.admin.tools.sendmail.package.*")
                || admin.hasPermission("mailboxgui.admin.tools.sendmail.package.allmailboxes")
                || admin.hasPermission("mailboxgui.admin.tools.sendmail.package.onlinemailboxes")
                || admin.hasPermission("mailboxgui.admin.tools.sendmail.package.selectrecipient");
    }

    /**
     * Checks that experience is enabled and allowed, then saves the slots without any experience
     * items, since confirmAndSendPackage adds one from the stored amount.
     */
    public void beginAdminPackageExperiencePrompt(Player admin, Inventory inventory) {
        UUID adminUuid = admin.getUniqueId();
        if (!plugin.getPackageManager().isPackageExperienceEnabled()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-disabled"));
            return;
        }
        if (!canUseAdminPackageExperience(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "no-permission"));
            return;
        }

        adminPackageDraftContents.put(
                adminUuid,
                plugin.getPackageManager().stripPackageExperienceItems(readAdminPackageDraftContents(inventory))
        );
        waitingForAdminPackageExperienceInput.add(adminUuid);
        waitingForAdminPackageCodInput.remove(adminUuid);
        admin.closeInventory();
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-package-experience-prompt"));
    }

    /**
     * Saves the slots the same way, then picks the prompt text: combined when both Vault and item
     * currency work, Vault-only when only Vault does, and the item-currency prompt otherwise.
     */
    public void beginAdminPackageCodPrompt(Player admin, Inventory inventory) {
        UUID adminUuid = admin.getUniqueId();
        if (!plugin.getPackageManager().isAnyCodCurrencyAvailable()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-unavailable"));
            return;
        }

        adminPackageDraftContents.put(
                adminUuid,
                plugin.getPackageManager().stripPackageExperienceItems(readAdminPackageDraftContents(inventory))
        );
        waitingForAdminPackageCodInput.add(adminUuid);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
        admin.closeInventory();
        String promptKey;
        if (plugin.getPackageManager().isVaultCodAvailable() && plugin.getPackageManager().isItemCurrencyCodEnabled()) {
            promptKey = "package-cod-prompt-combined";
        } else if (plugin.getPackageManager().isVaultCodAvailable()) {
            promptKey = "package-cod-prompt";
        } else {
            promptKey = "package-cod-item-prompt";
        }
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, promptKey)
                .replace("%currency%", getCodPromptCurrencyName())
                .replace("%packagesize%", String.valueOf(plugin.getPackageManager().getPackageContentSlotCount())));
    }

    /**
     * Order matters: COD is checked first, then experience, then message. Only one flag is
     * normally set, because each begin method clears the others.
     */
    public void handleAdminPackageChatInput(Player admin, String input) {
        UUID adminUuid = admin.getUniqueId();
        String normalizedInput = ChatInputSanitizer.normalizeControlInput(input);
        if (waitingForAdminPackageCodInput.contains(adminUuid)) {
            handleAdminPackageCodChatInput(admin, normalizedInput);
            return;
        }
        if (waitingForAdminPackageExperienceInput.contains(adminUuid)) {
            handleAdminPackageExperienceChatInput(admin, normalizedInput);
            return;
        }
        if (waitingForAdminPackageMessageInput.contains(adminUuid)) {
            // "cancel" keeps the previous package message; "off" removes it. Both reopen the
            // compose GUI.
            if (normalizedInput.equalsIgnoreCase("cancel")) {
                waitingForAdminPackageMessageInput.remove(adminUuid);
                adminPackageComposeGUI.open(admin);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-message-cancelled"));
                return;
            }
            if (normalizedInput.equalsIgnoreCase("off")) {
                waitingForAdminPackageMessageInput.remove(adminUuid);
                adminPackageMessages.remove(adminUuid);
                adminPackageComposeGUI.open(admin);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-message-cleared"));
                return;
            }
            if (!MailMessageRules.isValid(input)) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "mail-message-invalid"));
                return;
            }
            waitingForAdminPackageMessageInput.remove(adminUuid);
            adminPackageMessages.put(adminUuid, input.trim());
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-message-set"));
        }
    }

    /**
     * "cancel" keeps any existing price. "off", "none" or "0" removes it. The currency check is
     * repeated because it can change while the admin types.
     */
    private void handleAdminPackageCodChatInput(Player admin, String input) {
        UUID adminUuid = admin.getUniqueId();
        if (input.equalsIgnoreCase("cancel")) {
            waitingForAdminPackageCodInput.remove(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-cancelled"));
            return;
        }

        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("0")) {
            waitingForAdminPackageCodInput.remove(adminUuid);
            adminPackageCodPaymentPrices.remove(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-cleared"));
            return;
        }

        if (!plugin.getPackageManager().isAnyCodCurrencyAvailable()) {
            waitingForAdminPackageCodInput.remove(adminUuid);
            adminPackageCodPaymentPrices.remove(adminUuid);
            clearAdminPackageCodReturnToggles(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-unavailable"));
            return;
        }

        // The parser gets the current Vault and item-currency availability and the slot count, so
        // it can reject a price the package cannot carry.
        CodPaymentParseResult parseResult = plugin.getPackageManager().getCodPaymentParser().parse(
                input,
                plugin.getPackageManager().isVaultCodAvailable(),
                plugin.getPackageManager().isItemCurrencyCodEnabled(),
                plugin.getPackageManager().getPackageContentSlotCount()
        );
        if (!parseResult.isSuccessful()) {
            // The parser may name its own error message. A null or blank key falls back to the
            // generic invalid-price text.
            String messageKey = parseResult.getMessageKey();
            if (messageKey == null || messageKey.isBlank()) {
                messageKey = "package-cod-invalid";
            }
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, messageKey)
                    .replace("%packagesize%", String.valueOf(plugin.getPackageManager().getPackageContentSlotCount()))
                    .replace("%currency%", getCodPromptCurrencyName()));
            return;
        }

        CodPaymentPrice codPaymentPrice = parseResult.getPrice();
        // A parsed price can still need a currency that is off, such as an item price after item
        // currency is disabled. The admin stays on this step.
        if (!canProcessAdminCodPaymentPrice(codPaymentPrice)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-payment-type-unavailable"));
            return;
        }

        waitingForAdminPackageCodInput.remove(adminUuid);
        adminPackageCodPaymentPrices.put(adminUuid, codPaymentPrice);
        adminPackageComposeGUI.open(admin);
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-set")
                .replace("%price%", plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)));
    }

    /**
     * A price passes only if it is not empty and each part it uses has its currency enabled. For
     * example, a Vault amount with Vault unavailable gives false even if item currency is on.
     */
    private boolean canProcessAdminCodPaymentPrice(CodPaymentPrice price) {
        if (price == null || price.isEmpty()) {
            return false;
        }
        if (price.hasVaultAmount() && !plugin.getPackageManager().isVaultCodAvailable()) {
            return false;
        }
        if (price.hasItemCurrency() && !plugin.getPackageManager().isItemCurrencyCodEnabled()) {
            return false;
        }
        return price.hasVaultAmount() || price.hasItemCurrency();
    }

    /**
     * Uses the economy hook's plural currency name when it is available; otherwise the literal
     * word "currency" goes into the prompt.
     */
    private String getCodPromptCurrencyName() {
        if (plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable()) {
            return plugin.getEconomyHookManager().getCurrencyNamePlural();
        }
        return "currency";
    }

    /**
     * "0" counts as a clear word here, so only values of at least 1 reach the parse. Non-numbers
     * and negatives keep the admin on this step.
     */
    private void handleAdminPackageExperienceChatInput(Player admin, String input) {
        UUID adminUuid = admin.getUniqueId();
        if (input.equalsIgnoreCase("cancel")) {
            waitingForAdminPackageExperienceInput.remove(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-cancelled"));
            return;
        }

        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("0")) {
            waitingForAdminPackageExperienceInput.remove(adminUuid);
            adminPackageExperienceAmounts.put(adminUuid, 0);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-cleared"));
            return;
        }

        int amount;
        try {
            amount = Integer.parseInt(input);
        } catch (NumberFormatException ignored) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-invalid-amount"));
            return;
        }
        if (amount <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-invalid-amount"));
            return;
        }

        // The experience item needs a free content slot unless an amount is already set, in which
        // case the new amount replaces it. For example, with every slot full and no experience
        // yet, the input is rejected; with 50 already set, changing it to 100 is accepted.
        List<ItemStack> strippedDraft = plugin.getPackageManager()
                .stripPackageExperienceItems(adminPackageDraftContents.get(adminUuid));
        if (!plugin.getPackageManager().hasEmptyContentSlotForExperience(strippedDraft)
                && adminPackageExperienceAmounts.getOrDefault(adminUuid, 0) <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-no-empty-slot"));
            return;
        }

        adminPackageDraftContents.put(adminUuid, strippedDraft);
        adminPackageExperienceAmounts.put(adminUuid, amount);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
        // The message flag is cleared as well, so the next chat line is not read as a package
        // message.
        waitingForAdminPackageMessageInput.remove(adminUuid);
        adminPackageComposeGUI.open(admin);
        plugin.getSoundManager().play(admin, "package-experience-set");
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-set")
                .replace("%experience%", String.valueOf(amount)));
    }

    /**
     * One entry per content slot, in getPackageContentSlots order, with null for empty slots, so
     * positions survive the round trip. A null inventory gives an empty list.
     */
    private List<ItemStack> readAdminPackageDraftContents(Inventory inventory) {
        List<ItemStack> contents = new ArrayList<>();
        if (inventory == null) {
            return contents;
        }
        for (int slot : plugin.getPackageManager().getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            contents.add(item == null ? null : item.clone());
        }
        return contents;
    }

    /**
     * Audience sessions start from a clean state; the opening text mentions COD only when some COD
     * currency is available.
     */
    public void openPackageCompose(Player admin, AdminMailAudience audience) {
        clearAllAdminSendState(admin.getUniqueId());
        activePackageSessions.put(admin.getUniqueId(), audience);
        adminPackageComposeGUI.open(admin);
        plugin.getSoundManager().play(admin, "compose-open");
        String composeMessageKey = plugin.getPackageManager().isAnyCodCurrencyAvailable()
                ? "admin-sendmail-package-opened"
                : "admin-sendmail-package-opened-no-cod";
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, composeMessageKey)
                        .replace("%audience%", formatAudience(admin, audience))
                        .replace("%count%", String.valueOf(plugin.getPackageManager().getPackageContentSlotCount()))
        );
    }

    public void openPackageTargetSelection(Player admin, int page) {
        clearAllAdminSendState(admin.getUniqueId());
        List<MailboxData> availableTargets = mailboxManager.getAvailableAdminDeliveryTargets(admin);
        if (availableTargets.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            return;
        }
        pendingPackageTargetSelections.add(admin.getUniqueId());
        plugin.getPackageManager().getTargetGUI().open(admin, availableTargets, page, true);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    public boolean isPendingPackageTargetSelection(UUID uuid) {
        return pendingPackageTargetSelections.contains(uuid);
    }

    public void cancelPackageTargetSelection(Player admin) {
        pendingPackageTargetSelections.remove(admin.getUniqueId());
        returnToAdminComposeOrigin(admin);
    }

    /**
     * With at most one send type available for this admin, the type menu is skipped and the
     * admin-tools menu opens. Otherwise a fresh AdminSendMailGUI shows the available types.
     */
    private void returnToAdminComposeOrigin(Player admin) {
        MailSendCapability capability = plugin.getMailSendCapabilityResolver()
                .resolve(admin, MailSendRoute.ADMIN_TOOLS);
        if (capability.availableTypeCount() <= 1) {
            plugin.getAdminManager().openAdminTools(admin);
            return;
        }
        new AdminSendMailGUI().open(admin, capability);
    }

    /**
     * The capability resolver decides money availability for the admin-tools route. Every money
     * step rechecks it.
     */
    private boolean isAdminToolsMoneyAvailable(Player admin) {
        return plugin.getMailSendCapabilityResolver()
                .resolve(admin, MailSendRoute.ADMIN_TOOLS)
                .isAvailable(MailSendType.MONEY_MAIL);
    }

    /**
     * One recipient: the package session is switched from audience to recipients and any recipient
     * list is dropped before the compose GUI opens.
     */
    public void selectPackageTargetAndOpenCompose(Player admin, UUID targetUuid) {
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
        if (targetData == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-target-not-found"));
            return;
        }

        UUID adminUuid = admin.getUniqueId();
        pendingPackageTargetSelections.remove(adminUuid);
        activePackageSessions.remove(adminUuid);
        selectedPackageTargetUuids.remove(adminUuid);
        selectedPackageTargetDisplayNames.remove(adminUuid);
        selectedPackageTargets.put(adminUuid, targetData.getOwnerUuid());
        selectedPackageTargetNames.put(adminUuid, targetData.getLastKnownName());
        activeSelectedPackageSessions.add(adminUuid);
        adminPackageComposeGUI.open(admin);
        plugin.getSoundManager().play(admin, "compose-open");
        String composeMessageKey = plugin.getPackageManager().isAnyCodCurrencyAvailable()
                ? "admin-sendmail-package-selected-opened"
                : "admin-sendmail-package-selected-opened-no-cod";
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, composeMessageKey)
                        .replace("%target%", targetData.getLastKnownName())
                        .replace("%count%", String.valueOf(plugin.getPackageManager().getPackageContentSlotCount()))
        );
    }

    /**
     * Several recipients: the UUIDs are stored for lookup at send time, and the names are kept for
     * the opening and confirmation texts.
     */
    public void selectPackageTargetsAndOpenCompose(Player admin, List<MailboxData> targets) {
        if (admin == null || targets == null || targets.isEmpty()) {
            if (admin != null) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-target-not-found"));
            }
            return;
        }

        UUID adminUuid = admin.getUniqueId();
        pendingPackageTargetSelections.remove(adminUuid);
        activePackageSessions.remove(adminUuid);
        selectedPackageTargets.remove(adminUuid);
        selectedPackageTargetNames.remove(adminUuid);
        selectedPackageTargetUuids.put(adminUuid, collectTargetUuids(targets));
        selectedPackageTargetDisplayNames.put(adminUuid, collectTargetNames(targets));
        activeSelectedPackageSessions.add(adminUuid);
        adminPackageComposeGUI.open(admin);
        plugin.getSoundManager().play(admin, "compose-open");
        String composeMessageKey = plugin.getPackageManager().isAnyCodCurrencyAvailable()
                ? "admin-sendmail-package-selected-opened"
                : "admin-sendmail-package-selected-opened-no-cod";
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, composeMessageKey)
                        .replace("%target%", formatSelectedTargetNames(selectedPackageTargetDisplayNames.get(adminUuid)))
                        .replace("%count%", String.valueOf(plugin.getPackageManager().getPackageContentSlotCount()))
        );
    }

    public boolean hasActivePackageSession(UUID uuid) {
        return activePackageSessions.containsKey(uuid)
                || activeSelectedPackageSessions.contains(uuid);
    }

    /**
     * Gives back every real item in the content slots; items that do not fit are dropped at the
     * admin's feet. Experience items are skipped, so nothing beyond the stored amount is given
     * back.
     */
    public void cancelPackageComposeAndReturnItems(Player admin, Inventory inventory) {
        for (int slot : plugin.getPackageManager().getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir() || plugin.getPackageManager().isPackageExperienceItem(item)) {
                continue;
            }
            HashMap<Integer, ItemStack> leftover = admin.getInventory().addItem(item);
            leftover.values().forEach(left -> admin.getWorld().dropItemNaturally(admin.getLocation(), left));
        }

        UUID adminUuid = admin.getUniqueId();
        // The return target is read before the clear. Recipient sessions reopen the picker,
        // audience sessions reopen the package audience GUI.
        boolean selectedRecipientSession = activeSelectedPackageSessions.contains(adminUuid);
        AdminMailAudience audience = activePackageSessions.get(adminUuid);
        activePackageSessions.remove(adminUuid);
        activeSelectedPackageSessions.remove(adminUuid);
        selectedPackageTargets.remove(adminUuid);
        selectedPackageTargetNames.remove(adminUuid);
        adminPackageCodPaymentPrices.remove(adminUuid);
        adminPackageExperienceAmounts.remove(adminUuid);
        adminPackageDraftContents.remove(adminUuid);
        clearAdminPackageCodReturnToggles(adminUuid);
        waitingForAdminPackageCodInput.remove(adminUuid);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
        adminPackageComposeRefreshes.remove(adminUuid);
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-cancelled"));
        if (selectedRecipientSession) {
            openPackageTargetSelection(admin, 0);
            return;
        }
        if (audience != null) {
            new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.PACKAGE).open(admin);
            plugin.getSoundManager().play(admin, "selector-open");
        }
    }

    /**
     * Rebuilds the package from the live inventory, not from the saved draft. Nothing is cleared
     * until at least one recipient accepts it, so after a failed check the compose stays as it
     * was.
     */
    public void confirmAndSendPackage(Player admin, Inventory inventory) {
        UUID adminUuid = admin.getUniqueId();
        boolean selectedRecipientSession = activeSelectedPackageSessions.contains(adminUuid);
        AdminMailAudience audience = activePackageSessions.get(adminUuid);
        if (!selectedRecipientSession && audience == null) {
            admin.closeInventory();
            return;
        }

        List<ItemStack> packageItems = new ArrayList<>();
        int packageExperienceAmount = 0;
        for (int slot : plugin.getPackageManager().getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // Experience items are not copied; their largest amount is kept. For example, slots
            // holding an experience item worth 30 while 50 is stored send 30, because the stored
            // amount is only used when no slot holds one.
            if (plugin.getPackageManager().isPackageExperienceItem(item)) {
                packageExperienceAmount = Math.max(packageExperienceAmount, plugin.getPackageManager().getPackageExperienceAmount(item));
                continue;
            }
            packageItems.add(item.clone());
        }
        if (packageExperienceAmount <= 0) {
            packageExperienceAmount = adminPackageExperienceAmounts.getOrDefault(adminUuid, 0);
        }

        // A package needs at least one item or a positive experience amount.
        if (packageItems.isEmpty() && packageExperienceAmount <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-package-empty"));
            return;
        }

            if (plugin.getPackageManager().containsNestedPackage(packageItems)) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-nesting-blocked"));
                return;
            }

            if (plugin.getPackageManager().containsNonEmptyShulkerBox(packageItems)) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-shulker-not-empty"));
                return;
            }

            // Experience is rechecked against config and permission at send time, then added as
            // one package item built by the package manager.
            if (packageExperienceAmount > 0) {
                if (!plugin.getPackageManager().isPackageExperienceEnabled()) {
                    admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-disabled"));
                    return;
                }
                if (!canUseAdminPackageExperience(admin)) {
                    admin.sendMessage(plugin.getMessageManager().getMessage(admin, "no-permission"));
                    return;
                }
                ItemStack experienceItem = plugin.getPackageManager().createPackageExperienceItem(packageExperienceAmount);
                if (experienceItem == null) {
                    admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-redeem-failed"));
                    return;
                }
                packageItems.add(experienceItem);
            }

            // An unusable COD price, for example after a currency was disabled, removes the price
            // and both toggles and reopens the compose GUI instead of sending.
            CodPaymentPrice codPaymentPrice = getAdminPackageCodPaymentPrice(adminUuid);
            if (!codPaymentPrice.isEmpty() && !canProcessAdminCodPaymentPrice(codPaymentPrice)) {
                adminPackageCodPaymentPrices.remove(adminUuid);
                clearAdminPackageCodReturnToggles(adminUuid);
                adminPackageComposeGUI.open(admin);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-payment-type-unavailable"));
                return;
            }

            // A null package item aborts the send with a warning logged; the session is kept.
            ItemStack adminPackage = createAdminPackageItem(admin, packageItems, codPaymentPrice);
            if (adminPackage == null) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-invalid"));
                plugin.getLogger().warning("[mailboxgui] Failed to create admin package for " + admin.getName() + ".");
                return;
            }

        if (selectedRecipientSession) {
            List<UUID> selectedTargetUuids = selectedPackageTargetUuids.get(adminUuid);
            if (selectedTargetUuids != null && !selectedTargetUuids.isEmpty()) {
                List<MailboxData> targets = resolveSelectedTargets(selectedTargetUuids);
                if (targets.isEmpty()) {
                    clearPackageSelectionState(adminUuid);
                    admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-target-not-found"));
                    return;
                }

                // The package's own delivery type decides if the COD price text and Vault amount
                // are passed on; plain packages send 0.0 and null.
                MailDeliveryType deliveryType = plugin.getPackageManager().getMailDeliveryType(adminPackage);
                String codPriceText = deliveryType == MailDeliveryType.COD_PACKAGE
                        ? plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)
                        : null;
                int sentCount = sendPackageToTargets(targets, adminPackage, admin.getUniqueId(),
                        resolveAdminSenderName(null, "package.admin-mail.server-name"),
                        deliveryType,
                        deliveryType == MailDeliveryType.COD_PACKAGE ? codPaymentPrice.getVaultAmount() : 0.0d,
                        codPriceText,
                        getAdminExpirationDurationSeconds(adminUuid));
                if (sentCount <= 0) {
                    admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-delayed-queue-failed"));
                    return;
                }

                String targetNames = formatSelectedTargetNames(selectedPackageTargetDisplayNames.get(adminUuid));
                clearPackageSelectionState(adminUuid);
                clearAdminExpirationMode(adminUuid);
                admin.closeInventory();
                plugin.getSoundManager().play(admin, "package-send");
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-package-sent-selected")
                        .replace("%target%", targetNames)
                        .replace("%count%", String.valueOf(sentCount)));
                return;
            }

            // Single recipient of a recipient session. The stored name is used for the
            // confirmation; a missing mailbox clears the whole package selection.
            UUID targetUuid = selectedPackageTargets.get(adminUuid);
            String targetName = selectedPackageTargetNames.getOrDefault(adminUuid, plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player"));
            MailboxData targetData = mailboxManager.getMailboxData(targetUuid);
            if (targetData == null) {
                clearPackageSelectionState(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-target-not-found"));
                return;
            }

            MailDeliveryType deliveryType = plugin.getPackageManager().getMailDeliveryType(adminPackage);
            String codPriceText = deliveryType == MailDeliveryType.COD_PACKAGE
                    ? plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)
                    : null;
            int sentCount = sendPackageToTargets(List.of(targetData), adminPackage, admin.getUniqueId(),
                    resolveAdminSenderName(null, "package.admin-mail.server-name"),
                    deliveryType,
                    deliveryType == MailDeliveryType.COD_PACKAGE ? codPaymentPrice.getVaultAmount() : 0.0d,
                    codPriceText,
                    getAdminExpirationDurationSeconds(adminUuid));
            if (sentCount <= 0) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-delayed-queue-failed"));
                return;
            }

            clearPackageSelectionState(adminUuid);
            clearAdminExpirationMode(adminUuid);
            admin.closeInventory();
            plugin.getSoundManager().play(admin, "package-send");
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-package-sent-selected")
                    .replace("%target%", targetName));
            return;
        }

        // Audience session: the audience is resolved now, so recipients reflect who is online and
        // which mailboxes exist at the moment of sending.
        List<MailboxData> targets = getTargets(admin, audience);
        if (targets.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-no-targets"));
            return;
        }

            MailDeliveryType deliveryType = plugin.getPackageManager().getMailDeliveryType(adminPackage);
            String codPriceText = deliveryType == MailDeliveryType.COD_PACKAGE
                    ? plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)
                    : null;
            int sentCount = sendPackageToTargets(targets, adminPackage, admin.getUniqueId(),
                    resolveAdminSenderName(null, "package.admin-mail.server-name"),
                    deliveryType,
                    deliveryType == MailDeliveryType.COD_PACKAGE ? codPaymentPrice.getVaultAmount() : 0.0d,
                    codPriceText,
                    getAdminExpirationDurationSeconds(adminUuid));
        if (sentCount <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-delayed-queue-failed"));
            return;
        }
            // Clears the audience package state one key at a time. adminPackageMessages and the
            // refresh flag are not in this list.
            activePackageSessions.remove(adminUuid);
            adminPackageCodPaymentPrices.remove(adminUuid);
            adminPackageExperienceAmounts.remove(adminUuid);
            adminPackageDraftContents.remove(adminUuid);
            clearAdminPackageCodReturnToggles(adminUuid);
            waitingForAdminPackageCodInput.remove(adminUuid);
            waitingForAdminPackageExperienceInput.remove(adminUuid);
            clearAdminExpirationMode(adminUuid);
            admin.closeInventory();
        plugin.getSoundManager().play(admin, "package-send");
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, "admin-sendmail-package-sent")
                        .replace("%count%", String.valueOf(sentCount))
                        .replace("%audience%", formatAudience(admin, audience))
        );
    }

    /**
     * Builds the recipient list for an audience. ALL uses every deliverable mailbox. OFFLINE keeps
     * those not online locally or on the network. Any other audience uses online players from
     * both. The admin is left out unless the include-sender setting is on. The result is sorted by
     * name, ignoring case.
     */
    private List<MailboxData> getTargets(Player admin, AdminMailAudience audience) {
        boolean includeSender = shouldIncludeAdminInBulkMail();
        List<MailboxData> results = new ArrayList<>();
        if (audience == AdminMailAudience.ALL_MAILBOXES) {
            for (MailboxData data : mailboxManager.getAvailableAdminDeliveryTargets(admin)) {
                if (!includeSender && data.getOwnerUuid().equals(admin.getUniqueId())) {
                    continue;
                }
                addTargetIfMissing(results, data);
            }
            // For ALL only, the admin's own mailbox is added (created if needed) when the admin is
            // included, even if the admin was not among the available targets.
            if (includeSender) {
                addAdminSelfTargetIfMissing(admin, results);
            }
            sortTargetsByName(results);
            return results;
        }

        if (audience == AdminMailAudience.OFFLINE_MAILBOXES) {
            Set<UUID> onlineUuids = collectOnlineUuids();
            for (MailboxData data : mailboxManager.getAvailableAdminDeliveryTargets(admin)) {
                if (data == null || data.getOwnerUuid() == null) {
                    continue;
                }
                if (!includeSender && data.getOwnerUuid().equals(admin.getUniqueId())) {
                    continue;
                }
                if (!onlineUuids.contains(data.getOwnerUuid())) {
                    addTargetIfMissing(results, data);
                }
            }
            sortTargetsByName(results);
            return results;
        }

        addLocalOnlineTargets(admin, results, includeSender);
        addNetworkOnlineTargets(admin, results, includeSender);
        sortTargetsByName(results);
        return results;
    }

    /**
     * Online means present on this server (NPCs excluded) or, when the network bridge is on and
     * uses network presence, listed as online by the bridge.
     */
    private Set<UUID> collectOnlineUuids() {
        Set<UUID> onlineUuids = new HashSet<>();
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (onlinePlayer != null && !PlayerIdentityManager.isNpc(plugin, onlinePlayer)) {
                onlineUuids.add(onlinePlayer.getUniqueId());
            }
        }
        if (plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isEnabled()
                && plugin.getNetworkBridge().isUseNetworkPresence()
                && plugin.getNetworkBridge() != null) {
            for (NetworkPlayerRecord record : plugin.getNetworkBridge().getOnlinePlayers()) {
                if (record != null && record.uuid() != null && !PlayerIdentityManager.isNpc(plugin, record.uuid())) {
                    onlineUuids.add(record.uuid());
                }
            }
        } 
        return onlineUuids;
    }

    private void addLocalOnlineTargets(Player admin, List<MailboxData> results, boolean includeSender) {
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (PlayerIdentityManager.isNpc(plugin, onlinePlayer)) {
                continue;
            }
            if (!includeSender && onlinePlayer.getUniqueId().equals(admin.getUniqueId())) {
                continue;
            }
            // getOrCreateData is used, so an online player without a stored mailbox gets one and
            // becomes a recipient.
            MailboxData data = mailboxManager.getOrCreateData(onlinePlayer.getUniqueId(), onlinePlayer.getName());
            addTargetIfMissing(results, data);
        }
    }

    /**
     * Adds network-online players only when the bridge is on and uses network presence; records
     * without a UUID or name are skipped.
     */
    private void addNetworkOnlineTargets(Player admin, List<MailboxData> results, boolean includeSender) {
        if (plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isEnabled()
                && plugin.getNetworkBridge().isUseNetworkPresence()
                && plugin.getNetworkBridge() != null) {
            for (NetworkPlayerRecord record : plugin.getNetworkBridge().getOnlinePlayers()) {
                if (record == null || record.uuid() == null || record.playerName() == null || record.playerName().isBlank()) {
                    continue;
                }
                if (PlayerIdentityManager.isNpc(plugin, record.uuid())) {
                    continue;
                }
                if (!includeSender && record.uuid().equals(admin.getUniqueId())) {
                    continue;
                }
                 MailboxData data = mailboxManager.getOrCreateData(record.uuid(), record.playerName());
                addTargetIfMissing(results, data);
            }
            return;
        } 
    }

    /**
     * Duplicates are found by owner UUID with a linear scan, which keeps the first entry. Null
     * data, a null owner and NPC owners are never added.
     */
    private void addTargetIfMissing(List<MailboxData> targets, MailboxData candidate) {
        if (targets == null || candidate == null || candidate.getOwnerUuid() == null) {
            return;
        }
        if (PlayerIdentityManager.isNpc(plugin, candidate.getOwnerUuid())) {
            return;
        }
        for (MailboxData existing : targets) {
            if (existing != null && candidate.getOwnerUuid().equals(existing.getOwnerUuid())) {
                return;
            }
        }
        targets.add(candidate);
    }

    /**
     * Defaults to true when the config key is missing.
     */
    private boolean shouldIncludeAdminInBulkMail() {
        return plugin.getConfig().getBoolean("admin-mail.include-sender-in-bulk-audiences", true);
    }

    private void addAdminSelfTargetIfMissing(Player admin, List<MailboxData> targets) {
        if (PlayerIdentityManager.isNpc(plugin, admin)) {
            return;
        }
        for (MailboxData data : targets) {
            if (data.getOwnerUuid().equals(admin.getUniqueId())) {
                return;
            }
        }
        addTargetIfMissing(targets, mailboxManager.getOrCreateData(admin.getUniqueId(), admin.getName()));
    }

    /**
     * A null name sorts as the empty string, so nameless mailboxes come first.
     */
    private void sortTargetsByName(List<MailboxData> targets) {
        targets.sort(Comparator.comparing(data -> data.getLastKnownName() == null ? "" : data.getLastKnownName(), String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Restores the hand first, then clears every letter and book-draft entry, the picker flag
     * included, before returning to the letter-type GUI.
     */
    public void cancelAdminBookLetterDraft(Player admin) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        restoreAdminBookDraftHand(admin);
        pendingAdminBookLetterTitles.remove(adminUuid);
        pendingAdminBookLetterMessages.remove(adminUuid);
        pendingAdminBookLetterPages.remove(adminUuid);
        pendingAdminBookDraftHandBackups.remove(adminUuid);
        pendingAdminBookDraftSlots.remove(adminUuid);
        waitingForAdminBookLetterTitle.remove(adminUuid);
        waitingForAdminBookLetterMessage.remove(adminUuid);
        pendingAdminLetterTypes.remove(adminUuid);
        activeLetterPrompts.remove(adminUuid);
        selectedLetterTargets.remove(adminUuid);
        selectedLetterTargetNames.remove(adminUuid);
        selectedLetterTargetUuids.remove(adminUuid);
        selectedLetterTargetDisplayNames.remove(adminUuid);
        pendingLetterTargetSelections.remove(adminUuid);
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-cancelled"));
        new AdminLetterTypeSelectionGUI(plugin).open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * While a book draft is open, chat only answers "cancel"; any other text gets a reminder to
     * write in the book.
     */
    public void handleAdminBookDraftChatInput(Player admin, String message) {
        if (admin == null) {
            return;
        }
        String normalizedMessage = ChatInputSanitizer.normalizeControlInput(message);
        if (normalizedMessage.equalsIgnoreCase("cancel")) {
            cancelAdminBookLetterDraft(admin);
            return;
        }
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-use-book"));
    }

    /**
     * Needs a non-blank title and at least one page; otherwise the session counts as expired.
     * Recipients are chosen in the same order as paper letters, and the book letter delay and
     * sender-name settings apply.
     */
    public void sendAdminBookLetterDraft(Player admin) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        String title = pendingAdminBookLetterTitles.get(adminUuid);
        List<String> pages = pendingAdminBookLetterPages.get(adminUuid);
        if (title == null || title.isBlank() || pages == null || pages.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-session-expired"));
            return;
        }

        List<UUID> selectedTargetUuids = selectedLetterTargetUuids.get(adminUuid);
        if (selectedTargetUuids != null && !selectedTargetUuids.isEmpty()) {
            List<MailboxData> targets = resolveSelectedTargets(selectedTargetUuids);
            if (targets.isEmpty()) {
                clearLetterSelectionState(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }
            // null sender name makes createAdminBookLetterItem use the configured book-letter
            // server name.
            ItemStack adminLetter = createAdminBookLetterItem(pages, title, null);
            int sentCount = sendLetterToTargets(targets, adminLetter, admin.getUniqueId(),
                    resolveAdminSenderName(null, "letter.book-letter.admin-mail.server-name"),
                    MailDeliveryType.BOOK_LETTER,
                    getAdminExpirationDurationSeconds(adminUuid));
            if (sentCount <= 0) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "letter-delayed-queue-failed"));
                return;
            }
            String targetNames = formatSelectedTargetNames(selectedLetterTargetDisplayNames.get(adminUuid));
            clearLetterSelectionState(adminUuid);
            clearAdminExpirationMode(adminUuid);
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-sent-selected")
                            .replace("%target%", targetNames)
                            .replace("%count%", String.valueOf(sentCount))
            );
            admin.closeInventory();
            return;
        }

        UUID selectedTargetUuid = selectedLetterTargets.get(adminUuid);
        if (selectedTargetUuid != null) {
            String targetName = selectedLetterTargetNames.getOrDefault(adminUuid, plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player"));
            MailboxData targetData = mailboxManager.getMailboxData(selectedTargetUuid);
            if (targetData == null) {
                clearLetterSelectionState(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }
            ItemStack adminLetter = createAdminBookLetterItem(pages, title, null);
            int sentCount = sendLetterToTargets(List.of(targetData), adminLetter, admin.getUniqueId(),
                    resolveAdminSenderName(null, "letter.book-letter.admin-mail.server-name"),
                    MailDeliveryType.BOOK_LETTER,
                    getAdminExpirationDurationSeconds(adminUuid));
            if (sentCount <= 0) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "letter-delayed-queue-failed"));
                return;
            }
            clearLetterSelectionState(adminUuid);
            clearAdminExpirationMode(adminUuid);
            admin.sendMessage(
                    plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-sent-selected")
                            .replace("%target%", targetName)
            );
            admin.closeInventory();
            return;
        }

        // Without an audience the session is gone, for example after a cancel. The admin is told
        // the session expired.
        AdminMailAudience audience = activeLetterPrompts.get(adminUuid);
        if (audience == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-session-expired"));
            return;
        }

        List<MailboxData> targets = getTargets(admin, audience);
        if (targets.isEmpty()) {
            clearLetterSelectionState(adminUuid);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-no-targets"));
            return;
        }

        ItemStack adminLetter = createAdminBookLetterItem(pages, title, null);
        int sentCount = sendLetterToTargets(targets, adminLetter, admin.getUniqueId(),
                resolveAdminSenderName(null, "letter.book-letter.admin-mail.server-name"),
                MailDeliveryType.BOOK_LETTER,
                getAdminExpirationDurationSeconds(adminUuid));
        if (sentCount <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "letter-delayed-queue-failed"));
            return;
        }
        clearLetterSelectionState(adminUuid);
        clearAdminExpirationMode(adminUuid);
        admin.sendMessage(
                plugin.getMessageManager().getMessage(admin, "admin-sendmail-letter-sent")
                        .replace("%count%", String.valueOf(sentCount))
                        .replace("%audience%", formatAudience(admin, audience))
        );
        admin.closeInventory();
    }

    /**
     * Takes over edits of the admin's book draft. Returns false when the admin is not composing a
     * book letter, so the event is left alone. The event is always cancelled once handled, and the
     * draft's pages live in this manager.
     */
    public boolean handleAdminBookDraftEdit(PlayerEditBookEvent event) {
        if (event == null || event.getPlayer() == null) {
            return false;
        }
        Player admin = event.getPlayer();
        UUID adminUuid = admin.getUniqueId();
        if (!pendingAdminLetterTypes.containsKey(adminUuid)
                || pendingAdminLetterTypes.get(adminUuid) != LetterComposeType.BOOK) {
            return false;
        }

        BookMeta bookMeta = event.getNewBookMeta();
        if (bookMeta == null) {
            return false;
        }

        // normalizeEditedPages compares the old and new pages before sanitizeBookPages turns them
        // into legacy text. The pages are joined with blank lines into the message form.
        List<String> safePages = sanitizeBookPages(BookLetterInformationRenderer.normalizeEditedPages(
                event.getPreviousBookMeta().getPages(),
                bookMeta.getPages()));
        pendingAdminBookLetterPages.put(adminUuid, safePages);
        pendingAdminBookLetterMessages.put(adminUuid, String.join("\n\n", safePages));
        event.setCancelled(true);

        // A plain save (not signing) schedules a rebuild of the draft book from the stored pages
        // on a later tick.
        if (!event.isSigning()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedAdminBookDraft(admin));
            return true;
        }

        // Signing needs a usable title and at least one non-blank page. On failure the draft is
        // rewritten unsigned, so the admin can keep editing.
        String title = normalizeBookTitle(bookMeta.getTitle());
        if (title.isBlank()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-title-invalid"));
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedAdminBookDraft(admin));
            return true;
        }
        if (safePages.isEmpty() || safePages.stream().allMatch(page -> page == null || page.isBlank())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-empty"));
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedAdminBookDraft(admin));
            return true;
        }

        pendingAdminBookLetterTitles.put(adminUuid, title);
        pendingAdminBookLetterPages.put(adminUuid, safePages);
        pendingAdminBookLetterMessages.put(adminUuid, String.join("\n\n", safePages));
        // The scheduled task restores the hand before sending, because sendAdminBookLetterDraft
        // clears the backup and slot entries that the restore needs.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            restoreAdminBookDraftHand(admin);
            sendAdminBookLetterDraft(admin);
        });
        return true;
    }

    private void saveUnsignedAdminBookDraft(Player admin) {
        if (admin == null) {
            return;
        }
        updateAdminBookDraftItem(admin);
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-progress-saved"));
    }

    /**
     * The hand is backed up only on the first open, so reopening a draft does not overwrite the
     * real item with the draft book. The draft is placed in the currently held slot.
     */
    private void openAdminBookDraft(Player admin) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        admin.closeInventory();
        if (!pendingAdminBookDraftHandBackups.containsKey(adminUuid)) {
            ItemStack currentHand = admin.getInventory().getItemInMainHand();
            pendingAdminBookDraftHandBackups.put(adminUuid, currentHand == null ? null : currentHand.clone());
        }
        int heldSlot = admin.getInventory().getHeldItemSlot();
        pendingAdminBookDraftSlots.put(adminUuid, heldSlot);
        ItemStack draftBook = createAdminBookDraftItem(adminUuid);
        admin.getInventory().setHeldItemSlot(heldSlot);
        admin.getInventory().setItem(heldSlot, draftBook);
        admin.updateInventory();
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-draft-opened"));
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-session-locked"));
    }

    /**
     * Starts from the stored pages, or one empty page, and sets the draft marker that
     * isAdminBookDraftItem checks.
     */
    private ItemStack createAdminBookDraftItem(UUID adminUuid) {
        ItemStack item = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta rawMeta = item.getItemMeta();
        if (!(rawMeta instanceof BookMeta bookMeta)) {
            return item;
        }

        List<String> pages = pendingAdminBookLetterPages.get(adminUuid);
        if (pages == null || pages.isEmpty()) {
            bookMeta.setPages(List.of(""));
        } else {
            bookMeta.setPages(pages);
        }

        PersistentDataContainer pdc = bookMeta.getPersistentDataContainer();
        pdc.set(adminBookLetterDraftKey, PersistentDataType.INTEGER, 1);
        item.setItemMeta(bookMeta);
        return item;
    }

    /**
     * Only acts while a draft is open. A stored slot outside the inventory is replaced by the held
     * slot and saved, so later restores use the corrected slot.
     */
    private void updateAdminBookDraftItem(Player admin) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        if (!pendingAdminBookDraftHandBackups.containsKey(adminUuid)) {
            return;
        }
        PlayerInventory inventory = admin.getInventory();
        Integer storedSlot = pendingAdminBookDraftSlots.get(adminUuid);
        int slot = storedSlot == null ? inventory.getHeldItemSlot() : storedSlot;
        if (slot < 0 || slot >= inventory.getSize()) {
            slot = inventory.getHeldItemSlot();
            pendingAdminBookDraftSlots.put(adminUuid, slot);
        }
        inventory.setHeldItemSlot(slot);
        inventory.setItem(slot, createAdminBookDraftItem(adminUuid));
        admin.updateInventory();
    }

    /**
     * Every draft copy is removed from the inventory, off hand and cursor before the backup goes
     * back, so no writable draft stays with the admin. The held slot only changes when the restore
     * slot is 0–8, since the hotbar is 9 slots.
     */
    private void restoreAdminBookDraftHand(Player admin) {
        if (admin == null) {
            return;
        }
        UUID adminUuid = admin.getUniqueId();
        if (!pendingAdminBookDraftHandBackups.containsKey(adminUuid)) {
            return;
        }
        PlayerInventory inventory = admin.getInventory();
        Integer storedSlot = pendingAdminBookDraftSlots.remove(adminUuid);
        int restoreSlot = storedSlot == null ? inventory.getHeldItemSlot() : storedSlot;
        if (restoreSlot < 0 || restoreSlot >= inventory.getSize()) {
            restoreSlot = inventory.getHeldItemSlot();
        }
        ItemStack backup = pendingAdminBookDraftHandBackups.remove(adminUuid);
        // Runs after the backup is read, because putting the backup into a slot that still holds
        // the draft would otherwise be followed by removing it again.
        removeAdminBookDraftItems(admin);
        if (restoreSlot >= 0 && restoreSlot < inventory.getSize()) {
            inventory.setItem(restoreSlot, backup);
        }
        if (restoreSlot >= 0 && restoreSlot <= 8) {
            inventory.setHeldItemSlot(restoreSlot);
        }
        admin.updateInventory();
    }

    private void removeAdminBookDraftItems(Player admin) {
        if (admin == null) {
            return;
        }
        PlayerInventory inventory = admin.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (isAdminBookDraftItem(inventory.getItem(slot))) {
                inventory.setItem(slot, null);
            }
        }
        if (isAdminBookDraftItem(inventory.getItemInOffHand())) {
            inventory.setItemInOffHand(null);
        }
        if (isAdminBookDraftItem(admin.getItemOnCursor())) {
            admin.setItemOnCursor(null);
        }
    }

    /**
     * Normalizes the text with MailMessageRules, splits it into pages with BookLetterBodyPages,
     * and builds the book from those pages.
     */
    public ItemStack createAdminBookLetterItem(String message, String title, String senderDisplayName) {
        return createAdminBookLetterItem(BookLetterBodyPages.split(MailMessageRules.normalize(message)), title, senderDisplayName);
    }

    /**
     * Builds a signed book: the first page is the sender and time info page, followed by the
     * sanitized body pages. The same title and sender name go into the lore and the data keys that
     * identify book letters.
     */
    public ItemStack createAdminBookLetterItem(List<String> pages, String title, String senderDisplayName) {
        String safeTitle = normalizeBookTitle(title);
        List<String> safePages = sanitizeBookPages(pages);
        String serverName = resolveAdminSenderName(senderDisplayName, "letter.book-letter.admin-mail.server-name");
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        ItemMeta rawMeta = item.getItemMeta();
        if (!(rawMeta instanceof BookMeta bookMeta)) {
            return item;
        }

        long sentAt = plugin.getMailLoreManager().now();
        bookMeta.setTitle(safeTitle);
        // The author is a single space, so the book shows no author name; the sender is shown in
        // lore and on the info page.
        bookMeta.setAuthor(" ");
        bookMeta.spigot().setPages(buildBookLetterComponentPages(safePages, serverName, sentAt));
        // setGeneration can fail on some server API versions. Any Throwable is ignored and the
        // book keeps its default generation.
        try {
            bookMeta.setGeneration(null);
        } catch (Throwable ignored) {
        }

        List<String> lore = new ArrayList<>();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-from-admin").replace("%sender%", serverName));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        lore.add(plugin.getMessageManager().getRawMessage("item-book-letter-title-lore").replace("%title%", safeTitle));
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-book-letter-lore-read"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-take"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-delete"));
        bookMeta.setDisplayName(plugin.getMessageManager().getRawMessage("item-letter-name"));
        bookMeta.setLore(lore);
        hideBookTooltipDetails(bookMeta);
        plugin.getMailLoreManager().setSentAt(bookMeta, sentAt);

        PersistentDataContainer pdc = bookMeta.getPersistentDataContainer();
        pdc.set(bookLetterKey, PersistentDataType.INTEGER, 1);
        pdc.set(bookLetterTitleKey, PersistentDataType.STRING, safeTitle);
        pdc.set(bookLetterSenderNameKey, PersistentDataType.STRING, serverName);
        item.setItemMeta(bookMeta);
        return item;
    }

    /**
     * Hides every other tooltip detail but keeps lore visible: HIDE_LORE is removed and skipped in
     * the loop. Flags missing on the running server make valueOf throw, and that throw is ignored.
     */
    private void hideBookTooltipDetails(ItemMeta meta) {
        if (meta == null) {
            return;
        }
        removeLoreHidingFlag(meta);
        for (ItemFlag itemFlag : ItemFlag.values()) {
            if (!isLoreHidingFlag(itemFlag)) {
                try {
                    meta.addItemFlags(itemFlag);
                } catch (Throwable ignored) {
                }
            }
        }
        for (String flagName : List.of("HIDE_ADDITIONAL_TOOLTIP", "HIDE_ITEM_SPECIFICS", "HIDE_WRITTEN_BOOK_CONTENT")) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(flagName));
            } catch (Throwable ignored) {
            }
        }
    }

    private void removeLoreHidingFlag(ItemMeta meta) {
        try {
            meta.removeItemFlags(ItemFlag.valueOf("HIDE_LORE"));
        } catch (Throwable ignored) {
        }
    }

    private boolean isLoreHidingFlag(ItemFlag itemFlag) {
        return itemFlag != null && "HIDE_LORE".equals(itemFlag.name());
    }

    /**
     * The info page takes the first slot, so with MAX_BOOK_PAGES at 100 at most 99 body pages
     * follow. Body text is dark green unless its own color codes override it.
     */
    private BaseComponent[][] buildBookLetterComponentPages(List<String> pages, String senderName, long sentAt) {
        List<BaseComponent[]> componentPages = new ArrayList<>();
        componentPages.add(buildAdminBookLetterInfoPage(senderName, sentAt));
        for (String page : sanitizeBookPages(pages)) {
            if (componentPages.size() >= MAX_BOOK_PAGES) {
                break;
            }
            componentPages.add(TextComponent.fromLegacyText(ChatColor.DARK_GREEN + MailTextFormatting.legacy(page)));
        }
        return componentPages.toArray(new BaseComponent[0][]);
    }

    /**
     * Only sender name and time are given to the renderer; the other values are null or 0.
     */
    private BaseComponent[] buildAdminBookLetterInfoPage(String senderName, long sentAt) {
        return BookLetterInformationRenderer.render(plugin, null, null, senderName, sentAt, 0L, null);
    }

    /**
     * Wraps all text into pixel-fitted lines, then fills pages: the first holds firstPageMaxLines
     * lines (at least 1), later ones 14 each. For example, 30 lines with a first-page limit of 10
     * give pages of 10, 14 and 6 lines.
     */
    private List<String> repaginateBookBodyPages(List<String> pages, int firstPageMaxLines) {
        List<String> wrappedLines = wrapBookBodyLines(combineBookPages(pages));
        List<String> repaginatedPages = new ArrayList<>();
        if (wrappedLines.isEmpty()) {
            repaginatedPages.add("");
            return repaginatedPages;
        }

        int lineIndex = 0;
        while (lineIndex < wrappedLines.size() && repaginatedPages.size() < MAX_BOOK_PAGES) {
            int lineLimit = repaginatedPages.isEmpty() ? Math.max(1, firstPageMaxLines) : MAX_BOOK_BODY_LINES_PER_PAGE;
            int endIndex = Math.min(lineIndex + lineLimit, wrappedLines.size());
            repaginatedPages.add(String.join("\n", wrappedLines.subList(lineIndex, endIndex)));
            lineIndex = endIndex;
        }
        if (repaginatedPages.isEmpty()) {
            repaginatedPages.add("");
        }
        return repaginatedPages;
    }

    /**
     * Turns every page into one line (line breaks and whitespace runs become single spaces) and
     * joins the non-blank pages with a space.
     */
    private String combineBookPages(List<String> pages) {
        List<String> safePages = sanitizeBookPages(pages);
        StringBuilder builder = new StringBuilder();
        for (String page : safePages) {
            if (page == null) {
                continue;
            }
            String normalizedPage = page.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
            if (normalizedPage.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(normalizedPage);
        }
        return builder.toString();
    }

    /**
     * Greedy wrap by pixel width. For example, "hello world" measures 22 + 4 + 26 = 52 pixels,
     * which fits in 114, so it stays one line. A word wider than a line on its own is cut into
     * chunks after the current line is closed.
     */
    private List<String> wrapBookBodyLines(String text) {
        List<String> lines = new ArrayList<>();
        String safeText = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        if (safeText.isBlank()) {
            lines.add("");
            return lines;
        }

        String[] words = safeText.split(" ");
        StringBuilder currentLine = new StringBuilder();
        for (String word : words) {
            if (word == null || word.isBlank()) {
                continue;
            }
            if (getMinecraftBookTextWidth(word) > MAX_BOOK_BODY_WIDTH_PIXELS) {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine.setLength(0);
                }
                addLongWordBookLines(lines, word);
                continue;
            }

            String candidate = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (getMinecraftBookTextWidth(candidate) <= MAX_BOOK_BODY_WIDTH_PIXELS) {
                currentLine.setLength(0);
                currentLine.append(candidate);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                }
                currentLine.setLength(0);
                currentLine.append(word);
            }
        }
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

    /**
     * Takes the widest prefix that fits, again and again, until the rest fits; a blank rest is
     * dropped.
     */
    private void addLongWordBookLines(List<String> lines, String word) {
        String remaining = word;
        while (getMinecraftBookTextWidth(remaining) > MAX_BOOK_BODY_WIDTH_PIXELS) {
            int splitIndex = findMinecraftBookPixelSplitIndex(remaining, MAX_BOOK_BODY_WIDTH_PIXELS);
            lines.add(remaining.substring(0, splitIndex));
            remaining = remaining.substring(splitIndex);
        }
        if (!remaining.isBlank()) {
            lines.add(remaining);
        }
    }

    /**
     * Walks characters until the next one would go over maxPixels. A '&' or '§' followed by a
     * character is skipped as a color code of zero width. The result is at least 1, so the chunk
     * loop always moves forward. For example, a run of '@' (7 pixels each) splits after 16
     * characters, because 16 × 7 = 112 and one more would make 119.
     */
    private int findMinecraftBookPixelSplitIndex(String text, int maxPixels) {
        int width = 0;
        int index = 0;
        while (index < text.length()) {
            char current = text.charAt(index);
            if ((current == '&' || current == '\u00a7') && index + 1 < text.length()) {
                index += 2;
                continue;
            }
            int nextWidth = minecraftBookGlyphWidth(current);
            if (width + nextWidth > maxPixels) {
                break;
            }
            width += nextWidth;
            index++;
        }
        return Math.max(1, index);
    }

    /**
     * Same color-code skipping as the split. A lone '&' at the end has no code character after it
     * and counts as a normal 6-pixel glyph.
     */
    private int getMinecraftBookTextWidth(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int width = 0;
        int index = 0;
        while (index < text.length()) {
            char current = text.charAt(index);
            if ((current == '&' || current == '\u00a7') && index + 1 < text.length()) {
                index += 2;
                continue;
            }
            width += minecraftBookGlyphWidth(current);
            index++;
        }
        return width;
    }

    /**
     * Per-character widths used for wrapping book text; every character not listed counts as 6.
     */
    private int minecraftBookGlyphWidth(char character) {
        switch (character) {
            case ' ':
            case '\u00a0':
            case 't':
            case '[':
            case ']':
            case 'I':
                return 4;
            case 'i':
            case 'l':
            case '!':
            case '.':
            case ',':
            case ':':
            case ';':
            case '|':
                return 2;
            case 'f':
            case 'k':
            case '(':
            case ')':
            case '{':
            case '}':
            case '*':
            case '"':
                return 5;
            case '\'':
            case '`':
                return 3;
            case '@':
                return 7;
            default:
                return 6;
        }
    }

    /**
     * Drops null pages and turns the rest into legacy formatting. An empty or null input becomes
     * one empty page, so a book never has zero pages.
     */
    private List<String> sanitizeBookPages(List<String> pages) {
        List<String> safePages = new ArrayList<>();
        if (pages != null) {
            for (String page : pages) {
                if (page == null) {
                    continue;
                }
                safePages.add(MailTextFormatting.legacy(page));
            }
        }
        if (safePages.isEmpty()) {
            safePages.add("");
        }
        return safePages;
    }

    /**
     * Cuts text into pieces of at most 220 characters. Each new piece starts with the last color
     * codes of the previous one, so formatting carries over, and leading spaces of the rest are
     * trimmed. With no text the single page is a yellow space.
     */
    private List<String> splitBookPages(String fullText) {
        List<String> pages = new ArrayList<>();
        String safeText = fullText == null ? "" : fullText;
        int maxPageLength = 220;
        while (safeText.length() > maxPageLength) {
            int splitIndex = findBookPageSplitIndex(safeText, maxPageLength);
            pages.add(safeText.substring(0, splitIndex));
            safeText = ChatColor.getLastColors(pages.get(pages.size() - 1)) + safeText.substring(splitIndex).trim();
        }
        if (!safeText.isBlank()) {
            pages.add(safeText);
        }
        if (pages.isEmpty()) {
            pages.add(ChatColor.YELLOW + " ");
        }
        return pages;
    }

    /**
     * Picks where to cut. A newline wins if it lies past index 40 and at most 20 characters before
     * the limit; otherwise the last space past 40; then any newline past 40; else a hard cut at
     * the limit. For example, with a newline at 100 and a space at 210 against a limit of 220, the
     * newline is 120 away, so the cut is at 210.
     */
    private int findBookPageSplitIndex(String text, int maxPageLength) {
        int safeLimit = Math.min(maxPageLength, text.length());
        if (safeLimit >= text.length()) {
            return safeLimit;
        }

        int newlineIndex = text.lastIndexOf('\n', safeLimit);
        if (newlineIndex > 40 && safeLimit - newlineIndex <= 20) {
            return newlineIndex;
        }

        int spaceIndex = text.lastIndexOf(' ', safeLimit);
        if (spaceIndex > 40) {
            return spaceIndex;
        }

        newlineIndex = text.lastIndexOf('\n', safeLimit);
        if (newlineIndex > 40) {
            return newlineIndex;
        }
        return safeLimit;
    }

    /**
     * Colors are applied and then stripped, so color codes in the title are removed. A null or
     * blank result becomes "Letter". The title is then trimmed and cut to 32 characters.
     */
    private String normalizeBookTitle(String title) {
        String safeTitle = title == null ? "Letter" : ChatColor.stripColor(plugin.getMessageManager().colorize(title));
        if (safeTitle == null || safeTitle.isBlank()) {
            safeTitle = "Letter";
        }
        safeTitle = safeTitle.trim();
        if (safeTitle.length() > 32) {
            safeTitle = safeTitle.substring(0, 32);
        }
        return safeTitle;
    }

    /**
     * Same steps as the title, with "Server" as the fallback and 64 characters as the cap.
     */
    private String normalizeBookAuthor(String author) {
        String safeAuthor = author == null ? "Server" : ChatColor.stripColor(plugin.getMessageManager().colorize(author));
        if (safeAuthor == null || safeAuthor.isBlank()) {
            safeAuthor = "Server";
        }
        safeAuthor = safeAuthor.trim();
        if (safeAuthor.length() > 64) {
            safeAuthor = safeAuthor.substring(0, 64);
        }
        return safeAuthor;
    }

    public ItemStack createAdminLetterItem(String message) {
        return createAdminLetterItem(message, null);
    }

    /**
     * Paper letter: the message is wrapped into yellow lore lines between separators under the
     * sender and sent-at lines. The sender metadata is written after setItemMeta, since the letter
     * manager sets it on the finished item.
     */
    public ItemStack createAdminLetterItem(String message, String senderDisplayName) {
        List<String> wrappedMessage = wrapColoredMessageByWords(message);
        String serverName = resolveAdminSenderName(senderDisplayName, "letter.paper-letter.admin-mail.server-name");
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        long sentAt = plugin.getMailLoreManager().now();
        List<String> lore = new ArrayList<>();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-from-admin").replace("%sender%", serverName));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.addAll(wrappedMessage);
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-take"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-delete"));
        meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-letter-name"));
        meta.setLore(lore);
        plugin.getMailLoreManager().setSentAt(meta, sentAt);

        item.setItemMeta(meta);
        plugin.getLetterManager().setLetterSenderMetadata(item, null, serverName);
        return item;
    }

    /**
     * The admin-inbox toggles only count when the package has a COD price. Either toggle sends the
     * return to ADMIN_INBOX; with neither, the destination is NONE, and each toggle is also stored
     * on the item.
     */
    private ItemStack createAdminPackageItem(Player admin, List<ItemStack> contents, CodPaymentPrice codPaymentPrice) {
        String packageSenderName = resolveAdminSenderName(null, "package.admin-mail.server-name");
        ItemStack packageItem = plugin.getPackageManager().createAdminOriginPackageItem(
                packageSenderName,
                admin.getUniqueId(),
                contents,
                codPaymentPrice,
                false,
                adminPackageMessages.get(admin.getUniqueId())
        );
        boolean hasCod = codPaymentPrice != null && !codPaymentPrice.isEmpty();
        boolean paymentReturn = hasCod && isAdminPackageCodPaymentReturnToAdminInbox(admin.getUniqueId());
        boolean declinedReturn = hasCod && isAdminPackageCodDeclinedExpiredReturnToAdminInbox(admin.getUniqueId());
        plugin.getMailMetadataManager().setCodReturnDestination(packageItem,
                paymentReturn || declinedReturn ? CodReturnDestination.ADMIN_INBOX : CodReturnDestination.NONE);
        plugin.getMailMetadataManager().setCodPaymentReturnToAdminInbox(packageItem, paymentReturn);
        plugin.getMailMetadataManager().setCodDeclinedExpiredReturnToAdminInbox(packageItem, declinedReturn);
        return packageItem;
    }

    public ItemStack createAdminMoneyItem(double amount) {
        return createAdminMoneyItem(amount, null);
    }

    public ItemStack createAdminMoneyItem(double amount, String senderDisplayName) {
        return createAdminMoneyItem(amount, senderDisplayName, null);
    }

    /**
     * Money item: the amount is stored as a string and also shown in lore with formatMoney. An
     * attached message is written both as lore and as item data.
     */
    public ItemStack createAdminMoneyItem(double amount, String senderDisplayName, String message) {
        ItemStack item = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        long sentAt = plugin.getMailLoreManager().now();
        String serverName = resolveAdminSenderName(senderDisplayName, "money.admin-mail.server-name");
        List<String> lore = new ArrayList<>();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-from-admin").replace("%sender%", serverName));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-amount").replace("%amount%", formatMoney(amount)));
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        plugin.getMailLoreManager().appendAttachedMessageLore(lore, message);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-claim"));
        meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-money-name"));
        meta.setLore(lore);
        plugin.getMailLoreManager().setSentAt(meta, sentAt);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        MailItemMarker.set(pdc, moneyItemKey);
        pdc.set(moneyAmountKey, PersistentDataType.STRING, String.valueOf(amount));
        pdc.set(moneySenderKey, PersistentDataType.STRING, serverName);

        item.setItemMeta(meta);
        plugin.getMailLoreManager().setAttachedMessage(item, message);
        return item;
    }

    /**
     * A non-blank display name wins; otherwise the name configured at configPath is used, and
     * "&a&lServer" if that is missing. The result is always colorized.
     */
    private String resolveAdminSenderName(String senderDisplayName, String configPath) {
        String rawSenderName = senderDisplayName != null && !senderDisplayName.isBlank()
                ? senderDisplayName
                : plugin.getMailSendCapabilityResolver().resolveAdminServerName(configPath, "&a&lServer");
        return plugin.getMessageManager().colorize(rawSenderName == null ? "&a&lServer" : rawSenderName);
    }

    private int sendLetterToTargets(List<MailboxData> targets, ItemStack originalLetter, UUID senderUuid, String senderName) {
        return sendLetterToTargets(targets, originalLetter, senderUuid, senderName, MailDeliveryType.LETTER, 0L);
    }

    private int sendLetterToTargets(List<MailboxData> targets, ItemStack originalLetter, UUID senderUuid, String senderName, MailDeliveryType deliveryType) {
        return sendLetterToTargets(targets, originalLetter, senderUuid, senderName, deliveryType, 0L);
    }

    /**
     * Core letter delivery. With a configured delay, every recipient is queued and only successful
     * queues are counted. Otherwise each recipient gets its own prepared item; a BUSY mailbox is
     * queued with no delay, other rejections are logged and skipped. The return value counts
     * accepted and queued recipients. For example, of 5 recipients, 3 delivered, 1 queued after
     * BUSY and 1 rejected give 4.
     */
    private int sendLetterToTargets(List<MailboxData> targets, ItemStack originalLetter, UUID senderUuid, String senderName, MailDeliveryType deliveryType, long expirationDurationSeconds) {
        if (originalLetter == null || originalLetter.getType().isAir()) {
            return 0;
        }

        int count = 0;
        int queuedCount = 0;
        int delaySeconds = getAdminDeliveryDelaySeconds(deliveryType);
        List<MailboxData> successfulTargets = new ArrayList<>();
        Map<UUID, String> deliveredMailIds = new HashMap<>();
        Map<UUID, Long> deliveredExpirationTimestamps = new HashMap<>();
        for (MailboxData target : targets) {
            // Queued mail gets its mail metadata later, so the template is passed unprepared,
            // together with the expiration length.
            if (delaySeconds > 0) {
                if (queueAdminMail(target, originalLetter, delaySeconds, DelayedMailQueueManager.NotificationType.ADMIN_LETTER,
                        senderUuid, senderName, deliveryType, 0.0d, null, 0.0d, targets.size() > 1, expirationDurationSeconds)) {
                    count++;
                }
                continue;
            }

            // A fresh item is prepared for each recipient, and its mail id is read from that item
            // for the delivery call and the events.
            ItemStack deliveredItem = prepareAdminMailItem(originalLetter, deliveryType, expirationDurationSeconds);
            applyAdminNetworkDeliveryTarget(senderUuid, deliveredItem);
            String mailId = plugin.getMailMetadataManager().getMailId(deliveredItem);
            MailboxMutationService.DeliveryResult result = plugin.getMailboxMutationService().deliverMail(
                    target.getOwnerUuid(),
                    deliveredItem,
                    mailId,
                    "admin_letter_delivered"
            );
            if (!result.accepted()) {
                if (result.status() == MailboxMutationService.Status.BUSY
                        && queueAdminMail(target, originalLetter, 0, DelayedMailQueueManager.NotificationType.ADMIN_LETTER,
                                senderUuid, senderName, deliveryType, 0.0d, null, 0.0d, targets.size() > 1, expirationDurationSeconds)) {
                    count++;
                    queuedCount++;
                    continue;
                }
                plugin.getLogger().warning("Admin letter delivery rejected for " + target.getOwnerUuid() + ": " + result.message());
                continue;
            }
            count++;
            // A delivery that was accepted but not newly delivered still counts toward the return
            // value, but triggers no notification and no entry in the event lists.
            if (result.newlyDelivered()) {
                afterDeliveryCommit(() -> plugin.getMailNotificationManager().notifyAdminLetterDelivered(target.getOwnerUuid()));
                successfulTargets.add(target);
                deliveredMailIds.put(target.getOwnerUuid(), mailId);
                deliveredExpirationTimestamps.put(target.getOwnerUuid(), plugin.getMailMetadataManager().getExpirationTimestampMillis(deliveredItem));
            }
        }

        // Events are sent only for immediate delivery, once after the storage commit. The
        // requested count leaves out recipients queued after BUSY; in the example above it is 4,
        // and the event reports 3 delivered and 1 failed.
        if (delaySeconds <= 0) {
            int immediateRecipientCount = targets.size() - queuedCount;
            afterDeliveryCommit(() -> fireAdminDeliveryEvents(
                    immediateRecipientCount,
                    successfulTargets,
                    senderUuid,
                    senderName,
                    deliveryType,
                    0.0d,
                    0.0d,
                    deliveredMailIds,
                    deliveredExpirationTimestamps
            ));
        }
        return count;
    }

    private int sendPackageToTargets(List<MailboxData> targets, ItemStack originalPackage, UUID senderUuid, String senderName, MailDeliveryType deliveryType, double codPrice) {
        return sendPackageToTargets(targets, originalPackage, senderUuid, senderName, deliveryType, codPrice, null, 0L);
    }

    private int sendPackageToTargets(List<MailboxData> targets, ItemStack originalPackage, UUID senderUuid, String senderName, MailDeliveryType deliveryType, double codPrice, String codPriceText) {
        return sendPackageToTargets(targets, originalPackage, senderUuid, senderName, deliveryType, codPrice, codPriceText, 0L);
    }

    /**
     * Same flow as letters, with the COD price and its text passed to the queue and the events so
     * the recipient's COD details match the package.
     */
    private int sendPackageToTargets(List<MailboxData> targets, ItemStack originalPackage, UUID senderUuid, String senderName, MailDeliveryType deliveryType, double codPrice, String codPriceText, long expirationDurationSeconds) {
        if (originalPackage == null || originalPackage.getType().isAir()) {
            return 0;
        }

        int count = 0;
        int queuedCount = 0;
        int delaySeconds = getAdminDeliveryDelaySeconds(deliveryType);
        List<MailboxData> successfulTargets = new ArrayList<>();
        Map<UUID, String> deliveredMailIds = new HashMap<>();
        Map<UUID, Long> deliveredExpirationTimestamps = new HashMap<>();
        for (MailboxData target : targets) {
            if (delaySeconds > 0) {
                if (queueAdminMail(target, originalPackage, delaySeconds, DelayedMailQueueManager.NotificationType.ADMIN_PACKAGE,
                        senderUuid, senderName, deliveryType, codPrice, codPriceText, 0.0d, targets.size() > 1, expirationDurationSeconds)) {
                    count++;
                }
                continue;
            }

            ItemStack deliveredItem = prepareAdminMailItem(originalPackage, deliveryType, expirationDurationSeconds);
            applyAdminNetworkDeliveryTarget(senderUuid, deliveredItem);
            String mailId = plugin.getMailMetadataManager().getMailId(deliveredItem);
            MailboxMutationService.DeliveryResult result = plugin.getMailboxMutationService().deliverMail(
                    target.getOwnerUuid(),
                    deliveredItem,
                    mailId,
                    "admin_package_delivered"
            );
            if (!result.accepted()) {
                if (result.status() == MailboxMutationService.Status.BUSY
                        && queueAdminMail(target, originalPackage, 0, DelayedMailQueueManager.NotificationType.ADMIN_PACKAGE,
                                senderUuid, senderName, deliveryType, codPrice, codPriceText, 0.0d, targets.size() > 1, expirationDurationSeconds)) {
                    count++;
                    queuedCount++;
                    continue;
                }
                plugin.getLogger().warning("Admin package delivery rejected for " + target.getOwnerUuid() + ": " + result.message());
                continue;
            }
            count++;
            if (result.newlyDelivered()) {
                afterDeliveryCommit(() -> plugin.getMailNotificationManager().notifyAdminPackageDelivered(target.getOwnerUuid()));
                successfulTargets.add(target);
                deliveredMailIds.put(target.getOwnerUuid(), mailId);
                deliveredExpirationTimestamps.put(target.getOwnerUuid(), plugin.getMailMetadataManager().getExpirationTimestampMillis(deliveredItem));
            }
        }

        if (delaySeconds <= 0) {
            int immediateRecipientCount = targets.size() - queuedCount;
            afterDeliveryCommit(() -> fireAdminDeliveryEvents(
                    immediateRecipientCount,
                    successfulTargets,
                    senderUuid,
                    senderName,
                    deliveryType,
                    codPrice,
                    codPriceText,
                    0.0d,
                    deliveredMailIds,
                    deliveredExpirationTimestamps
            ));
        }
        return count;
    }

    private int sendMoneyToTargets(List<MailboxData> targets, ItemStack originalMoneyItem, UUID senderUuid, String senderName, double amount) {
        return sendMoneyToTargets(targets, originalMoneyItem, senderUuid, senderName, amount, 0L);
    }

    /**
     * Same flow as letters, for money mail: the delay always comes from the money setting and the
     * amount travels with queued entries and events.
     */
    private int sendMoneyToTargets(List<MailboxData> targets, ItemStack originalMoneyItem, UUID senderUuid, String senderName, double amount, long expirationDurationSeconds) {
        if (originalMoneyItem == null || originalMoneyItem.getType().isAir()) {
            return 0;
        }

        int count = 0;
        int queuedCount = 0;
        int delaySeconds = getAdminDeliveryDelaySeconds(MailDeliveryType.MONEY_MAIL);
        List<MailboxData> successfulTargets = new ArrayList<>();
        Map<UUID, String> deliveredMailIds = new HashMap<>();
        Map<UUID, Long> deliveredExpirationTimestamps = new HashMap<>();
        for (MailboxData target : targets) {
            if (delaySeconds > 0) {
                if (queueAdminMail(target, originalMoneyItem, delaySeconds, DelayedMailQueueManager.NotificationType.ADMIN_MONEY,
                        senderUuid, senderName, MailDeliveryType.MONEY_MAIL, 0.0d, null, amount, targets.size() > 1, expirationDurationSeconds)) {
                    count++;
                }
                continue;
            }

            ItemStack deliveredItem = prepareAdminMailItem(originalMoneyItem, MailDeliveryType.MONEY_MAIL, expirationDurationSeconds);
            applyAdminNetworkDeliveryTarget(senderUuid, deliveredItem);
            String mailId = plugin.getMailMetadataManager().getMailId(deliveredItem);
            MailboxMutationService.DeliveryResult result = plugin.getMailboxMutationService().deliverMail(
                    target.getOwnerUuid(),
                    deliveredItem,
                    mailId,
                    "admin_money_delivered"
            );
            if (!result.accepted()) {
                if (result.status() == MailboxMutationService.Status.BUSY
                        && queueAdminMail(target, originalMoneyItem, 0, DelayedMailQueueManager.NotificationType.ADMIN_MONEY,
                                senderUuid, senderName, MailDeliveryType.MONEY_MAIL, 0.0d, null, amount, targets.size() > 1, expirationDurationSeconds)) {
                    count++;
                    queuedCount++;
                    continue;
                }
                plugin.getLogger().warning("Admin money delivery rejected for " + target.getOwnerUuid() + ": " + result.message());
                continue;
            }
            count++;
            if (result.newlyDelivered()) {
                afterDeliveryCommit(() -> plugin.getMailNotificationManager().notifyAdminMoneyDelivered(target.getOwnerUuid()));
                successfulTargets.add(target);
                deliveredMailIds.put(target.getOwnerUuid(), mailId);
                deliveredExpirationTimestamps.put(target.getOwnerUuid(), plugin.getMailMetadataManager().getExpirationTimestampMillis(deliveredItem));
            }
        }

        if (delaySeconds <= 0) {
            int immediateRecipientCount = targets.size() - queuedCount;
            afterDeliveryCommit(() -> fireAdminDeliveryEvents(
                    immediateRecipientCount,
                    successfulTargets,
                    senderUuid,
                    senderName,
                    MailDeliveryType.MONEY_MAIL,
                    0.0d,
                    amount,
                    deliveredMailIds,
                    deliveredExpirationTimestamps
            ));
        }
        return count;
    }

    /**
     * Defers the action until the storage provider commits. A RuntimeException is logged as a
     * warning, so one failed notification does not break the commit callback.
     */
    private void afterDeliveryCommit(Runnable action) {
        plugin.getStorageProvider().afterCommit(() -> {
            try {
                action.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Committed admin delivery notification failed: " + exception.getMessage());
            }
        });
    }

    /**
     * Queues a clone, so applying the network target does not change the template that other
     * recipients reuse. Recipients without a UUID and air items are refused with false.
     */
    private boolean queueAdminMail(MailboxData target,
                                   ItemStack mailItem,
                                   int delaySeconds,
                                   DelayedMailQueueManager.NotificationType notificationType,
                                   UUID senderUuid,
                                   String senderName,
                                   MailDeliveryType deliveryType,
                                   double codPrice,
                                   String codPriceText,
                                   double moneyAmount,
                                   boolean partOfMassDelivery,
                                   long expirationDurationSeconds) {
        if (target == null || target.getOwnerUuid() == null || mailItem == null || mailItem.getType().isAir()) {
            return false;
        }
        ItemStack queuedItem = mailItem.clone();
        applyAdminNetworkDeliveryTarget(senderUuid, queuedItem);
        return plugin.getDelayedMailQueueManager().queueMail(
                target.getOwnerUuid(),
                target.getLastKnownName(),
                queuedItem,
                delaySeconds,
                notificationType,
                true,
                senderUuid,
                null,
                null,
                MailDeliveryOrigin.ADMIN,
                deliveryType,
                senderUuid,
                senderName,
                codPrice,
                codPriceText,
                moneyAmount,
                partOfMassDelivery,
                expirationDurationSeconds
        );
    }

    /**
     * Each delivery type reads its own delay setting, defaulting to 5 seconds, and negatives
     * become 0. A null type counts as a paper letter. The switch has no default branch, so a new
     * delivery type needs its own case here.
     */
    private int getAdminDeliveryDelaySeconds(MailDeliveryType deliveryType) {
        MailDeliveryType safeType = deliveryType == null ? MailDeliveryType.LETTER : deliveryType;
        String configPath = switch (safeType) {
            case MONEY_MAIL -> "money.delivery-delay-seconds";
            case PACKAGE, COD_PACKAGE, RETURNED_COD_PACKAGE, COD_ITEM_CURRENCY_PAYMENT -> "package.delivery-delay-seconds";
            case LETTER -> "letter.paper-letter.delivery-delay-seconds";
            case BOOK_LETTER -> "letter.book-letter.delivery-delay-seconds";
        };
        return Math.max(0, plugin.getConfig().getInt(configPath, 5));
    }

    private void fireAdminDeliveryEvents(int requestedRecipientCount,
                                         List<MailboxData> successfulTargets,
                                         UUID senderUuid,
                                         String senderName,
                                         MailDeliveryType deliveryType,
                                         double codPrice,
                                         double moneyAmount) {
        fireAdminDeliveryEvents(requestedRecipientCount, successfulTargets, senderUuid, senderName, deliveryType, codPrice, null, moneyAmount, Map.of(), Map.of());
    }

    private void fireAdminDeliveryEvents(int requestedRecipientCount,
                                         List<MailboxData> successfulTargets,
                                         UUID senderUuid,
                                         String senderName,
                                         MailDeliveryType deliveryType,
                                         double codPrice,
                                         double moneyAmount,
                                         Map<UUID, String> deliveredMailIds) {
        fireAdminDeliveryEvents(requestedRecipientCount, successfulTargets, senderUuid, senderName, deliveryType, codPrice, null, moneyAmount, deliveredMailIds, Map.of());
    }

    private void fireAdminDeliveryEvents(int requestedRecipientCount,
                                         List<MailboxData> successfulTargets,
                                         UUID senderUuid,
                                         String senderName,
                                         MailDeliveryType deliveryType,
                                         double codPrice,
                                         double moneyAmount,
                                         Map<UUID, String> deliveredMailIds,
                                         Map<UUID, Long> deliveredExpirationTimestamps) {
        fireAdminDeliveryEvents(requestedRecipientCount, successfulTargets, senderUuid, senderName, deliveryType, codPrice, null, moneyAmount, deliveredMailIds, deliveredExpirationTimestamps);
    }

    private void fireAdminDeliveryEvents(int requestedRecipientCount,
                                         List<MailboxData> successfulTargets,
                                         UUID senderUuid,
                                         String senderName,
                                         MailDeliveryType deliveryType,
                                         double codPrice,
                                         String codPriceText,
                                         double moneyAmount) {
        fireAdminDeliveryEvents(requestedRecipientCount, successfulTargets, senderUuid, senderName, deliveryType, codPrice, codPriceText, moneyAmount, Map.of(), Map.of());
    }

    /**
     * Sends nothing when no one received the mail. More than one requested recipient gives a
     * single mass event whose failed count is requested minus delivered, never below 0. Otherwise
     * one individual event is sent for the first delivered recipient, with its own mail id and
     * expiry.
     */
    private void fireAdminDeliveryEvents(int requestedRecipientCount,
                                         List<MailboxData> successfulTargets,
                                         UUID senderUuid,
                                         String senderName,
                                         MailDeliveryType deliveryType,
                                         double codPrice,
                                         String codPriceText,
                                         double moneyAmount,
                                         Map<UUID, String> deliveredMailIds,
                                         Map<UUID, Long> deliveredExpirationTimestamps) {
        if (successfulTargets == null || successfulTargets.isEmpty()) {
            return;
        }

        if (requestedRecipientCount > 1) {
            plugin.getMailDeliveryEventManager().fireMassDelivery(
                    senderUuid,
                    senderName,
                    MailDeliveryOrigin.ADMIN,
                    deliveryType,
                    requestedRecipientCount,
                    successfulTargets.size(),
                    Math.max(0, requestedRecipientCount - successfulTargets.size()),
                    codPrice,
                    codPriceText,
                    moneyAmount,
                    false,
                    collectTargetUuids(successfulTargets),
                    firstExpirationTimestamp(deliveredExpirationTimestamps),
                    deliveredMailIds == null ? Map.of() : deliveredMailIds
            );
            return;
        }

        MailboxData target = successfulTargets.get(0);
        plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                target.getOwnerUuid(),
                target.getLastKnownName(),
                senderUuid,
                senderName,
                MailDeliveryOrigin.ADMIN,
                deliveryType,
                codPrice,
                codPriceText,
                moneyAmount,
                false,
                false,
                deliveredMailIds == null ? null : deliveredMailIds.get(target.getOwnerUuid()),
                deliveredExpirationTimestamps == null ? 0L : deliveredExpirationTimestamps.getOrDefault(target.getOwnerUuid(), 0L)
        );
    }

    /**
     * Returns the first positive timestamp in the map's iteration order. Recipients in one send
     * share the same duration, so any of them serves as the mass event's expiry.
     */
    private long firstExpirationTimestamp(Map<UUID, Long> timestamps) {
        if (timestamps == null || timestamps.isEmpty()) {
            return 0L;
        }
        for (Long value : timestamps.values()) {
            if (value != null && value > 0L) {
                return value;
            }
        }
        return 0L;
    }

    private ItemStack prepareAdminMailItem(ItemStack originalItem, MailDeliveryType deliveryType) {
        return prepareAdminMailItem(originalItem, deliveryType, 0L);
    }

    /**
     * A null type is treated as PACKAGE. The same sentAtMillis is written into the metadata and
     * used as the expiry base, so both agree.
     */
    private ItemStack prepareAdminMailItem(ItemStack originalItem, MailDeliveryType deliveryType, long expirationDurationSeconds) {
        InternalMailType internalType = switch (deliveryType == null ? MailDeliveryType.PACKAGE : deliveryType) {
            case PACKAGE -> InternalMailType.PACKAGE;
            case COD_PACKAGE -> InternalMailType.COD_PACKAGE;
            case RETURNED_COD_PACKAGE -> InternalMailType.RETURNED_COD_PACKAGE;
            case COD_ITEM_CURRENCY_PAYMENT -> InternalMailType.COD_ITEM_CURRENCY_PAYMENT;
            case MONEY_MAIL -> InternalMailType.MONEY_MAIL;
            case LETTER -> InternalMailType.PAPER_LETTER;
            case BOOK_LETTER -> InternalMailType.BOOK_LETTER;
        };
        long sentAtMillis = System.currentTimeMillis();
        ItemStack deliveredItem = plugin.getMailMetadataManager().prepareNewMailItem(
                originalItem,
                internalType,
                InternalMailOrigin.ADMIN,
                sentAtMillis,
                resolveAdminPackageCodReturnDestination(originalItem),
                plugin.getMailMetadataManager().isCodPaymentReturnToAdminInbox(originalItem),
                plugin.getMailMetadataManager().isCodDeclinedExpiredReturnToAdminInbox(originalItem)
        );
        applyExpirationMetadata(deliveredItem, sentAtMillis, expirationDurationSeconds);
        return deliveredItem;
    }

    /**
     * Allowed backends, excluded backends and group are reset before the new type is written, so
     * values already on the item do not mix with the new target. Only the field that matches the
     * target type is filled again.
     */
    private void applyAdminNetworkDeliveryTarget(UUID adminUuid, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        NetworkDeliveryTarget target = getAdminNetworkDeliveryTarget(adminUuid);
        if (target == null) {
            plugin.getMailMetadataManager().setNetworkTargetType(item, MailNetworkTargetType.WHOLE_NETWORK);
            return;
        }
        plugin.getMailMetadataManager().setNetworkAllowedBackends(item, java.util.List.of());
        plugin.getMailMetadataManager().setNetworkExcludedBackends(item, java.util.List.of());
        plugin.getMailMetadataManager().setNetworkBackendGroup(item, "");
        switch (target.getType()) {
            case WHOLE_NETWORK -> plugin.getMailMetadataManager().setNetworkTargetType(item, MailNetworkTargetType.WHOLE_NETWORK);
            case CURRENT_BACKEND_ONLY -> plugin.getMailMetadataManager().setNetworkTargetType(item, MailNetworkTargetType.CURRENT_BACKEND_ONLY);
            case ONLY_BACKENDS -> {
                plugin.getMailMetadataManager().setNetworkTargetType(item, MailNetworkTargetType.ONLY_BACKENDS);
                plugin.getMailMetadataManager().setNetworkAllowedBackends(item, target.getAllowedBackends());
            }
            case EXCLUDE_BACKENDS -> {
                plugin.getMailMetadataManager().setNetworkTargetType(item, MailNetworkTargetType.EXCLUDE_BACKENDS);
                plugin.getMailMetadataManager().setNetworkExcludedBackends(item, target.getExcludedBackends());
            }
            case BACKEND_GROUP -> {
                plugin.getMailMetadataManager().setNetworkTargetType(item, MailNetworkTargetType.BACKEND_GROUP);
                plugin.getMailMetadataManager().setNetworkBackendGroup(item, target.getBackendGroup());
            }
        }
    }

    /**
     * A destination already stored on the item wins. Otherwise packages with a sender UUID return
     * to the player, and all others get NONE.
     */
    private CodReturnDestination resolveAdminPackageCodReturnDestination(ItemStack originalItem) {
        CodReturnDestination stored = plugin.getMailMetadataManager().getCodReturnDestination(originalItem);
        if (stored != CodReturnDestination.NONE) {
            return stored;
        }
        return plugin.getPackageManager() != null && plugin.getPackageManager().getSenderUuid(originalItem) != null
                ? CodReturnDestination.PLAYER
                : CodReturnDestination.NONE;
    }

    /**
     * A duration of 0 or less adds no expiry. Math.addExact and multiplyExact catch overflow,
     * which is logged and skipped. For example, sent at 1,000,000 ms with 3,600 s gives 1,000,000
     * + 3,600,000 = 4,600,000 ms. The localized expiry line is added at the end of the existing
     * lore.
     */
    private void applyExpirationMetadata(ItemStack item, long sentAtMillis, long expirationDurationSeconds) {
        if (item == null || item.getType().isAir() || expirationDurationSeconds <= 0L) {
            return;
        }
        long expiresAtMillis;
        try {
            expiresAtMillis = Math.addExact(sentAtMillis, Math.multiplyExact(expirationDurationSeconds, 1000L));
        } catch (ArithmeticException ex) {
            plugin.getLogger().warning("[MailboxGUI] Skipped admin mail expiration because duration overflowed.");
            return;
        }
        plugin.getMailMetadataManager().setExpirationTimestampMillis(item, expiresAtMillis);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        java.util.List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new java.util.ArrayList<>(meta.getLore())
                : new java.util.ArrayList<>();
        lore.add(plugin.getMessageManager().getRawMessage("item-mail-lore-expires-on")
                .replace("%date%", plugin.getMailLoreManager().formatServerTime(expiresAtMillis)));
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Null entries and entries without an owner are skipped, so the list can be shorter than the
     * input.
     */
    private List<UUID> collectTargetUuids(List<MailboxData> targets) {
        List<UUID> uuids = new ArrayList<>();
        if (targets == null) {
            return uuids;
        }
        for (MailboxData target : targets) {
            if (target != null && target.getOwnerUuid() != null) {
                uuids.add(target.getOwnerUuid());
            }
        }
        return uuids;
    }

    private void publishMailboxChanged(UUID ownerUuid, String reason) {
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().publish(ownerUuid, reason);
        }
    }

    /**
     * Null entries are skipped; a missing or blank name becomes the localized unknown-player text,
     * so the list matches the non-null recipients.
     */
    private List<String> collectTargetNames(List<MailboxData> targets) {
        List<String> names = new ArrayList<>();
        if (targets == null) {
            return names;
        }
        for (MailboxData target : targets) {
            if (target == null) {
                continue;
            }
            String name = target.getLastKnownName();
            names.add(name == null || name.isBlank()
                    ? plugin.getMessageManager().getRawMessage("gui-common-unknown-player")
                    : name);
        }
        return names;
    }

    /**
     * Looks up stored recipient UUIDs again at send time. NPC UUIDs and mailboxes that no longer
     * exist are left out, so the result may be empty even when UUIDs are stored.
     */
    private List<MailboxData> resolveSelectedTargets(List<UUID> targetUuids) {
        List<MailboxData> targets = new ArrayList<>();
        if (targetUuids == null) {
            return targets;
        }
        for (UUID targetUuid : targetUuids) {
            if (PlayerIdentityManager.isNpc(plugin, targetUuid)) {
                continue;
            }
            MailboxData data = mailboxManager.getMailboxData(targetUuid);
            if (data != null) {
                targets.add(data);
            }
        }
        return targets;
    }

    /**
     * Joins the names with ", "; with no names the unknown-player text is used.
     */
    private String formatSelectedTargetNames(List<String> names) {
        if (names == null || names.isEmpty()) {
            return plugin.getMessageManager().getRawMessage("gui-common-unknown-player");
        }
        return String.join(", ", names);
    }

    /**
     * Every audience not named in the switch is shown with the selected-mailbox text.
     */
    private String formatAudience(Player admin, AdminMailAudience audience) {
        return switch (audience) {
            case ALL_MAILBOXES -> plugin.getMessageManager().getRawMessage(admin, "admin-audience-all-mailboxes");
            case ONLINE_MAILBOXES -> plugin.getMessageManager().getRawMessage(admin, "admin-audience-online-mailboxes");
            case OFFLINE_MAILBOXES -> plugin.getMessageManager().getRawMessage(admin, "admin-audience-offline-mailboxes");
            default -> plugin.getMessageManager().getRawMessage(admin, "admin-audience-selected-mailbox");
        };
    }

    /**
     * Uses the economy hook's format when a hook exists; otherwise a dollar sign and two decimals,
     * for example 12.5 becomes "$12.50".
     */
    private String formatMoney(double amount) {
        if (plugin.getEconomyHookManager() != null) {
            return plugin.getEconomyHookManager().format(amount);
        }
        return String.format("$%.2f", amount);
    }

    /**
     * Clears every letter and book-draft entry, but does not put the admin's backed-up hand item
     * back.
     */
    private void clearLetterSelectionState(UUID adminUuid) {
        pendingLetterTargetSelections.remove(adminUuid);
        selectedLetterTargets.remove(adminUuid);
        selectedLetterTargetNames.remove(adminUuid);
        selectedLetterTargetUuids.remove(adminUuid);
        selectedLetterTargetDisplayNames.remove(adminUuid);
        activeLetterPrompts.remove(adminUuid);
        pendingAdminLetterTypes.remove(adminUuid);
        pendingAdminBookLetterTitles.remove(adminUuid);
        pendingAdminBookLetterMessages.remove(adminUuid);
        pendingAdminBookLetterPages.remove(adminUuid);
        pendingAdminBookDraftHandBackups.remove(adminUuid);
        pendingAdminBookDraftSlots.remove(adminUuid);
        waitingForAdminBookLetterTitle.remove(adminUuid);
        waitingForAdminBookLetterMessage.remove(adminUuid);
    }

    public void clearAdminPackageSelectionState(UUID adminUuid) {
        clearPackageSelectionState(adminUuid);
    }

    /**
     * Leaves the expiration choice and network target alone, so what the admin picked earlier
     * still applies to the compose that follows.
     */
    public void clearAllAdminSendState(UUID adminUuid) {
        clearLetterSelectionState(adminUuid);
        clearPackageSelectionState(adminUuid);
        clearMoneySelectionState(adminUuid);
    }

    /**
     * Clears every package entry, the message and the refresh flag included, and both admin-inbox
     * toggles.
     */
    private void clearPackageSelectionState(UUID adminUuid) {
        pendingPackageTargetSelections.remove(adminUuid);
        activePackageSessions.remove(adminUuid);
        activeSelectedPackageSessions.remove(adminUuid);
        selectedPackageTargets.remove(adminUuid);
        selectedPackageTargetNames.remove(adminUuid);
        selectedPackageTargetUuids.remove(adminUuid);
        selectedPackageTargetDisplayNames.remove(adminUuid);
        adminPackageCodPaymentPrices.remove(adminUuid);
        adminPackageExperienceAmounts.remove(adminUuid);
        adminPackageDraftContents.remove(adminUuid);
        clearAdminPackageCodReturnToggles(adminUuid);
        waitingForAdminPackageCodInput.remove(adminUuid);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
        waitingForAdminPackageMessageInput.remove(adminUuid);
        adminPackageMessages.remove(adminUuid);
        adminPackageComposeRefreshes.remove(adminUuid);
    }

    private void clearAdminPackageCodReturnToggles(UUID adminUuid) {
        adminPackageCodPaymentReturnToAdminInbox.remove(adminUuid);
        adminPackageCodDeclinedExpiredReturnToAdminInbox.remove(adminUuid);
    }

    /**
     * Saves the current content slots without experience items. confirmAndSendPackage adds
     * experience again from the stored amount.
     */
    private void preserveAdminPackageDraft(UUID adminUuid, Inventory inventory) {
        adminPackageDraftContents.put(
                adminUuid,
                plugin.getPackageManager().stripPackageExperienceItems(readAdminPackageDraftContents(inventory))
        );
    }

    private void clearMoneySelectionState(UUID adminUuid) {
        pendingMoneyTargetSelections.remove(adminUuid);
        selectedMoneyTargets.remove(adminUuid);
        selectedMoneyTargetNames.remove(adminUuid);
        selectedMoneyTargetUuids.remove(adminUuid);
        selectedMoneyTargetDisplayNames.remove(adminUuid);
        activeMoneyPrompts.remove(adminUuid);
        waitingForAdminMoneyMessageInput.remove(adminUuid);
        waitingForAdminMoneyAmountInput.remove(adminUuid);
        adminMoneyMessages.remove(adminUuid);
    }

    /**
     * Adds the "&e" yellow prefix before colorizing and wrapping, then adds one leading space to
     * the first line only.
     */
    private List<String> wrapColoredMessageByWords(String rawMessage) {
        List<String> lines = new ArrayList<>(MailMessageRules.wrapColored(plugin.getMessageManager().colorize("&e" + rawMessage)));
        if (!lines.isEmpty()) {
            lines.set(0, " " + lines.get(0));
        }
        return lines;
    }
}

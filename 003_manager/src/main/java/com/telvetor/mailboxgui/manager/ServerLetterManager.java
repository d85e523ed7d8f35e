/*
 * Runs the staff-side send flows for letters, book letters, money mail and packages. Each flow
 * records per-admin state in UUID-keyed maps and sets, then waits for a GUI click, a chat line or
 * a book edit, then builds one mail item and puts a clone into each target MailboxData inbox.
 * Targets come from an audience (every available mailbox, or online players here and across the
 * network) or from mailboxes picked in a target GUI, with separate single-target and multi-target
 * maps per flow. The methods that open a new flow call clearAllAdminSendState first, and the chat
 * and book handlers check the stored state in a fixed order to decide what a line belongs to.
 * Successful deliveries are saved, notified and reported through individual or mass delivery
 * events, while text helpers wrap paper-letter lore by visible characters and split book text into
 * pages.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.gui.AdminLetterTypeSelectionGUI;
import com.telvetor.mailboxgui.gui.AdminMailAudienceGUI;
import com.telvetor.mailboxgui.gui.AdminPackageComposeGUI;
import com.telvetor.mailboxgui.gui.AdminSendMailGUI;
import com.telvetor.mailboxgui.model.AdminMailAudience;
import com.telvetor.mailboxgui.model.CodPaymentParseResult;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.LetterComposeType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.network.NetworkPlayerIndexManager;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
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

public class ServerLetterManager {

    /**
     * Caps the visible characters taken from a paper letter message across all of its lore lines;
     * colour codes do not count, and wrapColoredMessageByWords stops, or cuts the last word short,
     * once 256 visible characters have been placed.
     */
    private static final int MAX_VISIBLE_MESSAGE_LENGTH = 256;
    /**
     * Widest lore line, in visible characters, that wrapColoredMessageByWords builds; a single
     * word longer than this is cut to 28 characters rather than carried onto another line.
     */
    private static final int MAX_VISIBLE_LINE_LENGTH = 28;
    /**
     * Upper bound on pages in a written book letter, counting the info page that
     * buildBookLetterComponentPages puts first, so at most 99 body pages follow it;
     * repaginateBookBodyPages applies the same cap to the pages it emits.
     */
    private static final int MAX_BOOK_PAGES = 100;
    /**
     * Body lines per page after the first in repaginateBookBodyPages; the first page takes its own
     * limit from the caller.
     */
    private static final int MAX_BOOK_BODY_LINES_PER_PAGE = 14;
    /**
     * Line width, in the estimated pixels of minecraftBookGlyphWidth, that wrapBookBodyLines fills
     * before starting a new line; for example nineteen default-width characters measure exactly
     * 114.
     */
    private static final int MAX_BOOK_BODY_WIDTH_PIXELS = 114;
    private static final int ADMIN_BACK_FIRST_PAGE_BODY_LINES = 10;

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    /**
     * Both GUIs are created once and reused for every admin; all per-admin progress lives in the
     * maps and sets below, not in the GUI objects.
     */
    private final AdminSendMailGUI adminSendMailGUI;
    private final AdminPackageComposeGUI adminPackageComposeGUI;

    /**
     * Audience chosen for a letter broadcast, keyed by admin UUID; hasActivePrompt and
     * handleChatInput treat an entry here as a letter still waiting for its text.
     */
    private final Map<UUID, AdminMailAudience> activeLetterPrompts = new HashMap<>();
    /**
     * Audience for a package compose session; confirmAndSendPackage needs either an entry here or
     * a flag in activeSelectedPackageSessions before it sends anything.
     */
    private final Map<UUID, AdminMailAudience> activePackageSessions = new HashMap<>();
    /**
     * Audience for a money broadcast; handleMoneyChatInput reads it only after finding no selected
     * money targets.
     */
    private final Map<UUID, AdminMailAudience> activeMoneyPrompts = new HashMap<>();
    /**
     * Compose style picked in the letter type menu; clearAllAdminSendState erases it, so the
     * methods that clear state while staying in a letter flow read it first and store it again.
     */
    private final Map<UUID, LetterComposeType> pendingAdminLetterTypes = new HashMap<>();
    /**
     * Book letter title, message text and page list being assembled, filled either by chat input
     * or by edits to the draft book; sendAdminBookLetterDraft needs a non-blank title and a
     * non-empty page list.
     */
    private final Map<UUID, String> pendingAdminBookLetterTitles = new HashMap<>();
    private final Map<UUID, String> pendingAdminBookLetterMessages = new HashMap<>();
    private final Map<UUID, List<String>> pendingAdminBookLetterPages = new HashMap<>();
    /**
     * Copy of the item that sat in the main hand before the draft book replaced it, and the slot
     * it came from; an entry in the backup map is what marks a book draft as active, and
     * restoreAdminBookDraftHand uses both to put the item back.
     */
    private final Map<UUID, ItemStack> pendingAdminBookDraftHandBackups = new HashMap<>();
    private final Map<UUID, Integer> pendingAdminBookDraftSlots = new HashMap<>();
    /**
     * Flags for the chat-driven book flow: while one is set, the admin's next chat line is taken
     * as the book title or as the body instead of as a plain letter.
     */
    private final Set<UUID> waitingForAdminBookLetterTitle = new HashSet<>();
    private final Set<UUID> waitingForAdminBookLetterMessage = new HashSet<>();
    /**
     * Admins who currently have a recipient picker open for letters, packages or money; the flag
     * is set just before the GUI opens and removed on a pick or a cancel.
     */
    private final Set<UUID> pendingLetterTargetSelections = new HashSet<>();
    private final Set<UUID> pendingPackageTargetSelections = new HashSet<>();
    private final Set<UUID> pendingMoneyTargetSelections = new HashSet<>();
    /**
     * Single-recipient and multi-recipient letter selections; each select method fills one kind
     * and removes the other, so at most one kind is present. The UUID list and display-name list
     * are built from the same target list.
     */
    private final Map<UUID, UUID> selectedLetterTargets = new HashMap<>();
    private final Map<UUID, String> selectedLetterTargetNames = new HashMap<>();
    private final Map<UUID, List<UUID>> selectedLetterTargetUuids = new HashMap<>();
    private final Map<UUID, List<String>> selectedLetterTargetDisplayNames = new HashMap<>();
    /**
     * Marks a package compose opened for picked recipients rather than for an audience; cancel and
     * confirm use it to choose between the selected-recipient and audience paths.
     */
    private final Set<UUID> activeSelectedPackageSessions = new HashSet<>();
    private final Map<UUID, UUID> selectedPackageTargets = new HashMap<>();
    private final Map<UUID, String> selectedPackageTargetNames = new HashMap<>();
    private final Map<UUID, List<UUID>> selectedPackageTargetUuids = new HashMap<>();
    private final Map<UUID, List<String>> selectedPackageTargetDisplayNames = new HashMap<>();
    /**
     * Package extras set through chat while the compose GUI is closed: the COD price, the
     * experience amount, and a snapshot of the content slots taken when the chat prompt began.
     */
    private final Map<UUID, CodPaymentPrice> adminPackageCodPaymentPrices = new HashMap<>();
    private final Map<UUID, Integer> adminPackageExperienceAmounts = new HashMap<>();
    private final Map<UUID, List<ItemStack>> adminPackageDraftContents = new HashMap<>();
    /**
     * Which package chat prompt is waiting; each begin method sets one flag and removes the other,
     * so at most one is waiting at a time.
     */
    private final Set<UUID> waitingForAdminPackageCodInput = new HashSet<>();
    private final Set<UUID> waitingForAdminPackageExperienceInput = new HashSet<>();
    /**
     * Money recipients, kept the same way as letter recipients: one target with its name, or
     * parallel UUID and display-name lists.
     */
    private final Map<UUID, UUID> selectedMoneyTargets = new HashMap<>();
    private final Map<UUID, String> selectedMoneyTargetNames = new HashMap<>();
    private final Map<UUID, List<UUID>> selectedMoneyTargetUuids = new HashMap<>();
    private final Map<UUID, List<String>> selectedMoneyTargetDisplayNames = new HashMap<>();

    private final NamespacedKey packageKey;
    private final NamespacedKey packageDataBytesKey;
    /**
     * Persistent data keys are namespaced by the plugin, so values are found again only through
     * keys built the same way; the money keys hold the marker, amount and sender written by
     * createAdminMoneyItem, and the book letter keys hold its marker, title and sender name.
     */
    private final NamespacedKey moneyItemKey;
    private final NamespacedKey moneyAmountKey;
    private final NamespacedKey moneySenderKey;
    private final NamespacedKey bookLetterKey;
    private final NamespacedKey bookLetterTitleKey;
    private final NamespacedKey bookLetterSenderNameKey;
    /**
     * Marks the writable draft book handed to the admin; isAdminBookDraftItem looks for the
     * integer 1 under this key so cleanup can find and remove every copy.
     */
    private final NamespacedKey adminBookLetterDraftKey;

    /**
     * Creates the two compose GUIs and the persistent data keys; nothing is opened and no
     * per-admin state exists until a flow starts.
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
     * Opens the main send menu with the selector sound; the cancel paths of each recipient picker
     * return here.
     */
    public void openMenu(Player admin) {
        adminSendMailGUI.open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * Behaves exactly like openMenu; no prompt state is recorded.
     */
    public void startPrompt(Player admin) {
        openMenu(admin);
    }

    /**
     * Starts a letter flow: wipes all letter, package and money state for the admin, records the
     * compose type with null turned into CLASSIC, and opens the letter audience GUI. A null admin
     * is ignored.
     */
    public void selectAdminLetterType(Player admin, LetterComposeType composeType) {
        if (admin == null) return;

        clearAllAdminSendState(admin.getUniqueId());
        pendingAdminLetterTypes.put(admin.getUniqueId(), composeType == null ? LetterComposeType.CLASSIC : composeType);
        new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.LETTER).open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * Drops the compose type and every book-draft field but leaves letter targets and audience
     * prompts as they are. The hand backup entry is removed without putting the held item back;
     * restoreAdminBookDraftHand is the method that does that.
     */
    public void clearPendingAdminLetterType(UUID uuid) {
        if (uuid == null) return;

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
     * Ends a book draft without reopening any menu. The hand is restored before
     * clearLetterSelectionState runs because that call deletes the backup and slot entries that
     * restoreAdminBookDraftHand reads.
     */
    public void cleanupAdminBookDraft(Player admin) {
        if (admin == null) return;

        restoreAdminBookDraftHand(admin);
        clearLetterSelectionState(admin.getUniqueId());
    }

    /**
     * A draft counts as active exactly while a hand backup entry exists, which openAdminBookDraft
     * adds and restoreAdminBookDraftHand removes.
     */
    public boolean isAdminBookDraftActive(Player admin) {
        if (admin == null) return false;

        return pendingAdminBookDraftHandBackups.containsKey(admin.getUniqueId());
    }

    /**
     * Recognises the draft only by material plus marker; a writable book without the marker, a
     * written book or a null item returns false.
     */
    public boolean isAdminBookDraftItem(ItemStack item) {
        if (item == null || item.getType() != Material.WRITABLE_BOOK || !item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Integer draftMarker = pdc.get(adminBookLetterDraftKey, PersistentDataType.INTEGER);

        return draftMarker != null && draftMarker == 1;
    }

    /**
     * Same restore-then-clear order as cleanupAdminBookDraft, then the letter type selection
     * reopens so the admin can start over.
     */
    public void cancelActiveAdminBookDraft(Player admin) {
        if (admin == null) return;

        UUID adminUuid = admin.getUniqueId();
        restoreAdminBookDraftHand(admin);
        clearLetterSelectionState(adminUuid);

        new AdminLetterTypeSelectionGUI(plugin).open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * Begins an audience letter. The compose type is read before clearAllAdminSendState because
     * that call removes it, and it is stored again next to the audience. BOOK hands the admin a
     * draft book, while CLASSIC waits for the next chat line, which handleChatInput sends to the
     * audience.
     */
    public void startLetterPrompt(Player admin, AdminMailAudience audience) {
        LetterComposeType composeType = pendingAdminLetterTypes.getOrDefault(admin.getUniqueId(), LetterComposeType.CLASSIC);
        clearAllAdminSendState(admin.getUniqueId());
        pendingAdminLetterTypes.put(admin.getUniqueId(), composeType);
        activeLetterPrompts.put(admin.getUniqueId(), audience);
        admin.closeInventory();

        if (composeType == LetterComposeType.BOOK) {
            openAdminBookDraft(admin);
            return;
        }

        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-letter-prompt")
                .replace("%audience%", formatAudience(admin, audience)));
    }

    /**
     * Opens the letter recipient picker, keeping the compose type across the state wipe. When
     * getAvailableAdminDeliveryTargets returns nothing the admin only gets a message and no
     * pending flag is set.
     */
    public void openLetterTargetSelection(Player admin, int page) {
        LetterComposeType composeType = pendingAdminLetterTypes.getOrDefault(admin.getUniqueId(), LetterComposeType.CLASSIC);
        clearAllAdminSendState(admin.getUniqueId());
        pendingAdminLetterTypes.put(admin.getUniqueId(), composeType);
        List<MailboxData> availableTargets = mailboxManager.getAvailableAdminDeliveryTargets(admin);

        if (availableTargets.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            return;
        }

        pendingLetterTargetSelections.add(admin.getUniqueId());
        plugin.getLetterManager().getTargetGUI().open(admin, availableTargets, page, true);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    public boolean isPendingLetterTargetSelection(UUID uuid) {
        return pendingLetterTargetSelections.contains(uuid);
    }

    /**
     * Backs out of the letter picker to the main menu; only the pending flag is dropped, so the
     * compose type stays for the next attempt.
     */
    public void cancelLetterTargetSelection(Player admin) {
        pendingLetterTargetSelections.remove(admin.getUniqueId());
        openMenu(admin);
    }

    /**
     * Stores one recipient, then either opens the book draft or asks for the message in chat. The
     * owner UUID and last known name come from the stored MailboxData rather than from the
     * argument, and a missing mailbox leaves every map unchanged.
     */
    public void selectLetterTargetAndPromptMessage(Player admin, UUID targetUuid) {
        MailboxData targetData = mailboxManager.getMailboxData(targetUuid);

        if (targetData == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
            return;
        }

        UUID adminUuid = admin.getUniqueId();
        LetterComposeType composeType = pendingAdminLetterTypes.getOrDefault(adminUuid, LetterComposeType.CLASSIC);

        // Removing the audience prompt and the multi-target lists leaves the single target as the
        // only letter state that handleChatInput and sendAdminBookLetterDraft will find.
        pendingLetterTargetSelections.remove(adminUuid);
        activeLetterPrompts.remove(adminUuid);
        selectedLetterTargetUuids.remove(adminUuid);
        selectedLetterTargetDisplayNames.remove(adminUuid);
        selectedLetterTargets.put(adminUuid, targetData.getOwnerUuid());
        selectedLetterTargetNames.put(adminUuid, targetData.getLastKnownName());
        admin.closeInventory();

        if (composeType == LetterComposeType.BOOK) {
            openAdminBookDraft(admin);
            return;
        }

        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-letter-selected-prompt")
                .replace("%target%", targetData.getLastKnownName()));
    }

    /**
     * Multi-recipient variant: stores the UUIDs and display names of the given mailboxes and
     * removes any single target. A null admin, a null list or an empty list stores nothing.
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

        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-letter-selected-prompt")
                .replace("%target%", formatSelectedTargetNames(selectedLetterTargetDisplayNames.get(adminUuid))));
    }

    /**
     * Money prompts are refused while money mail is disabled; otherwise the audience is stored and
     * handleMoneyChatInput reads the next chat line as an amount.
     */
    public void startMoneyPrompt(Player admin, AdminMailAudience audience) {
        if (!plugin.getMoneyMailManager().isMoneyEnabled()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-economy-unavailable"));
            return;
        }

        clearAllAdminSendState(admin.getUniqueId());
        activeMoneyPrompts.put(admin.getUniqueId(), audience);
        admin.closeInventory();
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-money-prompt")
                .replace("%audience%", formatAudience(admin, audience)));
    }

    /**
     * Same pattern as openLetterTargetSelection, but for money and without a compose type to keep.
     */
    public void openMoneyTargetSelection(Player admin, int page) {
        if (!plugin.getMoneyMailManager().isMoneyEnabled()) {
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
        openMenu(admin);
    }

    /**
     * Stores one money recipient after checking again that money mail is enabled and the mailbox
     * exists, then asks for the amount in chat.
     */
    public void selectMoneyTargetAndPromptAmount(Player admin, UUID targetUuid) {
        if (!plugin.getMoneyMailManager().isMoneyEnabled()) {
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
        admin.closeInventory();
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-money-selected-prompt")
                .replace("%target%", targetData.getLastKnownName()));
    }

    /**
     * Multi-recipient money variant; the money-enabled check runs before the null checks, so a
     * disabled economy is reported even for an empty list.
     */
    public void selectMoneyTargetsAndPromptAmount(Player admin, List<MailboxData> targets) {
        if (!plugin.getMoneyMailManager().isMoneyEnabled()) {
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
        admin.closeInventory();
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-money-selected-prompt")
                .replace("%target%", formatSelectedTargetNames(selectedMoneyTargetDisplayNames.get(adminUuid))));
    }

    /**
     * True while a letter waits for chat text in any of the three letter states: audience, single
     * target or target list.
     */
    public boolean hasActivePrompt(UUID uuid) {
        return activeLetterPrompts.containsKey(uuid)
                || selectedLetterTargets.containsKey(uuid)
                || selectedLetterTargetUuids.containsKey(uuid);
    }

    public boolean hasActiveMoneyPrompt(UUID uuid) {
        return activeMoneyPrompts.containsKey(uuid)
                || selectedMoneyTargets.containsKey(uuid)
                || selectedMoneyTargetUuids.containsKey(uuid);
    }

    /**
     * Records which letter or money state existed before wiping it, so the admin returns to the
     * right screen. Priority is selected letter target, then selected money target, then letter
     * audience, then money audience; with none of these only the cancel message is shown. Package
     * state is not touched.
     */
    public void cancelPrompt(Player admin) {
        UUID adminUuid = admin.getUniqueId();
        boolean hadSelectedLetterTarget = selectedLetterTargets.containsKey(adminUuid) || selectedLetterTargetUuids.containsKey(adminUuid);
        boolean hadSelectedMoneyTarget = selectedMoneyTargets.containsKey(adminUuid) || selectedMoneyTargetUuids.containsKey(adminUuid);
        AdminMailAudience letterAudience = activeLetterPrompts.get(adminUuid);
        AdminMailAudience moneyAudience = activeMoneyPrompts.get(adminUuid);

        waitingForAdminBookLetterTitle.remove(adminUuid);
        waitingForAdminBookLetterMessage.remove(adminUuid);
        pendingAdminBookLetterTitles.remove(adminUuid);
        pendingAdminBookLetterMessages.remove(adminUuid);
        pendingAdminBookLetterPages.remove(adminUuid);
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
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-cancelled"));

        // The compose type was not removed above, so openLetterTargetSelection carries it into the
        // new selection.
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
     * Routes a chat line typed during a letter flow. Order matters: cancel comes first, then the
     * book title and body prompts, then a target list, then a single target, then an audience
     * prompt; a line matching none of them is ignored. The cancel test uses the normalised text,
     * while stored text keeps the raw message.
     */
    public void handleChatInput(Player admin, String message) {
        UUID adminUuid = admin.getUniqueId();
        String normalizedMessage = ChatInputSanitizer.normalizeControlInput(message);

        if (normalizedMessage.equalsIgnoreCase("cancel")) {
            cancelPrompt(admin);
            return;
        }

        // Title step of the chat book flow; normalizeBookTitle strips colours, trims and cuts to
        // 32 characters. If a body was stored earlier the book is sent at once, otherwise the
        // admin is asked for the body next.
        if (waitingForAdminBookLetterTitle.contains(adminUuid)) {
            String title = normalizeBookTitle(message);
            if (title.isBlank()) {
                admin.sendMessage(plugin.getMessageManager()
                        .getMessage(admin, "admin-sendmail-book-letter-title-invalid"));
                return;
            }

            waitingForAdminBookLetterTitle.remove(adminUuid);
            pendingAdminBookLetterTitles.put(adminUuid, title);

            if (pendingAdminBookLetterMessages.containsKey(adminUuid)) {
                pendingAdminBookLetterPages.put(adminUuid, splitBookPages(pendingAdminBookLetterMessages.get(adminUuid)));
                sendAdminBookLetterDraft(admin);
                return;
            }

            waitingForAdminBookLetterMessage.add(adminUuid);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-message-prompt"));
            return;
        }

        // The remove call both tests and consumes the flag, so exactly one chat line becomes the
        // body; splitBookPages turns it into pages before sending.
        if (waitingForAdminBookLetterMessage.remove(adminUuid)) {
            pendingAdminBookLetterMessages.put(adminUuid, message);
            pendingAdminBookLetterPages.put(adminUuid, splitBookPages(message));
            sendAdminBookLetterDraft(admin);
            return;
        }

        boolean bookLetter = false;
        String bookTitle = null;
        MailDeliveryType deliveryType = MailDeliveryType.LETTER;

        // Multi-target letter: UUIDs are resolved again so mailboxes removed since selection are
        // skipped, and if none remain the whole letter selection is dropped. One letter item is
        // built and sendLetterToTargets clones it into each inbox.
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
                    resolveAdminSenderName(null, "letter.admin-server-name"), deliveryType);
            String targetNames = formatSelectedTargetNames(selectedLetterTargetDisplayNames.get(adminUuid));
            // The display names are formatted before clearLetterSelectionState removes them from
            // the map.
            clearLetterSelectionState(adminUuid);

            admin.sendMessage(plugin.getMessageManager()
                    .getMessage(admin, "admin-sendmail-letter-sent-selected")
                    .replace("%target%", targetNames)
                    .replace("%count%", String.valueOf(sentCount)));
            return;
        }

        // Single-target letter: the mailbox is looked up again at send time. Save, notification
        // and event happen only if addInboxItem accepts the clone, while the selection is cleared
        // and the sent message shown in both cases.
        UUID selectedTargetUuid = selectedLetterTargets.get(adminUuid);

        if (selectedTargetUuid != null) {
            String targetName = selectedLetterTargetNames.getOrDefault(
                    adminUuid,
                    plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player")
            );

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

            if (targetData.addInboxItem(adminLetter.clone())) {
                plugin.getMailDataManager().saveMailboxData(targetData);
                plugin.getMailNotificationManager().notifyAdminLetterDelivered(targetData.getOwnerUuid());
                plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                        targetData.getOwnerUuid(),
                        targetData.getLastKnownName(),
                        admin.getUniqueId(),
                        resolveAdminSenderName(null, "letter.admin-server-name"),
                        MailDeliveryOrigin.ADMIN,
                        deliveryType,
                        0.0,
                        0.0,
                        false,
                        false
                );
            }

            selectedLetterTargets.remove(adminUuid);
            selectedLetterTargetNames.remove(adminUuid);
            pendingAdminLetterTypes.remove(adminUuid);

            admin.sendMessage(plugin.getMessageManager()
                    .getMessage(admin, "admin-sendmail-letter-sent-selected")
                    .replace("%target%", targetName));
            return;
        }

        // Audience letter: the prompt is removed before targets are computed, so an empty audience
        // ends the flow instead of waiting for another line.
        AdminMailAudience audience = activeLetterPrompts.get(adminUuid);

        if (audience == null) {
            return;
        }

        activeLetterPrompts.remove(adminUuid);
        List<MailboxData> targets = getTargets(admin, audience);

        if (targets.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-no-targets"));
            return;
        }

        ItemStack adminLetter = bookLetter
                ? createAdminBookLetterItem(message, bookTitle, null)
                : createAdminLetterItem(message);
        int sentCount = sendLetterToTargets(targets, adminLetter, admin.getUniqueId(),
                resolveAdminSenderName(null, "letter.admin-server-name"), deliveryType);
        pendingAdminLetterTypes.remove(adminUuid);

        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-letter-sent")
                .replace("%count%", String.valueOf(sentCount))
                .replace("%audience%", formatAudience(admin, audience)));
    }

    /**
     * Reads the amount for a money send in the same order as handleChatInput: cancel, target list,
     * single target, audience. parseAmount's result must be positive; zero, negative or unparsable
     * input keeps the prompt open for another try.
     */
    public void handleMoneyChatInput(Player admin, String input) {
        UUID adminUuid = admin.getUniqueId();
        String normalizedInput = ChatInputSanitizer.normalizeControlInput(input);

        if (normalizedInput.equalsIgnoreCase("cancel")) {
            cancelPrompt(admin);
            return;
        }

        // If money mail became unavailable after the prompt opened, the pending money targets are
        // discarded instead of being kept for a retry.
        if (!plugin.getMoneyMailManager().isMoneyEnabled()) {
            activeMoneyPrompts.remove(adminUuid);
            selectedMoneyTargets.remove(adminUuid);
            selectedMoneyTargetNames.remove(adminUuid);
            selectedMoneyTargetUuids.remove(adminUuid);
            selectedMoneyTargetDisplayNames.remove(adminUuid);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-economy-unavailable"));
            return;
        }

        double amount = plugin.getMoneyMailManager().parseAmount(normalizedInput);

        if (amount <= 0.0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "money-invalid-amount"));
            return;
        }

        // Multi-target money: targets are resolved again as for letters, one money item is cloned
        // into each inbox, and the message reports the per-recipient amount, not a total.
        List<UUID> selectedTargetUuids = selectedMoneyTargetUuids.get(adminUuid);

        if (selectedTargetUuids != null && !selectedTargetUuids.isEmpty()) {
            List<MailboxData> targets = resolveSelectedTargets(selectedTargetUuids);

            if (targets.isEmpty()) {
                clearMoneySelectionState(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }

            ItemStack adminMoneyItem = createAdminMoneyItem(amount);
            int sentCount = sendMoneyToTargets(targets, adminMoneyItem, admin.getUniqueId(),
                    resolveAdminSenderName(null, "money.admin-server-name"), amount);
            String targetNames = formatSelectedTargetNames(selectedMoneyTargetDisplayNames.get(adminUuid));
            clearMoneySelectionState(adminUuid);

            admin.sendMessage(plugin.getMessageManager()
                    .getMessage(admin, "admin-sendmail-money-sent-selected")
                    .replace("%target%", targetNames)
                    .replace("%count%", String.valueOf(sentCount))
                    .replace("%amount%", formatMoney(amount)));
            return;
        }

        // Single-target money send; the selection is cleared whether or not addInboxItem accepted
        // the item.
        UUID selectedTargetUuid = selectedMoneyTargets.get(adminUuid);

        if (selectedTargetUuid != null) {
            String targetName = selectedMoneyTargetNames.getOrDefault(
                    adminUuid,
                    plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player")
            );

            MailboxData targetData = mailboxManager.getMailboxData(selectedTargetUuid);

            if (targetData == null) {
                selectedMoneyTargets.remove(adminUuid);
                selectedMoneyTargetNames.remove(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }

            ItemStack adminMoneyItem = createAdminMoneyItem(amount);

            if (targetData.addInboxItem(adminMoneyItem.clone())) {
                plugin.getMailDataManager().saveMailboxData(targetData);
                plugin.getMailNotificationManager().notifyAdminMoneyDelivered(targetData.getOwnerUuid());
                plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                        targetData.getOwnerUuid(),
                        targetData.getLastKnownName(),
                        admin.getUniqueId(),
                        resolveAdminSenderName(null, "money.admin-server-name"),
                        MailDeliveryOrigin.ADMIN,
                        MailDeliveryType.MONEY_MAIL,
                        0.0,
                        amount,
                        false,
                        false
                );
            }

            selectedMoneyTargets.remove(adminUuid);
            selectedMoneyTargetNames.remove(adminUuid);
            admin.sendMessage(plugin.getMessageManager()
                    .getMessage(admin, "admin-sendmail-money-sent-selected")
                    .replace("%target%", targetName)
                    .replace("%amount%", formatMoney(amount)));
            return;
        }

        // Audience money send; the prompt is removed only after a send or when the audience turns
        // out empty.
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

        ItemStack adminMoneyItem = createAdminMoneyItem(amount);
        int sentCount = sendMoneyToTargets(targets, adminMoneyItem, admin.getUniqueId(),
                resolveAdminSenderName(null, "money.admin-server-name"), amount);
        activeMoneyPrompts.remove(adminUuid);

        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-money-sent")
                .replace("%count%", String.valueOf(sentCount))
                .replace("%audience%", formatAudience(admin, audience))
                .replace("%amount%", formatMoney(amount)));
    }

    /**
     * Vault part of the stored COD price, or whatever an empty price reports when none is set.
     */
    public double getAdminPackageCodAmount(UUID uuid) {
        return getAdminPackageCodPaymentPrice(uuid).getVaultAmount();
    }

    /**
     * Returns a copy so callers cannot change the stored price; without an entry an empty price
     * comes back rather than null.
     */
    public CodPaymentPrice getAdminPackageCodPaymentPrice(UUID uuid) {
        CodPaymentPrice price = adminPackageCodPaymentPrices.get(uuid);
        return price == null ? CodPaymentPrice.empty() : price.copy();
    }

    public int getAdminPackageExperienceAmount(UUID uuid) {
        return adminPackageExperienceAmounts.getOrDefault(uuid, 0);
    }

    /**
     * Stores 0 instead of removing the entry; getAdminPackageExperienceAmount returns 0 either
     * way.
     */
    public void clearAdminPackageExperience(UUID uuid) {
        adminPackageExperienceAmounts.put(uuid, 0);
    }

    /**
     * Returns clones of the snapshot taken when a package chat prompt began, keeping null entries
     * so positions still match the package content slots; without a snapshot the list is empty.
     */
    public List<ItemStack> getAdminPackageDraftContents(UUID uuid) {
        List<ItemStack> contents = adminPackageDraftContents.get(uuid);
        if (contents == null) return new ArrayList<>();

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

    public boolean isWaitingForAdminPackageChatInput(UUID uuid) {
        return isWaitingForAdminPackageCodInput(uuid) || isWaitingForAdminPackageExperienceInput(uuid);
    }

    /**
     * Any one of these permission nodes allows experience in an admin package;
     * confirmAndSendPackage checks it again at send time.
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
     * Starts the experience chat prompt. The content slots are copied before the inventory closes,
     * with experience items removed, so the typed amount replaces an existing experience item
     * rather than adding to it. The COD flag is removed so only one package prompt waits.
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

        adminPackageDraftContents.put(adminUuid, plugin.getPackageManager().stripPackageExperienceItems(readAdminPackageDraftContents(inventory)));

        waitingForAdminPackageExperienceInput.add(adminUuid);
        waitingForAdminPackageCodInput.remove(adminUuid);
        admin.closeInventory();

        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-package-experience-prompt"));
    }

    /**
     * Starts the COD chat prompt with the same content snapshot. The prompt text follows the
     * currencies in use: Vault plus item currency gives the combined prompt, Vault alone the plain
     * one, anything else the item-currency prompt.
     */
    public void beginAdminPackageCodPrompt(Player admin, Inventory inventory) {
        UUID adminUuid = admin.getUniqueId();

        if (!plugin.getPackageManager().isAnyCodCurrencyAvailable()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-unavailable"));
            return;
        }

        adminPackageDraftContents.put(adminUuid, plugin.getPackageManager().stripPackageExperienceItems(readAdminPackageDraftContents(inventory)));
        waitingForAdminPackageCodInput.add(adminUuid);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
        admin.closeInventory();

        String promptKey;

        if (plugin.getPackageManager().isVaultCodAvailable()
                && plugin.getPackageManager().isItemCurrencyCodEnabled()) {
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
     * Routes a package chat line to the COD handler first, then the experience handler; with
     * neither flag set the line is ignored.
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
        }
    }

    /**
     * Handles the COD price line. Cancel keeps any earlier price, while off, none or 0 remove it.
     * A parsed price is stored only if every currency it uses is still enabled; on a parse failure
     * or an unusable payment type the prompt stays open for another try, and every other outcome
     * reopens the compose GUI.
     */
    private void handleAdminPackageCodChatInput(Player admin, String input) {
        UUID adminUuid = admin.getUniqueId();

        if (input.equalsIgnoreCase("cancel")) {
            waitingForAdminPackageCodInput.remove(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-cancelled"));
            return;
        }

        if (input.equalsIgnoreCase("off")
                || input.equalsIgnoreCase("none")
                || input.equalsIgnoreCase("0")) {
            waitingForAdminPackageCodInput.remove(adminUuid);
            adminPackageCodPaymentPrices.remove(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-cleared"));
            return;
        }

        if (!plugin.getPackageManager().isAnyCodCurrencyAvailable()) {
            waitingForAdminPackageCodInput.remove(adminUuid);
            adminPackageCodPaymentPrices.remove(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-unavailable"));
            return;
        }

        CodPaymentParseResult parseResult = plugin.getPackageManager().getCodPaymentParser().parse(
                input,
                plugin.getPackageManager().isVaultCodAvailable(),
                plugin.getPackageManager().isItemCurrencyCodEnabled(),
                plugin.getPackageManager().getPackageContentSlotCount()
        );

        // A failed parse may carry its own message key; with none the generic invalid message is
        // used, and both placeholders are filled either way.
        if (!parseResult.isSuccessful()) {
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

        if (!canProcessAdminCodPaymentPrice(codPaymentPrice)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-payment-type-unavailable"));
            return;
        }

        waitingForAdminPackageCodInput.remove(adminUuid);
        adminPackageCodPaymentPrices.put(adminUuid, codPaymentPrice);
        adminPackageComposeGUI.open(admin);
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "package-cod-set")
                .replace("%price%", plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)));
    }

    /**
     * A price passes only if it is non-empty, each part it carries (Vault amount, item currency)
     * is currently enabled, and at least one such part is present. For example a price with only a
     * Vault amount fails while Vault COD is unavailable, even if item currency is enabled.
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
     * Plural currency name from the economy hook when one is available, otherwise the literal word
     * currency.
     */
    private String getCodPromptCurrencyName() {
        if (plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable()) {
            return plugin.getEconomyHookManager().getCurrencyNamePlural();
        }

        return "currency";
    }

    /**
     * Handles the experience line. Only whole positive integers pass; text, negatives and values
     * too large for an int, such as 3000000000 which makes parseInt throw, all give the
     * invalid-amount message and keep the prompt waiting.
     */
    private void handleAdminPackageExperienceChatInput(Player admin, String input) {
        UUID adminUuid = admin.getUniqueId();

        if (input.equalsIgnoreCase("cancel")) {
            waitingForAdminPackageExperienceInput.remove(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-cancelled"));
            return;
        }

        if (input.equalsIgnoreCase("off")
                || input.equalsIgnoreCase("none")
                || input.equalsIgnoreCase("0")) {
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

        // Experience needs a free content slot in the stripped snapshot, unless an amount is
        // already set, in which case the new value just replaces the old one. The stripped list is
        // written back so the snapshot holds no experience items.
        List<ItemStack> strippedDraft = plugin.getPackageManager().stripPackageExperienceItems(adminPackageDraftContents.get(adminUuid));
        if (!plugin.getPackageManager().hasEmptyContentSlotForExperience(strippedDraft)
                && adminPackageExperienceAmounts.getOrDefault(adminUuid, 0) <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-experience-no-empty-slot"));
            return;
        }

        adminPackageDraftContents.put(adminUuid, strippedDraft);

        adminPackageExperienceAmounts.put(adminUuid, amount);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
        adminPackageComposeGUI.open(admin);
        plugin.getSoundManager().play(admin, "package-experience-set");
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "package-experience-set")
                .replace("%experience%", String.valueOf(amount)));
    }

    /**
     * One cloned entry per package content slot in the PackageManager's order, with empty slots
     * kept as null so positions line up; a null inventory yields an empty list.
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
     * Starts an audience package session after wiping all send state; the opening message differs
     * when no COD currency is available and reports the content slot count.
     */
    public void openPackageCompose(Player admin, AdminMailAudience audience) {
        clearAllAdminSendState(admin.getUniqueId());
        activePackageSessions.put(admin.getUniqueId(), audience);
        adminPackageComposeGUI.open(admin);
        plugin.getSoundManager().play(admin, "compose-open");

        String composeMessageKey = plugin.getPackageManager().isAnyCodCurrencyAvailable()
                ? "admin-sendmail-package-opened"
                : "admin-sendmail-package-opened-no-cod";
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, composeMessageKey)
                .replace("%audience%", formatAudience(admin, audience))
                .replace("%count%", String.valueOf(plugin.getPackageManager().getPackageContentSlotCount())));
    }

    /**
     * Recipient picker for packages; as with letters, no pending flag is set when there are no
     * available targets.
     */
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
        openMenu(admin);
    }

    /**
     * Single-recipient package session. The audience session and any target lists are removed, and
     * the selected-session flag is set so confirm and cancel take the selected-recipient paths.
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
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, composeMessageKey)
                .replace("%target%", targetData.getLastKnownName())
                .replace("%count%", String.valueOf(plugin.getPackageManager().getPackageContentSlotCount())));
    }

    /**
     * Multi-recipient package session; stores UUIDs and display names and removes any single
     * target. A null admin or a null or empty list stores nothing.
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
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, composeMessageKey)
                .replace("%target%", formatSelectedTargetNames(selectedPackageTargetDisplayNames.get(adminUuid)))
                .replace("%count%", String.valueOf(plugin.getPackageManager().getPackageContentSlotCount())));
    }

    /**
     * A session exists for either an audience or picked recipients.
     */
    public boolean hasActivePackageSession(UUID uuid) {
        return activePackageSessions.containsKey(uuid) || activeSelectedPackageSessions.contains(uuid);
    }

    /**
     * Gives back every real item in the content slots, skipping air and experience items, and
     * drops what does not fit at the admin's location. All package state is then cleared and the
     * admin returns to the recipient picker or the package audience menu, depending on the kind of
     * session.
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
        // The session kind is read before the maps are cleared, since the return screen depends on
        // it.
        boolean selectedRecipientSession = activeSelectedPackageSessions.contains(adminUuid);
        AdminMailAudience audience = activePackageSessions.get(adminUuid);
        activePackageSessions.remove(adminUuid);
        activeSelectedPackageSessions.remove(adminUuid);
        selectedPackageTargets.remove(adminUuid);
        selectedPackageTargetNames.remove(adminUuid);
        adminPackageCodPaymentPrices.remove(adminUuid);
        adminPackageExperienceAmounts.remove(adminUuid);
        adminPackageDraftContents.remove(adminUuid);
        waitingForAdminPackageCodInput.remove(adminUuid);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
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
     * Builds and sends the package from the compose inventory; without an active session it only
     * closes the inventory. Items are cloned from the content slots, while experience items are
     * read for their amount instead of being packed, and a fresh experience item is appended once
     * the checks pass.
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

            // With several experience items the largest amount wins, for example 30 and 50 give
            // 50; with none present the amount stored through the chat prompt is used.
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

        // Experience is checked again at send time because the feature or the admin's permissions
        // can change after the prompt.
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

        // A stored COD price that can no longer be processed is dropped and the compose GUI
        // reopened, so the admin sets a new price or sends without one.
        CodPaymentPrice codPaymentPrice = getAdminPackageCodPaymentPrice(adminUuid);
        if (!codPaymentPrice.isEmpty() && !canProcessAdminCodPaymentPrice(codPaymentPrice)) {
            adminPackageCodPaymentPrices.remove(adminUuid);
            adminPackageComposeGUI.open(admin);
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-cod-payment-type-unavailable"));
            return;
        }

        ItemStack adminPackage = createAdminPackageItem(admin, packageItems, codPaymentPrice);
        if (adminPackage == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-invalid"));
            plugin.getLogger().warning("[mailboxgui] Failed to create admin package for " + admin.getName() + ".");
            return;
        }

        // Selected-recipient send: a non-empty UUID list takes the multi-target path, otherwise
        // the single stored target is used.
        if (selectedRecipientSession) {
            List<UUID> selectedTargetUuids = selectedPackageTargetUuids.get(adminUuid);

            if (selectedTargetUuids != null && !selectedTargetUuids.isEmpty()) {
                List<MailboxData> targets = resolveSelectedTargets(selectedTargetUuids);

                if (targets.isEmpty()) {
                    clearPackageSelectionState(adminUuid);
                    admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-target-not-found"));
                    return;
                }

                // The delivery type is read from the built package; the Vault amount and formatted
                // price text are passed on only for a COD package, otherwise 0 and null.
                MailDeliveryType deliveryType = plugin.getPackageManager().getMailDeliveryType(adminPackage);
                String codPriceText = deliveryType == MailDeliveryType.COD_PACKAGE
                        ? plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)
                        : null;
                int sentCount = sendPackageToTargets(
                        targets,
                        adminPackage,
                        admin.getUniqueId(),
                        resolveAdminSenderName(null, "package.admin-server-name"),
                        deliveryType,
                        deliveryType == MailDeliveryType.COD_PACKAGE
                                ? codPaymentPrice.getVaultAmount()
                                : 0.0D,
                        codPriceText
                );
                String targetNames = formatSelectedTargetNames(selectedPackageTargetDisplayNames.get(adminUuid));
                clearPackageSelectionState(adminUuid);
                admin.closeInventory();
                plugin.getSoundManager().play(admin, "package-send");
                admin.sendMessage(plugin.getMessageManager()
                        .getMessage(admin, "admin-sendmail-package-sent-selected")
                        .replace("%target%", targetNames)
                        .replace("%count%", String.valueOf(sentCount)));
                return;
            }

            UUID targetUuid = selectedPackageTargets.get(adminUuid);
            String targetName = selectedPackageTargetNames.getOrDefault(
                    adminUuid,
                    plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player")
            );
            MailboxData targetData = mailboxManager.getMailboxData(targetUuid);

            if (targetData == null) {
                clearPackageSelectionState(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "package-target-not-found"));
                return;
            }

            // Single-target package: type and price text are worked out only when the inbox
            // accepts the clone, and the state is cleared and the GUI closed in both cases.
            if (targetData.addInboxItem(adminPackage.clone())) {
                MailDeliveryType deliveryType = plugin.getPackageManager().getMailDeliveryType(adminPackage);
                plugin.getMailDataManager().saveMailboxData(targetData);
                plugin.getMailNotificationManager().notifyAdminPackageDelivered(targetData.getOwnerUuid());
                String codPriceText = deliveryType == MailDeliveryType.COD_PACKAGE
                        ? plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)
                        : null;
                plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                        targetData.getOwnerUuid(),
                        targetData.getLastKnownName(),
                        admin.getUniqueId(),
                        resolveAdminSenderName(null, "package.admin-server-name"),
                        MailDeliveryOrigin.ADMIN,
                        deliveryType,
                        deliveryType == MailDeliveryType.COD_PACKAGE
                                ? codPaymentPrice.getVaultAmount()
                                : 0.0D,
                        codPriceText,
                        0.0D,
                        false,
                        false
                );
            }

            clearPackageSelectionState(adminUuid);
            admin.closeInventory();
            plugin.getSoundManager().play(admin, "package-send");
            admin.sendMessage(plugin.getMessageManager()
                    .getMessage(admin, "admin-sendmail-package-sent-selected")
                    .replace("%target%", targetName));
            return;
        }

        // Audience package send; with an empty audience the session stays open so the admin can
        // try again.
        List<MailboxData> targets = getTargets(admin, audience);

        if (targets.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-no-targets"));
            return;
        }

        MailDeliveryType deliveryType = plugin.getPackageManager().getMailDeliveryType(adminPackage);
        String codPriceText = deliveryType == MailDeliveryType.COD_PACKAGE
                ? plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)
                : null;
        int sentCount = sendPackageToTargets(
                targets,
                adminPackage,
                admin.getUniqueId(),
                resolveAdminSenderName(null, "package.admin-server-name"),
                deliveryType,
                deliveryType == MailDeliveryType.COD_PACKAGE
                        ? codPaymentPrice.getVaultAmount()
                        : 0.0D,
                codPriceText
        );
        // Audience package state is cleared field by field here rather than through
        // clearPackageSelectionState; the selected-recipient maps play no part on this path.
        activePackageSessions.remove(adminUuid);
        adminPackageCodPaymentPrices.remove(adminUuid);
        adminPackageExperienceAmounts.remove(adminUuid);
        adminPackageDraftContents.remove(adminUuid);
        waitingForAdminPackageCodInput.remove(adminUuid);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
        admin.closeInventory();
        plugin.getSoundManager().play(admin, "package-send");
        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-package-sent")
                .replace("%count%", String.valueOf(sentCount))
                .replace("%audience%", formatAudience(admin, audience)));
    }

    /**
     * Builds the target list for an audience. ALL_MAILBOXES takes every available delivery target,
     * removing duplicates by owner UUID and including or skipping the admin according to the
     * config flag; any other audience takes online players here plus network-online players. Both
     * lists end up sorted by name without regard to case.
     */
    private List<MailboxData> getTargets(Player admin, AdminMailAudience audience) {
        boolean includeSender = shouldIncludeAdminInBulkMail();

        if (audience == AdminMailAudience.ALL_MAILBOXES) {
            List<MailboxData> targets = new ArrayList<>();

            for (MailboxData data : mailboxManager.getAvailableAdminDeliveryTargets(admin)) {
                if (!includeSender && data.getOwnerUuid().equals(admin.getUniqueId())) {
                    continue;
                }

                addTargetIfMissing(targets, data);
            }

            // The admin may be missing from the available delivery targets, so with the flag on
            // their own mailbox is added explicitly.
            if (includeSender) {
                addAdminSelfTargetIfMissing(admin, targets);
            }

            sortTargetsByName(targets);
            return targets;
        }

        List<MailboxData> targets = new ArrayList<>();

        addLocalOnlineTargets(admin, targets, includeSender);
        addNetworkOnlineTargets(admin, targets, includeSender);

        sortTargetsByName(targets);
        return targets;
    }

    /**
     * Each locally online player is looked up through getOrCreateData under their current name;
     * the admin is skipped unless the sender flag is on.
     */
    private void addLocalOnlineTargets(Player admin, List<MailboxData> results, boolean includeSender) {
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (!includeSender && onlinePlayer.getUniqueId().equals(admin.getUniqueId())) {
                continue;
            }
            MailboxData data = mailboxManager.getOrCreateData(onlinePlayer.getUniqueId(), onlinePlayer.getName());

            addTargetIfMissing(results, data);
        }
    }

    /**
     * Adds players the network index reports as online; skipped unless network settings exist, are
     * enabled and use network presence, and an index manager is present. Records without a UUID or
     * a usable name are ignored, and players already added locally are not added twice.
     */
    private void addNetworkOnlineTargets(Player admin, List<MailboxData> results, boolean includeSender) {
        if (plugin.getNetworkSettings() == null
                || !plugin.getNetworkSettings().isEnabled()
                || !plugin.getNetworkSettings().isUseNetworkPresence()
                || plugin.getNetworkPlayerIndexManager() == null) {
            return;
        }

        for (NetworkPlayerIndexManager.NetworkPlayerRecord record : plugin.getNetworkPlayerIndexManager().getOnlinePlayers()) {
            if (record == null || record.uuid() == null || record.playerName() == null || record.playerName().isBlank()) {
                continue;
            }

            if (!includeSender && record.uuid().equals(admin.getUniqueId())) {
                continue;
            }

            MailboxData data = mailboxManager.getOrCreateData(record.uuid(), record.playerName());

            addTargetIfMissing(results, data);
        }
    }

    /**
     * Linear scan by owner UUID keeps the first occurrence; a null list, candidate or owner adds
     * nothing.
     */
    private void addTargetIfMissing(List<MailboxData> targets, MailboxData candidate) {
        if (targets == null || candidate == null || candidate.getOwnerUuid() == null) {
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
     * Reads admin-mail.include-sender-in-bulk-audiences, defaulting to true when the key is
     * absent.
     */
    private boolean shouldIncludeAdminInBulkMail() {
        return plugin.getConfig().getBoolean("admin-mail.include-sender-in-bulk-audiences", true);
    }

    private void addAdminSelfTargetIfMissing(Player admin, List<MailboxData> targets) {
        for (MailboxData data : targets) {
            if (data.getOwnerUuid().equals(admin.getUniqueId())) {
                return;
            }
        }

        targets.add(mailboxManager.getOrCreateData(admin.getUniqueId(), admin.getName()));
    }

    /**
     * Compares last known names ignoring case, treating a null name as an empty string so it sorts
     * first.
     */
    private void sortTargetsByName(List<MailboxData> targets) {
        targets.sort(Comparator.comparing(
                MailboxData::getLastKnownName,
                (left, right) -> {
                    String safeLeft = left == null ? "" : left;
                    String safeRight = right == null ? "" : right;
                    return safeLeft.compareToIgnoreCase(safeRight);
                }
        ));
    }

    /**
     * Fully abandons a book letter: the hand is restored first, then every book, letter target and
     * prompt entry is removed, and the letter type menu reopens.
     */
    public void cancelAdminBookLetterDraft(Player admin) {
        if (admin == null) return;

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
     * While a draft book is out the letter text is not taken from chat; anything other than cancel
     * just tells the admin to write in the book.
     */
    public void handleAdminBookDraftChatInput(Player admin, String message) {
        if (admin == null) return;

        String normalizedMessage = ChatInputSanitizer.normalizeControlInput(message);

        if (normalizedMessage.equalsIgnoreCase("cancel")) {
            cancelAdminBookLetterDraft(admin);
            return;
        }

        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-use-book"));
    }

    /**
     * Sends the pending book letter with the same three-way choice as handleChatInput: target
     * list, single target, audience. A missing title or pages, or no audience when no target is
     * set, is reported as an expired session and nothing is cleared; each sending path clears the
     * letter state and closes the inventory.
     */
    public void sendAdminBookLetterDraft(Player admin) {
        if (admin == null) return;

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

            ItemStack adminLetter = createAdminBookLetterItem(pages, title, null);
            int sentCount = sendLetterToTargets(
                    targets,
                    adminLetter,
                    admin.getUniqueId(),
                    resolveAdminSenderName(null, "letter.admin-server-name"),
                    MailDeliveryType.BOOK_LETTER
            );
            String targetNames = formatSelectedTargetNames(selectedLetterTargetDisplayNames.get(adminUuid));
            clearLetterSelectionState(adminUuid);

            admin.sendMessage(plugin.getMessageManager()
                    .getMessage(admin, "admin-sendmail-letter-sent-selected")
                    .replace("%target%", targetNames)
                    .replace("%count%", String.valueOf(sentCount)));
            admin.closeInventory();
            return;
        }

        UUID selectedTargetUuid = selectedLetterTargets.get(adminUuid);

        if (selectedTargetUuid != null) {
            String targetName = selectedLetterTargetNames.getOrDefault(
                    adminUuid,
                    plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player")
            );

            MailboxData targetData = mailboxManager.getMailboxData(selectedTargetUuid);

            if (targetData == null) {
                clearLetterSelectionState(adminUuid);
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "target-no-mailbox"));
                return;
            }

            ItemStack adminLetter = createAdminBookLetterItem(pages, title, null);

            if (targetData.addInboxItem(adminLetter.clone())) {
                plugin.getMailDataManager().saveMailboxData(targetData);
                plugin.getMailNotificationManager().notifyAdminLetterDelivered(targetData.getOwnerUuid());
                plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                        targetData.getOwnerUuid(),
                        targetData.getLastKnownName(),
                        admin.getUniqueId(),
                        resolveAdminSenderName(null, "letter.admin-server-name"),
                        MailDeliveryOrigin.ADMIN,
                        MailDeliveryType.BOOK_LETTER,
                        0.0,
                        0.0,
                        false,
                        false
                );
            }

            clearLetterSelectionState(adminUuid);

            admin.sendMessage(plugin.getMessageManager()
                    .getMessage(admin, "admin-sendmail-letter-sent-selected")
                    .replace("%target%", targetName));
            admin.closeInventory();
            return;
        }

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
                resolveAdminSenderName(null, "letter.admin-server-name"), MailDeliveryType.BOOK_LETTER);
        clearLetterSelectionState(adminUuid);

        admin.sendMessage(plugin.getMessageManager()
                .getMessage(admin, "admin-sendmail-letter-sent")
                .replace("%count%", String.valueOf(sentCount))
                .replace("%audience%", formatAudience(admin, audience)));
        admin.closeInventory();
    }

    /**
     * Intercepts draft book edits while the admin's compose type is BOOK; otherwise it returns
     * false and leaves the event alone. The pages are stored with colours stripped and the event
     * is cancelled, so the held book is rewritten from the stored pages on the next tick. Saving
     * without signing keeps the draft, and signing with a non-blank body sends it.
     */
    public boolean handleAdminBookDraftEdit(PlayerEditBookEvent event) {
        if (event == null || event.getPlayer() == null) return false;

        Player admin = event.getPlayer();
        UUID adminUuid = admin.getUniqueId();

        if (!pendingAdminLetterTypes.containsKey(adminUuid)
                || pendingAdminLetterTypes.get(adminUuid) != LetterComposeType.BOOK) {
            return false;
        }

        BookMeta bookMeta = event.getNewBookMeta();

        if (bookMeta == null) return false;

        List<String> safePages = sanitizeBookPages(bookMeta.getPages());
        pendingAdminBookLetterPages.put(adminUuid, safePages);
        pendingAdminBookLetterMessages.put(adminUuid, String.join("\n\n", safePages));

        event.setCancelled(true);

        // Inventory changes are scheduled one tick later so they happen after the cancelled edit
        // event has finished.
        if (!event.isSigning()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedAdminBookDraft(admin));
            return true;
        }

        String title = normalizeBookTitle(bookMeta.getTitle());

        if (title.isBlank()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-title-invalid"));
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedAdminBookDraft(admin));
            return true;
        }

        // A signed book whose pages are all blank is not sent; the draft is rewritten so the admin
        // can keep writing.
        if (safePages.isEmpty() || safePages.stream().allMatch(page -> page == null || page.isBlank())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-empty"));
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedAdminBookDraft(admin));
            return true;
        }

        pendingAdminBookLetterTitles.put(adminUuid, title);
        pendingAdminBookLetterPages.put(adminUuid, safePages);
        pendingAdminBookLetterMessages.put(adminUuid, String.join("\n\n", safePages));

        // The hand is restored before sending because sending clears the letter state, including
        // the backup the restore needs.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            restoreAdminBookDraftHand(admin);
            sendAdminBookLetterDraft(admin);
        });

        return true;
    }

    /**
     * Puts the stored pages back into the draft book and confirms the save to the admin.
     */
    private void saveUnsignedAdminBookDraft(Player admin) {
        if (admin == null) return;

        updateAdminBookDraftItem(admin);
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-sendmail-book-letter-progress-saved"));
    }

    /**
     * Puts a marked writable book into the held slot. The held item is backed up only when no
     * backup exists yet, so opening a draft again never replaces the real item with the draft
     * book; the slot is recorded so the item can go back where it was.
     */
    private void openAdminBookDraft(Player admin) {
        if (admin == null) return;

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
     * Writable book filled with the stored pages, or with one empty page when none are stored, and
     * tagged with the draft marker.
     */
    private ItemStack createAdminBookDraftItem(UUID adminUuid) {
        ItemStack item = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta rawMeta = item.getItemMeta();

        if (rawMeta instanceof BookMeta bookMeta) {
            List<String> pages = pendingAdminBookLetterPages.get(adminUuid);

            if (pages != null && !pages.isEmpty()) {
                bookMeta.setPages(pages);
            } else {
                bookMeta.setPages(List.of(""));
            }

            PersistentDataContainer pdc = bookMeta.getPersistentDataContainer();
            pdc.set(adminBookLetterDraftKey, PersistentDataType.INTEGER, 1);
            item.setItemMeta(bookMeta);
        }

        return item;
    }

    /**
     * Rewrites the draft book in its recorded slot from the stored pages; does nothing when no
     * draft is active. An out-of-range recorded slot falls back to the held slot, which is then
     * recorded.
     */
    private void updateAdminBookDraftItem(Player admin) {
        if (admin == null) return;

        UUID adminUuid = admin.getUniqueId();

        if (!pendingAdminBookDraftHandBackups.containsKey(adminUuid)) return;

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
     * Puts the backed-up item back and removes every draft book. Both entries are removed first,
     * so a second call does nothing. Draft books are wiped before the backup is placed, so the
     * restored item is what stays in the slot; a null backup leaves the slot empty.
     */
    private void restoreAdminBookDraftHand(Player admin) {
        if (admin == null) return;

        UUID adminUuid = admin.getUniqueId();

        if (!pendingAdminBookDraftHandBackups.containsKey(adminUuid)) return;

        PlayerInventory inventory = admin.getInventory();
        Integer storedSlot = pendingAdminBookDraftSlots.remove(adminUuid);
        int restoreSlot = storedSlot == null ? inventory.getHeldItemSlot() : storedSlot;

        if (restoreSlot < 0 || restoreSlot >= inventory.getSize()) {
            restoreSlot = inventory.getHeldItemSlot();
        }

        ItemStack backup = pendingAdminBookDraftHandBackups.remove(adminUuid);

        removeAdminBookDraftItems(admin);

        if (restoreSlot >= 0 && restoreSlot < inventory.getSize()) {
            inventory.setItem(restoreSlot, backup);
        }

        // Only hotbar slots can be selected as the held slot
        if (restoreSlot >= 0 && restoreSlot <= 8) {
            inventory.setHeldItemSlot(restoreSlot);
        }

        admin.updateInventory();
    }

    /**
     * Checks every inventory slot, the off hand and the cursor, so a draft book moved elsewhere is
     * still removed.
     */
    private void removeAdminBookDraftItems(Player admin) {
        if (admin == null) return;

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
     * Splits plain text into pages of up to 220 characters with splitBookPages; the colour codes
     * those pages carry are stripped again by sanitizeBookPages in the overload below.
     */
    public ItemStack createAdminBookLetterItem(String message, String title, String senderDisplayName) {
        return createAdminBookLetterItem(splitBookPages(message), title, senderDisplayName);
    }

    /**
     * Builds the written book delivered as a book letter: the title is normalised, pages lose
     * their colours, and an info page with sender, date and a back link goes before the body. The
     * item also gets lore, hidden tooltip details, a sent-at stamp and persistent markers for the
     * letter, its title and its sender name.
     */
    public ItemStack createAdminBookLetterItem(List<String> pages, String title, String senderDisplayName) {
        String safeTitle = normalizeBookTitle(title);
        List<String> safePages = sanitizeBookPages(pages);

        String serverName = resolveAdminSenderName(senderDisplayName, "letter.admin-server-name");
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        ItemMeta rawMeta = item.getItemMeta();

        if (rawMeta instanceof BookMeta bookMeta) {
            long sentAt = plugin.getMailLoreManager().now();

            bookMeta.setTitle(safeTitle);

            // A single space is set as the author; the sender name appears on the info page and in
            // the lore instead.
            bookMeta.setAuthor(" ");

            bookMeta.spigot().setPages(buildBookLetterComponentPages(
                    safePages,
                    serverName,
                    sentAt
            ));

            // Any error from clearing the generation is swallowed, and the book then keeps its
            // default generation.
            try {
                bookMeta.setGeneration(null);
            } catch (Throwable ignored) {
            }

            List<String> lore = new ArrayList<>();

            plugin.getMailLoreManager().appendSeparatorLore(lore);

            lore.add(plugin.getMessageManager()
                    .getRawMessage("item-letter-lore-from-admin")
                    .replace("%sender%", serverName));

            plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);

            lore.add(plugin.getMessageManager()
                    .getRawMessage("item-book-letter-title-lore")
                    .replace("%title%", safeTitle));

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
        }

        return item;
    }

    /**
     * Adds every flag in ItemFlag one call at a time, so a flag the server rejects cannot stop the
     * rest.
     */
    private void hideBookTooltipDetails(ItemMeta meta) {
        if (meta == null) return;

        for (ItemFlag itemFlag : ItemFlag.values()) {
            try {
                meta.addItemFlags(itemFlag);
            } catch (Throwable ignored) {
            }
        }

        // Flags that only exist on some server versions, looked up by name
        for (String flagName : List.of(
                "HIDE_ADDITIONAL_TOOLTIP",
                "HIDE_ITEM_SPECIFICS",
                "HIDE_WRITTEN_BOOK_CONTENT"
        )) {
            // valueOf throws for a name this server lacks, and the catch skips that name.
            try {
                meta.addItemFlags(ItemFlag.valueOf(flagName));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The info page comes first and counts toward MAX_BOOK_PAGES, so a 150-page body is cut to its
     * first 99 pages. Each body page is built from legacy text in dark green.
     */
    private BaseComponent[][] buildBookLetterComponentPages(
            List<String> pages,
            String senderName,
            long sentAt
    ) {
        List<BaseComponent[]> componentPages = new ArrayList<>();

        componentPages.add(buildAdminBookLetterInfoPage(senderName, sentAt));

        for (String page : sanitizeBookPages(pages)) {
            if (componentPages.size() >= MAX_BOOK_PAGES) break;

            componentPages.add(TextComponent.fromLegacyText(ChatColor.DARK_GREEN + page));
        }

        return componentPages.toArray(new BaseComponent[0][]);
    }

    /**
     * The page is a flat component list built in order; each piece after the first starts with a
     * line feed, and the back link sits between two blank lines.
     */
    private BaseComponent[] buildAdminBookLetterInfoPage(String senderName, long sentAt) {
        List<BaseComponent> components = new ArrayList<>();

        addComponents(components, TextComponent.fromLegacyText(ChatColor.DARK_GRAY + "----------------"));
        addComponents(components, TextComponent.fromLegacyText("\n" + ChatColor.GOLD + "MailboxGUI Book Letter"));
        addComponents(components, TextComponent.fromLegacyText("\n"));
        addComponents(components, TextComponent.fromLegacyText("\n" + ChatColor.GRAY + "From: " + senderName));
        addComponents(components, TextComponent.fromLegacyText("\n" + ChatColor.GRAY + "Date: " + plugin.getMailLoreManager().formatServerTime(sentAt)));
        addComponents(components, TextComponent.fromLegacyText("\n"));
        addComponents(components, TextComponent.fromLegacyText("\n"));

        components.add(createBackToInboxLink());

        addComponents(components, TextComponent.fromLegacyText("\n"));
        addComponents(components, TextComponent.fromLegacyText("\n" + ChatColor.DARK_GREEN + "Go to the next page to read this Book Letter."));
        addComponents(components, TextComponent.fromLegacyText("\n" + ChatColor.DARK_GRAY + "----------------"));

        return components.toArray(new BaseComponent[0]);
    }

    /**
     * Clickable text that runs /mailbox bookback when clicked inside the book.
     */
    private TextComponent createBackToInboxLink() {
        TextComponent backLink = new TextComponent("[Back to Inbox]");
        backLink.setColor(net.md_5.bungee.api.ChatColor.BLUE);
        backLink.setUnderlined(true);
        backLink.setClickEvent(new ClickEvent(
                ClickEvent.Action.RUN_COMMAND,
                "/mailbox bookback"
        ));
        return backLink;
    }

    /**
     * Appends only the non-null components; a null target or array adds nothing.
     */
    private void addComponents(List<BaseComponent> target, BaseComponent[] components) {
        if (target == null || components == null) return;

        for (BaseComponent component : components) {
            if (component != null) {
                target.add(component);
            }
        }
    }

    /**
     * Re-flows pages into fixed-size pages: all text is joined, wrapped into lines of at most 114
     * estimated pixels, then cut into pages of firstPageMaxLines lines (at least 1) first and 14
     * after. For example 30 lines with a first limit of 10 give pages of 10, 14 and 6 lines. Lines
     * past MAX_BOOK_PAGES pages are not emitted, and empty text gives one empty page.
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
            int lineLimit = repaginatedPages.isEmpty()
                    ? Math.max(1, firstPageMaxLines)
                    : MAX_BOOK_BODY_LINES_PER_PAGE;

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
     * Joins pages into one run of text: colours are stripped, line breaks and whitespace runs
     * become single spaces, blank pages are dropped, and pages are separated by one space. For
     * example the pages "Hi\nthere", "" and " you " become "Hi there you".
     */
    private String combineBookPages(List<String> pages) {
        List<String> safePages = sanitizeBookPages(pages);
        StringBuilder builder = new StringBuilder();

        for (String page : safePages) {
            if (page == null) continue;

            String normalizedPage = page
                    .replace('\r', ' ')
                    .replace('\n', ' ')
                    .replaceAll("\\s+", " ")
                    .trim();

            if (normalizedPage.isBlank()) continue;

            if (builder.length() > 0) {
                builder.append(' ');
            }

            builder.append(normalizedPage);
        }

        return builder.toString();
    }

    /**
     * Greedy word wrap by estimated pixel width: a word joins the current line if the result fits
     * in 114 pixels, otherwise it starts a new line. A word wider than a whole line flushes the
     * current line and is broken up by addLongWordBookLines. Blank text gives a single empty line.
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
            if (word == null || word.isBlank()) continue;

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
                continue;
            }

            if (currentLine.length() > 0) {
                lines.add(currentLine.toString());
            }

            currentLine.setLength(0);
            currentLine.append(word);
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    /**
     * Cuts off the widest prefix that fits until the rest fits on one line;
     * findMinecraftBookPixelSplitIndex returns at least 1, so each pass shortens the word and the
     * loop ends.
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
     * Returns how many characters fit in maxPixels. A colour pair, & or § followed by any
     * character, is skipped without width and never split. For example twenty letters a at 6
     * pixels each fit 19 into 114, so the index is 19; at least 1 is returned even when the first
     * glyph alone is too wide.
     */
    private int findMinecraftBookPixelSplitIndex(String text, int maxPixels) {
        int width = 0;
        int index = 0;

        while (index < text.length()) {
            char current = text.charAt(index);

            if ((current == '&' || current == '§') && index + 1 < text.length()) {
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
     * Sums glyph widths, treating & or § followed by another character as a zero-width code, so
     * "&aHi" measures 6 + 2 = 8. A lone trailing & or § counts as an ordinary glyph.
     */
    private int getMinecraftBookTextWidth(String text) {
        if (text == null || text.isEmpty()) return 0;

        int width = 0;
        int index = 0;

        while (index < text.length()) {
            char current = text.charAt(index);

            if ((current == '&' || current == '§') && index + 1 < text.length()) {
                index += 2;
                continue;
            }

            width += minecraftBookGlyphWidth(current);
            index++;
        }

        return width;
    }

    // Approximate pixel widths of glyphs in the default book font
    private int minecraftBookGlyphWidth(char character) {
        // Characters not listed, including digits and most letters, count as 6; for example "Hi!"
        // measures 6 + 2 + 2 = 10.
        return switch (character) {
            case ' ', '\u00A0' -> 4;
            case '!', '.', ',', ':', ';', 'i', 'l', '|' -> 2;
            case '\'', '`' -> 3;
            case 'I', '[', ']', 't' -> 4;
            case '"', '(', ')', '*', 'f', 'k', '{', '}' -> 5;
            case '@' -> 7;
            default -> 6;
        };
    }

    /**
     * Strips colour codes from every page, drops null pages and guarantees at least one page, an
     * empty string, so callers never get an empty list.
     */
    private List<String> sanitizeBookPages(List<String> pages) {
        List<String> safePages = new ArrayList<>();

        if (pages != null) {
            for (String page : pages) {
                if (page == null) continue;
                safePages.add(ChatColor.stripColor(page));
            }
        }

        if (safePages.isEmpty()) {
            safePages.add("");
        }

        return safePages;
    }

    /**
     * Splits text into pages of at most 220 characters, breaking at a line feed or space where
     * findBookPageSplitIndex finds one. The remainder is trimmed and prefixed with the last colour
     * codes of the page just cut, so formatting continues on the next page. Blank leftovers are
     * dropped, and empty input gives one page with yellow formatting and a space.
     */
    private List<String> splitBookPages(String fullText) {
        List<String> pages = new ArrayList<>();
        String safeText = fullText == null ? "" : fullText;
        int maxPageLength = 220;

        while (safeText.length() > maxPageLength) {
            int splitIndex = findBookPageSplitIndex(safeText, maxPageLength);
            pages.add(safeText.substring(0, splitIndex));
            // The carried colour prefix counts toward the length tested by the loop, so the next
            // page holds that many fewer text characters.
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
     * Chooses the break point. A line feed within the 20 characters before the limit wins;
     * otherwise the last space up to the limit, then the last line feed, each only if it lies past
     * index 40; failing both, the text is cut hard at the limit. For example with limit 220 a line
     * feed at 210 gives 210, but one at 150 loses to a space at 215.
     */
    private int findBookPageSplitIndex(String text, int maxPageLength) {
        int safeLimit = Math.min(maxPageLength, text.length());

        if (safeLimit >= text.length()) {
            return safeLimit;
        }

        int newlineIndex = text.lastIndexOf('\n', safeLimit);

        if (newlineIndex > 40 && (safeLimit - newlineIndex) <= 20) {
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
     * Colour codes are translated by colorize and then stripped, so the title is plain text. Null
     * or blank input becomes Letter, and the result is trimmed and cut to 32 characters, so it is
     * never blank.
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

    /**
     * Paper letter signed with the configured letter sender name.
     */
    public ItemStack createAdminLetterItem(String message) {
        return createAdminLetterItem(message, null);
    }

    /**
     * Builds a paper letter whose text lives in the lore: separator, sender line, sent-at line,
     * separator, the wrapped message, separator, then the take and delete hints. A non-blank
     * sender name passed in overrides letter.admin-server-name; an item without meta comes back as
     * plain paper.
     */
    public ItemStack createAdminLetterItem(String message, String senderDisplayName) {
        List<String> wrappedMessage = wrapColoredMessageByWords(message);
        String serverName = resolveAdminSenderName(senderDisplayName, "letter.admin-server-name");
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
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
            // Runs after setItemMeta, so anything it writes to the item is not overwritten by the
            // meta set above.
            plugin.getLetterManager().setLetterSenderMetadata(item, null, serverName);
        }

        return item;
    }

    /**
     * Sender name comes from package.admin-server-name with &a&lServer as the default, colourised;
     * the package itself, including how the COD price is attached, is built by PackageManager.
     */
    private ItemStack createAdminPackageItem(Player admin, List<ItemStack> contents, CodPaymentPrice codPaymentPrice) {
        FileConfiguration config = plugin.getConfig();
        String configuredServerName = config.getString("package.admin-server-name", "&a&lServer");
        String packageSenderName = plugin.getMessageManager().colorize(configuredServerName);

        return plugin.getPackageManager().createAdminOriginPackageItem(
                packageSenderName,
                admin.getUniqueId(),
                contents,
                codPaymentPrice,
                false
        );
    }

    public ItemStack createAdminMoneyItem(double amount) {
        return createAdminMoneyItem(amount, null);
    }

    /**
     * Gold nugget money item. Besides the lore, persistent data holds a "true" marker, the sender
     * name and the amount as text, for example 25.5 stored as "25.5". Without item meta a bare
     * nugget is returned.
     */
    public ItemStack createAdminMoneyItem(double amount, String senderDisplayName) {
        ItemStack item = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = item.getItemMeta();

        if (meta == null) {
            return item;
        }

        long sentAt = plugin.getMailLoreManager().now();
        String serverName = resolveAdminSenderName(senderDisplayName, "money.admin-server-name");
        List<String> lore = new ArrayList<>();

        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-from-admin").replace("%sender%", serverName));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-amount").replace("%amount%", formatMoney(amount)));
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-claim"));

        meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-money-name"));
        meta.setLore(lore);
        plugin.getMailLoreManager().setSentAt(meta, sentAt);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(moneyItemKey, PersistentDataType.STRING, "true");
        pdc.set(moneyAmountKey, PersistentDataType.STRING, String.valueOf(amount));
        pdc.set(moneySenderKey, PersistentDataType.STRING, serverName);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * A non-blank display name wins; otherwise the given config path is read with &a&lServer as
     * the default, and the result is colourised. For example a null name with the key unset yields
     * the colourised &a&lServer.
     */
    private String resolveAdminSenderName(String senderDisplayName, String configPath) {
        String rawSenderName = senderDisplayName != null && !senderDisplayName.isBlank()
                ? senderDisplayName
                : plugin.getConfig().getString(configPath, "&a&lServer");

        return plugin.getMessageManager().colorize(rawSenderName == null ? "&a&lServer" : rawSenderName);
    }

    private int sendLetterToTargets(List<MailboxData> targets, ItemStack originalLetter, UUID senderUuid, String senderName) {
        return sendLetterToTargets(targets, originalLetter, senderUuid, senderName, MailDeliveryType.LETTER);
    }

    /**
     * Each target gets its own clone so inboxes never share one ItemStack; only targets whose
     * inbox accepts the item are saved, notified and counted. Delivery events are then fired from
     * the requested and accepted counts.
     */
    private int sendLetterToTargets(List<MailboxData> targets, ItemStack originalLetter, UUID senderUuid, String senderName, MailDeliveryType deliveryType) {
        int count = 0;
        List<MailboxData> successfulTargets = new ArrayList<>();

        for (MailboxData target : targets) {
            if (target.addInboxItem(originalLetter.clone())) {
                plugin.getMailDataManager().saveMailboxData(target);
                plugin.getMailNotificationManager().notifyAdminLetterDelivered(target.getOwnerUuid());
                successfulTargets.add(target);
                count++;
            }
        }

        fireAdminDeliveryEvents(targets.size(), successfulTargets, senderUuid, senderName, deliveryType, 0.0D, 0.0D);
        return count;
    }

    private int sendPackageToTargets(List<MailboxData> targets, ItemStack originalPackage, UUID senderUuid, String senderName, MailDeliveryType deliveryType, double codPrice) {
        return sendPackageToTargets(targets, originalPackage, senderUuid, senderName, deliveryType, codPrice, null);
    }

    /**
     * Package counterpart of sendLetterToTargets; the COD amount and price text are passed through
     * to the delivery events.
     */
    private int sendPackageToTargets(List<MailboxData> targets, ItemStack originalPackage, UUID senderUuid, String senderName, MailDeliveryType deliveryType, double codPrice, String codPriceText) {
        int count = 0;
        List<MailboxData> successfulTargets = new ArrayList<>();

        for (MailboxData target : targets) {
            if (target.addInboxItem(originalPackage.clone())) {
                plugin.getMailDataManager().saveMailboxData(target);
                plugin.getMailNotificationManager().notifyAdminPackageDelivered(target.getOwnerUuid());
                successfulTargets.add(target);
                count++;
            }
        }

        fireAdminDeliveryEvents(targets.size(), successfulTargets, senderUuid, senderName, deliveryType, codPrice, codPriceText, 0.0D);
        return count;
    }

    /**
     * Money counterpart of sendLetterToTargets; the per-recipient amount goes into the events, not
     * a total.
     */
    private int sendMoneyToTargets(List<MailboxData> targets, ItemStack originalMoneyItem, UUID senderUuid, String senderName, double amount) {
        int count = 0;
        List<MailboxData> successfulTargets = new ArrayList<>();

        for (MailboxData target : targets) {
            if (target.addInboxItem(originalMoneyItem.clone())) {
                plugin.getMailDataManager().saveMailboxData(target);
                plugin.getMailNotificationManager().notifyAdminMoneyDelivered(target.getOwnerUuid());
                successfulTargets.add(target);
                count++;
            }
        }

        fireAdminDeliveryEvents(targets.size(), successfulTargets, senderUuid, senderName, MailDeliveryType.MONEY_MAIL, 0.0D, amount);
        return count;
    }

    private void fireAdminDeliveryEvents(int requestedRecipientCount, List<MailboxData> successfulTargets, UUID senderUuid, String senderName, MailDeliveryType deliveryType, double codPrice, double moneyAmount) {
        fireAdminDeliveryEvents(requestedRecipientCount, successfulTargets, senderUuid, senderName, deliveryType, codPrice, null, moneyAmount);
    }

    /**
     * Fires nothing when no target accepted the item. More than one requested recipient gives a
     * mass event even if only one accepted; for example 5 requested and 3 accepted report 3
     * delivered and 2 failed, with the accepted UUIDs. A single requested recipient gives an
     * individual event for that target.
     */
    private void fireAdminDeliveryEvents(int requestedRecipientCount, List<MailboxData> successfulTargets, UUID senderUuid, String senderName, MailDeliveryType deliveryType, double codPrice, String codPriceText, double moneyAmount) {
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
                    collectTargetUuids(successfulTargets)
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
                false
        );
    }

    /**
     * Owner UUIDs in list order; null targets and targets without an owner are skipped.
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

    /**
     * Last known names in list order, with null or blank names shown as the unknown-player text;
     * null targets are skipped.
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
     * Looks each UUID up again so only mailboxes that still exist come back; a null list gives an
     * empty list.
     */
    private List<MailboxData> resolveSelectedTargets(List<UUID> targetUuids) {
        List<MailboxData> targets = new ArrayList<>();

        if (targetUuids == null) {
            return targets;
        }

        for (UUID targetUuid : targetUuids) {
            MailboxData data = mailboxManager.getMailboxData(targetUuid);

            if (data != null) {
                targets.add(data);
            }
        }

        return targets;
    }

    /**
     * Joins names with a comma and a space; a missing or empty list shows the unknown-player text.
     */
    private String formatSelectedTargetNames(List<String> names) {
        if (names == null || names.isEmpty()) {
            return plugin.getMessageManager().getRawMessage("gui-common-unknown-player");
        }

        return String.join(", ", names);
    }

    /**
     * ALL_MAILBOXES and ONLINE_MAILBOXES have their own labels; any other audience is shown with
     * the selected-mailbox label.
     */
    private String formatAudience(Player admin, AdminMailAudience audience) {
        return switch (audience) {
            case ALL_MAILBOXES -> plugin.getMessageManager().getRawMessage(admin, "admin-audience-all-mailboxes");
            case ONLINE_MAILBOXES -> plugin.getMessageManager().getRawMessage(admin, "admin-audience-online-mailboxes");
            default -> plugin.getMessageManager().getRawMessage(admin, "admin-audience-selected-mailbox");
        };
    }

    /**
     * Uses the economy hook's format when a hook exists; otherwise a dollar sign with two
     * decimals, so 12.5 becomes $12.50.
     */
    private String formatMoney(double amount) {
        if (plugin.getEconomyHookManager() != null) {
            return plugin.getEconomyHookManager().format(amount);
        }

        return String.format("$%.2f", amount);
    }

    /**
     * Removes every letter and book-draft entry, including the compose type and the hand backup;
     * the held item is not put back here, which is why callers that need it call
     * restoreAdminBookDraftHand first.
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
     * Resets letter, package and money state for one admin; the methods that open a new flow call
     * it so leftovers from another flow cannot be picked up by the chat handlers.
     */
    public void clearAllAdminSendState(UUID adminUuid) {
        clearLetterSelectionState(adminUuid);
        clearPackageSelectionState(adminUuid);
        clearMoneySelectionState(adminUuid);
    }

    /**
     * Removes every package entry, including both session markers, the COD price, the experience
     * amount, the content snapshot and both chat prompt flags.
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
        waitingForAdminPackageCodInput.remove(adminUuid);
        waitingForAdminPackageExperienceInput.remove(adminUuid);
    }

    /**
     * Removes the money picker flag, both kinds of money selection and the money audience prompt.
     */
    private void clearMoneySelectionState(UUID adminUuid) {
        pendingMoneyTargetSelections.remove(adminUuid);
        selectedMoneyTargets.remove(adminUuid);
        selectedMoneyTargetNames.remove(adminUuid);
        selectedMoneyTargetUuids.remove(adminUuid);
        selectedMoneyTargetDisplayNames.remove(adminUuid);
        activeMoneyPrompts.remove(adminUuid);
    }

    /**
     * Wraps a paper letter message into lore lines. The text gets an &e prefix, is colourised and
     * split into words, whitespace runs and line feeds. Tokens are added while a line stays within
     * 28 visible characters and the whole text within 256; whitespace at a line start is dropped,
     * and each new line starts with the colour codes active at the end of the last one. The first
     * line gets a leading space, so "hello world" becomes one line with that space, the yellow
     * code, then hello world.
     */
    private List<String> wrapColoredMessageByWords(String rawMessage) {
        String coloredMessage = plugin.getMessageManager().colorize("&e" + rawMessage);
        List<String> tokens = tokenizePreservingColorsAndNewlines(coloredMessage);
        List<String> lines = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder();
        int currentVisibleLength = 0;
        int totalVisibleLength = 0;

        for (String token : tokens) {
            if (totalVisibleLength >= MAX_VISIBLE_MESSAGE_LENGTH) {
                break;
            }

            // An explicit line feed ends the line however short it is; an empty line becomes a
            // single space through finalizeLine.
            if ("\n".equals(token)) {
                lines.add(finalizeLine(currentLine.toString()));
                String carry = ChatColor.getLastColors(currentLine.toString());
                currentLine = new StringBuilder(carry);
                currentVisibleLength = 0;
                continue;
            }

            int tokenVisibleLength = getVisibleLength(token);

            // Tokens made only of colour codes add no width and are kept, so colour changes are
            // not lost.
            if (tokenVisibleLength == 0) {
                currentLine.append(token);
                continue;
            }

            // The token that would cross the 256 total is cut to the remaining budget, for example
            // to 4 visible characters when 252 are already used.
            if (tokenVisibleLength > (MAX_VISIBLE_MESSAGE_LENGTH - totalVisibleLength)) {
                token = trimTokenToVisibleLength(token, MAX_VISIBLE_MESSAGE_LENGTH - totalVisibleLength);
                tokenVisibleLength = getVisibleLength(token);

                if (tokenVisibleLength <= 0) {
                    break;
                }
            }

            boolean isSpaceToken = isPureVisibleWhitespace(token);

            if (currentVisibleLength == 0 && isSpaceToken) {
                continue;
            }

            if (currentVisibleLength + tokenVisibleLength <= MAX_VISIBLE_LINE_LENGTH) {
                currentLine.append(token);
                currentVisibleLength += tokenVisibleLength;
                totalVisibleLength += tokenVisibleLength;
                continue;
            }

            if (currentVisibleLength > 0) {
                lines.add(finalizeLine(currentLine.toString()));
                String carry = ChatColor.getLastColors(currentLine.toString());
                currentLine = new StringBuilder(carry);
                currentVisibleLength = 0;
            }

            if (isSpaceToken) {
                continue;
            }

            // A word longer than a whole line keeps only its first 28 visible characters; the rest
            // is dropped, not moved to the next line.
            if (tokenVisibleLength > MAX_VISIBLE_LINE_LENGTH) {
                String trimmed = trimTokenToVisibleLength(token, MAX_VISIBLE_LINE_LENGTH);

                if (getVisibleLength(trimmed) > 0) {
                    currentLine.append(trimmed);
                    currentVisibleLength += getVisibleLength(trimmed);
                    totalVisibleLength += getVisibleLength(trimmed);
                }

                continue;
            }

            currentLine.append(token);
            currentVisibleLength += tokenVisibleLength;
            totalVisibleLength += tokenVisibleLength;
        }

        if (currentVisibleLength > 0 || currentLine.length() > 0) {
            lines.add(finalizeLine(currentLine.toString()));
        }

        if (!lines.isEmpty()) {
            lines.set(0, " " + lines.get(0));
        }

        return lines;
    }

    /**
     * Splits colourised text into tokens: runs of non-whitespace with their § codes attached, runs
     * of whitespace that also keep any § codes inside them, and a separate token for each line
     * feed. A § pair always stays together, so a code is never split from its letter.
     */
    private List<String> tokenizePreservingColorsAndNewlines(String message) {
        List<String> tokens = new ArrayList<>();
        StringBuilder currentToken = new StringBuilder();
        int index = 0;

        while (index < message.length()) {
            char current = message.charAt(index);

            if (current == '§' && index + 1 < message.length()) {
                currentToken.append(current).append(message.charAt(index + 1));
                index += 2;
                continue;
            }

            if (current == '\n') {
                if (currentToken.length() > 0) {
                    tokens.add(currentToken.toString());
                    currentToken.setLength(0);
                }

                tokens.add("\n");
                index++;
                continue;
            }

            if (Character.isWhitespace(current)) {
                if (currentToken.length() > 0) {
                    tokens.add(currentToken.toString());
                    currentToken.setLength(0);
                }

                StringBuilder whitespace = new StringBuilder();

                while (index < message.length()) {
                    char c = message.charAt(index);

                    if (c == '§' && index + 1 < message.length()) {
                        whitespace.append(c).append(message.charAt(index + 1));
                        index += 2;
                        continue;
                    }

                    if (c == '\n' || !Character.isWhitespace(c)) {
                        break;
                    }

                    whitespace.append(c);
                    index++;
                }

                if (whitespace.length() > 0) {
                    tokens.add(whitespace.toString());
                }

                continue;
            }

            currentToken.append(current);
            index++;
        }

        if (currentToken.length() > 0) {
            tokens.add(currentToken.toString());
        }

        return tokens;
    }

    /**
     * Copies characters until maxVisibleLength visible ones are taken, keeping § pairs whole and
     * uncounted; codes after the limit are not copied, and a limit of zero or less gives an empty
     * string.
     */
    private String trimTokenToVisibleLength(String token, int maxVisibleLength) {
        if (maxVisibleLength <= 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        int visible = 0;
        int index = 0;

        while (index < token.length() && visible < maxVisibleLength) {
            char current = token.charAt(index);

            if (current == '§' && index + 1 < token.length()) {
                result.append(current).append(token.charAt(index + 1));
                index += 2;
                continue;
            }

            result.append(current);
            visible++;
            index++;
        }

        return result.toString();
    }

    /**
     * True when every visible character is whitespace, ignoring § pairs; an empty token also
     * counts as whitespace.
     */
    private boolean isPureVisibleWhitespace(String token) {
        int index = 0;

        while (index < token.length()) {
            char current = token.charAt(index);

            if (current == '§' && index + 1 < token.length()) {
                index += 2;
                continue;
            }

            if (!Character.isWhitespace(current)) {
                return false;
            }

            index++;
        }

        return true;
    }

    private String finalizeLine(String line) {
        return line.isEmpty() ? " " : line;
    }

    /**
     * Counts the characters a player sees: & or § followed by a colour or format character (0-9,
     * a-f, k-o, r) is skipped. For example "§ehi" counts 2, while "&zhi" counts 4 because z is not
     * a code character.
     */
    private int getVisibleLength(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        int visible = 0;
        int index = 0;

        while (index < text.length()) {
            char current = text.charAt(index);

            if ((current == '&' || current == '§') && index + 1 < text.length()) {
                char code = text.charAt(index + 1);

                if (isColorCodeChar(code)) {
                    index += 2;
                    continue;
                }
            }

            visible++;
            index++;
        }

        return visible;
    }

    /**
     * Case-insensitive test for colour digits, colour letters a-f, format letters k-o and the
     * reset letter r.
     */
    private boolean isColorCodeChar(char c) {
        char lower = Character.toLowerCase(c);
        return (lower >= '0' && lower <= '9')
                || (lower >= 'a' && lower <= 'f')
                || (lower >= 'k' && lower <= 'o')
                || lower == 'r';
    }
}

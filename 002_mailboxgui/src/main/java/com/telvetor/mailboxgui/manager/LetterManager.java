/*
 * Runs the compose, delivery, reading and item-rewriting flows for player letters in two forms:
 * paper letters typed in chat and book letters written in a writable book. A compose starts at the
 * type selection or at a direct entry point, records the chosen type, opens target selection, and
 * then stores a LetterComposeSession per player UUID until deliverLetter either delivers the item
 * at once through the mutation service or hands it to the delayed queue. Per-player state is held
 * in several UUID-keyed collections: active sessions, pending type, command-origin flag, last read
 * book and its inbox page. endSession, cleanupPlayerBookDraft and the take and reply paths each
 * clear parts of that state. Letter items are recognised through persistent-data markers, the
 * localized display name and normalized lore text.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.gui.LetterTargetGUI;
import com.telvetor.mailboxgui.gui.LetterTypeSelectionGUI;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.LetterComposeSession;
import com.telvetor.mailboxgui.model.LetterComposeStage;
import com.telvetor.mailboxgui.model.LetterComposeType;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.util.BookLetterInformationRenderer;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;
import com.telvetor.mailboxgui.util.LetterSendSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class LetterManager {

    /**
     * Shown to players as %max_length% in the chat prompts and in the invalid-message reply; the
     * chat text itself is checked by MailMessageRules.isValid, which is not given this value.
     */
    private static final int MAX_VISIBLE_MESSAGE_LENGTH = 256;
    private static final int MAX_VISIBLE_LINE_LENGTH = 28;
    /**
     * Caps the total page count of a built book letter, with the info page counted, and also caps
     * the page loop in repaginateBookBodyPages.
     */
    private static final int MAX_BOOK_PAGES = 100;
    /**
     * Line limit for every page after the first in repaginateBookBodyPages; the first page uses
     * the caller's own limit so it can leave room for other content.
     */
    private static final int MAX_BOOK_BODY_LINES_PER_PAGE = 14;

    /**
     * Compared against summed glyph widths from minecraftBookGlyphWidth. Nineteen default 6-pixel
     * glyphs make exactly 114 and still fit on one line; a twentieth would overflow and start a
     * new line.
     */
    private static final int MAX_BOOK_BODY_WIDTH_PIXELS = 114;

    private static final int PLAYER_REPLY_BACK_FIRST_PAGE_BODY_LINES = 9;
    private static final int PLAYER_BACK_FIRST_PAGE_BODY_LINES = 10;

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;

    /**
     * One compose session per player. A new compose replaces any earlier entry, and the entry is
     * removed only by endSession, so every exit path must reach endSession to stop chat input
     * being captured.
     */
    private final Map<UUID, LetterComposeSession> activeSessions = new HashMap<>();

    /**
     * Letter type chosen before a target is picked. selectTargetAndPromptMessage removes it when a
     * target is clicked and treats a missing entry as CLASSIC.
     */
    private final Map<UUID, LetterComposeType> pendingLetterTypes = new HashMap<>();

    /**
     * Players whose compose began from a command. While present, isEligibleLetterType checks the
     * command route, its permission and the world instead of the GUI route; endSession and the
     * no-type path of startLetterCompose remove the entry.
     */
    private final Set<UUID> commandLetterComposers = new HashSet<>();
    /**
     * Unlocalized copy of the last replyable book letter the player opened. The reply link is
     * checked against its sender, and the copy becomes the reply's source book.
     */
    private final Map<UUID, ItemStack> lastReadBookLetters = new HashMap<>();
    /**
     * Inbox page the player came from when opening a book letter, used by the back link and by
     * replies started from the last read book; a missing entry means page 0.
     */
    private final Map<UUID, Integer> lastReadBookInboxPages = new HashMap<>();

    private final LetterTargetGUI targetGUI;

    /**
     * Paper letters, and book letters that can be replied to, carry playerLetterKey set to 1 plus
     * the sender UUID and name keys. The book keys below are written only on written-book letters,
     * and bookLetterDraftKey only on the writable draft book.
     */
    private final NamespacedKey playerLetterKey;
    private final NamespacedKey letterSenderUuidKey;
    private final NamespacedKey letterSenderNameKey;
    private final NamespacedKey bookLetterKey;
    private final NamespacedKey bookLetterTitleKey;
    private final NamespacedKey bookLetterSenderNameKey;
    private final NamespacedKey bookLetterReplyableKey;
    private final NamespacedKey bookLetterDraftKey;

    /**
     * The key names become part of the data stored on letter items, so changing any of these
     * strings would stop existing items from being recognised as letters or replies.
     */
    public LetterManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.targetGUI = new LetterTargetGUI(plugin);

        this.playerLetterKey = new NamespacedKey(plugin, "player_letter");
        this.letterSenderUuidKey = new NamespacedKey(plugin, "letter_sender_uuid");
        this.letterSenderNameKey = new NamespacedKey(plugin, "letter_sender_name");
        this.bookLetterKey = new NamespacedKey(plugin, "MailboxGUI_book_letter");
        this.bookLetterTitleKey = new NamespacedKey(plugin, "MailboxGUI_book_letter_title");
        this.bookLetterSenderNameKey = new NamespacedKey(plugin, "MailboxGUI_book_letter_sender_name");
        this.bookLetterReplyableKey = new NamespacedKey(plugin, "MailboxGUI_book_letter_replyable");
        this.bookLetterDraftKey = new NamespacedKey(plugin, "MailboxGUI_book_letter_draft");
    }

    /**
     * Checks only the GUI route configuration for each type; it does not look at the command
     * route, permissions or worlds, which isEligibleLetterType handles per player.
     */
    public boolean isLetterEnabled() {
        return isPlayerLetterTypeEnabled(false) || isPlayerLetterTypeEnabled(true);
    }

    private boolean isPlayerLetterTypeEnabled(boolean bookLetter) {
        return LetterSendSettings.isConfigured(plugin.getConfig(), bookLetter, MailSendRoute.PLAYER_GUI);
    }

    /**
     * For a normal compose only the GUI route setting of the type matters. For a command compose
     * the command route setting, the lettercommandsend permission and the world check must all
     * pass. Example: a command composer without the permission gets false for both types, so
     * startLetterCompose falls through to the help output.
     */
    private boolean isEligibleLetterType(Player player, boolean bookLetter) {
        boolean commandOriginated = isCommandLetterCompose(player.getUniqueId());
        return LetterSendSettings.isConfigured(plugin.getConfig(), bookLetter,
                commandOriginated ? MailSendRoute.PLAYER_LETTER_COMMAND : MailSendRoute.PLAYER_GUI)
                && (!commandOriginated || (player
                        .hasPermission("mailboxgui.player.lettercommandsend")
                        && LetterSendSettings.isWorldAllowed(plugin.getConfig(), player, bookLetter)));
    }

    /**
     * Picks the flow from what is eligible: no type shows help, exactly one type skips the
     * selection menu, and both types open LetterTypeSelectionGUI.
     */
    public void startLetterCompose(Player player) {
        boolean classicEnabled = isEligibleLetterType(player, false);
        boolean bookLetterEnabled = isEligibleLetterType(player, true);

        // Both eligibility checks ran before this branch, so a command flag set by the
        // startCommand methods has already applied; here it is dropped so it does not affect a
        // later GUI compose.
        if (!classicEnabled && !bookLetterEnabled) {
            // Neither letter type is available: show the help instead.
            clearCommandLetterCompose(player.getUniqueId());
            player.performCommand("mb help");
            return;
        }

        // Exactly one type is eligible at this point, because the case with neither returned above
        // and equal values mean both.
        if (classicEnabled != bookLetterEnabled) {
            if (bookLetterEnabled) {
                startBookLetterCompose(player);
            } else {
                startClassicLetterCompose(player);
            }
            return;
        }

        new LetterTypeSelectionGUI(plugin).open(player);
        plugin.getSoundManager().play(player, "selector-open");
    }

    /**
     * Marks this compose as command-originated so eligibility checks use the
     * command route, its permission and the world restrictions.
     */
    public void startCommandLetterCompose(Player player) {
        // The flag must be set before the call, because the eligibility checks inside
        // startLetterCompose read it at once to choose the route.
        commandLetterComposers.add(player.getUniqueId());
        startLetterCompose(player);
    }

    public void startCommandClassicLetterCompose(Player player) {
        // Same as startCommandLetterCompose, but it asks for the classic type directly; if that
        // type is not eligible under the command route, startClassicLetterCompose falls back to
        // the general chooser.
        commandLetterComposers.add(player.getUniqueId());
        startClassicLetterCompose(player);
    }

    public void startCommandBookLetterCompose(Player player) {
        commandLetterComposers.add(player.getUniqueId());
        startBookLetterCompose(player);
    }

    public void startClassicLetterCompose(Player player) {
        // Falling back to startLetterCompose cannot loop back here, because that method calls
        // startClassicLetterCompose only when the classic type is eligible.
        if (!isEligibleLetterType(player, false)) {
            startLetterCompose(player);
            return;
        }
        // The pending type is stored before the target GUI opens, so the later target click in
        // selectTargetAndPromptMessage knows whether to prompt in chat or open a book draft.
        pendingLetterTypes.put(player.getUniqueId(), LetterComposeType.CLASSIC);
        openTargetSelection(player, 0);
    }

    public void startBookLetterCompose(Player player) {
        if (!isEligibleLetterType(player, true)) {
            startLetterCompose(player);
            return;
        }
        pendingLetterTypes.put(player.getUniqueId(), LetterComposeType.BOOK);
        openTargetSelection(player, 0);
    }

    public void clearPendingLetterType(UUID playerUuid) {
        if (playerUuid != null) {
            pendingLetterTypes.remove(playerUuid);
        }
    }

    public boolean isCommandLetterCompose(UUID playerUuid) {
        return playerUuid != null && commandLetterComposers.contains(playerUuid);
    }

    public void clearCommandLetterCompose(UUID playerUuid) {
        if (playerUuid != null) {
            commandLetterComposers.remove(playerUuid);
        }
    }

    /**
     * Admin send state for this player is cleared in the server letter manager first, so only the
     * player letter flow is active while the target menu is open.
     */
    public void openTargetSelection(Player player, int page) {
        plugin.getServerLetterManager().clearAllAdminSendState(player.getUniqueId());

        List<MailboxData> eligible = mailboxManager.getAvailableDeliveryTargets(player);
        // With no eligible targets the player only gets a message; the pending letter type stays
        // in pendingLetterTypes until it is overwritten or cleared.
        if (eligible.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        targetGUI.open(player, eligible, page);
        plugin.getSoundManager().play(player, "selector-open");
    }

    public LetterTargetGUI getTargetGUI() {
        return targetGUI;
    }

    /**
     * A paper letter is recognised by the control material from the appearance manager, then by
     * either the marker value 1 or a display name matching the letter name in any locale. A letter
     * taken out of the inbox has lost its marker but keeps its name, so it still counts.
     */
    public boolean isLetterItem(ItemStack stack) {
        if (stack == null)
            return false;
        if (getMailControlMaterial(stack) != Material.PAPER)
            return false;
        if (!stack.hasItemMeta())
            return false;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null)
            return false;

        // Accept either the PDC marker or the localized letter display name.
        Integer marker = meta.getPersistentDataContainer().get(playerLetterKey, PersistentDataType.INTEGER);
        // The marker is compared with 1 explicitly; a missing or other value falls back to the
        // display-name test alone.
        return (marker != null && marker == 1) || hasLocalizedLetterDisplayName(meta);
    }

    /**
     * Stricter than isLetterItem: a written-book letter needs both the localized letter name and
     * bookLetterKey set to 1, so an ordinary written book that happens to share the name is
     * rejected.
     */
    public boolean isBookLetterItem(ItemStack stack) {
        if (stack == null)
            return false;
        if (getMailControlMaterial(stack) != Material.WRITTEN_BOOK)
            return false;
        if (!stack.hasItemMeta())
            return false;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !hasLocalizedLetterDisplayName(meta))
            return false;

        Integer marker = meta.getPersistentDataContainer().get(bookLetterKey, PersistentDataType.INTEGER);
        return marker != null && marker == 1;
    }

    /**
     * When no appearance manager is present the stack's own material is used, so the type checks
     * then compare the raw item type.
     */
    private Material getMailControlMaterial(ItemStack stack) {
        GuiAppearanceManager appearance = plugin.getGuiAppearanceManager();
        return appearance == null ? stack.getType() : appearance.getControlMaterial(stack);
    }

    /**
     * Both sides are colorized, stripped of colors, trimmed and lower-cased before they are
     * compared. Each locale's messages.item-letter-name is tried, skipping locales with no config,
     * and then the default raw message, so a letter created under another locale is still
     * recognised.
     */
    private boolean hasLocalizedLetterDisplayName(ItemMeta meta) {
        if (meta == null || !meta.hasDisplayName()) return false;
        String actualName = normalizeLoreComparison(meta.getDisplayName());
        if (actualName.isBlank()) return false;
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            YamlConfiguration localeConfig = plugin.getMessageManager().getLocaleConfig(locale);
            if (localeConfig == null) continue;
            String expected = localeConfig.getString("messages.item-letter-name");
            if (actualName.equals(normalizeLoreComparison(expected))) return true;
        }
        return actualName.equals(normalizeLoreComparison(
                plugin.getMessageManager().getRawMessage("item-letter-name")));
    }

    public boolean readBookLetter(Player player, ItemStack item) {
        return readBookLetter(player, item, 0);
    }

    /**
     * Opens a copy of the book letter with a localized first page and remembers
     * the inbox page (and the replyable source letter) for the back and reply links.
     */
    public boolean readBookLetter(Player player, ItemStack item, int returnInboxPage) {
        // Returns false for anything that is not a book letter, so callers can apply their own
        // handling to other items.
        if (player == null || !isBookLetterItem(item)) {
            return false;
        }

        // The stored item is never modified; the localized first page is written only into this
        // clone, which is the book actually opened.
        ItemStack inAppReadableBook = item.clone();
        UUID playerId = player.getUniqueId();
        // Negative pages are clamped to 0 before they are stored, so the back link never opens a
        // negative inbox page.
        lastReadBookInboxPages.put(playerId, Math.max(0, returnInboxPage));
        if (isReplyableBookLetter(item)) {
            // This copy is taken before localizeReadableBookFirstPage runs, so the reply source
            // keeps the book's unlocalized first page.
            lastReadBookLetters.put(playerId, inAppReadableBook.clone());
        } else {
            // Clears any replyable letter read earlier, so its sender cannot be used by the reply
            // link of a non-replyable letter.
            lastReadBookLetters.remove(playerId);
        }
        localizeReadableBookFirstPage(player, inAppReadableBook);

        // Any physical mailbox session is closed for the book read before the book is opened.
        if (plugin.getPhysicalMailboxSessionManager() != null) {
            plugin.getPhysicalMailboxSessionManager().closeForBookRead(player);
        }
        player.openBook(inAppReadableBook);
        return true;
    }

    /**
     * Used by the back link of an opened book letter; it reopens the inbox page saved by
     * readBookLetter, or page 0 when none was saved.
     */
    public void returnToLastReadBookInbox(Player player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        // The page is read before both entries are removed, because the removal discards it.
        int returnPage = lastReadBookInboxPages.getOrDefault(playerId, 0);
        lastReadBookLetters.remove(playerId);
        lastReadBookInboxPages.remove(playerId);
        if (plugin.getPhysicalMailboxSessionManager() != null) {
            plugin.getPhysicalMailboxSessionManager().closeForBookRead(player);
        }
        // The inbox manager is told that an internal transition is starting before the direct
        // inbox opens.
        plugin.getInboxManager().beginInternalTransition(playerId);
        plugin.getInboxManager().openDirectInbox(player, returnPage);
        plugin.getSoundManager().play(player, "selector-open");
    }

    /**
     * Rebuilds the lore and reply metadata of a stored paper letter from its
     * existing lore. Written books are handled by the book variant.
     */
    public ItemStack upgradeExistingLetterItem(ItemStack item) {
        // Only paper items go through the paper rebuild below; any other non-book material is
        // returned unchanged, as is an item without meta.
        if (item == null || !item.hasItemMeta()) {
            return item;
        }
        if (item.getType() == Material.WRITTEN_BOOK) {
            return upgradeExistingBookLetterItem(item);
        }
        if (item.getType() != Material.PAPER) {
            return item;
        }

        // Changes go to a clone; each early return gives back the original item untouched.
        ItemStack upgraded = item.clone();
        ItemMeta meta = upgraded.getItemMeta();
        if (meta == null) {
            return item;
        }

        // Takes the text after the first "From:" lore line; without such a line the localized
        // unknown-player text is used as the sender name.
        String senderName = extractSenderNameFromLetterLore(meta);
        if (senderName == null || senderName.isBlank()) {
            senderName = plugin.getMessageManager().getRawMessage("gui-common-unknown-player");
        }

        // The stored send time is kept when there is one, so rebuilding the lore does not change
        // the date shown on an old letter.
        long sentAt = plugin.getMailLoreManager().getSentAtOrNow(item);
        List<String> bodyLines = normalizeUpgradedLetterBody(extractBodyLinesFromLetterLore(meta));

        // The lore is rebuilt in the same order createLetterItem writes: separator, sender, sent
        // time, separator, body, separator, then the action lines.
        // createMailboxCheckPaperLetterDisplay relies on that order to find the body.
        List<String> lore = new ArrayList<>();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-from").replace("%sender%", senderName));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.addAll(bodyLines);
        plugin.getMailLoreManager().appendSeparatorLore(lore);

        // The sender is resolved by last known name only. A letter counts as replyable only when a
        // mailbox with that name exists, and the stored UUID and name are then taken from that
        // mailbox.
        MailboxData senderMailbox = mailboxManager.getMailboxDataByPlayerName(senderName);
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (senderMailbox != null) {
            lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-reply"));
            pdc.set(playerLetterKey, PersistentDataType.INTEGER, 1);
            pdc.set(letterSenderUuidKey, PersistentDataType.STRING, senderMailbox.getOwnerUuid().toString());
            pdc.set(letterSenderNameKey, PersistentDataType.STRING, senderMailbox.getLastKnownName());
        } else {
            // Do not leave a reply marker behind for unknown senders.
            pdc.remove(playerLetterKey);
            pdc.remove(letterSenderUuidKey);
            pdc.remove(letterSenderNameKey);
        }

        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-take"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-delete"));

        meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-letter-name"));
        meta.setLore(lore);
        plugin.getMailLoreManager().setSentAt(meta, sentAt);
        upgraded.setItemMeta(meta);
        return upgraded;
    }

    public ItemStack createMailboxCheckPaperLetterDisplay(ItemStack paperLetter) {
        return createMailboxCheckPaperLetterDisplay(paperLetter, null);
    }

    /**
     * Keeps the metadata/header of a paper letter visible while replacing its body in the mailbox preview.
     */
    public ItemStack createMailboxCheckPaperLetterDisplay(ItemStack paperLetter, Player viewer) {
        // A null input gives null, and a non-letter gives an unchanged clone, so callers always
        // receive a separate stack or null.
        if (paperLetter == null || !isLetterItem(paperLetter) || !paperLetter.hasItemMeta()) {
            return paperLetter == null ? null : paperLetter.clone();
        }

        // The clone is edited so the stored letter keeps its real body.
        ItemStack display = paperLetter.clone();
        ItemMeta meta = display.getItemMeta();
        if (meta == null || !meta.hasLore() || meta.getLore() == null) {
            return display;
        }

        List<String> lore = new ArrayList<>(meta.getLore());
        List<Integer> separatorIndexes = findSeparatorLoreIndexes(lore);
        // The body is the span between the second and third separator lines. Example: lore [sep,
        // From, Sent, sep, b1, b2, sep, Reply, Take, Delete] gives indexes 0, 3, 6, so bodyStart
        // is 4 and bodyEnd is 6, and b1 and b2 are replaced.
        if (separatorIndexes.size() < 3) {
            // Unknown format: leave the preview unchanged.
            return display;
        }

        int bodyStart = separatorIndexes.get(1) + 1;
        int bodyEnd = separatorIndexes.get(2);
        if (bodyStart > bodyEnd) {
            return display;
        }

        // An empty base color is passed so the hidden-body message keeps its own colors; the
        // wrapper still adds the leading space to the first line.
        List<String> hiddenBody = wrapColoredMessageByWords(
                plugin.getMessageManager().getRawMessage(viewer, "check-paper-letter-hidden-body"),
                "");

        // The header up to bodyStart, the hidden text, and everything from the third separator
        // onward are joined, so the sender, sent time and action lines stay visible.
        List<String> previewLore = new ArrayList<>();
        previewLore.addAll(lore.subList(0, bodyStart));
        previewLore.addAll(hiddenBody);
        previewLore.addAll(lore.subList(bodyEnd, lore.size()));

        meta.setLore(previewLore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * Returns the separator positions in ascending order, comparing each line with the
     * item-mail-lore-separator message after the same normalization on both sides.
     */
    private List<Integer> findSeparatorLoreIndexes(List<String> lore) {
        List<Integer> separators = new ArrayList<>();
        String expectedSeparator = normalizeLoreComparison(
                plugin.getMessageManager().getRawMessage("item-mail-lore-separator"));
        for (int i = 0; i < lore.size(); i++) {
            if (normalizeLoreComparison(lore.get(i)).equals(expectedSeparator)) {
                separators.add(i);
            }
        }
        return separators;
    }

    /**
     * The sender name is taken from the first non-blank source in order: the book's sender key, a
     * "From:" lore line, the book author, then the unknown-player text.
     */
    private ItemStack upgradeExistingBookLetterItem(ItemStack item) {
        ItemStack upgraded = item.clone();
        ItemMeta rawMeta = upgraded.getItemMeta();
        if (!(rawMeta instanceof BookMeta meta)) {
            return item;
        }

        String senderName = meta.getPersistentDataContainer()
                .get(bookLetterSenderNameKey, PersistentDataType.STRING);
        if (senderName == null || senderName.isBlank()) {
            senderName = extractSenderNameFromLetterLore(meta);
        }
        if (senderName == null || senderName.isBlank()) {
            senderName = meta.getAuthor();
        }
        if (senderName == null || senderName.isBlank()) {
            senderName = plugin.getMessageManager().getRawMessage("gui-common-unknown-player");
        }

        // The stored title key wins over the book's own title; either way the result is
        // color-stripped, trimmed and cut to 32 characters.
        String title = meta.getPersistentDataContainer().get(bookLetterTitleKey, PersistentDataType.STRING);
        if ((title == null || title.isBlank()) && meta.hasTitle()) {
            title = meta.getTitle();
        }
        title = normalizeBookTitle(title);

        long sentAt = plugin.getMailLoreManager().getSentAtOrNow(item);
        List<String> lore = new ArrayList<>();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-from").replace("%sender%", senderName));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        lore.add(plugin.getMessageManager().getRawMessage("item-book-letter-title-lore").replace("%title%", title));
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        // Book letters carry no body in their lore; the text is read by opening the book.
        lore.add(plugin.getMessageManager().getRawMessage("item-book-letter-lore-read"));

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        MailboxData senderMailbox = mailboxManager.getMailboxDataByPlayerName(senderName);
        // As for paper letters, the reply markers and sender keys are set only when a mailbox is
        // found for the sender name, and removed otherwise.
        if (senderMailbox != null) {
            pdc.set(bookLetterReplyableKey, PersistentDataType.INTEGER, 1);
            pdc.set(playerLetterKey, PersistentDataType.INTEGER, 1);
            pdc.set(letterSenderUuidKey, PersistentDataType.STRING, senderMailbox.getOwnerUuid().toString());
            pdc.set(letterSenderNameKey, PersistentDataType.STRING, senderMailbox.getLastKnownName());
        } else {
            pdc.remove(bookLetterReplyableKey);
            pdc.remove(playerLetterKey);
            pdc.remove(letterSenderUuidKey);
            pdc.remove(letterSenderNameKey);
        }

        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-take"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-delete"));

        meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-letter-name"));
        meta.setLore(lore);
        meta.setTitle(title);
        // The book marker is always set together with the letter display name, so every upgraded
        // book passes isBookLetterItem afterwards.
        pdc.set(bookLetterKey, PersistentDataType.INTEGER, 1);
        pdc.set(bookLetterTitleKey, PersistentDataType.STRING, title);
        pdc.set(bookLetterSenderNameKey, PersistentDataType.STRING, senderName);
        hideBookTooltipDetails(meta);
        plugin.getMailLoreManager().setSentAt(meta, sentAt);
        upgraded.setItemMeta(meta);
        return upgraded;
    }

    /**
     * Each lore line is colorized and stripped before matching. Example: "&7From: &fSender1"
     * becomes "From: Sender1" and yields "Sender1". The prefix test ignores case, and null is
     * returned when no line matches.
     */
    private String extractSenderNameFromLetterLore(ItemMeta meta) {
        if (meta == null || !meta.hasLore() || meta.getLore() == null) {
            return null;
        }

        for (String loreLine : meta.getLore()) {
            String line = ChatColor.stripColor(plugin.getMessageManager().colorize(loreLine));
            if (line == null) {
                continue;
            }
            line = line.trim();
            // Only the English "from:" prefix is recognised here.
            if (line.toLowerCase(Locale.ROOT).startsWith("from:")) {
                return line.substring("from:".length()).trim();
            }
        }
        return null;
    }

    /**
     * Keeps the raw colored lines that are not header, separator or action lines. Blank lines are
     * dropped, and the comparison uses normalized text against the fixed English labels listed
     * below.
     */
    private List<String> extractBodyLinesFromLetterLore(ItemMeta meta) {
        List<String> bodyLines = new ArrayList<>();
        if (meta == null || !meta.hasLore() || meta.getLore() == null) {
            return bodyLines;
        }

        for (String rawLine : meta.getLore()) {
            String normalized = normalizeLoreComparison(rawLine);
            if (normalized.isBlank()) {
                continue;
            }
            // The 28-dash string and the click-action texts are matched exactly after
            // normalization; any other line, including translated labels, is kept as body text.
            if (normalized.startsWith("from:")
                    || normalized.startsWith("sent:")
                    || normalized.startsWith("returned:")
                    || normalized.equals("----------------------------")
                    || normalized.equals("left-click to delete")
                    || normalized.equals("right-click to take")
                    || normalized.equals("left-click to respond")
                    || normalized.equals("shift-left-click to take")
                    || normalized.equals("right-click to delete")
                    || normalized.equals("shift-left click to reply")
                    || normalized.equals("shift-left click to take")) {
                continue;
            }
            bodyLines.add(rawLine);
        }
        return bodyLines;
    }

    /**
     * Empty or all-blank input becomes a single colored " &e" line, so the body area of the
     * rebuilt lore is never missing.
     */
    private List<String> normalizeUpgradedLetterBody(List<String> bodyLines) {
        List<String> normalized = new ArrayList<>();
        if (bodyLines == null || bodyLines.isEmpty()) {
            normalized.add(plugin.getMessageManager().colorize(" &e"));
            return normalized;
        }

        for (String line : bodyLines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            String value = line;
            // Lines that already start with a color code keep their colors; others are given the
            // yellow body color.
            if (!value.startsWith(String.valueOf(ChatColor.COLOR_CHAR))) {
                value = plugin.getMessageManager().colorize("&e" + value);
            }
            normalized.add(value);
        }

        if (normalized.isEmpty()) {
            normalized.add(plugin.getMessageManager().colorize(" &e"));
            return normalized;
        }

        // The first body line gets one leading space, matching the indent that
        // wrapColoredMessageByWords gives new letters.
        if (!normalized.get(0).startsWith(" ")) {
            normalized.set(0, " " + normalized.get(0));
        }
        return normalized;
    }

    /**
     * Gives the player a copy of the letter without the inbox action lines and reply metadata; the
     * caller is left to remove the stored original. Returns false without changes for non-letters.
     */
    public boolean takeLetterItem(Player player, ItemStack letterItem) {
        boolean bookLetter = isBookLetterItem(letterItem);
        if (!isLetterItem(letterItem) && !bookLetter) {
            return false;
        }

        // The stored letter is cloned, so only the copy handed out loses its markers.
        ItemStack clean = letterItem.clone();
        ItemMeta meta = clean.getItemMeta();
        if (meta != null) {
            if (meta.hasLore() && meta.getLore() != null) {
                List<String> lore = new ArrayList<>(meta.getLore());
                // Only trailing action lines are removed, so body lines that happen to match an
                // action text are kept.
                removeLetterInboxActionLore(player, lore);
                meta.setLore(lore);
            }

            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.remove(playerLetterKey);
            pdc.remove(letterSenderUuidKey);
            pdc.remove(letterSenderNameKey);
            pdc.remove(bookLetterReplyableKey);
            clean.setItemMeta(meta);
        }

        // Book letters also have their first-page action lines removed, because those lines live
        // in the pages rather than the lore.
        if (bookLetter) {
            clean = stripTakenBookLetterInboxActions(clean);
        }

        // The last-read entries are cleared so the reply and back links of a book that has just
        // been taken stop working.
        if (player != null) {
            lastReadBookLetters.remove(player.getUniqueId());
            lastReadBookInboxPages.remove(player.getUniqueId());
        }

        // Items that do not fit in the inventory are dropped at the player's location instead of
        // being lost.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(clean);
        leftover.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        return true;
    }

    /**
     * Called when a target is clicked in the target menu. The pending type is consumed here, and
     * the session's target comes from the mailbox record rather than from the clicked UUID
     * directly.
     */
    public void selectTargetAndPromptMessage(Player player, UUID targetUuid) {
        MailboxData targetMailbox = mailboxManager.getMailboxData(targetUuid);
        if (targetMailbox == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return;
        }

        // remove both reads and clears the pending type, so a second click without a new selection
        // defaults to CLASSIC.
        LetterComposeType pendingType = pendingLetterTypes.remove(player.getUniqueId());
        if (pendingType == null) {
            pendingType = LetterComposeType.CLASSIC;
        }

        LetterComposeSession session = new LetterComposeSession(player.getUniqueId());
        session.setTargetUuid(targetMailbox.getOwnerUuid());
        session.setTargetName(targetMailbox.getLastKnownName());
        session.setComposeType(pendingType);
        activeSessions.put(player.getUniqueId(), session);

        // The menu is closed so the player can type in chat or use the draft book.
        player.closeInventory();

        if (pendingType == LetterComposeType.BOOK) {
            openBookDraft(player, session);
            return;
        }

        // Paper letters wait for the next chat line, which handleChatInput passes to
        // handleMessageInput.
        session.setStage(LetterComposeStage.WAITING_FOR_MESSAGE);
        player.sendMessage(
                plugin.getMessageManager().getMessage(player, "letter-prompt-message")
                        .replace("%max_length%", String.valueOf(getMaxMessageLength())));
    }

    /**
     * Starts a paper reply without target selection. It only checks that paper letters are enabled
     * on the GUI route, and the reply flag and inbox page stored in the session send the player
     * back to that page after sending or cancelling.
     */
    public boolean startReplyCompose(Player player, ItemStack originalLetter, int returnInboxPage) {
        if (!isPlayerLetterTypeEnabled(false)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-disabled"));
            return false;
        }

        UUID targetUuid = getLetterSenderUuid(originalLetter);
        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-unavailable"));
            return false;
        }

        MailboxData targetMailbox = mailboxManager.getMailboxData(targetUuid);
        if (targetMailbox == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return false;
        }

        // The name falls back from the mailbox's last known name to the name stored on the letter,
        // then to the localized unknown-player text.
        String targetName = targetMailbox.getLastKnownName();
        if (targetName == null || targetName.isBlank()) {
            targetName = getLetterSenderName(originalLetter);
        }
        if (targetName == null || targetName.isBlank()) {
            targetName = plugin.getMessageManager().getRawMessage(player, "gui-common-unknown-player");
        }

        // A reply session skips target selection, so its stage is set to WAITING_FOR_MESSAGE right
        // away.
        LetterComposeSession session = new LetterComposeSession(player.getUniqueId());
        session.setTargetUuid(targetMailbox.getOwnerUuid());
        session.setTargetName(targetName);
        session.setStage(LetterComposeStage.WAITING_FOR_MESSAGE);
        session.setReplySession(true);
        session.setReturnInboxPage(returnInboxPage);
        activeSessions.put(player.getUniqueId(), session);
        player.closeInventory();
        player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-prompt-message")
                .replace("%target%", targetName)
                .replace("%max_length%", String.valueOf(getMaxMessageLength())));
        return true;
    }

    /**
     * Requires the replyable marker in addition to the sender UUID, so a taken book, whose markers
     * were stripped, cannot be replied to.
     */
    public boolean startBookReplyCompose(Player player, ItemStack originalLetter, int returnInboxPage) {
        if (!isReplyableBookLetter(originalLetter)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-unavailable"));
            return false;
        }

        UUID targetUuid = getLetterSenderUuid(originalLetter);
        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-unavailable"));
            return false;
        }

        return startBookReplyCompose(player, targetUuid, returnInboxPage);
    }

    /**
     * Used by the reply link inside an opened book. The UUID from the link is accepted only when
     * it equals the sender stored on the last replyable book this player opened, and it is
     * rejected when there is none.
     */
    public boolean startBookReplyFromLastRead(Player player, UUID targetUuid) {
        if (player == null || targetUuid == null) {
            return false;
        }

        UUID playerId = player.getUniqueId();
        ItemStack lastRead = lastReadBookLetters.get(playerId);
        if (lastRead == null || !isReplyableBookLetter(lastRead)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-unavailable"));
            return false;
        }

        // Comparing with the stored sender keeps the reply target tied to the book actually read.
        UUID readSenderUuid = getLetterSenderUuid(lastRead);
        if (readSenderUuid == null || !readSenderUuid.equals(targetUuid)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-unavailable"));
            return false;
        }

        int inboxPage = lastReadBookInboxPages.getOrDefault(playerId, 0);
        // The last-read entries are removed only after a successful start. They must still be
        // present during the call, because the UUID overload reads lastReadBookLetters to attach
        // the source book.
        boolean started = startBookReplyCompose(player, lastRead, inboxPage);
        if (started) {
            lastReadBookLetters.remove(playerId);
            lastReadBookInboxPages.remove(playerId);
        }
        return started;
    }

    public boolean startBookReplyCompose(Player player, UUID targetUuid) {
        return startBookReplyCompose(player, targetUuid, 0);
    }

    /**
     * Checks that book letters are enabled on the GUI route, then builds a BOOK reply session and
     * opens the draft directly, skipping target selection.
     */
    public boolean startBookReplyCompose(Player player, UUID targetUuid, int returnInboxPage) {
        if (!isPlayerLetterTypeEnabled(true)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-disabled"));
            return false;
        }

        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-unavailable"));
            return false;
        }

        MailboxData targetMailbox = mailboxManager.getMailboxData(targetUuid);
        if (targetMailbox == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "target-no-mailbox"));
            return false;
        }

        String targetName = targetMailbox.getLastKnownName();
        if (targetName == null || targetName.isBlank()) {
            targetName = plugin.getMessageManager().getRawMessage(player, "gui-common-unknown-player");
        }

        LetterComposeSession session = new LetterComposeSession(player.getUniqueId());
        session.setTargetUuid(targetMailbox.getOwnerUuid());
        session.setTargetName(targetName);
        session.setComposeType(LetterComposeType.BOOK);
        session.setReplySession(true);
        session.setReturnInboxPage(returnInboxPage);
        // Only a stored last-read book that still passes the book-letter check is attached as the
        // reply source; otherwise the session has none.
        ItemStack sourceBook = lastReadBookLetters.get(player.getUniqueId());
        if (sourceBook != null && isBookLetterItem(sourceBook)) {
            session.setReplySourceBook(sourceBook);
        }
        activeSessions.put(player.getUniqueId(), session);
        player.closeInventory();
        openBookDraft(player, session);
        return true;
    }

    /**
     * A paper letter counts as replyable exactly when it is a letter item with a parseable sender
     * UUID.
     */
    public boolean isReplyablePlayerLetter(ItemStack stack) {
        return getLetterSenderUuid(stack) != null;
    }

    /**
     * Needs the replyable marker set to 1 and a parseable sender UUID; markers left without a UUID
     * do not count.
     */
    public boolean isReplyableBookLetter(ItemStack stack) {
        if (!isBookLetterItem(stack) || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;
        Integer marker = meta.getPersistentDataContainer().get(bookLetterReplyableKey,
                PersistentDataType.INTEGER);
        return marker != null && marker == 1 && getLetterSenderUuid(stack) != null;
    }

    /**
     * Works for both letter kinds and returns null for non-letters, a missing key or a string that
     * is not a valid UUID.
     */
    public UUID getLetterSenderUuid(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta() || (!isLetterItem(stack) && !isBookLetterItem(stack))) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        String raw = meta.getPersistentDataContainer().get(letterSenderUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // A malformed stored UUID is treated the same as a missing one.
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public String getLetterSenderName(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta() || (!isLetterItem(stack) && !isBookLetterItem(stack))) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(letterSenderNameKey, PersistentDataType.STRING);
    }

    public String getBookLetterTitle(ItemStack stack) {
        if (!isBookLetterItem(stack) || !stack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(bookLetterTitleKey, PersistentDataType.STRING);
    }

    public String getBookLetterSenderName(ItemStack stack) {
        if (!isBookLetterItem(stack) || !stack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(bookLetterSenderNameKey, PersistentDataType.STRING);
    }

    /**
     * Writes or removes the sender UUID and name keys on any stack that already has meta, without
     * checking the letter type. A null UUID or blank name removes the matching key.
     */
    public void setLetterSenderMetadata(ItemStack stack, UUID targetUuid, String targetName) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Removing the key on null keeps a stale sender from surviving when the sender is unknown.
        if (targetUuid != null) {
            pdc.set(letterSenderUuidKey, PersistentDataType.STRING, targetUuid.toString());
        } else {
            pdc.remove(letterSenderUuidKey);
        }

        if (targetName != null && !targetName.isBlank()) {
            pdc.set(letterSenderNameKey, PersistentDataType.STRING, targetName);
        } else {
            pdc.remove(letterSenderNameKey);
        }

        stack.setItemMeta(meta);
    }

    /**
     * Removes the [Reply]/[Back to Inbox] lines from the first page and the
     * reply metadata of a book letter that is taken out of the inbox.
     */
    private ItemStack stripTakenBookLetterInboxActions(ItemStack stack) {
        // Only page 0, the info page, holds the [Reply] and [Back to Inbox] lines, so later pages
        // are copied as they are.
        if (!isBookLetterItem(stack)) {
            return stack;
        }

        ItemMeta rawMeta = stack.getItemMeta();
        if (!(rawMeta instanceof BookMeta meta)) {
            return stack;
        }

        // Skipped when the book has no pages, but the metadata below is still removed.
        List<String> pages = meta.getPages();
        if (pages != null && !pages.isEmpty()) {
            List<String> cleanedPages = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                String page = pages.get(i);
                if (i == 0) {
                    cleanedPages.add(removeInboxActionLinesFromBookPage(page));
                } else {
                    cleanedPages.add(page);
                }
            }
            meta.setPages(cleanedPages);
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.remove(playerLetterKey);
        // The book-letter and title markers stay; only the reply metadata is removed.
        pdc.remove(letterSenderUuidKey);
        pdc.remove(letterSenderNameKey);
        pdc.remove(bookLetterReplyableKey);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Blank or null pages are returned as they are. Other pages lose every line whose plain text
     * contains a [Reply] or [Back to Inbox] label.
     */
    private String removeInboxActionLinesFromBookPage(String page) {
        if (page == null || page.isBlank()) {
            return page;
        }

        // \R matches any line break, and the -1 limit keeps trailing empty lines, so page layout
        // is kept apart from the removed lines; the page is rejoined with \n.
        String[] lines = page.split("\\R", -1);
        List<String> cleaned = new ArrayList<>();
        for (String line : lines) {
            String plain = ChatColor.stripColor(plugin.getMessageManager().colorize(line));
            String normalized = plain == null ? "" : plain.trim();
            // The labels are matched in English and anywhere in the line, after colors are
            // stripped.
            if (normalized.contains("[Reply]") || normalized.contains("[Back to Inbox]")) {
                continue;
            }
            cleaned.add(line);
        }
        return String.join("\n", cleaned);
    }

    /**
     * Example: [sep, From, Sent, sep, body, sep, Reply, Take, Delete] loses Delete, Take and
     * Reply, then stops at the separator because it is not an action line.
     */
    private void removeLetterInboxActionLore(Player viewer, List<String> lore) {
        // Strip trailing inbox action lines, then any trailing blank lines.
        while (!lore.isEmpty()) {
            String line = lore.get(lore.size() - 1);
            if (!isLetterActionLoreLine(viewer, line)) {
                break;
            }
            lore.remove(lore.size() - 1);
        }

        // Blank lines left at the end after the actions are gone are removed as well.
        while (!lore.isEmpty() && lore.get(lore.size() - 1).isBlank()) {
            lore.remove(lore.size() - 1);
        }
    }

    /**
     * An action line matches the default-locale text, the viewer's locale text, or one of the
     * fixed English labels, so lore written under another language setting is still recognised.
     */
    private boolean isLetterActionLoreLine(Player viewer, String line) {
        String normalized = normalizeLoreComparison(line);

        if (normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                .getRawMessage("item-letter-lore-delete")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage("item-letter-lore-take")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage("item-letter-lore-reply")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage("item-book-letter-lore-read")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage("item-book-letter-lore-reply")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage(viewer, "item-letter-lore-delete")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage(viewer, "item-letter-lore-take")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage(viewer, "item-letter-lore-reply")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage(viewer, "item-book-letter-lore-read")))
                || normalized.equals(normalizeLoreComparison(plugin.getMessageManager()
                        .getRawMessage(viewer, "item-book-letter-lore-reply")))) {
            return true;
        }

        // The English labels cover lore written with fixed text rather than message keys.
        return normalized.equals("left-click to delete")
                || normalized.equals("right-click to take")
                || normalized.equals("shift-left click to reply")
                || normalized.equals("left-click to reply")
                || normalized.equals("left-click to respond")
                || normalized.equals("shift-left click to take")
                || normalized.equals("shift-left-click to take")
                || normalized.equals("right-click to delete")
                || normalized.equals("shift-left click or right-click to delete")
                || normalized.equals("shift-left click to delete");
    }

    /**
     * Colorize first so & codes turn into color codes that stripColor can remove. Example: "&7
     * From: X " becomes "from: x". Null input becomes "".
     */
    private String normalizeLoreComparison(String text) {
        String colored = plugin.getMessageManager().colorize(text == null ? "" : text);
        String plain = ChatColor.stripColor(colored);
        return plain == null ? "" : plain.trim().toLowerCase(Locale.ROOT);
    }

    public boolean hasActiveSession(UUID playerUuid) {
        return activeSessions.containsKey(playerUuid);
    }

    public LetterComposeSession getSession(UUID playerUuid) {
        return activeSessions.get(playerUuid);
    }

    /**
     * Clears the session and the command flag only; pending type and last-read entries are left
     * alone.
     */
    public void endSession(UUID playerUuid) {
        activeSessions.remove(playerUuid);
        clearCommandLetterCompose(playerUuid);
    }

    /**
     * Chat lines from players without a session are ignored, so the caller can pass every chat
     * line of a composer.
     */
    public void handleChatInput(Player player, String rawMessage) {
        LetterComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null)
            return;

        String message = ChatInputSanitizer.normalizeControlInput(rawMessage);
        // The cancel word is compared after normalizeControlInput, while the text stored in a
        // letter comes from rawMessage.
        if (message.equalsIgnoreCase("cancel")) {
            boolean replySession = session.isReplySession();
            int returnInboxPage = session.getReturnInboxPage();
            endSession(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-cancelled"));
            if (replySession) {
                plugin.getInboxManager().openInbox(player, returnInboxPage);
            } else {
                openTargetSelection(player, 0);
            }
            return;
        }

        // Only a session waiting for chat text is handled; the unnormalized chat line becomes the
        // letter body.
        if (session.getStage() == LetterComposeStage.WAITING_FOR_MESSAGE) {
            handleMessageInput(player, session, rawMessage);
            return;
        }

        // Book sessions ignore chat text apart from cancel and remind the player to write in the
        // book.
        if (session.getComposeType() == LetterComposeType.BOOK) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-use-book"));
        }
    }

    /**
     * On invalid text or a failed delivery the session stays open, so the player can type again or
     * cancel. Only a successful delivery ends the session.
     */
    private void handleMessageInput(Player player, LetterComposeSession session, String messageText) {
        int maxLength = getMaxMessageLength();
        // Validation uses MailMessageRules; the limit shown in the reply is getMaxMessageLength.
        if (!MailMessageRules.isValid(messageText)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mail-message-invalid")
                    .replace("%max_length%", String.valueOf(maxLength)));
            return;
        }

        boolean replySession = session.isReplySession();
        int returnInboxPage = session.getReturnInboxPage();
        ItemStack letter = createLetterItem(player, messageText);
        // When delivery fails, deliverLetter has already told the player why.
        if (!deliverLetter(player, session.getTargetUuid(), session.getTargetName(), letter)) {
            return;
        }
        endSession(player.getUniqueId());

        // Reply sessions go back to the inbox page they came from, opened through the scheduler
        // rather than from inside this handler.
        if (replySession && player.isOnline()) {
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getInboxManager().openInbox(player, returnInboxPage));
        }
    }

    private int getMaxMessageLength() {
        return MAX_VISIBLE_MESSAGE_LENGTH;
    }

    /**
     * Delivery delay for the given letter type, read from its send settings
     * section (default 5 seconds, never negative).
     */
    private int getDeliveryDelaySeconds(MailDeliveryType deliveryType) {
        // The key path depends on the type, so paper and book letters can have separate delays;
        // zero or below means immediate delivery in deliverLetter.
        return Math.max(0, plugin.getConfig().getInt(
                LetterSendSettings.path(deliveryType == MailDeliveryType.BOOK_LETTER)
                        + ".delivery-delay-seconds",
                5));
    }

    /**
     * Sends the book letter held in the session. It needs a BOOK session, a non-blank title and at
     * least one non-blank page; otherwise the draft book is rebuilt in the player's hand so
     * writing can continue.
     */
    public void sendDraftBookLetter(Player player) {
        LetterComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null || session.getComposeType() != LetterComposeType.BOOK) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-session-expired"));
            return;
        }

        String title = session.getBookTitle();
        List<String> pages = session.getBookPages();
        // The page check uses allMatch, so a draft whose pages are all blank counts as empty.
        if (title == null || title.isBlank() || pages.isEmpty()
                || pages.stream().allMatch(page -> page == null || page.isBlank())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-empty"));
            updatePlayerBookDraftItem(player, session);
            return;
        }

        boolean replySession = session.isReplySession();
        int returnInboxPage = session.getReturnInboxPage();
        // Player book letters are always created replyable, so the recipient sees a reply link.
        ItemStack bookLetter = createPlayerBookLetterItem(player, title, pages, true);
        if (!deliverLetter(player, session.getTargetUuid(), session.getTargetName(), bookLetter,
                MailDeliveryType.BOOK_LETTER)) {
            return;
        }

        // The hand is restored before endSession, because the item to put back is kept in the
        // session.
        restoreBookDraftHand(player, session);
        endSession(player.getUniqueId());
        player.closeInventory();

        if (replySession && player.isOnline()) {
            Bukkit.getScheduler().runTask(plugin,
                    () -> plugin.getInboxManager().openInbox(player, returnInboxPage));
        }
    }

    /**
     * Restores the hand, ends the session, then chooses where to go: a reply returns to its inbox
     * page, a command compose simply closes, and anything else reopens the type selection.
     */
    public void cancelDraftBookLetter(Player player) {
        LetterComposeSession session = activeSessions.get(player.getUniqueId());
        boolean replySession = session != null && session.isReplySession();
        // The command flag is read before endSession, which removes it.
        boolean commandOriginated = isCommandLetterCompose(player.getUniqueId());
        int returnInboxPage = session == null ? 0 : session.getReturnInboxPage();
        if (session != null) {
            restoreBookDraftHand(player, session);
        }
        endSession(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-cancelled"));
        if (replySession) {
            plugin.getInboxManager().openInbox(player, returnInboxPage);
            plugin.getSoundManager().play(player, "selector-open");
            return;
        }

        // Command-originated compose closes instead of reopening the type selection.
        if (commandOriginated) {
            player.closeInventory();
            return;
        }

        // A GUI-started compose returns to the type selection, so the player can pick again.
        new LetterTypeSelectionGUI(plugin).open(player);
        plugin.getSoundManager().play(player, "selector-open");
    }

    /**
     * Chat input during a book draft: "cancel" aborts the draft, anything else
     * reminds the player to write in the book.
     */
    public void handleBookDraftChatInput(Player player, String rawMessage) {
        if (player == null) {
            return;
        }

        // Cancel is recognised after the same normalization as in handleChatInput.
        String message = ChatInputSanitizer.normalizeControlInput(rawMessage);
        if (message.equalsIgnoreCase("cancel")) {
            cancelDraftBookLetter(player);
            return;
        }

        player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-use-book"));
    }

    /**
     * Restores the slot replaced by a book draft and clears all compose and
     * last-read state. Safe to call for players without a draft.
     */
    public void cleanupPlayerBookDraft(Player player) {
        if (player == null) {
            return;
        }

        // Only BOOK sessions hold a hand backup, so paper sessions skip straight to clearing
        // state.
        LetterComposeSession session = activeSessions.get(player.getUniqueId());
        if (session != null && session.getComposeType() == LetterComposeType.BOOK) {
            restoreBookDraftHand(player, session);
        }
        endSession(player.getUniqueId());
        // Unlike endSession, this also drops the pending type and the last-read book data.
        clearPendingLetterType(player.getUniqueId());
        lastReadBookLetters.remove(player.getUniqueId());
        lastReadBookInboxPages.remove(player.getUniqueId());
    }

    /**
     * The backup exists only between openBookDraft and restoreBookDraftHand, so a BOOK session
     * already restored no longer counts as active.
     */
    public boolean isPlayerBookDraftActive(Player player) {
        if (player == null) {
            return false;
        }
        LetterComposeSession session = activeSessions.get(player.getUniqueId());
        return session != null
                && session.getComposeType() == LetterComposeType.BOOK
                && session.hasBookDraftHandBackup();
    }

    /**
     * Only a writable book carrying the draft marker 1 counts; other writable books are never
     * touched by draft cleanup.
     */
    public boolean isPlayerBookDraftItem(ItemStack item) {
        if (item == null || item.getType() != Material.WRITABLE_BOOK || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        Integer marker = meta.getPersistentDataContainer().get(bookLetterDraftKey, PersistentDataType.INTEGER);
        return marker != null && marker == 1;
    }

    /**
     * Always reopens the type selection, without the reply or command branches or the cancel
     * message that cancelDraftBookLetter has.
     */
    public void cancelActivePlayerBookDraft(Player player) {
        if (player == null) {
            return;
        }

        LetterComposeSession session = activeSessions.get(player.getUniqueId());
        if (session != null && session.getComposeType() == LetterComposeType.BOOK) {
            restoreBookDraftHand(player, session);
        }
        endSession(player.getUniqueId());
        new LetterTypeSelectionGUI(plugin).open(player);
        plugin.getSoundManager().play(player, "selector-open");
    }

    /**
     * Handles edits to the draft book for a player with a BOOK session. The pages go into the
     * session, the edit event is cancelled, and the draft item is rebuilt or the letter is sent on
     * the next scheduler tick.
     */
    public void handleBookDraftEdit(PlayerEditBookEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }

        Player player = event.getPlayer();
        LetterComposeSession session = activeSessions.get(player.getUniqueId());
        if (session == null || session.getComposeType() != LetterComposeType.BOOK) {
            return;
        }

        BookMeta newMeta = event.getNewBookMeta();
        if (newMeta == null) {
            return;
        }

        // BookLetterInformationRenderer compares the previous and new pages, and sanitizeBookPages
        // then drops null pages, applies mail formatting and guarantees at least one page.
        List<String> pages = sanitizeBookPages(BookLetterInformationRenderer.normalizeEditedPages(
                event.getPreviousBookMeta().getPages(), newMeta.getPages()));
        session.setBookPages(pages);
        session.setBookMessage(String.join("\n\n", pages));

        // The edit itself is cancelled; the pages live in the session and the
        // draft item is rebuilt from them.
        event.setCancelled(true);

        // Saving is scheduled instead of done inline, so the draft item is rebuilt after the
        // cancelled edit has been handled.
        if (!event.isSigning()) {
            // Not signed yet: rebuild the draft item with the saved pages.
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedBookDraft(player, session));
            return;
        }

        // The title is color-stripped and cut to 32 characters; a title that becomes blank is
        // refused.
        String title = normalizeBookTitle(newMeta.getTitle());
        if (title.isBlank()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-title-invalid"));
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedBookDraft(player, session));
            return;
        }

        // A signed book with only blank pages is kept as an unsigned draft, and the player is told
        // it is empty.
        if (pages.isEmpty() || pages.stream().allMatch(page -> page == null || page.isBlank())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-empty"));
            plugin.getServer().getScheduler().runTask(plugin, () -> saveUnsignedBookDraft(player, session));
            return;
        }

        // The send runs on the next tick and re-reads the title and pages from this session in
        // sendDraftBookLetter.
        session.setBookTitle(title);
        session.setBookPages(pages);
        session.setBookMessage(String.join("\n\n", pages));
        plugin.getServer().getScheduler().runTask(plugin, () -> sendDraftBookLetter(player));
    }

    /**
     * Runs from a scheduled task. If the draft was restored before it ran, the cleared hand backup
     * makes updatePlayerBookDraftItem do nothing.
     */
    private void saveUnsignedBookDraft(Player player, LetterComposeSession session) {
        if (player == null || session == null || session.getComposeType() != LetterComposeType.BOOK) {
            return;
        }
        updatePlayerBookDraftItem(player, session);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-progress-saved"));
    }

    /**
     * Closes any menu, swaps the draft book into the held slot and moves the session to
     * WAITING_FOR_BOOK_DRAFT.
     */
    private void openBookDraft(Player player, LetterComposeSession session) {
        if (player == null || session == null) {
            return;
        }

        player.closeInventory();

        // The held slot is replaced by the draft book; the original item is kept
        // in the session and put back when the draft ends.
        if (!session.hasBookDraftHandBackup()) {
            session.setBookDraftHandBackup(player.getInventory().getItemInMainHand());
        }

        // The slot is stored so restoreBookDraftHand can put the original item back into the same
        // place even if the player changes slots.
        int draftSlot = player.getInventory().getHeldItemSlot();
        session.setBookDraftSlot(draftSlot);
        ItemStack writableBook = createBookDraftItem(session);
        player.getInventory().setHeldItemSlot(draftSlot);
        player.getInventory().setItem(draftSlot, writableBook);
        player.updateInventory();

        session.setStage(LetterComposeStage.WAITING_FOR_BOOK_DRAFT);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-draft-opened"));
        player.sendMessage(plugin.getMessageManager().getMessage(player, "book-letter-session-locked"));
    }

    /**
     * A writable book with the draft marker, filled from the session's pages; a session with no
     * pages gives one empty page so the book opens with somewhere to write.
     */
    private ItemStack createBookDraftItem(LetterComposeSession session) {
        ItemStack book = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta rawMeta = book.getItemMeta();
        if (!(rawMeta instanceof BookMeta meta)) {
            return book;
        }

        List<String> pages = session.getBookPages();
        if (pages.isEmpty()) {
            meta.setPages(List.of(""));
        } else {
            meta.setPages(pages);
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(bookLetterDraftKey, PersistentDataType.INTEGER, 1);
        book.setItemMeta(meta);
        return book;
    }

    /**
     * Does nothing without a hand backup, so a draft that has been restored is not recreated.
     */
    private void updatePlayerBookDraftItem(Player player, LetterComposeSession session) {
        if (player == null || session == null || !session.hasBookDraftHandBackup()) {
            return;
        }

        PlayerInventory inventory = player.getInventory();
        int slot = session.getBookDraftSlot();
        // An out-of-range stored slot is replaced by the current held slot, and that slot is saved
        // back to the session.
        if (slot < 0 || slot >= inventory.getSize()) {
            slot = inventory.getHeldItemSlot();
            session.setBookDraftSlot(slot);
        }
        inventory.setHeldItemSlot(slot);
        inventory.setItem(slot, createBookDraftItem(session));
        player.updateInventory();
    }

    /**
     * Removes every draft copy, puts the saved item back at the stored slot or the held slot, and
     * then clears the backup, so later calls do nothing.
     */
    private void restoreBookDraftHand(Player player, LetterComposeSession session) {
        if (player == null || session == null || !session.hasBookDraftHandBackup()) {
            return;
        }

        PlayerInventory inventory = player.getInventory();
        int slot = session.getBookDraftSlot();
        if (slot < 0 || slot >= inventory.getSize()) {
            slot = inventory.getHeldItemSlot();
        }

        ItemStack original = session.getBookDraftHandBackup();
        // The draft copies are removed before the original is placed; in the other order, a saved
        // item that itself carried the draft marker would be deleted again.
        removePlayerBookDraftItems(player);
        if (slot >= 0 && slot < inventory.getSize()) {
            inventory.setItem(slot, original);
        }
        // The held slot can only be changed to a hotbar index, 0 to 8, so inventory slots outside
        // that range are placed but not selected.
        if (slot >= 0 && slot <= 8) {
            inventory.setHeldItemSlot(slot);
        }
        player.updateInventory();
        session.clearBookDraftHandBackup();
    }

    /**
     * Scans every inventory slot, the off hand and the cursor, so a draft book the player moved
     * elsewhere is still removed.
     */
    private void removePlayerBookDraftItems(Player player) {
        if (player == null) {
            return;
        }

        PlayerInventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getSize(); i++) {
            if (isPlayerBookDraftItem(inventory.getItem(i))) {
                inventory.setItem(i, null);
            }
        }
        if (isPlayerBookDraftItem(inventory.getItemInOffHand())) {
            inventory.setItemInOffHand(null);
        }
        if (isPlayerBookDraftItem(player.getItemOnCursor())) {
            player.setItemOnCursor(null);
        }
    }

    /**
     * Builds the written-book letter: a plain title cut to 32 characters, an info page followed by
     * the formatted body pages, lore in the same order as paper letters minus the body, hidden
     * tooltip details, and the letter markers.
     */
    private ItemStack createPlayerBookLetterItem(Player player, String title, List<String> pages, boolean replyable) {
        String safeTitle = normalizeBookTitle(title);
        List<String> safePages = sanitizeBookPages(pages);

        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        ItemMeta rawMeta = book.getItemMeta();
        if (!(rawMeta instanceof BookMeta meta)) {
            return book;
        }

        // One timestamp is used for the info page, the lore and the stored sent-at value, so all
        // three agree.
        long sentAt = plugin.getMailLoreManager().now();
        meta.setTitle(safeTitle);
        meta.setAuthor(" ");
        // First page is the info page, followed by the body pages.
        meta.spigot().setPages(buildBookLetterComponentPages(safePages, player.getName(), player.getUniqueId(),
                sentAt, replyable));
        // Any failure when clearing the generation is ignored; the title, author and pages are
        // already set.
        try {
            meta.setGeneration(null);
        } catch (Throwable ignored) {
            // Generation may not be supported; title/author/pages are enough.
        }

        List<String> lore = new ArrayList<>();
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-from")
                .replace("%sender%", player.getName()));
        plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
        lore.add(plugin.getMessageManager().getRawMessage("item-book-letter-title-lore")
                .replace("%title%", safeTitle));
        plugin.getMailLoreManager().appendSeparatorLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-book-letter-lore-read"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-take"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-delete"));
        meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-letter-name"));
        meta.setLore(lore);
        hideBookTooltipDetails(meta);
        plugin.getMailLoreManager().setSentAt(meta, sentAt);

        // The book marker, title and sender name are always written; only the reply keys depend on
        // replyable.
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(bookLetterKey, PersistentDataType.INTEGER, 1);
        pdc.set(bookLetterTitleKey, PersistentDataType.STRING, safeTitle);
        pdc.set(bookLetterSenderNameKey, PersistentDataType.STRING, player.getName());
        if (replyable) {
            pdc.set(bookLetterReplyableKey, PersistentDataType.INTEGER, 1);
            pdc.set(playerLetterKey, PersistentDataType.INTEGER, 1);
            pdc.set(letterSenderUuidKey, PersistentDataType.STRING, player.getUniqueId().toString());
            pdc.set(letterSenderNameKey, PersistentDataType.STRING, player.getName());
        } else {
            pdc.remove(bookLetterReplyableKey);
            pdc.remove(playerLetterKey);
            pdc.remove(letterSenderUuidKey);
            pdc.remove(letterSenderNameKey);
        }

        book.setItemMeta(meta);
        return book;
    }

    /**
     * Removes HIDE_LORE first, then adds every other flag the API knows, then three more looked up
     * by name, so the lore stays visible while the rest of the tooltip is hidden.
     */
    private void hideBookTooltipDetails(ItemMeta meta) {
        if (meta == null) {
            return;
        }
        // Removing HIDE_LORE first also clears it if it was already on the item.
        removeLoreHidingFlag(meta);
        for (ItemFlag flag : ItemFlag.values()) {
            if (isLoreHidingFlag(flag)) {
                continue;
            }
            try {
                meta.addItemFlags(flag);
            } catch (Throwable ignored) {
                // The server API may not support every ItemFlag.
            }
        }
        // ItemFlag.valueOf throws for names this server does not define; such names are skipped
        // through the catch.
        for (String flagName : List.of("HIDE_ADDITIONAL_TOOLTIP", "HIDE_ITEM_SPECIFICS",
                "HIDE_WRITTEN_BOOK_CONTENT")) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(flagName));
            } catch (Throwable ignored) {
                // The server API may not know this ItemFlag.
            }
        }
    }

    private void removeLoreHidingFlag(ItemMeta meta) {
        try {
            meta.removeItemFlags(ItemFlag.valueOf("HIDE_LORE"));
        } catch (Throwable ignored) {
            // HIDE_LORE may not exist in this API.
        }
    }

    /**
     * Compares by name, so the code does not refer to a HIDE_LORE constant that may not exist in
     * the API.
     */
    private boolean isLoreHidingFlag(ItemFlag flag) {
        return flag != null && "HIDE_LORE".equals(flag.name());
    }

    /**
     * The info page always comes first and counts toward MAX_BOOK_PAGES. Example: 150 body pages
     * give the info page plus the first 99 body pages. Body text is dark green with the mail
     * formatting applied.
     */
    private BaseComponent[][] buildBookLetterComponentPages(List<String> bodyPages, String authorName,
            UUID authorUuid, long sentAt, boolean replyable) {
        List<BaseComponent[]> pages = new ArrayList<>();
        pages.add(buildBookLetterInfoPage(authorName, authorUuid, sentAt, replyable));

        List<String> safeBodyPages = sanitizeBookPages(bodyPages);
        for (String page : safeBodyPages) {
            // The limit is checked before each add, so the list never goes over MAX_BOOK_PAGES.
            if (pages.size() >= MAX_BOOK_PAGES) {
                break;
            }
            pages.add(TextComponent.fromLegacyText(ChatColor.DARK_GREEN + MailTextFormatting.legacy(page)));
        }

        return pages.toArray(new BaseComponent[0][]);
    }

    /**
     * Rewrites the first page of the opened copy for this viewer: title, author, sent time,
     * expiration and, for replyable letters, the sender UUID used by the reply link. Books without
     * pages are left as they are.
     */
    @SuppressWarnings("deprecation")
    private void localizeReadableBookFirstPage(Player viewer, ItemStack stack) {
        if (viewer == null || stack == null || !stack.hasItemMeta()) {
            return;
        }

        ItemMeta rawMeta = stack.getItemMeta();
        if (!(rawMeta instanceof BookMeta meta)) {
            return;
        }

        // The pages are copied into a new list so page 0 can be replaced before they are written
        // back.
        List<BaseComponent[]> pages = new ArrayList<>(meta.spigot().getPages());
        if (pages.isEmpty()) {
            return;
        }

        String authorName = getBookLetterSenderName(stack);
        if (authorName == null || authorName.isBlank()) {
            authorName = plugin.getMessageManager().getRawMessage(viewer, "gui-common-unknown-player");
        }
        Long storedSentAt = plugin.getMailLoreManager().getSentAt(stack);
        // A missing sent timestamp is passed to the renderer as 0.
        long sentAt = storedSentAt == null ? 0L : storedSentAt.longValue();
        UUID authorUuid = getLetterSenderUuid(stack);
        boolean replyable = isReplyableBookLetter(stack);

        // A non-replyable letter gets a null UUID, which the renderer receives in place of a reply
        // target.
        pages.set(0, BookLetterInformationRenderer.render(plugin, viewer, getBookLetterTitle(stack),
                authorName, sentAt, plugin.getMailMetadataManager().getExpirationTimestampMillis(stack),
                replyable ? authorUuid : null));

        // Re-apply the configured mail-text formatting to the body pages.
        for (int index = 1; index < pages.size(); index++) {
            // Each body page is turned into legacy text and parsed back after the formatting is
            // applied, so the current formatting settings also apply to books that are already
            // stored.
            pages.set(index, TextComponent.fromLegacyText(
                    MailTextFormatting.legacy(TextComponent.toLegacyText(pages.get(index)))));
        }

        meta.spigot().setPages(pages);
        stack.setItemMeta(meta);
    }

    /**
     * At creation no viewer, title or expiration is known, so null and 0 are passed; the page is
     * rendered again for the viewer when the book is read.
     */
    private BaseComponent[] buildBookLetterInfoPage(String authorName, UUID authorUuid, long sentAt,
            boolean replyable) {
        return buildBookLetterInfoPage(null, authorName, authorUuid, sentAt, replyable);
    }

    /**
     * The viewer argument is the only difference from the shorter overload, which passes null.
     */
    private BaseComponent[] buildBookLetterInfoPage(Player viewer, String authorName, UUID authorUuid,
            long sentAt, boolean replyable) {
        return BookLetterInformationRenderer.render(plugin, viewer, null, authorName, sentAt, 0L,
                replyable ? authorUuid : null);
    }

    /**
     * Merges all pages into one paragraph, wraps it by pixel width and refills the pages. Example:
     * 30 wrapped lines with a first-page limit of 9 give pages of 9, 14 and 7 lines.
     */
    private List<String> repaginateBookBodyPages(List<String> sourcePages, int firstPageBodyLineLimit) {
        List<String> lines = wrapBookBodyLines(combineBookPages(sourcePages));
        List<String> pages = new ArrayList<>();
        if (lines.isEmpty()) {
            pages.add("");
            return pages;
        }

        int cursor = 0;
        while (cursor < lines.size() && pages.size() < MAX_BOOK_PAGES) {
            // A first-page limit below 1 is raised to 1, so the loop always moves forward.
            int limit = pages.isEmpty()
                    ? Math.max(1, firstPageBodyLineLimit)
                    : MAX_BOOK_BODY_LINES_PER_PAGE;
            int end = Math.min(cursor + limit, lines.size());
            pages.add(String.join("\n", lines.subList(cursor, end)));
            cursor = end;
        }
        if (pages.isEmpty()) {
            pages.add("");
        }
        return pages;
    }

    /**
     * Each page becomes one line with its whitespace collapsed, and the pages are joined by single
     * spaces. Blank pages disappear and the original line breaks are lost.
     */
    private String combineBookPages(List<String> sourcePages) {
        List<String> safePages = sanitizeBookPages(sourcePages);
        StringBuilder body = new StringBuilder();
        for (String page : safePages) {
            if (page == null) {
                continue;
            }
            // CR and LF become spaces before the whitespace collapse, so page-internal line breaks
            // turn into word gaps.
            String normalizedPage = page.replace('\r', ' ')
                    .replace('\n', ' ')
                    .replaceAll("\\s+", " ")
                    .trim();
            if (normalizedPage.isBlank()) {
                continue;
            }
            if (body.length() > 0) {
                body.append(' ');
            }
            body.append(normalizedPage);
        }
        return body.toString();
    }

    /**
     * Wraps by approximate rendered book pixel width, not character count.
     * Words wider than a whole line are split across lines.
     */
    private List<String> wrapBookBodyLines(String message) {
        // Greedy word wrap: a word joins the current line while the joined width stays within 114
        // pixels; otherwise the line is closed and the word starts a new one. Blank input gives
        // one empty line.
        List<String> lines = new ArrayList<>();
        String normalized = (message == null ? "" : message).replaceAll("\\s+", " ").trim();
        if (normalized.isBlank()) {
            lines.add("");
            return lines;
        }
        String[] words = normalized.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (word == null || word.isBlank()) {
                continue;
            }
            // A word wider than a whole line closes the current line first, then
            // addLongWordBookLines splits it by pixels.
            if (getMinecraftBookTextWidth(word) > MAX_BOOK_BODY_WIDTH_PIXELS) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                addLongWordBookLines(lines, word);
                continue;
            }
            // The candidate width includes the joining space, which counts 4 pixels.
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (getMinecraftBookTextWidth(candidate) <= MAX_BOOK_BODY_WIDTH_PIXELS) {
                line.setLength(0);
                line.append(candidate);
            } else {
                // The length check keeps an empty line from being added when the first word
                // already does not fit.
                if (line.length() > 0) {
                    lines.add(line.toString());
                }
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Example: a 25-character word of 6-pixel glyphs is 150 pixels wide; the first 19 characters,
     * 114 pixels, fill one line, and the other 6 form the last line.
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
     * Walks the text adding glyph widths and stops before the glyph that would pass maxWidth.
     * Two-character color codes are skipped whole and never split.
     */
    private int findMinecraftBookPixelSplitIndex(String text, int maxWidth) {
        int width = 0;
        int index = 0;
        while (index < text.length()) {
            char current = text.charAt(index);
            // A trailing '&' or color character with nothing after it is counted as an ordinary
            // glyph.
            if ((current == '&' || current == ChatColor.COLOR_CHAR) && index + 1 < text.length()) {
                index += 2;
                continue;
            }
            int next = minecraftBookGlyphWidth(current);
            if (width + next > maxWidth) {
                break;
            }
            width += next;
            index++;
        }
        // At least 1 is returned, so a split always makes progress even when the first glyph alone
        // is too wide.
        return Math.max(1, index);
    }

    /**
     * Uses the same color-code skipping as the split search, so measured widths and split points
     * agree.
     */
    private int getMinecraftBookTextWidth(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int width = 0;
        int index = 0;
        while (index < text.length()) {
            char current = text.charAt(index);
            if ((current == '&' || current == ChatColor.COLOR_CHAR) && index + 1 < text.length()) {
                index += 2;
                continue;
            }
            width += minecraftBookGlyphWidth(current);
            index++;
        }
        return width;
    }

    /**
     * Approximate pixel width of a character in normal book text.
     */
    private int minecraftBookGlyphWidth(char character) {
        // Widths are approximate book-font pixels, with 6 for anything not listed. Example: "Hi!"
        // counts 6 + 2 + 2 = 10 pixels.
        switch (character) {
            case 'I':
            case '[':
            case ']':
            case 't':
                return 4;
            case ' ':
            case '\u00A0':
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
            case '(':
            case ')':
            case '{':
            case '}':
            case '*':
            case '"':
            case 'k':
                return 5;
            case '`':
            case '\'':
                return 3;
            case '@':
                return 7;
            default:
                return 6;
        }
    }

    /**
     * Null pages are dropped and the rest get the configured mail formatting. The result is never
     * empty, so callers that want to reject blank drafts have to check for blank pages.
     */
    private List<String> sanitizeBookPages(List<String> pages) {
        List<String> result = new ArrayList<>();
        if (pages != null) {
            for (String page : pages) {
                if (page == null) {
                    continue;
                }
                // Apply the configured mail-text formatting to each page.
                result.add(MailTextFormatting.legacy(page));
            }
        }
        // An all-null or empty input yields a single empty page.
        if (result.isEmpty()) {
            result.add("");
        }
        return result;
    }

    /**
     * Splits text into chunks of at most 220 characters at the points chosen by
     * findBookPageSplitIndex. Blank text gives one yellow space page, so the result is never
     * empty.
     */
    private List<String> splitBookPages(String message) {
        List<String> pages = new ArrayList<>();
        String remaining = message == null ? "" : message;
        // The limit counts characters, color codes included, rather than rendered width.
        int maxPageLength = 220;
        while (remaining.length() > maxPageLength) {
            int splitIndex = findBookPageSplitIndex(remaining, maxPageLength);
            pages.add(remaining.substring(0, splitIndex));
            String nextStart = remaining.substring(splitIndex).trim();
            // The next chunk is trimmed and starts with the last colors of the previous chunk, so
            // colors carry across a page break.
            remaining = ChatColor.getLastColors(pages.get(pages.size() - 1)) + nextStart;
        }
        if (!remaining.isBlank()) {
            pages.add(remaining);
        }
        if (pages.isEmpty()) {
            pages.add(ChatColor.YELLOW + " ");
        }
        return pages;
    }

    /**
     * Prefers a newline that is past index 40 and at most 20 characters before the limit, then a
     * space past 40, then any newline past 40, and otherwise cuts hard at the limit.
     */
    private int findBookPageSplitIndex(String text, int maxPageLength) {
        int limit = Math.min(maxPageLength, text.length());
        if (limit >= text.length()) {
            return limit;
        }
        // Example: with limit 220 and a newline at 205, 220 - 205 = 15 is within 20, so the chunk
        // ends at 205.
        int newline = text.lastIndexOf('\n', limit);
        if (newline > 40 && (limit - newline) <= 20) {
            return newline;
        }
        // The 40-character floor keeps a break point very early in the text from producing a tiny
        // page.
        int space = text.lastIndexOf(' ', limit);
        if (space > 40) {
            return space;
        }
        newline = text.lastIndexOf('\n', limit);
        if (newline > 40) {
            return newline;
        }
        return limit;
    }

    /**
     * Null gives "". Otherwise the text is colorized and stripped of colors, trimmed and cut to 32
     * characters.
     */
    private String normalizeBookTitle(String title) {
        String normalized = title == null ? "" : ChatColor.stripColor(plugin.getMessageManager().colorize(title));
        if (normalized == null) {
            return "";
        }
        normalized = normalized.trim();
        if (normalized.length() > 32) {
            normalized = normalized.substring(0, 32);
        }
        return normalized;
    }

    /**
     * Same cleanup as the title, but null or blank gives "Player" and the cap is 64 characters.
     */
    private String normalizeBookAuthor(String author) {
        String normalized = author == null ? "Player"
                : ChatColor.stripColor(plugin.getMessageManager().colorize(author));
        if (normalized == null || normalized.isBlank()) {
            normalized = "Player";
        }
        normalized = normalized.trim();
        if (normalized.length() > 64) {
            normalized = normalized.substring(0, 64);
        }
        return normalized;
    }

    /**
     * Builds the paper letter with the sender, sent time, wrapped yellow body and all three action
     * lines. The sender markers are always set, so every new paper letter is replyable.
     */
    private ItemStack createLetterItem(Player sender, String fullMessage) {
        // The body is wrapped with the yellow base color and the first line indented by one space.
        List<String> messageLines = wrapColoredMessageByWords(fullMessage);

        ItemStack letter = new ItemStack(Material.PAPER);
        ItemMeta meta = letter.getItemMeta();
        if (meta != null) {
            long sentAt = plugin.getMailLoreManager().now();
            List<String> lore = new ArrayList<>();
            plugin.getMailLoreManager().appendSeparatorLore(lore);
            lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-from")
                    .replace("%sender%", sender.getName()));
            plugin.getMailLoreManager().appendSentAtLore(lore, sentAt);
            plugin.getMailLoreManager().appendSeparatorLore(lore);
            lore.addAll(messageLines);
            plugin.getMailLoreManager().appendSeparatorLore(lore);
            lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-reply"));
            lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-take"));
            lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-delete"));

            meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-letter-name"));
            meta.setLore(lore);
            plugin.getMailLoreManager().setSentAt(meta, sentAt);

            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(playerLetterKey, PersistentDataType.INTEGER, 1);
            pdc.set(letterSenderUuidKey, PersistentDataType.STRING, sender.getUniqueId().toString());
            pdc.set(letterSenderNameKey, PersistentDataType.STRING, sender.getName());

            letter.setItemMeta(meta);
        }
        return letter;
    }

    private boolean deliverLetter(Player sender, UUID targetUuid, String targetName, ItemStack item) {
        return deliverLetter(sender, targetUuid, targetName, item, MailDeliveryType.LETTER);
    }

    /**
     * A delay of zero or below delivers at once; any other delay queues the raw item in the
     * delayed queue. Returns false after telling the sender when the item is empty, delivery is
     * rejected, or queueing fails.
     */
    private boolean deliverLetter(Player sender, UUID targetUuid, String targetName, ItemStack item,
            MailDeliveryType deliveryType) {
        int delaySeconds = getDeliveryDelaySeconds(deliveryType);
        if (item == null || item.getType().isAir()) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "mail-message-invalid"));
            return false;
        }
        // The immediate path first prepares the item with its mail type and player origin, then
        // delivers it under the mail id read back from the prepared item.
        if (delaySeconds <= 0) {
            ItemStack preparedItem = plugin.getMailMetadataManager().prepareNewMailItem(item,
                    deliveryType == MailDeliveryType.BOOK_LETTER
                            ? InternalMailType.BOOK_LETTER : InternalMailType.PAPER_LETTER,
                    InternalMailOrigin.PLAYER);
            String mailId = plugin.getMailMetadataManager().getMailId(preparedItem);
            MailboxMutationService.DeliveryResult result = plugin.getMailboxMutationService()
                    .deliverMail(targetUuid, preparedItem, mailId, "player_letter_delivered");
            if (!result.accepted()) {
                sender.sendMessage(plugin.getMessageManager().getMessage(sender,
                        "letter-delayed-queue-failed"));
                plugin.getLogger().warning("Letter delivery rejected: " + result.message());
                return false;
            }
            // When the result is accepted but not newly delivered, no notification, event or sent
            // message is produced, and true is still returned.
            if (result.newlyDelivered()) {
                afterDeliveryCommit(() -> {
                    plugin.getMailNotificationManager().notifyLetterDelivered(targetUuid);
                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(targetUuid,
                            targetName, sender.getUniqueId(), sender.getName(),
                            MailDeliveryOrigin.PLAYER, deliveryType, 0.0, 0.0,
                            false, false, mailId);
                    sendLetterSentMessage(sender, targetName, deliveryType);
                });
            }
            return true;
        }

        // The delayed branch hands over the unprepared item together with the delay, notification
        // type, origin, delivery type and the sender's UUID and name.
        boolean queued = plugin.getDelayedMailQueueManager().queueMail(
                targetUuid,
                targetName,
                item,
                delaySeconds,
                DelayedMailQueueManager.NotificationType.PLAYER_LETTER,
                true,
                sender.getUniqueId(),
                "letter-sent",
                targetName,
                MailDeliveryOrigin.PLAYER,
                deliveryType,
                sender.getUniqueId(),
                sender.getName(),
                0.0,
                0.0,
                false);
        if (!queued) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "letter-delayed-queue-failed"));
            plugin.getLogger().warning("[MailboxGUI] Failed to queue delayed letter from "
                    + sender.getName() + " to " + targetName + ".");
            return false;
        }

        // The scheduled message reports the target and the delay in seconds instead of the normal
        // sent message.
        sender.sendMessage(plugin.getMessageManager().getMessage(sender, "letter-scheduled")
                .replace("%target%", targetName)
                .replace("%seconds%", String.valueOf(delaySeconds)));
        return true;
    }

    /**
     * The action runs only after the storage commit, and runtime exceptions are logged so a
     * failing notification does not spread into the commit callback.
     */
    private void afterDeliveryCommit(Runnable action) {
        plugin.getStorageProvider().afterCommit(() -> {
            try {
                action.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Committed letter delivery notification failed: "
                        + exception.getMessage());
            }
        });
    }

    /**
     * Sends the plain sent message when nothing else is available. Otherwise it lists the other
     * mail types, using the post-office message when any post office or postman is available and
     * the mailbox message otherwise.
     */
    private void sendLetterSentMessage(Player sender, String targetName, MailDeliveryType deliveryType) {
        boolean canSendPostge = plugin.getMailSendCapabilityResolver()
                != null
                && plugin.getMailSendCapabilityResolver().isPackageAvailable(sender, MailSendRoute.PLAYER_GUI);
        boolean canSendMoneyMail = plugin.getMailSendCapabilityResolver() != null
                && plugin.getMailSendCapabilityResolver().isMoneyMailAvailable(sender, MailSendRoute.PLAYER_GUI);

        List<String> alternateTypes = new ArrayList<>();
        if (canSendPostge) {
            alternateTypes.add("a package");
        }
        if (canSendMoneyMail) {
            alternateTypes.add("money mail");
        }

        // A command compose may add the name of a letter type, as decided in
        // getCommandLetterTypeNoticeName.
        String commandAlternate = getCommandLetterTypeNoticeName(sender, deliveryType);
        if (commandAlternate != null) {
            alternateTypes.add(commandAlternate);
        }

        if (alternateTypes.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "letter-sent")
                    .replace("%target%", targetName));
            return;
        }

        // Example: with post office access the message key is "letter-sent-other-mail-postoffice".
        String access = hasPostOfficeAccess() ? "postoffice" : "mailbox";
        String key = "letter-sent-other-mail-" + access;
        sender.sendMessage(plugin.getMessageManager().getMessage(sender, key)
                .replace("%target%", targetName)
                .replace("%types%", formatOtherMailTypes(alternateTypes)));
    }

    /**
     * Returns a name only for a command compose in which exactly one letter type is eligible and
     * the delivered type matches that type: a LETTER gives "a Book Letter" and a BOOK_LETTER gives
     * "a Paper Letter".
     */
    private String getCommandLetterTypeNoticeName(Player sender, MailDeliveryType deliveryType) {
        if (sender == null || !isCommandLetterCompose(sender.getUniqueId())) {
            return null;
        }

        boolean classicEligible = isEligibleLetterType(sender, false);
        boolean bookLetterEligible = isEligibleLetterType(sender, true);
        // Both eligible or neither eligible gives null.
        if (classicEligible == bookLetterEligible) {
            return null;
        }

        if (deliveryType == MailDeliveryType.LETTER && classicEligible) {
            return "a Book Letter";
        }
        if (deliveryType == MailDeliveryType.BOOK_LETTER && bookLetterEligible) {
            return "a Paper Letter";
        }
        return null;
    }

    /**
     * Joins the names in English: one name as it is, two with " or ", and three or more as "a, b,
     * or c".
     */
    private String formatOtherMailTypes(List<String> types) {
        if (types == null || types.isEmpty()) {
            return "";
        }
        if (types.size() == 1) {
            return types.get(0);
        }
        if (types.size() == 2) {
            return types.get(0) + " or " + types.get(1);
        }

        // Commas come between items, with ", or " before the last one.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) {
                builder.append(i == types.size() - 1 ? ", or " : ", ");
            }
            builder.append(types.get(i));
        }
        return builder.toString();
    }

    /**
     * True when any registered post office mailbox is physically loaded or at least one postman
     * NPC exists; either manager may be absent.
     */
    private boolean hasPostOfficeAccess() {
        boolean hasPostOffice = plugin.getPostOfficeMailboxManager() != null
                && plugin.getPostOfficeMailboxManager().getRegisteredMailboxes().stream()
                        .anyMatch(mailbox -> plugin.getPostOfficeMailboxManager().isPhysicalMailboxLoaded(mailbox));
        boolean hasPostman = plugin.getPostOfficeNpcManager() != null
                && plugin.getPostOfficeNpcManager().getPostOfficeNpcCount() > 0;
        return hasPostOffice || hasPostman;
    }

    /**
     * Paper letter bodies always use the yellow base color.
     */
    private List<String> wrapColoredMessageByWords(String raw) {
        return wrapColoredMessageByWords(raw, "&e");
    }

    public List<String> wrapAttachedMailMessage(String raw) {
        return wrapColoredMessageByWords(raw, "&e");
    }

    /**
     * The base color is added before colorize, so it applies to text that comes before the first
     * color code of the message. MailMessageRules.wrapColored then splits the colored text, and
     * the first line gets a one-space indent.
     */
    private List<String> wrapColoredMessageByWords(String raw, String baseColor) {
        List<String> lines = new ArrayList<>(MailMessageRules.wrapColored(
                plugin.getMessageManager().colorize((baseColor == null ? "" : baseColor) + raw)));

        // Only the first line is indented; continuation lines are left as wrapColored returns
        // them.
        if (!lines.isEmpty()) {
            lines.set(0, " " + lines.get(0));
        }
        return lines;
    }

}

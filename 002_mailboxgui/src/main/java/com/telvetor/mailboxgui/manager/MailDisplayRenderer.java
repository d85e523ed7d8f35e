/*
 * Builds the display copy of a stored mail item for a player's inbox. The stored item is cloned,
 * and the mail type from the metadata manager picks a renderer for paper letters, book letters,
 * packages or money mail. Each renderer rewrites the display name and lore from data held by the
 * plugin's managers, then layers appearance overrides chosen by appearance ids with suffixes. The
 * network access manager gets the last word on every result that has item meta. Most lore follows
 * one order: separator, sender, sent time, details, separator, body or action hints, then
 * expiration.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MailDisplayRenderer {

    private final MailboxGUIPlugin plugin;

    public MailDisplayRenderer(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A null or air item comes back as the same reference. A clone with no meta comes back before
     * the delete-action step.
     */
    public ItemStack renderInboxItem(ItemStack item, Player player) {
        if (item == null || item.getType().isAir()) {
            return item;
        }

        // Renderers call setItemMeta on the item they get, so working on a clone keeps the stored
        // inbox item unchanged.
        ItemStack rendered = item.clone();
        if (!rendered.hasItemMeta()) {
            return rendered;
        }

        InternalMailType mailType = plugin.getMailMetadataManager().getMailType(rendered);
        // Mail types not listed fall to default, and the unchanged clone still passes through the
        // delete-action step below.
        ItemStack displayItem = switch (mailType) {
            case PAPER_LETTER -> renderPaperLetter(rendered, player);
            case BOOK_LETTER -> renderBookLetter(rendered, player);
            case PACKAGE, COD_PACKAGE, RETURNED_COD_PACKAGE, COD_ITEM_CURRENCY_PAYMENT -> renderPackage(rendered, player);
            case MONEY_MAIL -> renderMoney(rendered, player);
            default -> rendered;
        };
        // Both the original stored item and the rendered copy are passed, so the access manager
        // sees the untouched item next to the display one.
        return plugin.getMailNetworkAccessManager().appendRestrictedDeleteAction(player, item, displayItem);
    }

    /**
     * Package items are rendered with administrative inspection on. That skips the restricted
     * placeholder and lists inspection contents instead of claimable contents. Any other item
     * takes the normal inbox path.
     */
    public ItemStack renderAdminInboxItem(ItemStack item, Player viewer) {
        if (item != null && plugin.getPackageManager().isPackageItem(item)) {
            return plugin.getMailNetworkAccessManager().appendRestrictedDeleteAction(
                    viewer,
                    item,
                    renderPackage(item.clone(), viewer, true)
            );
        }
        return renderInboxItem(item, viewer);
    }

    /**
     * Returns the item unchanged when no letter manager is loaded or the item is not a paper
     * letter. The sender comes from letter data, then from a "from:" lore line, then from the
     * unknown-player text.
     */
    private ItemStack renderPaperLetter(ItemStack item, Player player) {
        if (plugin.getLetterManager() == null || !plugin.getLetterManager().isLetterItem(item)) {
            return item;
        }

        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta == null) {
            return item;
        }

        String senderName = plugin.getLetterManager().getLetterSenderName(item);
        if (senderName == null || senderName.isBlank()) {
            senderName = extractSenderFromLore(itemMeta);
        }
        senderName = unknownIfBlank(senderName, player);

        List<String> loreLines = new ArrayList<>();
        appendSeparator(loreLines, player);
        loreLines.add(raw(player, senderLoreKey(item)).replace("%sender%", senderName));
        appendSentAt(loreLines, player, item);
        appendSeparator(loreLines, player);
        // Computed once because it decides both whether the body is hidden and whether the reply,
        // take and delete hints are shown.
        boolean restrictedOnCurrentBackend = isRestrictedOnCurrentBackend(item);
        if (restrictedOnCurrentBackend) {
            appendNetworkRestriction(loreLines, player, item);
        } else {
            // The body is read from the item's current lore between its second and third separator
            // lines. That is the same slot this method writes it to, so a lore already in this
            // layout gives back the same body.
            loreLines.addAll(extractPaperLetterBody(itemMeta));
        }
        appendSeparator(loreLines, player);
        if (!restrictedOnCurrentBackend && plugin.getLetterManager().isReplyablePlayerLetter(item)) {
            loreLines.add(raw(player, "item-letter-lore-reply"));
        }
        if (!restrictedOnCurrentBackend) {
            loreLines.add(raw(player, "item-letter-lore-take"));
            loreLines.add(raw(player, "item-letter-lore-delete"));
        }
        // Expiration is shown even when the letter is restricted on this backend.
        appendExpiration(loreLines, player, item);

        itemMeta.setDisplayName(raw(player, "item-letter-name"));
        itemMeta.setLore(loreLines);
        item.setItemMeta(itemMeta);
        // Letters have no optional attached message, so only the base id and its expiration
        // variant are applied.
        return applyMailAppearance(player, "mail.paper-letter", item, false);
    }

    private ItemStack renderBookLetter(ItemStack item, Player player) {
        if (plugin.getLetterManager() == null || !plugin.getLetterManager().isBookLetterItem(item)) {
            return item;
        }

        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta == null) {
            return item;
        }

        // Book letters try three sender sources in turn: letter data, book-specific data, then a
        // "from:" lore line.
        String senderName = plugin.getLetterManager().getLetterSenderName(item);
        if (senderName == null || senderName.isBlank()) {
            senderName = plugin.getLetterManager().getBookLetterSenderName(item);
        }
        if (senderName == null || senderName.isBlank()) {
            senderName = extractSenderFromLore(itemMeta);
        }
        senderName = unknownIfBlank(senderName, player);

        String title = plugin.getLetterManager().getBookLetterTitle(item);
        if (title == null || title.isBlank()) {
            title = extractBookTitleFromLore(itemMeta);
        }
        // String.replace throws NullPointerException on a null replacement, so a missing title
        // becomes empty text.
        if (title == null) {
            title = "";
        }

        List<String> loreLines = new ArrayList<>();
        appendSeparator(loreLines, player);
        loreLines.add(raw(player, senderLoreKey(item)).replace("%sender%", senderName));
        appendSentAt(loreLines, player, item);
        loreLines.add(raw(player, "item-book-letter-title-lore").replace("%title%", title));
        appendSeparator(loreLines, player);
        boolean restrictedOnCurrentBackend = isRestrictedOnCurrentBackend(item);
        if (restrictedOnCurrentBackend) {
            appendNetworkRestriction(loreLines, player, item);
        } else {
            loreLines.add(raw(player, "item-book-letter-lore-read"));
            loreLines.add(raw(player, "item-letter-lore-take"));
            loreLines.add(raw(player, "item-letter-lore-delete"));
        }
        appendExpiration(loreLines, player, item);

        itemMeta.setDisplayName(raw(player, "item-letter-name"));
        itemMeta.setLore(loreLines);
        item.setItemMeta(itemMeta);
        return applyMailAppearance(player, "mail.book-letter", item, false);
    }

    private ItemStack renderPackage(ItemStack item, Player player) {
        return renderPackage(item, player, false);
    }

    /**
     * When administrativeInspection is false, a package that is neither claimable nor partly
     * claimable is swapped for the package manager's restricted placeholder. No lore is built for
     * it.
     */
    private ItemStack renderPackage(ItemStack item, Player player, boolean administrativeInspection) {
        if (plugin.getPackageManager() == null || !plugin.getPackageManager().isPackageItem(item)) {
            return item;
        }

        if (!administrativeInspection && !plugin.getPackageManager().checkPackageCompatibility(item).claimable()
                && !plugin.getPackageManager().canPartiallyClaimUnsupportedPackage(item)) {
            return plugin.getPackageManager().createRestrictedPackagePlaceholder(item, player);
        }

        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta == null) {
            return item;
        }

        // Inspection contents are used for admins and claimable contents for players; a null list
        // counts as zero items and zero experience.
        List<ItemStack> packageContents = administrativeInspection
                ? plugin.getPackageManager().getPackageInspectionContents(item)
                : plugin.getPackageManager().getPackageContents(item);
        int packageSize = packageContents == null ? 0 : packageContents.size();
        int packageExperience = packageExperienceTotal(packageContents);
        CodPaymentPrice codPrice = plugin.getPackageManager().getCodPaymentPrice(item);
        boolean returnedCodPackage = plugin.getPackageManager().isReturnedCodPackage(item);
        boolean acceptedCodPackage = plugin.getPackageManager().isAcceptedCodPackage(item);
        boolean codPackage = plugin.getPackageManager().isCodPackage(item);
        List<String> loreLines = new ArrayList<>();
        appendSeparator(loreLines, player);
        loreLines.add(raw(player, "package-item-from-lore")
                .replace("%sender%", unknownIfBlank(plugin.getPackageManager().getSenderName(item), player)));
        appendSentAt(loreLines, player, item);
        loreLines.add(raw(player, "package-item-size-lore").replace("%count%", String.valueOf(packageSize)));
        if (packageExperience > 0) {
            loreLines.add(raw(player, "package-item-experience-lore").replace("%experience%", String.valueOf(packageExperience)));
        }
        // The price line appears only for COD packages whose price is present and not empty.
        if (codPackage && codPrice != null && !codPrice.isEmpty()) {
            loreLines.add(raw(player, "package-item-price-lore")
                    .replace("%price%", plugin.getPackageManager().getCodPaymentParser().formatPrice(player, codPrice)));
        }
        appendSeparator(loreLines, player);
        appendAttachedMessage(loreLines, player, item);
        // COD packages invite a preview instead of opening, since they are not opened directly.
        loreLines.add(raw(player, codPackage ? "package-item-preview-lore" : "package-item-open-lore"));
        // Network lore from the package manager is placed after the action hint and before the
        // expiration line.
        plugin.getPackageManager().appendNetworkPackageLore(item, player, loreLines);
        appendExpiration(loreLines, player, item);

        // The name key and the appearance id use the same precedence, so a package's title and
        // look always match.
        itemMeta.setDisplayName(raw(player, packageNameKey(item, codPackage, returnedCodPackage, acceptedCodPackage)));
        itemMeta.setLore(loreLines);
        item.setItemMeta(itemMeta);
        return applyMailAppearance(player, packageAppearanceId(item, codPackage, returnedCodPackage, acceptedCodPackage), item, true);
    }

    /**
     * Returns the item unchanged when no money manager is loaded or the item is not money mail.
     */
    private ItemStack renderMoney(ItemStack item, Player player) {
        if (plugin.getMoneyMailManager() == null || !plugin.getMoneyMailManager().isMoneyItem(item)) {
            return item;
        }

        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta == null) {
            return item;
        }

        double amount = plugin.getMoneyMailManager().getMoneyAmount(item);
        List<String> loreLines = new ArrayList<>();
        appendSeparator(loreLines, player);
        loreLines.add(raw(player, moneySenderLoreKey(item))
                .replace("%sender%", unknownIfBlank(plugin.getMoneyMailManager().getMoneySenderName(item), player)));
        appendSentAt(loreLines, player, item);
        loreLines.add(raw(player, "item-money-lore-amount")
                .replace("%amount%", plugin.getMoneyMailManager().formatMoneyAmount(amount)));
        appendSeparator(loreLines, player);
        // When restricted on this backend, both the attached message and the claim hint give way
        // to the restriction lore.
        if (isRestrictedOnCurrentBackend(item)) {
            appendNetworkRestriction(loreLines, player, item);
        } else {
            appendAttachedMessage(loreLines, player, item);
            loreLines.add(raw(player, "item-money-lore-claim"));
        }
        appendExpiration(loreLines, player, item);

        // COD payment money gets its own name and appearance id; everything else uses the plain
        // money-mail ones.
        boolean padlockPayment = plugin.getMoneyMailManager().isCodPaymentItem(item);
        itemMeta.setDisplayName(raw(player, padlockPayment ? "item-money-cod-payment-name" : "item-money-name"));
        itemMeta.setLore(loreLines);
        item.setItemMeta(itemMeta);
        return applyMailAppearance(player, padlockPayment ? "mail.cod-money-payment" : "mail.money-mail", item, true);
    }

    /**
     * With no appearance manager loaded, the item passes through unchanged, so every layer in
     * applyMailAppearance becomes a no-op.
     */
    private ItemStack applyAppearance(Player player, String appearanceId, ItemStack input) {
        var appearanceManager = plugin.getGuiAppearanceManager();
        return appearanceManager == null
                ? input
                : appearanceManager.apply(player, appearanceId, input);
    }

    /**
     * Each layer is applied to the previous result, from general to specific. For
     * "mail.money-mail" with a message and an expiration, the order is the base id, then
     * ".with-message", then ".with-expiration", then ".with-message.with-expiration". When
     * optionalMessage is false, only the base id and the expiration variant are applied.
     */
    private ItemStack applyMailAppearance(Player player, String appearanceId, ItemStack item, boolean optionalMessage) {
        String expirationSuffix = plugin.getMailMetadataManager().hasExpiration(item)
                ? ".with-expiration"
                : ".without-expiration";
        ItemStack display = applyAppearance(player, appearanceId, item);
        if (!optionalMessage) {
            return applyAppearance(player, appearanceId + expirationSuffix, display);
        }

        String attachedMessage = plugin.getMailLoreManager().getAttachedMessage(item);
        String messageSuffix = attachedMessage == null || attachedMessage.isBlank()
                ? ".without-message"
                : ".with-message";
        display = applyAppearance(player, appearanceId + messageSuffix, display);
        display = applyAppearance(player, appearanceId + expirationSuffix, display);
        return applyAppearance(player, appearanceId + messageSuffix + expirationSuffix, display);
    }

    /**
     * Precedence is item-currency payment first, then accepted COD, then returned COD, then
     * pending COD, then standard. For example, a package flagged both accepted and returned gets
     * "mail.accepted-cod-package".
     */
    private String packageAppearanceId(ItemStack item, boolean codPackage, boolean returnedCodPackage, boolean acceptedCodPackage) {
        if (plugin.getMailMetadataManager().getMailType(item) == InternalMailType.COD_ITEM_CURRENCY_PAYMENT
                || plugin.getPackageManager().isCodItemCurrencyPaymentPackage(item)) {
            return "mail.cod-item-currency-payment";
        }
        if (acceptedCodPackage) {
            return "mail.accepted-cod-package";
        }
        if (returnedCodPackage) {
            return "mail.returned-cod-package";
        }
        return codPackage ? "mail.pending-cod-package" : "mail.standard-package";
    }

    /**
     * Uses the same precedence as packageAppearanceId; if the order changes in one, change the
     * other too.
     */
    private String packageNameKey(ItemStack item, boolean codPackage, boolean returnedCodPackage, boolean acceptedCodPackage) {
        if (plugin.getMailMetadataManager().getMailType(item) == InternalMailType.COD_ITEM_CURRENCY_PAYMENT
                || plugin.getPackageManager().isCodItemCurrencyPaymentPackage(item)) {
            return "item-package-cod-item-payment-name";
        }
        if (acceptedCodPackage) {
            return "item-package-accepted-cod-name";
        }
        if (returnedCodPackage) {
            return "item-package-returned-cod-name";
        }
        if (codPackage) {
            return "item-package-cod-name";
        }
        return "item-package-name";
    }

    /**
     * Adds up the experience amount of every content entry. A negative total is shown as 0, and a
     * null or empty list returns 0 at once.
     */
    private int packageExperienceTotal(List<ItemStack> packageContents) {
        if (packageContents == null || packageContents.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (ItemStack entry : packageContents) {
            total += plugin.getPackageManager().getPackageExperienceAmount(entry);
        }
        return Math.max(0, total);
    }

    /**
     * Admin, API and system origins get the admin wording. Any other origin, including a null one,
     * gets the player wording.
     */
    private String senderLoreKey(ItemStack item) {
        InternalMailOrigin origin = plugin.getMailMetadataManager().getMailOrigin(item);
        return origin == InternalMailOrigin.ADMIN || origin == InternalMailOrigin.API || origin == InternalMailOrigin.SYSTEM
                ? "item-letter-lore-from-admin"
                : "item-letter-lore-from";
    }

    /**
     * Same origin rule as senderLoreKey, but with the money-mail message keys.
     */
    private String moneySenderLoreKey(ItemStack item) {
        InternalMailOrigin origin = plugin.getMailMetadataManager().getMailOrigin(item);
        return origin == InternalMailOrigin.ADMIN || origin == InternalMailOrigin.API || origin == InternalMailOrigin.SYSTEM
                ? "item-money-lore-from-admin"
                : "item-money-lore-from";
    }

    private void appendSeparator(List<String> loreLines, Player player) {
        loreLines.add(raw(player, "item-mail-lore-separator"));
    }

    /**
     * Null becomes empty text. DECLINED and EXPIRED, in any letter case, become localized text
     * with English defaults. Any other reason is returned as is.
     */
    public String formatReturnReason(Player player, String reason) {
        if (reason == null) {
            return "";
        }
        if (reason.equalsIgnoreCase("DECLINED")) {
            return plugin.getMessageManager().getRawMessage(player, "item-package-return-reason-declined", "Declined");
        }
        if (reason.equalsIgnoreCase("EXPIRED")) {
            return plugin.getMessageManager().getRawMessage(player, "item-package-return-reason-expired", "Expired");
        }
        return reason;
    }

    /**
     * Adds nothing for a missing or blank message. Otherwise it adds a heading, the wrapped
     * message lines and a closing separator, so the message forms its own block.
     */
    private void appendAttachedMessage(List<String> loreLines, Player player, ItemStack item) {
        String attachedMessage = plugin.getMailLoreManager().getAttachedMessage(item);
        if (attachedMessage == null || attachedMessage.isBlank()) {
            return;
        }

        loreLines.add(raw(player, "item-mail-lore-message-heading"));
        loreLines.addAll(plugin.getLetterManager().wrapAttachedMailMessage(attachedMessage));
        appendSeparator(loreLines, player);
    }

    /**
     * A missing or non-positive metadata timestamp falls back to the lore manager's value. Judging
     * by its name, that value may be the current time, so a sent line is always written.
     */
    private void appendSentAt(List<String> loreLines, Player player, ItemStack item) {
        long sentAt = plugin.getMailMetadataManager().getSentAtMillis(item);
        if (sentAt <= 0L) {
            sentAt = plugin.getMailLoreManager().getSentAtOrNow(item);
        }
        loreLines.add(raw(player, "item-mail-lore-sent-at")
                .replace("%datetime%", plugin.getMailLoreManager().formatServerTime(player, sentAt)));
    }

    /**
     * A non-positive expiration timestamp means the mail does not expire, so no line is added.
     */
    private void appendExpiration(List<String> loreLines, Player player, ItemStack item) {
        long expiresAt = plugin.getMailMetadataManager().getExpirationTimestampMillis(item);
        if (expiresAt <= 0L) {
            return;
        }
        loreLines.add(raw(player, "item-mail-lore-expires-on")
                .replace("%date%", plugin.getMailLoreManager().formatServerTime(player, expiresAt)));
    }

    /**
     * An item counts as restricted only when the access manager exists, the item carries a backend
     * restriction, and that restriction excludes this backend. With no manager loaded, nothing is
     * restricted.
     */
    private boolean isRestrictedOnCurrentBackend(ItemStack item) {
        return plugin.getMailNetworkAccessManager() != null
                && plugin.getMailNetworkAccessManager().hasBackendRestriction(item)
                && !plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(item);
    }

    /**
     * Called only after isRestrictedOnCurrentBackend returned true, which requires the access
     * manager to be present.
     */
    private void appendNetworkRestriction(List<String> loreLines, Player player, ItemStack item) {
        loreLines.addAll(plugin.getMailNetworkAccessManager().getRestrictionLore(player, item));
    }

    private List<String> extractPaperLetterBody(ItemMeta itemMeta) {
        if (itemMeta == null || !itemMeta.hasLore() || itemMeta.getLore() == null) {
            return List.of();
        }

        List<String> storedLore = itemMeta.getLore();
        List<Integer> separatorIndexes = new ArrayList<>();
        for (int index = 0; index < storedLore.size(); index++) {
            if (isSeparatorLine(storedLore.get(index))) {
                separatorIndexes.add(index);
            }
        }
        if (separatorIndexes.size() < 3) {
            return List.of();
        }

        int bodyStart = separatorIndexes.get(1) + 1;
        int bodyEnd = separatorIndexes.get(2);
        if (bodyStart >= bodyEnd) {
            return List.of();
        }

        return new ArrayList<>(storedLore.subList(bodyStart, bodyEnd));
    }

    /**
     * Colorizes and then strips color, so only visible text is judged. A line counts as a
     * separator when its visible text is only dashes and whitespace with at least one dash: " ---
     * " matches, while an empty line or "- x -" does not.
     */
    private boolean isSeparatorLine(String line) {
        String stripped = ChatColor.stripColor(plugin.getMessageManager().colorize(line == null ? "" : line));
        if (stripped == null) {
            return false;
        }
        String normalized = stripped.replace("-", "").trim();
        return normalized.isEmpty() && stripped.contains("-");
    }

    /**
     * Returns the text after the first visible line starting with "from:", ignoring case and
     * trimmed, so "  From:  abc " gives "abc". Returns null when no line matches.
     */
    private String extractSenderFromLore(ItemMeta itemMeta) {
        if (itemMeta == null || !itemMeta.hasLore() || itemMeta.getLore() == null) {
            return null;
        }

        for (String line : itemMeta.getLore()) {
            String stripped = ChatColor.stripColor(plugin.getMessageManager().colorize(line));
            if (stripped == null) {
                continue;
            }
            String normalized = stripped.trim();
            if (normalized.toLowerCase(Locale.ROOT).startsWith("from:")) {
                return normalized.substring("from:".length()).trim();
            }
        }
        return null;
    }

    /**
     * Same search as extractSenderFromLore, using the "title:" prefix; for example, "Title: Notes"
     * gives "Notes".
     */
    private String extractBookTitleFromLore(ItemMeta itemMeta) {
        if (itemMeta == null || !itemMeta.hasLore() || itemMeta.getLore() == null) {
            return null;
        }

        for (String line : itemMeta.getLore()) {
            String stripped = ChatColor.stripColor(plugin.getMessageManager().colorize(line));
            if (stripped == null) {
                continue;
            }
            String normalized = stripped.trim();
            if (normalized.toLowerCase(Locale.ROOT).startsWith("title:")) {
                return normalized.substring("title:".length()).trim();
            }
        }
        return null;
    }

    /**
     * Substitutes the localized unknown-player text for null or whitespace-only values, so sender
     * placeholders are never filled with null.
     */
    private String unknownIfBlank(String value, Player player) {
        return value == null || value.isBlank()
                ? raw(player, "gui-common-unknown-player")
                : value;
    }

    /**
     * Looks up the message text for the player through the message manager, without a default
     * value.
     */
    private String raw(Player player, String key) {
        return plugin.getMessageManager().getRawMessage(player, key);
    }
}

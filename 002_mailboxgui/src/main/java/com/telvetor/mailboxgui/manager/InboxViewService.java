/*
 * Turns a mailbox's stored inbox items into one page of the redesigned inbox. Items are collected
 * together with their mail metadata, passed through the selected filter, sorted, and the requested
 * page is clamped into range. The visible entries fill slots 9 to 44 in order, producing both
 * cloned display items and a slot-to-mail-id map that the session manager keeps for click lookups.
 * ViewResult copies its array and map, so a result cannot be changed through the inputs it was
 * built from.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.InboxFilterType;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/** Empaqueta los correos reales en la ventana paginada del inbox rediseñado. */
public final class InboxViewService {
    /**
     * 36 mail slots, 9 through 44 inclusive; display index i corresponds to slot 9 + i.
     */
    public static final int REDESIGNED_PAGE_SIZE = 36, REDESIGNED_FIRST_MAIL_SLOT = 9,
            REDESIGNED_LAST_MAIL_SLOT = 44;
    private final MailboxGUIPlugin plugin;

    public InboxViewService(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public ViewResult build(MailboxData data, InboxFilterType filter, Set<String> unreadSnapshot,
            int requestedPage) {
        return build(data, filter, unreadSnapshot, Set.of(), requestedPage);
    }

    /**
     * Example: 80 matching mails give ceil(80/36) = 3 pages. A request for page 5 is clamped to
     * page 2, which covers indexes 72 to 80, so 8 mails land in slots 9 to 16. With no matches
     * there is still 1 page, page 0, and it is empty.
     */
    public ViewResult build(MailboxData data, InboxFilterType filter, Set<String> unreadSnapshot,
            Set<String> hiddenMailIds, int requestedPage) {
        InboxFilterType safeFilter = filter == null ? InboxFilterType.BY_DATE : filter;
        List<ViewEntry> entries = collectEntries(data, unreadSnapshot, hiddenMailIds);
        // totalStoredCount counts mails left after hidden ids are removed but before the filter is
        // applied; queuedCount is 0 without data.
        int totalStoredCount = entries.size(),
                queuedCount = data == null ? 0 : data.getQueuedInboxCount();
        List<ViewEntry> filtered = entries.stream().filter(entry -> matchesFilter(entry, safeFilter))
                .sorted(comparatorFor(safeFilter)).toList();
        int filteredCount = filtered.size();
        int totalPages = Math.max(1, (int) Math.ceil(filteredCount / (double) REDESIGNED_PAGE_SIZE));
        int currentPage = Math.max(0, Math.min(requestedPage, totalPages - 1));
        int fromIndex = Math.min(filteredCount, currentPage * REDESIGNED_PAGE_SIZE);
        int toIndex = Math.min(filteredCount, fromIndex + REDESIGNED_PAGE_SIZE);
        List<ViewEntry> visible = filtered.subList(fromIndex, toIndex);
        Map<Integer, String> slotMailIds = new HashMap<>();
        // Indexed from 0 rather than by slot number; positions past the last visible mail stay
        // null.
        ItemStack[] displayItems = new ItemStack[REDESIGNED_PAGE_SIZE];
        for (int i = 0; i < visible.size(); i++) {
            ViewEntry entry = visible.get(i);
            int slot = REDESIGNED_FIRST_MAIL_SLOT + i;
            slotMailIds.put(slot, entry.mailId());
            displayItems[i] = createDisplayItem(entry.item());
        }
        return new ViewResult(safeFilter, filteredCount, totalStoredCount, totalPages, currentPage,
                queuedCount, displayItems, slotMailIds);
    }

    /**
     * Skips null and air items, items without a mail id, and hidden ids. storedIndex keeps each
     * item's original array position for use as a sort tie-breaker.
     */
    private List<ViewEntry> collectEntries(MailboxData data, Set<String> unreadSnapshot,
            Set<String> hiddenMailIds) {
        List<ViewEntry> entries = new ArrayList<>();
        if (data == null || data.getInboxContents() == null) {
            return entries;
        }
        Set<String> unread = unreadSnapshot == null ? Set.of() : new HashSet<>(unreadSnapshot);
        Set<String> hidden = hiddenMailIds == null ? Set.of() : new HashSet<>(hiddenMailIds);
        ItemStack[] contents = data.getInboxContents();
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            String mailId = plugin.getMailMetadataManager().getMailId(item);
            if (mailId == null || hidden.contains(mailId)) {
                continue;
            }
            entries.add(new ViewEntry(mailId, item.clone(), index,
                    plugin.getMailMetadataManager().getMailType(item),
                    plugin.getMailMetadataManager().getMailOrigin(item),
                    plugin.getMailMetadataManager().getSentAtMillis(item),
                    plugin.getMailMetadataManager().getExpirationTimestampMillis(item),
                    unread.contains(mailId)));
        }
        return entries;
    }

    /**
     * BY_DATE and BY_TYPE keep everything, BY_EXPIRATION keeps only mails with a positive
     * expiration time, and ADMIN_MAIL keeps admin, API and system origins. The switch has no
     * default, so every filter constant must be listed here.
     */
    private boolean matchesFilter(ViewEntry entry, InboxFilterType filter) {
        return switch (filter) {
            case BY_DATE, BY_TYPE -> true;
            case BY_EXPIRATION -> entry.expiresAtMillis() > 0L;
            case ADMIN_MAIL -> entry.origin() == InternalMailOrigin.ADMIN
                    || entry.origin() == InternalMailOrigin.API
                    || entry.origin() == InternalMailOrigin.SYSTEM;
        };
    }

    /**
     * newestFirst sorts by send time, descending, then by lower stored index, then by mail id. Two
     * mails sent at the same moment at indexes 4 and 2 therefore show index 2 first.
     */
    private Comparator<ViewEntry> comparatorFor(InboxFilterType filter) {
        Comparator<ViewEntry> newestFirst = Comparator
                .comparingLong(ViewEntry::sentAtMillis).reversed()
                .thenComparingInt(ViewEntry::storedIndex)
                .thenComparing(ViewEntry::mailId);
        return switch (filter) {
            // Soonest expiration first, then newest. Mails without an expiration are only present
            // here because matchesFilter removed them.
            case BY_EXPIRATION -> Comparator.comparingLong(ViewEntry::expiresAtMillis)
                    .thenComparing(Comparator.comparingLong(ViewEntry::sentAtMillis).reversed())
                    .thenComparing(ViewEntry::mailId);
            case BY_TYPE -> Comparator.<ViewEntry>comparingInt(entry -> typeGroup(entry.type()))
                    .thenComparing(newestFirst);
            default -> newestFirst;
        };
    }

    /**
     * Fixes the order of groups for BY_TYPE; any type not listed falls into group 7, after money
     * mail.
     */
    private int typeGroup(InternalMailType type) {
        return switch (type) {
            case PAPER_LETTER -> 0;
            case BOOK_LETTER -> 1;
            case PACKAGE -> 2;
            case COD_PACKAGE -> 3;
            case COD_ITEM_CURRENCY_PAYMENT -> 4;
            case RETURNED_COD_PACKAGE -> 5;
            case MONEY_MAIL -> 6;
            default -> 7;
        };
    }

    private ItemStack createDisplayItem(ItemStack item) {
        return item == null || item.getType().isAir() ? item : item.clone();
    }

    /**
     * The compact constructor replaces null inputs with an empty 36-slot array or an empty map.
     * Map.copyOf rejects null keys and values, so the slot map must contain none.
     */
    public record ViewResult(InboxFilterType filter, int filteredCount, int totalStoredCount,
            int totalPages, int currentPage, int queuedCount, ItemStack[] displayItems,
            Map<Integer, String> slotMailIds) {
        public ViewResult {
            displayItems = displayItems == null ? new ItemStack[REDESIGNED_PAGE_SIZE] : displayItems.clone();
            slotMailIds = slotMailIds == null ? Map.of() : Map.copyOf(slotMailIds);
        }
    }

    /**
     * Holds the metadata read once per build, so filtering and sorting never read item metadata
     * again.
     */
    private record ViewEntry(String mailId, ItemStack item, int storedIndex,
            InternalMailType type, InternalMailOrigin origin, long sentAtMillis,
            long expiresAtMillis, boolean unreadAtSessionStart) {}
}

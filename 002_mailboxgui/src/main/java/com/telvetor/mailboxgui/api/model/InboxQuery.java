/*
 * Inbox query settings clamped on construction: page at least 0, page size 1 to 100, a null type
 * set made empty, and a null sort order set to NEWEST_FIRST.
 */
package com.telvetor.mailboxgui.api.model;

import com.telvetor.mailboxgui.api.type.MailType;

import java.util.Set;

public record InboxQuery(int page, int pageSize, Set<MailType> mailTypes, boolean includeQueued, boolean includeExpired, SortOrder sortOrder) {
    public InboxQuery { page = Math.max(0, page); pageSize = Math.max(1, Math.min(100, pageSize)); mailTypes = mailTypes == null ? Set.of() : Set.copyOf(mailTypes); sortOrder = sortOrder == null ? SortOrder.NEWEST_FIRST : sortOrder; }
    /**
     * First page of 36 entries with an empty type set, including queued and expired mail.
     */
    public static InboxQuery firstPage() { return new InboxQuery(0, 36, Set.of(), true, true, SortOrder.NEWEST_FIRST); }
    public enum SortOrder { NEWEST_FIRST, OLDEST_FIRST, TYPE_THEN_NEWEST, EXPIRING_FIRST }
}

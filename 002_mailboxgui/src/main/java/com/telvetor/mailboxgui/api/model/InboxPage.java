/*
 * One page of inbox entries; a null list becomes empty, and any list is copied unmodifiable.
 */
package com.telvetor.mailboxgui.api.model;

import java.util.List;
import java.util.UUID;

public record InboxPage(UUID ownerUuid, int page, int pageSize, int totalEntries, int totalPages, List<InboxMailEntry> entries) {
    public InboxPage { entries = entries == null ? List.of() : List.copyOf(entries); }
}

/*
 * Immutable bundle of target player, page, mail id, opening session id and storage revision for an
 * admin inbox package action; the two older constructors delegate to the full one.
 */
package com.telvetor.mailboxgui.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class AdminInboxPackageActionContext {
    private final UUID targetUuid;
    private final int page;
    private final String mailId;
    private final String openingSessionId;
    private final long storageRevision;

    /** Legacy index-based form; keeps no mail id, session id or storage revision. */
    public AdminInboxPackageActionContext(UUID targetUuid, int page, int inboxSlot, ItemStack packageItem) {
        // The inbox slot and package item are accepted but discarded; the result has a null mail
        // id, an empty session id and revision 0.
        this(targetUuid, page, null, "", 0L);
    }

    /** Legacy form; keeps the mail id but no session id or storage revision. */
    public AdminInboxPackageActionContext(UUID targetUuid, int page, int inboxSlot, String mailId, ItemStack packageItem) {
        this(targetUuid, page, mailId, "", 0L);
    }

    public AdminInboxPackageActionContext(UUID targetUuid, int page, String mailId, String openingSessionId,
                                          long storageRevision) {
        this.targetUuid = targetUuid;
        this.page = page;
        this.mailId = mailId;
        // A null session id is stored as an empty string, so getOpeningSessionId never returns
        // null.
        this.openingSessionId = openingSessionId == null ? "" : openingSessionId;
        this.storageRevision = storageRevision;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public int getPage() {
        return page;
    }

    public String getMailId() {
        return mailId;
    }

    public String getOpeningSessionId() {
        return openingSessionId;
    }

    public long getStorageRevision() {
        return storageRevision;
    }
}

/*
 * Immutable inbox entry for one mail. A null sender, message or backend id becomes an empty
 * string, and the item snapshot is cloned when stored.
 */
package com.telvetor.mailboxgui.api.model;

import com.telvetor.mailboxgui.api.type.MailLifecycleStatus;
import com.telvetor.mailboxgui.api.type.MailType;

import org.bukkit.inventory.ItemStack;

/** User-facing inbox entry metadata. The snapshot is copied on construction and on every access. */
public record InboxMailEntry(String mailId, MailType mailType, MailLifecycleStatus status, String senderName, long sentAtMillis, long expiresAtMillis, boolean unchecked, boolean queued, int packageContentCount, double moneyAmount, String attachedMessage, String originBackendId, long revision, ItemStack snapshot) {
    public InboxMailEntry { senderName = senderName == null ? "" : senderName; attachedMessage = attachedMessage == null ? "" : attachedMessage; originBackendId = originBackendId == null ? "" : originBackendId; snapshot = snapshot == null ? null : snapshot.clone(); }
    /**
     * Clones again on every read, so changes to the returned stack never reach the stored one;
     * null stays null.
     */
    public ItemStack snapshot() { return snapshot == null ? null : snapshot.clone(); }
}

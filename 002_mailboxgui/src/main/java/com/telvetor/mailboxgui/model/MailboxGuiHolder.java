/*
 * Marks a Bukkit inventory as a mailbox screen and carries what that screen shows: a session id,
 * the viewing player, the mailbox owner, the screen type and a page number. The inventory is
 * attached after construction through setInventory, so getInventory returns null until then.
 */
package com.telvetor.mailboxgui.model;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MailboxGuiHolder implements InventoryHolder {

    public enum GuiType {
        PLAYER_INBOX,
        PLAYER_INBOX_CHECK,
        PLAYER_PACKAGE_CHECK,
        PLAYER_INBOX_FILTER,
        ADMIN_INBOX_CHECK,
        SHARED_ADMIN_INBOX,
        SHARED_ADMIN_INBOX_FILTER
    }

    private final String sessionId;
    private final UUID viewerUuid;
    private final UUID ownerUuid;
    private final GuiType guiType;
    private final int page;
    private Inventory inventory;

    public MailboxGuiHolder(String sessionId, UUID viewerUuid, UUID ownerUuid, GuiType guiType, int page) {
        this.sessionId = sessionId;
        this.viewerUuid = viewerUuid;
        this.ownerUuid = ownerUuid;
        this.guiType = guiType;
        // Negative pages are clamped, so a page of -2 is stored as 0.
        this.page = Math.max(0, page);
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UUID getViewerUuid() {
        return viewerUuid;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public GuiType getGuiType() {
        return guiType;
    }

    public int getPage() {
        return page;
    }
}

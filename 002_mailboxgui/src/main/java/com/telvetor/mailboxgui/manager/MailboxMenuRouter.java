/*
 * Maps each mailbox entry point to the inbox, and every path opens the direct inbox at page 0. The
 * physical variants first try to start a physical session at the mailbox body location, passing
 * true for a post office and false for a player's own box. They then pass the negation of that
 * result, so the flag is true when no session started or no session manager exists.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailboxMenuStyle;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class MailboxMenuRouter {
    private final MailboxGUIPlugin plugin;

    public MailboxMenuRouter(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public MailboxMenuStyle resolveStyle() {
        return MailboxMenuStyle.resolve(plugin);
    }

    public void openPlayerMailbox(Player player) {
        plugin.getInboxManager().openDirectInbox(player, 0);
    }

    public void openPhysicalPlayerMailbox(Player player, Location bodyLocation) {
        boolean animated = plugin.getPhysicalMailboxSessionManager() != null
                && plugin.getPhysicalMailboxSessionManager().openPhysicalSession(player, bodyLocation, false);
        plugin.getInboxManager().openDirectInbox(player, 0, !animated);
    }

    public void openClassicMain(Player player) {
        plugin.getInboxManager().openDirectInbox(player, 0);
    }

    public void openPostOfficeMailbox(Player player) {
        plugin.getInboxManager().openDirectInbox(player, 0);
    }

    public void openPhysicalPostOfficeMailbox(Player player, Location bodyLocation) {
        boolean animated = plugin.getPhysicalMailboxSessionManager() != null
                && plugin.getPhysicalMailboxSessionManager().openPhysicalSession(player, bodyLocation, true);
        plugin.getInboxManager().openDirectInbox(player, 0, !animated);
    }
}

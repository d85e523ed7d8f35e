package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.manager.MailboxManager;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Ends the mailbox register and unregister click modes when their player leaves, so a mode never
 * outlives the session that started it. It has no message access, so it acts silently.
 */
public class RegistrationProtectionListener implements Listener {

    private final MailboxManager mailboxManager;

    public RegistrationProtectionListener(MailboxManager mailboxManager) {
        this.mailboxManager = mailboxManager;
    }

    /**
     * Without this, the first click after the next login would still register or unregister a
     * mailbox (or register one for another player) although the player no longer expects it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // All four stops run without any check, so each is called even when the player was not in
        // that mode.
        mailboxManager.stopRegistrationMode(uuid);
        mailboxManager.stopAdminRegisterMode(uuid);
        mailboxManager.stopUnregisterMode(uuid);
        mailboxManager.stopAdminUnregisterMode(uuid);
    }
}

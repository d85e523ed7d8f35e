package com.telvetor.mailboxgui.api;

import org.bukkit.Bukkit;

/**
 * Helper for fetching the MailboxGUI API through Bukkit services.
 */
public final class MailboxGUIApiProvider {

    private MailboxGUIApiProvider() {
    }

    /**
     * Resolves the registered MailboxGUI API service.
     *
     * @return api implementation, or null when none is registered
     */
    public static MailboxGUIApi get() {
        // Bukkit's services manager returns the highest-priority registration, or null when no
        // provider is registered.
        return Bukkit.getServicesManager().load(MailboxGUIApi.class);
    }
}

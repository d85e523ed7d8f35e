/*
 * Sends a player into the right mail compose screen based on which mail types the capability
 * resolver allows for that player and route. Both the player and admin routes follow the same
 * pattern: with no available type a message is sent, with exactly one type its screen opens
 * directly, and with several a selection menu appears. The admin route first clears the player's
 * expiration mode and opens the expiration-mode screen, and its direct opener returns there when
 * no mode has been chosen yet. Direct openers re-resolve capabilities, so a type passed in from a
 * menu is checked again before use.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.gui.AdminExpirationModeGUI;
import com.telvetor.mailboxgui.gui.AdminLetterTypeSelectionGUI;
import com.telvetor.mailboxgui.gui.AdminMailAudienceGUI;
import com.telvetor.mailboxgui.gui.AdminSendMailGUI;
import com.telvetor.mailboxgui.gui.SendMailMenuGUI;
import com.telvetor.mailboxgui.model.MailSendCapability;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailSendType;

import org.bukkit.entity.Player;

public final class MailComposeRouter {
    private final MailboxGUIPlugin plugin;

    public MailComposeRouter(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public void openPlayerCompose(Player player) {
        MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player, MailSendRoute.PLAYER_GUI);
        if (!capability.hasAnyAvailableMailType()) {
            sendNoTypes(player);
            return;
        }
        // A single available type skips the menu entirely.
        if (capability.availableTypeCount() == 1) {
            openPlayerDirect(player, capability.onlyAvailableType());
            return;
        }
        new SendMailMenuGUI(plugin).open(player, capability);
    }

    public void openPlayerDirect(Player player, MailSendType type) {
        if (type == null) {
            sendNoTypes(player);
            return;
        }
        // Resolved again because this method can be called with any type, not just one taken from
        // a fresh capability.
        MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player, MailSendRoute.PLAYER_GUI);
        if (!capability.isAvailable(type)) {
            sendNoTypes(player);
            return;
        }
        switch (type) {
            case LETTER -> plugin.getLetterManager().startLetterCompose(player);
            case PACKAGE -> plugin.getPackageManager().openTargetSelection(player);
            case MONEY_MAIL -> plugin.getMoneyMailManager().openTargetSelection(player, 0);
            // Types without a case open nothing and send no message.
            default -> { }
        }
    }

    public void openAdminToolsCompose(Player player) {
        // Clearing the stored mode forces a fresh expiration choice each time admin compose
        // starts.
        plugin.getServerLetterManager().clearAdminExpirationMode(player.getUniqueId());
        new AdminExpirationModeGUI(plugin).open(player);
    }

    public void continueAdminToolsCompose(Player player) {
        MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player, MailSendRoute.ADMIN_TOOLS);
        if (!capability.hasAnyAvailableMailType()) {
            sendNoTypes(player);
            return;
        }
        if (capability.availableTypeCount() == 1) {
            // Goes through the overload that requires a chosen expiration mode.
            openAdminToolsDirect(player, capability.onlyAvailableType());
            return;
        }
        new AdminSendMailGUI().open(player, capability);
    }

    public void openAdminToolsDirect(Player player, MailSendType type) {
        openAdminToolsDirect(player, type, true);
    }

    /**
     * Passing false for requireSelectedExpirationMode skips the expiration-mode check.
     */
    public void openAdminToolsDirect(Player player, MailSendType type, boolean requireSelectedExpirationMode) {
        if (type == null) {
            sendNoTypes(player);
            return;
        }
        // Without a stored mode the player is sent back to the start, which clears the mode and
        // reopens the selector rather than opening a send screen.
        if (requireSelectedExpirationMode && !plugin.getServerLetterManager().hasAdminExpirationMode(player.getUniqueId())) {
            openAdminToolsCompose(player);
            return;
        }
        MailSendCapability capability = plugin.getMailSendCapabilityResolver().resolve(player, MailSendRoute.ADMIN_TOOLS);
        if (!capability.isAvailable(type)) {
            sendNoTypes(player);
            return;
        }
        switch (type) {
            case LETTER -> new AdminLetterTypeSelectionGUI(plugin).open(player);
            case PACKAGE -> new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.PACKAGE).open(player);
            case MONEY_MAIL -> new AdminMailAudienceGUI(AdminMailAudienceGUI.MailType.MONEY).open(player);
            default -> { }
        }
    }

    private void sendNoTypes(Player player) {
        // A null player is ignored so the no-type paths never fail on it.
        if (player != null) {
            player.sendMessage(plugin.getMessageManager().colorize("&cNo mail sending options are currently available."));
        }
    }
}

package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.GuiAppearanceManager;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Records each client's resource-pack status for the AUTO icon mode, and forgets it on logout.
 */
public class GuiResourcePackListener implements Listener {

    /**
     * Pack IDs exist only on servers whose clients can hold several packs; older servers lack the
     * getter, and their status then stands for the client's single pack.
     */
    private static final Method PACK_ID = packIdMethod();

    private final MailboxGUIPlugin plugin;

    public GuiResourcePackListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR, so the status is read as it finally stands. The server stores the player's new
     * status before this event, so the icons shown before it cannot be read back here; the open
     * inbox and the player's new-mail markers are refreshed on every report instead.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onResourcePackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        GuiAppearanceManager appearance = plugin.getGuiAppearanceManager();
        // The status is passed by enum name, so the manager does not depend on the status type.
        appearance.updateResourcePackStatus(player.getUniqueId(), packId(event),
                event.getStatus() == null ? null : event.getStatus().name());
        // Refreshed only after the status is stored, so the redraw uses the new status.
        refresh(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Once the status is forgotten, a returning player has no recorded status until their
        // client reports again.
        plugin.getGuiAppearanceManager().forgetResourcePackStatus(event.getPlayer().getUniqueId());
    }

    /**
     * Either manager may be null, for example before it is set up, so each is refreshed only when
     * present.
     */
    private void refresh(UUID playerId) {
        if (plugin.getInboxSessionManager() != null) {
            plugin.getInboxSessionManager().refreshAppearance(playerId);
        }
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshOwner(playerId);
        }
    }

    /** A null ID is what the state keeps for a single-pack client. */
    private static UUID packId(PlayerResourcePackStatusEvent event) {
        // Without getID, every report is stored under the single-pack null ID.
        if (PACK_ID == null) {
            return null;
        }
        try {
            Object id = PACK_ID.invoke(event);
            // A result that is not a UUID falls back to the single-pack null ID.
            return id instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // If the reflective call fails, the report is still recorded under the single-pack ID
            // instead of being lost.
            return null;
        }
    }

    /**
     * Looked up once, when the class loads. NoSuchMethodException marks an older server, and the
     * result is then null.
     */
    private static Method packIdMethod() {
        try {
            return PlayerResourcePackStatusEvent.class.getMethod("getID");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}

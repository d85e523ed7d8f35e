package com.telvetor.mailboxgui.integration;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * ItemsAdder loads its items after the server has started and again on its own reloads. Icons
 * resolve their ItemsAdder item each time they are built, so only what is already shown needs
 * redrawing then: open inboxes and the new-mail items at mailboxes, which were made with the
 * built-in look while the items were missing.
 */
public final class ItemsAdderIntegration {
    private final MailboxGUIPlugin plugin;
    /**
     * Volatile, so the listener sees close() whichever thread the load event runs on.
     */
    private volatile boolean active;

    public ItemsAdderIntegration(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /** Does nothing without ItemsAdder, whose event class would not exist then. */
    public void start() {
        // Only whether ItemsAdder is installed is checked here, so the listener is registered even
        // if ItemsAdder is not yet enabled.
        if (plugin.getServer().getPluginManager().getPlugin("ItemsAdder") == null) return;
        active = true;
        plugin.getServer().getPluginManager().registerEvents(new DataLoadListener(), plugin);
    }

    /** The listener stays registered until the plugin is disabled, but no longer acts. */
    public void close() {
        active = false;
    }

    /**
     * Either manager may be null, for example before it is set up, so each is refreshed only when
     * present.
     */
    private void refreshShownAppearances() {
        if (plugin.getInboxSessionManager() != null) {
            // Every online player is passed, whether or not they have an inbox open.
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                plugin.getInboxSessionManager().refreshAppearance(player.getUniqueId());
            }
        }
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshAllLoadedNotifications();
        }
    }

    /** A separate class, so ItemsAdder's event type is only loaded when ItemsAdder is installed. */
    private final class DataLoadListener implements Listener {
        @EventHandler
        public void onItemsAdderData(ItemsAdderLoadDataEvent event) {
            // A load event that arrives after close() is ignored, because the listener itself
            // stays registered.
            if (active) refreshShownAppearances();
        }
    }
}

package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.model.DiscordCompatibilityRequirements;
import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Checks the DiscBridge companion against the releases and protocols this build supports, and
 * tells the console when it does not match. Commands already ignore an unsupported companion
 * (DiscordCommandIntegration), so the check only makes that visible to the server admin.
 */
public class DiscordCompatibilityGuard implements Listener {

    /**
     * Compared exactly, and case-sensitively, with the name of each enabled plugin.
     */
    private static final String BRIDGE_NAME = "MailboxGUI-DiscBridge";

    private final MailboxGUIPlugin plugin;

    public DiscordCompatibilityGuard(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A companion that depends on MailboxGUI is enabled after it, so its check happens here rather
     * than in the startup call.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        // This handler sees every plugin's enable event, and all plugins except the companion are
        // ignored.
        if (BRIDGE_NAME.equals(event.getPlugin().getName())) {
            validate(event.getPlugin());
        }
    }

    /**
     * Checks the companion's reported version and protocol. Nothing is checked while it is absent,
     * not yet enabled, or has not registered its command service; only a service registered by the
     * companion itself counts, as in DiscordCommandIntegration.
     */
    public void validate(Plugin bridge) {
        // The startup call may pass null when the companion is not installed, so null is handled
        // like a disabled plugin.
        if (bridge == null || !bridge.isEnabled()) {
            return;
        }
        try {
            RegisteredServiceProvider<MailboxDiscordApi> registration =
                    plugin.getServer().getServicesManager().getRegistration(MailboxDiscordApi.class);
            // The comparison is by reference, so a MailboxDiscordApi registered by any other
            // plugin is never checked as the companion.
            if (registration == null || registration.getPlugin() != bridge) {
                return;
            }
            MailboxDiscordApi.Status status = registration.getProvider().getStatus();
            // Without the MailboxGUI API, the built-in CURRENT requirements decide compatibility.
            DiscordCompatibilityRequirements requirements = plugin.getMailboxGUIApi() == null
                    ? DiscordCompatibilityRequirements.CURRENT : plugin.getMailboxGUIApi().discordRequirements();
            DiscordCompatibilityRequirements.Reason reason =
                    requirements.reason(status.version(), status.integrationProtocol());
            // Only an unsupported companion is logged, and a supported one produces no message.
            if (reason != DiscordCompatibilityRequirements.Reason.SUPPORTED) {
                plugin.getLogger().warning(BRIDGE_NAME + " " + status.version() + " (integration protocol "
                        + status.integrationProtocol() + ") is not supported by this MailboxGUI (" + reason
                        + "); Discord commands stay unavailable until it is updated.");
            }
        } catch (RuntimeException | LinkageError failure) {
            // Runtime failures, and classes missing from a mismatched companion, are reported by
            // type only. Enabling the plugin goes on either way.
            plugin.getLogger().warning(BRIDGE_NAME + " compatibility could not be checked: "
                    + failure.getClass().getSimpleName());
        }
    }
}

/* Stand-in for the PlaceholderAPI type me.clip.placeholderapi.expansion.PlaceholderExpansion, which no registry here serves: only the members MailboxGUI calls. */
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.plugins.PlaceholderApiStandIn;

/**
 * A provider of %identifier_params% values. register() adds it to the PlaceholderAPI stand-in the
 * server runs, and fails when that plug-in is not enabled or canRegister() says no.
 */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public boolean register() {
        PlaceholderApiStandIn placeholderApi = placeholderApi();
        return placeholderApi != null && canRegister() && placeholderApi.registerExpansion(this);
    }

    public boolean unregister() {
        PlaceholderApiStandIn placeholderApi = placeholderApi();
        return placeholderApi != null && placeholderApi.unregisterExpansion(this);
    }

    /** Online players go to onPlaceholderRequest with their Player object, others with null. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : player.getPlayer();
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    private static PlaceholderApiStandIn placeholderApi() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (plugin instanceof PlaceholderApiStandIn placeholderApi && placeholderApi.isEnabled()) {
            return placeholderApi;
        }
        return null;
    }
}

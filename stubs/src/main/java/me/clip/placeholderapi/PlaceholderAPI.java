/* Stand-in for the PlaceholderAPI type me.clip.placeholderapi.PlaceholderAPI, which no registry here serves: only the members MailboxGUI calls. */
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.plugins.PlaceholderApiStandIn;

/**
 * Replaces %identifier_params% in a text through the expansions registered with the running
 * PlaceholderAPI stand-in (used by the host's `papi` line). A placeholder with no expansion, or
 * one its expansion answers with null, stays as written.
 */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (text == null || !(plugin instanceof PlaceholderApiStandIn placeholderApi) || !placeholderApi.isEnabled()) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = placeholderApi.getExpansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

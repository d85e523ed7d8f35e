/*
 * Reads letter-sending switches from configuration under a base path chosen by book or paper. It
 * decides, for each send route, whether letters may be sent, and whether the player's current
 * world permits command sending.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.model.MailSendRoute;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class LetterSendSettings {
    private LetterSendSettings() {}
    public static String path(boolean book) { return book ? "letter.book-letter" : "letter.paper-letter"; }

    /**
     * For a paper letter on `PLAYER_LETTER_COMMAND`, both `letter.paper-letter.enabled` and
     * `letter.paper-letter.player-command-send.enabled` must be true, and missing keys default to
     * true. Package and money command routes never send letters, while `API` is always allowed.
     */
    public static boolean isConfigured(ConfigurationSection config, boolean book, MailSendRoute route) {
        String base = path(book);
        return switch (route) {
            case PLAYER_GUI -> config.getBoolean(base + ".enabled", true);
            case PLAYER_LETTER_COMMAND -> config.getBoolean(base + ".enabled", true)
                    && config.getBoolean(base + ".player-command-send.enabled", true);
            case PLAYER_PACKAGE_COMMAND, PLAYER_MONEY_COMMAND -> false;
            case ADMIN_TOOLS -> config.getBoolean(base + ".admin-mail.send.enabled", true);
            case ADMIN_COMMAND -> config.getBoolean(base + ".admin-mail.command-send.enabled", true);
            case API -> true;
        };
    }

    public static boolean isWorldAllowed(ConfigurationSection config, Player player, boolean book) {
        String base = path(book) + ".player-command-send.worlds";
        // The world restriction is off unless configured, and then every world is allowed.
        if (!config.getBoolean(base + ".enabled", false)) return true;
        if (player == null || player.getWorld() == null) return false;
        String world = player.getWorld().getName();
        // The permission segment is the lowercased world name with characters outside
        // `[a-z0-9_.-]` replaced by underscores, so "My World" becomes `my_world`. The whitelist
        // instead compares the raw name, ignoring case.
        String segment = world.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return player.hasPermission("mailboxgui.player.lettercommandsend.world.*")
                || player.hasPermission("mailboxgui.player.lettercommandsend.world." + segment)
                || config.getStringList(base + ".whitelist").stream().anyMatch(world::equalsIgnoreCase);
    }
}

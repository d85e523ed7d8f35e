/*
 * Routes the /mb and /mba commands and their tab completion to player features and admin tools.
 * onCommand first lets console senders reach a fixed set of admin actions. It then sends players
 * either to handleAdminCommand (for the mba label or an "admin" first argument) or to the player
 * subcommands, each of which checks its own permission. Help text is built from message keys into
 * one list and paged eight lines at a time. As an event listener, the class intercepts a player's
 * chat and commands while their UUID sits in the pending-clean set, until they answer CLEAN or
 * cancel; the other heavy work is handed to plugin managers.
 */
package com.telvetor.mailboxgui.command;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.gui.PlayerUnregisterMenuGUI;
import com.telvetor.mailboxgui.manager.MailboxManager;
import com.telvetor.mailboxgui.manager.StorageConversionManager;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.NotificationOfflineMode;
import com.telvetor.mailboxgui.storage.StorageType;
import com.telvetor.mailboxgui.util.BackupMaintenance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.ItemStack;

/**
 * One instance serves as command executor, tab completer and event listener, so the pending-clean
 * set below is shared between the command path and the two event handlers.
 */
public class MailCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * Assumed visible width of a chat line, in characters; center() pads titles against it.
     */
    private static final int HELP_WIDTH = 38;
    /**
     * Number of help lines shown per page; sendPagedHelpMenu derives the page count and slice
     * bounds from it.
     */
    private static final int HELP_LINES_PER_PAGE = 8;

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    /**
     * Handles the admin send shortcuts for both players and console; it receives the argument
     * array still starting with the shortcut word.
     */
    private final AdminSendCommandHandler adminSendCommandHandler;
    private final ItemTemplateCommandHandler itemTemplateCommandHandler;
    /**
     * UUIDs of players who ran the admin clean command and must answer in chat. A concurrent set
     * is used because it is written on the command thread and read from the asynchronous chat
     * event.
     */
    private final Set<UUID> pendingAdminCleanConfirmations = ConcurrentHashMap.newKeySet();

    /**
     * Builds both sub-handlers from the same plugin and manager, then registers this object as a
     * listener; without that registration the clean-confirmation chat and command handlers would
     * never fire and a pending player could never confirm.
     */
    public MailCommand(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.adminSendCommandHandler = new AdminSendCommandHandler(plugin, mailboxManager);
        this.itemTemplateCommandHandler = new ItemTemplateCommandHandler(plugin);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Console checks come first and each returns false for a Player, so only non-player senders
     * can take those branches. Everything else needs a Player, and admin routing is tested before
     * the player.use permission so admins without that node still reach admin commands.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With the mba label, args[0] is already the admin subcommand; with any other label, admin
        // commands sit behind a leading "admin" argument, which is stripped with shiftArgs before
        // dispatch.
        boolean adminAlias = label.equalsIgnoreCase("mba");

        // Each console branch passes args so that args[0] is the subcommand in both forms, e.g.
        // console "mb admin convert SQLITE" becomes ["convert", "SQLITE"], the same shape "mba
        // convert SQLITE" already has.
        if (isConsoleAdminReload(sender, adminAlias, args)) {
            this.plugin.reloadPluginFilesFromCommand();
            sender.sendMessage(this.plugin.getMessageManager().getRawMessage("admin-reload-complete"));
            return true;
        }

        if (isConsoleAdminUpdateCheck(sender, adminAlias, args)) {
            return handleAdminUpdateCheck(sender);
        }

        if (isConsoleAdminUpdate(sender, adminAlias, args)) {
            String[] updateArgs = adminAlias ? args : shiftArgs(args, 1);
            return handleAdminUpdate(sender, updateArgs);
        }

        if (isConsoleAdminNetworkIndex(sender, adminAlias, args)) {
            return handleAdminNetworkIndex(sender);
        }

        if (isConsoleAdminConvert(sender, adminAlias, args)) {
            String[] conversionArgs = adminAlias ? args : shiftArgs(args, 1);
            return handleAdminConvert(sender, conversionArgs);
        }

        if (isConsoleAdminClean(sender, adminAlias, args)) {
            String[] cleanArgs = adminAlias ? args : shiftArgs(args, 1);
            return handleAdminClean(sender, cleanArgs);
        }

        if (isConsoleAdminSend(sender, adminAlias, args)) {
            String[] sendArgs = adminAlias ? args : shiftArgs(args, 1);
            return adminSendCommandHandler.handle(sender, sendArgs);
        }

        if (isConsoleItemTemplate(sender, adminAlias, args)) {
            String[] templateArgs = adminAlias ? args : shiftArgs(args, 1);
            return itemTemplateCommandHandler.handle(sender, templateArgs);
        }

        // Console input that matched none of the console detectors (for example register, tools,
        // import or help) ends here with the player-only message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(this.plugin.getMessageManager().getRawMessage("player-only"));
            return true;
        }

        if (adminAlias) {
            return handleAdminCommand(player, args);
        }

        // An "admin" prefix is removed so handleAdminCommand always sees the subcommand at index
        // 0, e.g. ["admin", "reload"] becomes ["reload"].
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            String[] adminArgs = shiftArgs(args, 1);
            return handleAdminCommand(player, adminArgs);
        }

        // The player.use check covers the help, guide, check, settings, register and unregister
        // paths below; each sub-handler also repeats it.
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelpMenu(player, 1);
            return true;
        }

        if (args[0].equalsIgnoreCase("help")) {
            sendHelpMenu(player, parseHelpPage(args));
            return true;
        }

        if (args[0].equalsIgnoreCase("guide")) {
            return handlePlayerGuide(player);
        }

        if (args[0].equalsIgnoreCase("check")) {
            return handlePlayerCheck(player);
        }

        if (args[0].equalsIgnoreCase("settings")) {
            return handlePlayerSettings(player, args);
        }

        if (args[0].equalsIgnoreCase("register")) {
            return handlePlayerRegister(player);
        }

        if (args[0].equalsIgnoreCase("unregister")) {
            return handlePlayerUnregister(player);
        }

        // Unknown subcommands show the first help page rather than an error.
        sendHelpMenu(player, 1);
        return true;
    }

    /**
     * Player-side admin dispatcher; args[0] is the subcommand. Template and send shortcuts are
     * tested before the fixed names and receive the whole array. Each branch checks its own
     * permission node. An empty or unknown subcommand shows admin help only to holders of at least
     * one admin node, so others get the same refusal either way.
     */
    private boolean handleAdminCommand(Player player, String[] args) {
        if (args.length == 0) {
            if (!hasAnyAdminMenuPermission(player)) {
                player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            sendAdminHelpMenu(player, 1);
            return true;
        }

        if (args[0].equalsIgnoreCase("help")) {
            if (!hasAnyAdminMenuPermission(player)) {
                player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            sendAdminHelpMenu(player, parseHelpPage(args));
            return true;
        }

        if (this.itemTemplateCommandHandler.isTemplateCommand(args[0])) {
            return this.itemTemplateCommandHandler.handle(player, args);
        }

        if (this.adminSendCommandHandler.isSendShortcut(args[0])) {
            return adminSendCommandHandler.handle(player, args);
        }

        // Tools opens only for the top-level admin node or the tools wildcard node; narrower tools
        // nodes such as tools.sendmail.* are not accepted on this route.
        if (args[0].equalsIgnoreCase("tools")) {
            if (!player.hasPermission("mailboxgui.admin") && !player.hasPermission("mailboxgui.admin.tools.*")) {
                player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            this.plugin.getAdminManager().openAdminTools(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("register")) {
            return handleAdminRegister(player, args);
        }

        if (args[0].equalsIgnoreCase("unregister")) {
            return handleAdminUnregister(player);
        }

        if (args[0].equalsIgnoreCase("import")) {
            return handleAdminImport(player, args);
        }

        if (args[0].equalsIgnoreCase("networkindex")) {
            return handleAdminNetworkIndex(player);
        }

        if (args[0].equalsIgnoreCase("convert")) {
            return handleAdminConvert(player, args);
        }

        if (args[0].equalsIgnoreCase("clean")) {
            return handleAdminClean(player, args);
        }

        if (args[0].equalsIgnoreCase("updatecheck")) {
            return handleAdminUpdateCheck(player);
        }

        if (args[0].equalsIgnoreCase("update")) {
            return handleAdminUpdate(player, args);
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!player.hasPermission("mailboxgui.admin") && !player.hasPermission("mailboxgui.admin.reload")) {
                player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            this.plugin.reloadPluginFilesFromCommand();
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-reload-complete"));
            return true;
        }

        // Unknown admin subcommands fall back to admin help page 1, still gated on having some
        // admin node.
        if (!hasAnyAdminMenuPermission(player)) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        sendAdminHelpMenu(player, 1);
        return true;
    }

    /**
     * True when the player holds any one of the listed admin nodes. It gates admin help, the
     * "admin" tab suggestion and admin completions, but each subcommand handler checks its own
     * narrower node, so a player with only send.letter sees admin help yet is refused by tools or
     * reload.
     */
    private boolean hasAnyAdminMenuPermission(Player player) {
        return player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.reload")
                || player.hasPermission("mailboxgui.admin.import")
                || player.hasPermission("mailboxgui.admin.networkindex")
                || player.hasPermission("mailboxgui.admin.update")
                || player.hasPermission("mailboxgui.admin.convert")
                || player.hasPermission("mailboxgui.admin.clean")
                || player.hasPermission("mailboxgui.admin.send")
                || player.hasPermission("mailboxgui.admin.send.letter")
                || player.hasPermission("mailboxgui.admin.send.package")
                || player.hasPermission("mailboxgui.admin.send.cod")
                || player.hasPermission("mailboxgui.admin.send.money")
                || player.hasPermission("mailboxgui.admin.itemtemplate")
                || player.hasPermission("mailboxgui.admin.itemtemplate.save")
                || player.hasPermission("mailboxgui.admin.itemtemplate.delete")
                || player.hasPermission("mailboxgui.admin.itemtemplate.list")
                || player.hasPermission("mailboxgui.admin.itemtemplate.give")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.tools.sendmail.*")
                || player.hasPermission("mailboxgui.admin.tools.postoffice.*")
                || player.hasPermission("mailboxgui.admin.tools.inboxcheck.*")
                || player.hasPermission("mailboxgui.admin.tools.managemailbox.*")
                || player.hasPermission("mailboxgui.admin.tools.managemailbox.register")
                || player.hasPermission("mailboxgui.admin.tools.managemailbox.unregister")
                || player.hasPermission("mailboxgui.admin.tools.managemailbox.see");
    }

    private boolean handlePlayerGuide(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        sendMailboxGuide(player);
        return true;
    }

    private void sendMailboxGuide(Player player) {
        // Public post-office boxes count only when both config switches are true (each defaults to
        // true when missing), the box manager exists and has at least one registered box, and
        // either any player may open boxes or the player has the pobox permission; zero registered
        // boxes makes this false.
        boolean hasPublicPostOfficeBoxes = this.plugin.getConfig().getBoolean("post-office.enabled", true)
                && this.plugin.getConfig().getBoolean("post-office.mailboxes.enabled", true)
                && this.plugin.getPostOfficeMailboxManager() != null
                && this.plugin.getPostOfficeMailboxManager().getRegisteredMailboxCount() > 0
                && (this.plugin.getConfig().getBoolean("post-office.mailboxes.allow-any-player-open", true)
                || player.hasPermission("mailboxgui.player.postoffice.pobox"));

        // NPC access needs an existing NPC manager, at least one NPC and the npc permission;
        // unlike boxes, there is no config switch here.
        boolean hasPublicPostOfficeNpcs = this.plugin.getPostOfficeNpcManager() != null
                && this.plugin.getPostOfficeNpcManager().getPostOfficeNpcCount() > 0
                && player.hasPermission("mailboxgui.player.postoffice.npc");

        // When neither public route applies, the guide shows the no-public-access line instead of
        // the intro and both sections; the personal mailbox steps and footer are sent in every
        // case.
        boolean hasPublicAccessPoints = hasPublicPostOfficeBoxes || hasPublicPostOfficeNpcs;

        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-line-top"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-title"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-line-top"));
        player.sendMessage(" ");

        if (hasPublicAccessPoints) {
            player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-public-access-intro"));

            if (hasPublicPostOfficeBoxes) {
                player.sendMessage(" ");
                player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-public-pobox-title"));
                player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-public-pobox-line-1"));
                player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-public-pobox-line-2"));
                player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-public-pobox-line-3"));
            }

            if (hasPublicPostOfficeNpcs) {
                player.sendMessage(" ");
                player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-public-npc-title"));
                player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-public-npc-line-1"));
            }
        } else {
            player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-no-public-access"));
        }

        player.sendMessage(" ");
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-personal-title"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-personal-step-1"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-personal-step-2"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-personal-step-3"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-personal-step-4"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-personal-step-5"));

        player.sendMessage(" ");
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-footer"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "guide-line-top"));
    }

    private boolean handlePlayerCheck(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        sendMailboxCheck(player);
        return true;
    }

    /**
     * Expects the shape "settings notification <offline|online|soundalert> <value>". With one or
     * two arguments it prints the current status; a wrong second word or unknown third word prints
     * the usage line.
     */
    private boolean handlePlayerSettings(Player player, String[] args) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        // Loads the player's mailbox data, creating it if absent, before any branch, so even a
        // status query leaves a data record for the player.
        MailboxData data = this.mailboxManager.getOrCreateData(player.getUniqueId(), player.getName());

        if (args.length == 1) {
            sendNotificationSettingsStatus(player, data);
            return true;
        }

        if (!args[1].equalsIgnoreCase("notification")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-notification-usage"));
            return true;
        }

        if (args.length == 2) {
            sendNotificationSettingsStatus(player, data);
            return true;
        }

        if (args[2].equalsIgnoreCase("offline")) {
            return handleOfflineNotificationSetting(player, data, args);
        }

        if (args[2].equalsIgnoreCase("online")) {
            return handleOnlineNotificationSetting(player, data, args);
        }

        if (args[2].equalsIgnoreCase("soundalert")) {
            return handleSoundAlertSetting(player, data, args);
        }

        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-notification-usage"));
        return true;
    }

    /**
     * args[3] is the requested mode, e.g. "settings notification offline advanced" parses to
     * ADVANCED, is saved, and the reply shows "Advanced". A missing value shows usage; an unknown
     * one shows the invalid-mode message and nothing is saved.
     */
    private boolean handleOfflineNotificationSetting(Player player, MailboxData data, String[] args) {
        if (args.length < 4) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-notification-usage"));
            return true;
        }

        NotificationOfflineMode mode = parseOfflineNotificationMode(args[3]);
        if (mode == null) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-offline-invalid"));
            return true;
        }

        // The in-memory data is changed first and then saved at once through the mail data
        // manager, so the status readout and stored data agree without a separate save step.
        data.setOfflineNotificationMode(mode);
        this.plugin.getMailDataManager().saveMailboxData(data);

        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-offline-updated")
                .replace("%mode%", formatOfflineNotificationMode(mode)));
        return true;
    }

    private boolean handleOnlineNotificationSetting(Player player, MailboxData data, String[] args) {
        if (args.length < 4) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-notification-usage"));
            return true;
        }

        Boolean enabled = parseOnOff(args[3]);
        if (enabled == null) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-online-invalid"));
            return true;
        }

        data.setOnlineNotificationsEnabled(enabled);
        this.plugin.getMailDataManager().saveMailboxData(data);

        // The %status% placeholder gets the fixed English words On or Off, not a message key.
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-online-updated")
                .replace("%status%", enabled ? "On" : "Off"));
        return true;
    }

    private boolean handleSoundAlertSetting(Player player, MailboxData data, String[] args) {
        if (args.length < 4) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-notification-usage"));
            return true;
        }

        Boolean enabled = parseOnOff(args[3]);
        if (enabled == null) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-sound-alert-invalid"));
            return true;
        }

        // Same flow as the online toggle but writes the sound flag, so the two switches are stored
        // independently.
        data.setOnlineNotificationSoundEnabled(enabled);
        this.plugin.getMailDataManager().saveMailboxData(data);

        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-sound-alert-updated")
                .replace("%status%", enabled ? "On" : "Off"));
        return true;
    }

    /**
     * Reads all three settings from the same data object the setters change, then ends with the
     * usage line so the player sees how to change them.
     */
    private void sendNotificationSettingsStatus(Player player, MailboxData data) {
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-line-top"));
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-title"));
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-line-top"));
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-offline-status")
                .replace("%mode%", formatOfflineNotificationMode(data.getOfflineNotificationMode())));
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-online-status")
                .replace("%status%", data.isOnlineNotificationsEnabled() ? "On" : "Off"));
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-sound-alert-status")
                .replace("%status%", data.isOnlineNotificationSoundEnabled() ? "On" : "Off"));
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "settings-notification-usage"));
    }

    /**
     * Matches the trimmed, upper-cased text against the enum constant names, e.g. " simple "
     * becomes SIMPLE; blank input or a name with no constant yields null, which callers report as
     * invalid.
     */
    private NotificationOfflineMode parseOfflineNotificationMode(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return NotificationOfflineMode.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Three-way result: true for on, true or enabled; false for off, false or disabled (all
     * case-insensitive); null for anything else, which callers turn into the matching invalid
     * message.
     */
    private Boolean parseOnOff(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        if (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("enabled")) {
            return true;
        }

        if (value.equalsIgnoreCase("off") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("disabled")) {
            return false;
        }

        return null;
    }

    /**
     * A null mode is shown as SIMPLE. The constant name is lower-cased and its first letter
     * raised, e.g. ADVANCED becomes "Advanced".
     */
    private String formatOfflineNotificationMode(NotificationOfflineMode mode) {
        NotificationOfflineMode safeMode = mode == null ? NotificationOfflineMode.SIMPLE : mode;
        String name = safeMode.name().toLowerCase();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }


    /**
     * Totals letters and packages always, but money, COD and COD-return counts only when an
     * economy hook exists and reports available. Example: 2 letters, 1 package and 3 money items
     * with no economy give a total of 3, and the money line is not shown.
     */
    private void sendMailboxCheck(Player player) {
        MailboxCheckCounts counts = countUncheckedMail(player);
        boolean economyAvailable = this.plugin.getEconomyHookManager() != null && this.plugin.getEconomyHookManager().isAvailable();

        int total = counts.letters + counts.packages;
        if (economyAvailable) {
            total += counts.moneyMail + counts.codPackages + counts.codReturnPackages;
        }

        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "check-line-top"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "check-title"));
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "check-line-top"));

        // The counters only increase from zero, so this branch is taken exactly when nothing
        // countable was found, and the none line replaces the summary and detail lines.
        if (total <= 0) {
            player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "check-none"));
            player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "check-line-top"));
            return;
        }

        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "check-summary")
                .replace("%total%", String.valueOf(total)));
        player.sendMessage(" ");

        sendMailboxCheckLine(player, "check-letters", counts.letters);
        sendMailboxCheckLine(player, "check-packages", counts.packages);

        if (economyAvailable) {
            sendMailboxCheckLine(player, "check-money-mail", counts.moneyMail);
            sendMailboxCheckLine(player, "check-cod-packages", counts.codPackages);
            sendMailboxCheckLine(player, "check-cod-return-packages", counts.codReturnPackages);
        }

        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "check-line-top"));
    }

    /**
     * Lines with a zero count are skipped, so only the categories actually present are listed.
     */
    private void sendMailboxCheckLine(Player player, String messageKey, int count) {
        if (count <= 0) {
            return;
        }

        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, messageKey)
                .replace("%count%", String.valueOf(count)));
    }

    /**
     * Walks the inbox and counts only items the notification manager marks as unchecked. Each item
     * falls into one bucket, tested in order: money first, then package (accepted COD skipped,
     * returned COD, COD, plain), then letter. An item matching none is not counted, and a player
     * without mailbox data gets all zeros.
     */
    private MailboxCheckCounts countUncheckedMail(Player player) {
        MailboxCheckCounts counts = new MailboxCheckCounts();
        MailboxData data = this.mailboxManager.getMailboxData(player.getUniqueId());
        if (data == null) {
            return counts;
        }

        for (ItemStack item : data.getInboxContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            boolean uncheckedMail = this.plugin.getMailNotificationManager() != null
                    && this.plugin.getMailNotificationManager().isUncheckedMailItem(item);
            if (!uncheckedMail) {
                continue;
            }

            // Money is tested before package and letter, so an item recognised as money mail is
            // never also counted as a package or letter.
            if (this.plugin.getMoneyMailManager() != null && this.plugin.getMoneyMailManager().isMoneyItem(item)) {
                counts.moneyMail++;
            } else if (this.plugin.getPackageManager() != null && this.plugin.getPackageManager().isPackageItem(item)) {
                // Accepted COD packages are left out of every bucket even when still unchecked.
                if (this.plugin.getPackageManager().isAcceptedCodPackage(item)) {
                    continue;
                }

                if (this.plugin.getPackageManager().isReturnedCodPackage(item)) {
                    counts.codReturnPackages++;
                } else if (this.plugin.getPackageManager().isCodPackage(item)) {
                    counts.codPackages++;
                } else {
                    counts.packages++;
                }
            } else if (this.plugin.getLetterManager() != null && this.plugin.getLetterManager().isLetterItem(item)) {
                counts.letters++;
            }
        }

        return counts;
    }

    /**
     * Plain counters filled by countUncheckedMail and read directly by sendMailboxCheck; they
     * start at zero.
     */
    private static final class MailboxCheckCounts {
        private int letters;
        private int packages;
        private int moneyMail;
        private int codPackages;
        private int codReturnPackages;
    }

    /**
     * Checks the per-player limit and, if another mailbox is allowed, switches the player into the
     * manager's registration mode and tells them their current and maximum count, e.g. "1" and
     * "3".
     */
    private boolean handlePlayerRegister(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        int current = 0;
        MailboxData existing = this.mailboxManager.getMailboxData(player.getUniqueId());
        if (existing != null) {
            current = existing.getMailboxCount();
        }

        // The maximum is read before the limit check so the limit-reached message can show it;
        // current stays 0 when the player has no mailbox data.
        int max = this.mailboxManager.getMaxMailboxesPerPlayer();

        // Whether another mailbox is allowed is decided by the manager, not by comparing current
        // and max here.
        if (!this.mailboxManager.canRegisterAnotherMailbox(player.getUniqueId())) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "mailbox-limit-reached")
                    .replace("%max%", String.valueOf(max)));
            return true;
        }

        this.mailboxManager.startRegistrationMode(player);
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "registration-prompt")
                .replace("%current%", String.valueOf(current))
                .replace("%max%", String.valueOf(max)));
        return true;
    }

    /**
     * Refuses players with no registered mailbox; otherwise opens the unregister selection menu
     * and plays the selector-open sound.
     */
    private boolean handlePlayerUnregister(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (!this.mailboxManager.hasRegisteredMailbox(player.getUniqueId())) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "no-mailbox"));
            return true;
        }

        new PlayerUnregisterMenuGUI(this.plugin).open(player);
        this.plugin.getSoundManager().play(player, "selector-open");
        return true;
    }

    /**
     * Accepts the top admin node, the specific register node, or either of two wildcard nodes.
     * args[1] names the mailbox owner, and without it the admin help is shown.
     */
    private boolean handleAdminRegister(Player player, String[] args) {
        if (!player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.tools.managemailbox.register")
                && !player.hasPermission("mailboxgui.admin.tools.managemailbox.*")
                && !player.hasPermission("mailboxgui.admin.tools.*")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (args.length < 2) {
            sendAdminHelpMenu(player, 1);
            return true;
        }

        // An online player with that exact name is preferred. Their data is created first, if
        // missing, so the admin creation flow has an owner record to attach to.
        Player targetPlayer = this.plugin.getServer().getPlayerExact(args[1]);
        if (targetPlayer != null) {
            this.mailboxManager.getOrCreateData(targetPlayer.getUniqueId(), targetPlayer.getName());
            this.plugin.getAdminManager().startAdminRegisteredMailboxCreate(player, targetPlayer.getUniqueId());
            return true;
        }

        // For an offline target, the stored mailbox data is looked up by player name. When both
        // lookups fail, the not-found message is sent and nothing starts.
        MailboxData data = this.mailboxManager.getMailboxDataByPlayerName(args[1]);
        if (data != null) {
            this.plugin.getAdminManager().startAdminRegisteredMailboxCreate(player, data.getOwnerUuid());
            return true;
        }

        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
        return true;
    }

    /**
     * Takes no target argument: it puts the admin into the manager's unregister mode and sends the
     * prompt.
     */
    private boolean handleAdminUnregister(Player player) {
        if (!player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.tools.managemailbox.unregister")
                && !player.hasPermission("mailboxgui.admin.tools.managemailbox.*")
                && !player.hasPermission("mailboxgui.admin.tools.*")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        this.mailboxManager.startAdminUnregisterMode(player);
        player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-unregister-prompt"));
        return true;
    }

    /**
     * The pattern check applies permissions only to players, so console senders always pass
     * straight to the index call, which receives the sender for its replies.
     */
    private boolean handleAdminNetworkIndex(CommandSender sender) {
        if (sender instanceof Player player
                && !player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.networkindex")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        this.plugin.getPlayerDataImportManager().indexLocalPlayerDataForNetwork(sender);
        return true;
    }

    /**
     * Reached only from the player path. Needs "import player <names...>", so at least three
     * arguments with "player" second; anything shorter shows the usage.
     */
    private boolean handleAdminImport(Player player, String[] args) {
        if (!player.hasPermission("mailboxgui.admin") && !player.hasPermission("mailboxgui.admin.import")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (args.length < 3 || !args[1].equalsIgnoreCase("player")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-import-playerdata-usage"));
            return true;
        }

        // Rejoins every name argument with single spaces, e.g. "import player Alex Sam" passes
        // "Alex Sam" to the import manager.
        StringBuilder requestedNames = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (requestedNames.length() > 0) {
                requestedNames.append(' ');
            }

            requestedNames.append(args[i]);
        }

        this.plugin.getPlayerDataImportManager().importPlayersByNames(player, requestedNames.toString());
        return true;
    }


    /**
     * Players need the admin or clean node; console skips that check. The two sender kinds then
     * take separate confirmation paths: console confirms with an argument, players confirm in
     * chat.
     */
    private boolean handleAdminClean(CommandSender sender, String[] args) {
        if (sender instanceof Player player
                && !player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.clean")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        // Console runs the clean only for exactly two arguments with "confirm" second (e.g. "mba
        // clean confirm"); any other shape prints the warnings and the confirm hints.
        if (!(sender instanceof Player player)) {
            if (args.length == 2 && args[1].equalsIgnoreCase("confirm")) {
                return executeAdminClean(sender);
            }

            sendAdminCleanMessage(sender, "admin-clean-warning-header");
            sendAdminCleanMessage(sender, "admin-clean-warning-check-data");
            sendAdminCleanMessage(sender, "admin-clean-warning-updated-or-converted");
            sendAdminCleanMessage(sender, "admin-clean-console-confirm");
            sendAdminCleanMessage(sender, "admin-clean-console-confirm-alt");
            return true;
        }

        // Players may not pass extra arguments such as confirm, so the chat step cannot be skipped
        // from the command line.
        if (args.length > 1) {
            sendAdminCleanMessage(player, "admin-clean-command-confirm-not-allowed");
            sendAdminCleanMessage(player, "admin-clean-command-confirm-help");
            return true;
        }

        // The UUID is added before the warnings go out; from here on the two event handlers below
        // intercept this player's chat and commands.
        this.pendingAdminCleanConfirmations.add(player.getUniqueId());
        sendAdminCleanMessage(player, "admin-clean-warning-header");
        sendAdminCleanMessage(player, "admin-clean-warning-check-data");
        sendAdminCleanMessage(player, "admin-clean-warning-updated-or-converted");
        sendAdminCleanMessage(player, "admin-clean-player-confirm");
        sendAdminCleanMessage(player, "admin-clean-player-cancel");
        sendAdminCleanMessage(player, "admin-clean-player-lock");
        return true;
    }

    /**
     * Runs the backup cleanup on the calling thread and reports the result. Any failure sends only
     * the failure count and returns, so the completed, preserved-marker and untouched lines are
     * not sent; otherwise either the none message or the file and folder counts are shown.
     */
    private boolean executeAdminClean(CommandSender sender) {
        sendAdminCleanMessage(sender, "admin-clean-starting");

        BackupMaintenance.CleanupResult result = BackupMaintenance.cleanGeneratedBackupsNow(this.plugin);
        if (result.getFailures() > 0) {
            sendAdminCleanMessage(sender, "admin-clean-failed",
                    "%failures%", String.valueOf(result.getFailures()));
            return true;
        }

        if (!result.hasDeletedAnything()) {
            sendAdminCleanMessage(sender, "admin-clean-none");
        } else {
            sendAdminCleanMessage(sender, "admin-clean-complete",
                    "%files%", String.valueOf(result.getFilesDeleted()),
                    "%folders%", String.valueOf(result.getFoldersDeleted()));
        }

        // The preserved-marker line is sent only when the cleanup kept at least one marker.
        if (result.getPreservedMarkers() > 0) {
            sendAdminCleanMessage(sender, "admin-clean-preserved-markers",
                    "%markers%", String.valueOf(result.getPreservedMarkers()));
        }

        sendAdminCleanMessage(sender, "admin-clean-active-untouched");
        return true;
    }

    /**
     * Fires for every chat message but acts only for players with a pending clean; their message
     * is cancelled so the reply never reaches public chat.
     */
    @EventHandler
    public void onAdminCleanConfirmationChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!this.pendingAdminCleanConfirmations.contains(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);

        String message = event.getMessage() == null ? "" : event.getMessage().trim();
        // The confirm word must be exactly CLEAN after trimming, case-sensitive, while cancel
        // matches in any case; "clean" in lower case only brings the pending reminder.
        if ("CLEAN".equals(message)) {
            this.pendingAdminCleanConfirmations.remove(player.getUniqueId());
            // The UUID is removed before the task is scheduled, so a second CLEAN typed before the
            // task runs is treated as ordinary chat. The cleanup runs via runTask because this
            // event arrives off the main server thread.
            this.plugin.getServer().getScheduler().runTask(this.plugin, () -> executeAdminClean(player));
            return;
        }

        if ("cancel".equalsIgnoreCase(message)) {
            this.pendingAdminCleanConfirmations.remove(player.getUniqueId());
            this.plugin.getServer().getScheduler().runTask(this.plugin, () -> sendAdminCleanMessage(player, "admin-clean-cancelled"));
            return;
        }

        // Any other reply keeps the player pending and, on the main thread, repeats the
        // instructions.
        this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
            sendAdminCleanMessage(player, "admin-clean-pending");
            sendAdminCleanMessage(player, "admin-clean-pending-response");
            sendAdminCleanMessage(player, "admin-clean-pending-no-other");
        });
    }

    /**
     * While a clean is pending, every command the player types is cancelled, including /mb itself,
     * so chat is the only way to confirm or cancel. No scheduler hop is used here.
     */
    @EventHandler
    public void onAdminCleanPendingCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!this.pendingAdminCleanConfirmations.contains(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        sendAdminCleanMessage(player, "admin-clean-pending-command");
        sendAdminCleanMessage(player, "admin-clean-pending-response");
        sendAdminCleanMessage(player, "admin-clean-commands-blocked");
    }

    /**
     * Replacements are given as placeholder-value pairs, e.g. ("%files%", "3", "%folders%", "1").
     */
    private void sendAdminCleanMessage(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(getAdminCleanMessage(sender, key, replacements));
    }

    private String getAdminCleanMessage(CommandSender sender, String key, String... replacements) {
        String message = sender instanceof Player player
                ? this.plugin.getMessageManager().getRawMessage(player, key)
                : this.plugin.getMessageManager().getRawMessage(key);

        // Steps two at a time; a trailing placeholder without a value is ignored because i + 1
        // must still be in range.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        return message;
    }


    /**
     * Players need the admin or update node. A missing update checker gets a fixed red English
     * line, since no message key is used for it.
     */
    private boolean handleAdminUpdateCheck(CommandSender sender) {
        if (sender instanceof Player player
                && !player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.update")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (this.plugin.getUpdateCheckerManager() == null) {
            sender.sendMessage(ChatColor.RED + "MailboxGUI update checker is not available.");
            return true;
        }

        this.plugin.getUpdateCheckerManager().checkManually(sender);
        return true;
    }


    /**
     * args[0] is "update". Only "update confirm" calls confirmUpdate; any other or no second word
     * calls prepareUpdate, so the update always needs two separate commands.
     */
    private boolean handleAdminUpdate(CommandSender sender, String[] args) {
        if (sender instanceof Player player
                && !player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.update")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (this.plugin.getUpdateCheckerManager() == null) {
            sender.sendMessage(ChatColor.RED + "MailboxGUI update checker is not available.");
            return true;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
            this.plugin.getUpdateCheckerManager().confirmUpdate(sender);
            return true;
        }

        this.plugin.getUpdateCheckerManager().prepareUpdate(sender);
        return true;
    }

    /**
     * Refused entirely while network mode is on. Otherwise "convert current" reports storage
     * types, and "convert <TYPE>" converts from the current type to the named one; any other
     * argument count prints both usage lines.
     */
    private boolean handleAdminConvert(CommandSender sender, String[] args) {
        if (sender instanceof Player player
                && !player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.convert")) {
            player.sendMessage(this.plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (isNetworkModeEnabled()) {
            sendAdminConvertMessage(sender, "admin-convert-network-disabled");
            return true;
        }

        if (args.length == 2 && args[1].equalsIgnoreCase("current")) {
            return handleAdminConvertCurrent(sender);
        }

        // Reached after the current branch, so e.g. "convert" alone or "convert YAML now" ends
        // here with usage.
        if (args.length != 2) {
            sendAdminConvertMessage(sender, "admin-convert-usage-current");
            sendAdminConvertMessage(sender, "admin-convert-usage-target");
            return true;
        }

        // The source type prefers the configured setting and falls back to the running provider;
        // when both are missing no conversion starts.
        StorageType fromType = getCurrentStorageTypeForConversion();
        if (fromType == null) {
            sendAdminConvertMessage(sender, "admin-convert-current-undetermined");
            return true;
        }

        StorageType toType = parseStorageType(args[1]);
        if (toType == null) {
            sendAdminConvertMessage(sender, "admin-convert-invalid-type");
            return true;
        }

        // Converting to the already-current type is refused with a message naming it, before the
        // manager is called.
        if (fromType == toType) {
            sendAdminConvertMessage(sender, "admin-convert-already-current", "%storage%", toType.name());
            return true;
        }

        sendAdminConvertMessage(sender, "admin-convert-starting",
                "%from%", fromType.name(),
                "%to%", toType.name());

        // The conversion runs on the calling thread; progress strings are forwarded to the sender
        // as they arrive, and the returned result carries success, copied-player count, both types
        // and an optional backup path.
        StorageConversionManager.StorageConversionResult result = this.plugin.getStorageConversionManager().convert(
                fromType,
                toType,
                message -> sendAdminConvertProgressMessage(sender, message)
        );

        // On failure, the reply states that the source type remains in use.
        if (!result.isSuccessful()) {
            sendAdminConvertMessage(sender, "admin-convert-failed");
            sendAdminConvertMessage(sender, "admin-convert-remains", "%storage%", fromType.name());
            return true;
        }

        sendAdminConvertMessage(sender, "admin-convert-complete",
                "%players%", String.valueOf(result.getCopiedPlayers()),
                "%from%", result.getFromType().name(),
                "%to%", result.getToType().name());

        // The backup line is sent only when the result reports a non-blank path.
        if (result.getBackupPath() != null && !result.getBackupPath().isBlank()) {
            sendAdminConvertMessage(sender, "admin-convert-backup-created", "%path%", result.getBackupPath());
        }

        sendAdminConvertMessage(sender, "admin-convert-config-updated", "%storage%", result.getToType().name());
        sendAdminConvertMessage(sender, "admin-convert-reloaded-active", "%storage%", result.getToType().name());
        return true;
    }

    /**
     * Network mode counts as enabled only when network settings exist and report enabled; it hides
     * convert and shows networkindex in help and completion.
     */
    private boolean isNetworkModeEnabled() {
        return this.plugin.getNetworkSettings() != null
                && this.plugin.getNetworkSettings().isEnabled();
    }

    /**
     * Prefers the configured storage type over the active provider's; handleAdminConvertCurrent
     * uses the opposite order for its status line.
     */
    private StorageType getCurrentStorageTypeForConversion() {
        if (this.plugin.getStorageSettings() != null && this.plugin.getStorageSettings().getStorageType() != null) {
            return this.plugin.getStorageSettings().getStorageType();
        }

        if (this.plugin.getStorageProvider() != null) {
            return this.plugin.getStorageProvider().getStorageType();
        }

        return null;
    }

    /**
     * Takes the running provider's type first and the configured type second for the status line,
     * then reports each known value separately. A mismatch line is added only when both are known
     * and differ, e.g. configured SQLITE but active YAML.
     */
    private boolean handleAdminConvertCurrent(CommandSender sender) {
        StorageType activeType = this.plugin.getStorageProvider() == null ? null : this.plugin.getStorageProvider().getStorageType();
        StorageType configuredType = this.plugin.getStorageSettings() == null ? null : this.plugin.getStorageSettings().getStorageType();
        StorageType currentType = activeType != null ? activeType : configuredType;

        if (currentType == null) {
            sendAdminConvertMessage(sender, "admin-convert-current-undetermined");
            return true;
        }

        sendAdminConvertMessage(sender, "admin-convert-current-status", "%storage%", currentType.name());

        if (configuredType != null) {
            sendAdminConvertMessage(sender, "admin-convert-current-configured", "%storage%", configuredType.name());
        }

        if (activeType != null) {
            sendAdminConvertMessage(sender, "admin-convert-current-active", "%storage%", activeType.name());
        }

        if (activeType != null && configuredType != null && activeType != configuredType) {
            sendAdminConvertMessage(sender, "admin-convert-current-mismatch");
        }

        return true;
    }

    /**
     * Maps exact English progress strings from the conversion manager to message keys, so those
     * steps can be shown through message keys; any string not listed, or worded even slightly
     * differently, is sent verbatim in yellow.
     */
    private void sendAdminConvertProgressMessage(CommandSender sender, String progressMessage) {
        String key = switch (progressMessage) {
            case "Connecting to MySQL database..." -> "admin-convert-progress-mysql-connecting";
            case "Logging in to MySQL database..." -> "admin-convert-progress-mysql-logging-in";
            case "MySQL login successful." -> "admin-convert-progress-mysql-login-success";
            case "Creating MySQL tables if needed..." -> "admin-convert-progress-mysql-creating-tables";
            case "MySQL tables are ready." -> "admin-convert-progress-mysql-tables-ready";
            default -> null;
        };

        if (key != null) {
            sendAdminConvertMessage(sender, key);
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + progressMessage);
    }

    private void sendAdminConvertMessage(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(getAdminConvertMessage(sender, key, replacements));
    }

    /**
     * Players get their per-player raw message, console the plain raw message; placeholders are
     * then replaced pairwise as in getAdminCleanMessage.
     */
    private String getAdminConvertMessage(CommandSender sender, String key, String... replacements) {
        String message = sender instanceof Player player
                ? this.plugin.getMessageManager().getRawMessage(player, key)
                : this.plugin.getMessageManager().getRawMessage(key);

        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        return message;
    }

    /**
     * Compares the trimmed input with each enum constant name ignoring case, e.g. "sqlite" gives
     * SQLITE; blank or unknown input gives null and the invalid-type message.
     */
    private StorageType parseStorageType(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        for (StorageType type : StorageType.values()) {
            if (type.name().equalsIgnoreCase(input.trim())) {
                return type;
            }
        }

        return null;
    }

    /**
     * Each console detector returns false for players and accepts two shapes: with the mba label
     * the subcommand is args[0]; otherwise args[0] must be "admin" and the subcommand is args[1].
     */
    private boolean isConsoleItemTemplate(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && this.itemTemplateCommandHandler.isTemplateCommand(args[0]);
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && this.itemTemplateCommandHandler.isTemplateCommand(args[1]);
    }

    private boolean isConsoleAdminSend(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && this.adminSendCommandHandler.isSendShortcut(args[0]);
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && this.adminSendCommandHandler.isSendShortcut(args[1]);
    }

    private boolean isConsoleAdminUpdate(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && args[0].equalsIgnoreCase("update");
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("update");
    }

    /**
     * Network index and update check require an exact argument count, so a console command with
     * extra words after them fails detection and gets the player-only reply; the other detectors
     * accept trailing arguments.
     */
    private boolean isConsoleAdminNetworkIndex(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length == 1 && args[0].equalsIgnoreCase("networkindex");
        }

        return args.length == 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("networkindex");
    }

    private boolean isConsoleAdminConvert(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && args[0].equalsIgnoreCase("convert");
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("convert");
    }

    private boolean isConsoleAdminUpdateCheck(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length == 1 && args[0].equalsIgnoreCase("updatecheck");
        }

        return args.length == 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("updatecheck");
    }

    private boolean isConsoleAdminClean(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && args[0].equalsIgnoreCase("clean");
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("clean");
    }

    /**
     * Reload tolerates trailing arguments, so console "mba reload now" still reloads.
     */
    private boolean isConsoleAdminReload(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && args[0].equalsIgnoreCase("reload");
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("reload");
    }

    /**
     * Returns the elements from startIndex onward, e.g. ["admin", "clean", "confirm"] with 1 gives
     * ["clean", "confirm"]; a null array or a start at or past the end gives an empty array, never
     * null.
     */
    private String[] shiftArgs(String[] args, int startIndex) {
        if (args == null || startIndex >= args.length) {
            return new String[0];
        }

        String[] shifted = new String[args.length - startIndex];
        System.arraycopy(args, startIndex, shifted, 0, shifted.length);
        return shifted;
    }

    /**
     * Player lines always come first; players with any admin node also get a blank spacer and the
     * admin lines, all paged together under the "/mb help" hint.
     */
    private void sendHelpMenu(Player player, int requestedPage) {
        List<String> lines = new ArrayList<>();
        collectPlayerHelpLines(player, lines);

        if (hasAnyAdminMenuPermission(player)) {
            lines.add(" ");
            collectAdminHelpLines(player, lines);
        }

        sendPagedHelpMenu(player, lines, requestedPage, "/mb help");
    }

    /**
     * Admin-only help, paged with the "/mba help" hint; callers check admin permission before
     * calling it.
     */
    private void sendAdminHelpMenu(Player player, int requestedPage) {
        List<String> lines = new ArrayList<>();
        collectAdminHelpLines(player, lines);
        sendPagedHelpMenu(player, lines, requestedPage, "/mba help");
    }

    /**
     * The page number is args[1]; a missing value or non-number gives 1, and zero or negatives are
     * raised to 1, e.g. "help -3" shows page 1. Pages past the end are clamped later by
     * sendPagedHelpMenu.
     */
    private int parseHelpPage(String[] args) {
        if (args == null || args.length < 2) {
            return 1;
        }

        try {
            return Math.max(1, Integer.parseInt(args[1]));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Example: 7 player lines, a spacer and 18 admin lines make 26 lines and ceil(26/8) = 4 pages.
     * A request for page 9 clamps to 4, giving start 24 and end min(26, 32) = 26, so two lines are
     * shown. An empty list still counts as one page.
     */
    private void sendPagedHelpMenu(Player player, List<String> lines, int requestedPage, String pageCommand) {
        int totalPages = Math.max(1, (int) Math.ceil(lines.size() / (double) HELP_LINES_PER_PAGE));
        int page = Math.min(Math.max(1, requestedPage), totalPages);

        int startIndex = (page - 1) * HELP_LINES_PER_PAGE;
        int endIndex = Math.min(lines.size(), startIndex + HELP_LINES_PER_PAGE);

        sendHelpHeader(player);

        for (int i = startIndex; i < endIndex; i++) {
            player.sendMessage(lines.get(i));
        }

        player.sendMessage(" ");
        // The page footer is built from fixed ChatColor text, not message keys, so it does not
        // change with the message files.
        player.sendMessage(ChatColor.GRAY + "Page " + page + "/" + totalPages
                + ChatColor.DARK_GRAY + " - "
                + ChatColor.YELLOW + pageCommand + " <page>");
        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "help-line-top"));
    }

    /**
     * The main title's %version% placeholder is filled from the plugin description's version, and
     * both title lines are centred against HELP_WIDTH.
     */
    private void sendHelpHeader(Player player) {
        String version = this.plugin.getDescription().getVersion();

        player.sendMessage(this.plugin.getMessageManager().getRawMessage(player, "help-line-top"));
        player.sendMessage(" ");
        player.sendMessage(center(this.plugin.getMessageManager()
                .getRawMessage(player, "help-title-main")
                .replace("%version%", version)));
        player.sendMessage(center(this.plugin.getMessageManager()
                .getRawMessage(player, "help-title-sub")));
        player.sendMessage(" ");
    }

    /**
     * Adds seven lines: the section header plus one entry each for base, guide, check, settings,
     * register and unregister; the base entry puts its alias in the third slot instead of a
     * subcommand.
     */
    private void collectPlayerHelpLines(Player player, List<String> lines) {
        lines.add(this.plugin.getMessageManager().getRawMessage(player, "help-section-player"));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-base"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-command-base-alias"),
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-base")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-guide"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-guide")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-check"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-check")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-settings"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-settings")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-register"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-register")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-unregister"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-unregister")));
    }

    /**
     * Builds 18 lines when network mode is off and COD and money are unavailable. Network mode
     * swaps the two convert lines for one networkindex line, and COD and money each add one line
     * when available.
     */
    private void collectAdminHelpLines(Player player, List<String> lines) {
        lines.add(this.plugin.getMessageManager().getRawMessage(player, "help-section-admin"));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base-alias"),
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-base")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-tools"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-tools")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-register"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-register")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-unregister"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-unregister")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-import-playerdata"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-import-playerdata")));

        // Network index and the convert pair never both appear, matching the network check in
        // handleAdminConvert and in tab completion.
        if (isNetworkModeEnabled()) {
            lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-networkindex"), "",
                    this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-networkindex")));
        }
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-reload"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-reload")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-updatecheck"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-updatecheck")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-update"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-update")));
        if (!isNetworkModeEnabled()) {
            lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-convert-current"), "",
                    this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-convert-current")));
            lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-convert"), "",
                    this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-convert")));
        }
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-letter"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-letter")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-package"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-package")));
        // The COD and money send lines appear only when their managers exist and report the
        // feature available, as the matching tab suggestions do.
        if (this.plugin.getPackageManager() != null && this.plugin.getPackageManager().isCodAvailable()) {
            lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-cod"), "",
                    this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-cod")));
        }

        if (this.plugin.getMoneyMailManager() != null && this.plugin.getMoneyMailManager().isMoneyEnabled()) {
            lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-money"), "",
                    this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-money")));
        }
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-itemtemplate-save"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-itemtemplate-save")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-itemtemplate-list"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-itemtemplate-list")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-itemtemplate-delete"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-itemtemplate-delete")));
        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-itemtemplate-give"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-itemtemplate-give")));

        lines.add(formatHelpLine(this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                this.plugin.getMessageManager().getRawMessage(player, "help-command-admin-clean"), "",
                this.plugin.getMessageManager().getRawMessage(player, "help-desc-admin-clean")));
    }

    /**
     * Sends every admin help line at once, without the header, paging or footer that
     * sendAdminHelpMenu adds.
     */
    private void sendAdminHelpLines(Player player) {
        List<String> lines = new ArrayList<>();
        collectAdminHelpLines(player, lines);
        for (String line : lines) {
            player.sendMessage(line);
        }
    }

    /**
     * Joins the parts with no separator, so any spacing must come from the message text itself;
     * unused parts are passed as empty strings.
     */
    private String formatHelpLine(String command, String subcommand, String subsubcommand, String description) {
        return "§7  " + command + subcommand + subsubcommand + " §8- " + description;
    }

    /**
     * Padding is computed from the colour-stripped length so colour codes do not count toward
     * width.
     */
    private String center(String text) {
        String stripped = ChatColor.stripColor(text);
        if (stripped == null) {
            return text;
        }

        // Example: 20 visible characters give (38 - 20) / 2 = 9 leading spaces; text longer than
        // the width gets no padding.
        int padding = Math.max(0, (HELP_WIDTH - stripped.length()) / 2);
        return " ".repeat(padding) + text;
    }

    /**
     * Console senders count as admins. The mba label completes admin arguments directly, while
     * other labels offer player subcommands (plus "admin" for admins) and pass anything after
     * "admin" on with that word removed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        boolean isAdmin = !(sender instanceof Player player) || hasAnyAdminMenuPermission(player);
        boolean adminAlias = alias.equalsIgnoreCase("mba");

        if (adminAlias) {
            return completeAdminArgs(sender, args, isAdmin);
        }

        if (args.length == 1) {
            completions.add("help");
            completions.add("guide");
            completions.add("check");
            completions.add("settings");
            completions.add("register");
            completions.add("unregister");

            if (isAdmin) {
                completions.add("admin");
            }

            return completions;
        }

        // The page suggestions are a fixed 1 and 2, not derived from the actual page count.
        if (args.length == 2 && args[0].equalsIgnoreCase("help")) {
            completions.add("1");
            completions.add("2");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("settings")) {
            completions.add("notification");
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("notification")) {
            completions.add("offline");
            completions.add("online");
            completions.add("soundalert");
            return completions;
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("notification")
                && args[2].equalsIgnoreCase("offline")) {
            completions.add("simple");
            completions.add("advanced");
            completions.add("off");
            return completions;
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("notification")
                && (args[2].equalsIgnoreCase("online") || args[2].equalsIgnoreCase("soundalert"))) {
            completions.add("on");
            completions.add("off");
            return completions;
        }

        // The prefix is dropped so completeAdminArgs sees the same shape as under mba, e.g.
        // ["admin", "register", ""] becomes ["register", ""] and completes online names.
        if (args.length >= 2 && args[0].equalsIgnoreCase("admin")) {
            return completeAdminArgs(sender, shiftArgs(args, 1), isAdmin);
        }

        return completions;
    }

    /**
     * Non-admins get an empty list for every admin position. The first position lists the
     * subcommands, including networkindex or convert depending on network mode, and COD or money
     * shortcuts only when available.
     */
    private List<String> completeAdminArgs(CommandSender sender, String[] args, boolean isAdmin) {
        List<String> completions = new ArrayList<>();

        if (!isAdmin) {
            return completions;
        }

        if (args.length == 1) {
            completions.add("help");
            completions.add("tools");
            completions.add("register");
            completions.add("unregister");
            completions.add("import");
            if (isNetworkModeEnabled()) {
                completions.add("networkindex");
            }
            if (!isNetworkModeEnabled()) {
                completions.add("convert");
            }
            completions.add("reload");
            completions.add("updatecheck");
            completions.add("update");
            completions.add("sl");
            completions.add("sp");
            if (this.plugin.getPackageManager() != null && this.plugin.getPackageManager().isCodAvailable()) {
                completions.add("scod");
            }
            if (this.plugin.getMoneyMailManager() != null && this.plugin.getMoneyMailManager().isMoneyEnabled()) {
                completions.add("sm");
            }
            completions.add("itsave");
            completions.add("itdelete");
            completions.add("itlist");
            completions.add("itgive");

            completions.add("clean");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("help")) {
            completions.add("1");
            completions.add("2");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("update")) {
            completions.add("confirm");
            return completions;
        }

        // Template and send shortcuts delegate completion of their later arguments with the
        // shortcut still at index 0; only the template handler also receives the sender.
        if (args.length >= 2 && this.itemTemplateCommandHandler.isTemplateCommand(args[0])) {
            return this.itemTemplateCommandHandler.complete(sender, args);
        }

        if (args.length >= 2 && this.adminSendCommandHandler.isSendShortcut(args[0])) {
            return this.adminSendCommandHandler.complete(args);
        }

        // Register suggests names of players currently online; offline owners accepted by
        // handleAdminRegister are not suggested.
        if (args.length == 2 && args[0].equalsIgnoreCase("register")) {
            for (Player online : this.plugin.getServer().getOnlinePlayers()) {
                completions.add(online.getName());
            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("import")) {
            completions.add("player");
            return completions;
        }

        // Convert suggests "current" and the three type names in upper case, which
        // parseStorageType accepts in any case; in network mode nothing is suggested, and no later
        // argument gets suggestions either.
        if (args.length == 2 && args[0].equalsIgnoreCase("convert")) {
            if (isNetworkModeEnabled()) {
                return completions;
            }

            completions.add("current");
            completions.add("YAML");
            completions.add("SQLITE");
            completions.add("MYSQL");
            return completions;
        }

        if (args.length > 2 && args[0].equalsIgnoreCase("convert")) {
            return completions;
        }

        // After "import player", every further position suggests online player names, since the
        // import accepts several names.
        if (args.length >= 3 && args[0].equalsIgnoreCase("import") && args[1].equalsIgnoreCase("player")) {
            for (Player online : this.plugin.getServer().getOnlinePlayers()) {
                completions.add(online.getName());
            }

            return completions;
        }

        return completions;
    }
}

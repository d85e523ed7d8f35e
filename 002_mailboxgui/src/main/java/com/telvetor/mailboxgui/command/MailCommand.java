/*
 * Routes the mailbox plugin's player command and admin command, suggests tab completions for both,
 * and runs a chat-based confirmation before generated backups are cleaned. Each call first opens a
 * language scope for the typed label. It then rewrites localized arguments into canonical words,
 * so every later check compares fixed English tokens. Console senders go through a chain of
 * isConsole checks before the player-only gate. Players go to handleAdminCommand or to the player
 * subcommand chain, and each handler checks config toggles, permissions and worlds before it hands
 * off to a plugin manager. Help text is built as lists of lines and paged eight lines at a time.
 * The only mutable state shared here is the set of players who owe a clean confirmation, which two
 * event listeners read.
 */
package com.telvetor.mailboxgui.command;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.gui.PlayerUnregisterMenuGUI;
import com.telvetor.mailboxgui.manager.AdminInboxManager;
import com.telvetor.mailboxgui.manager.GuiAppearanceManager;
import com.telvetor.mailboxgui.manager.GuiResourcePackPreferences;
import com.telvetor.mailboxgui.manager.MailboxManager;
import com.telvetor.mailboxgui.manager.MailboxPurgeManager;
import com.telvetor.mailboxgui.manager.NotificationSettingsPersistence;
import com.telvetor.mailboxgui.manager.PlayerIdentityManager;
import com.telvetor.mailboxgui.manager.StorageConversionManager;
import com.telvetor.mailboxgui.model.AdminInboxOpenRoute;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.DelayedMailRoutingEntry;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailSendType;
import com.telvetor.mailboxgui.model.MailboxBuildDesign;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.NotificationOfflineMode;
import com.telvetor.mailboxgui.storage.StorageType;
import com.telvetor.mailboxgui.util.BackupMaintenance;
import com.telvetor.mailboxgui.util.CommandAliases;
import com.telvetor.mailboxgui.util.CommandLanguageContext;
import com.telvetor.mailboxgui.util.CommandSyntaxLocale;
import com.telvetor.mailboxgui.util.CommandSyntaxPermissions;
import com.telvetor.mailboxgui.util.LetterSendSettings;
import com.telvetor.mailboxgui.util.MailboxDesignRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Material;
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
 * Acts as command executor, tab completer and event listener at once. The listener side exists
 * only for the admin clean confirmation, which must see the chat and command events of players who
 * are waiting to confirm.
 */
public class MailCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * Width in visible characters that center() pads against. A title whose text is 20 characters
     * long after stripping colors gets (38 - 20) / 2 = 9 leading spaces.
     */
    private static final int HELP_WIDTH = 38;
    private static final int HELP_LINES_PER_PAGE = 8;

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final NotificationSettingsPersistence notificationSettingsPersistence;
    private final MailboxPurgeManager purgeManager;
    private final AdminSendCommandHandler adminSendCommandHandler;
    private final ItemTemplateCommandHandler itemTemplateCommandHandler;
    private final CommandAliases commandAliases;
    /**
     * The constructor fills this field, and discord() recreates it when it is null. The rest of
     * the class reaches the integration only through discord(), never through the field directly.
     */
    private DiscordCommandIntegration discord;
    /**
     * Lazy accessor used by executeCommand, help building, settings help and tab completion to
     * check visibility and to hand off discord subcommands.
     */
    private DiscordCommandIntegration discord() {
        if (discord == null) discord = new DiscordCommandIntegration(plugin);
        return discord;
    }
    /**
     * Holds the UUIDs of players who ran the clean subcommand and still have to answer in chat. It
     * is a concurrent set because the asynchronous chat listener reads and removes entries while
     * command handling adds them. An entry leaves the set only when the player types CLEAN or
     * cancel, and until then every chat message and command from that player is cancelled.
     */
    private final Set<UUID> pendingAdminCleanConfirmations = ConcurrentHashMap.newKeySet();

    /**
     * Builds the helper objects that share this plugin and mailbox manager. The aliases come from
     * the plugin's command syntax support, and every rendered help line and completion later
     * depends on them.
     */
    public MailCommand(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.discord = new DiscordCommandIntegration(plugin);
        this.commandAliases = plugin.getCommandSyntaxSupport().aliases();
        this.mailboxManager = mailboxManager;
        this.notificationSettingsPersistence = new NotificationSettingsPersistence(plugin);
        this.purgeManager = new MailboxPurgeManager(plugin);
        this.adminSendCommandHandler = new AdminSendCommandHandler(plugin, mailboxManager);
        this.itemTemplateCommandHandler = new ItemTemplateCommandHandler(plugin);
        // Registering this instance is what delivers chat and command events to the two
        // clean-confirmation handlers. Without it, a player who starts a clean could never confirm
        // it.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

/**
 * Maps the typed label to its language root and opens a CommandLanguageContext with the sender's
 * locale for that root. The try-with-resources closes the scope after executeCommand returns or
 * throws, so one command's language never carries over into the next command.
 */
public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String canonicalRoot=plugin.getCommandSyntaxSupport().roots().language(label);
        // The scope variable is never read. Opening and closing it around the call is its whole
        // purpose.
        try(var scope=CommandLanguageContext.open(canonicalRoot,CommandSyntaxLocale.forRoot(plugin,sender,canonicalRoot))){return executeCommand(sender,command,label,args);}
    }

    /**
     * Routing order matters here. Discord prefixes come first, then the console-only admin routes,
     * then the player-only gate, then the admin branch, then player subcommands. An unknown player
     * subcommand falls back to help page 1. The routes coded in this class return true, which
     * keeps Bukkit from printing the command's usage text.
     */
    private boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        // NPC senders are ignored.
        if (sender instanceof Player npcSender && PlayerIdentityManager.isNpc(plugin, npcSender)) {
            // Returning true with no message makes the command do nothing, silently, for NPC
            // senders.
            return true;
        }


        // adminAlias is true when the label resolves to the canonical "mba" root. In that case
        // args already begin at the admin subcommand. Under the player root, admin commands arrive
        // as "admin <sub>" and are shifted by one before handling.
        boolean adminAlias = plugin.getCommandSyntaxSupport().roots().canonical(label).equals("mba");
        // Localized words become canonical tokens here, before any equalsIgnoreCase check below.
        // Moving this line later would make every subcommand match fail for non-English syntax.
        args = normalizeCommand(sender, adminAlias, label, args);
        // A positive value is the number of leading tokens to drop before the rest goes to the
        // discord integration. The admin flag sent along is true for the admin alias or a leading
        // "admin", so "settings discord x" arrives as non-admin with ["x"].
        int discordPrefix = discordPrefix(adminAlias, args);
        if (discordPrefix > 0) {
            discord().execute(sender, adminAlias || args[0].equalsIgnoreCase("admin"), shiftArgs(args, discordPrefix), commandLanguage(sender));
            return true;
        }
        // The console reload path has no permission check. The player reload in handleAdminCommand
        // requires mailboxgui.admin or mailboxgui.admin.reload.
        if (isConsoleAdminReload(sender, adminAlias, args)) {
            plugin.reloadPluginFilesFromCommand();
            sender.sendMessage(plugin.getMessageManager().getRawMessage("admin-reload-complete"));
            if (plugin.isAllMailSendingDisabled()) {
                sender.sendMessage(plugin.getAllMailSendingDisabledWarningMessage());
            }
            return true;
        }

// Matches only the exact arity: "mba updatecheck" or "mb admin updatecheck". A console call with
// extra tokens falls through to the later checks.
if (isConsoleAdminUpdateCheck(sender, adminAlias, args)) {
            return handleAdminUpdateCheck(sender);
        }

        if (isConsoleAdminUpdate(sender, adminAlias, args)) {
            // Under the player root the leading "admin" is removed, so in both forms updateArgs[0]
            // is "update" and a following "confirm" sits at index 1, where handleAdminUpdate looks
            // for it.
            String[] updateArgs = adminAlias ? args : shiftArgs(args, 1);
            return handleAdminUpdate(sender, updateArgs);
        }
        // Non-player senders offer the admin-level arguments to the network bridge. For the player
        // root without a leading "admin", an empty array is passed. A true result means the bridge
        // handled the command and routing stops.
        if (!(sender instanceof Player) && plugin.getNetworkBridge().handleEditionCommand(sender, adminAlias ? args : (args.length > 0 && args[0].equalsIgnoreCase("admin") ? shiftArgs(args, 1) : new String[0]))) {
            return true;
        }

        if (isConsoleAdminConvert(sender, adminAlias, args)) {
            String[] conversionArgs = adminAlias ? args : shiftArgs(args, 1);
            return handleAdminConvert(sender, conversionArgs);
        }

        if (isConsoleAdminPurge(sender, adminAlias, args)) {
            String[] purgeArgs = adminAlias ? args : shiftArgs(args, 1);
            return handleAdminPurge(sender, purgeArgs);
        }

        if (isConsoleAdminClean(sender, adminAlias, args)) {
            String[] cleanArgs = adminAlias ? args : shiftArgs(args, 1);
            return handleAdminClean(sender, cleanArgs);
        }

        if (isConsoleAdminSend(sender, adminAlias, args)) {
            String[] sendArgs = adminAlias ? args : shiftArgs(args, 1);

            // sendArgs[0] always exists here because isConsoleAdminSend needs the shortcut token
            // to match. A shortcut that config has turned off shows the console admin help instead
            // of an error.
            if (!isAdminSendShortcutEnabled(sendArgs[0])) {
                sendConsoleAdminHelpMenu(sender);
                return true;
            }

            return adminSendCommandHandler.handle(sender, sendArgs);
        }
        // The console template route is matched before the player-only gate, so the template
        // handler receives the console sender directly.
        if (isConsoleItemTemplate(sender, adminAlias, args)) {
            String[] templateArgs = adminAlias ? args : shiftArgs(args, 1);
            return itemTemplateCommandHandler.handle(sender, templateArgs);
        }
        // Scheduled mail takes the shifted arguments with "scheduledmail" still at index 0, the
        // same shape the player admin branch passes.
        if (isConsoleAdminScheduledMail(sender, adminAlias, args)) {
            String[] scheduledArgs = adminAlias ? args : shiftArgs(args, 1);
            plugin.getScheduledMailManager().handleCommand(sender, scheduledArgs);
            return true;
        }

        // Test commands from the console go through handleAdminTestCommand. Each test handler
        // still checks debug.enabled itself.
        if (isConsoleAdminTestCommand(sender, adminAlias, args)) {
            String[] testArgs = adminAlias ? args : shiftArgs(args, 1);
            return handleAdminTestCommand(sender, testArgs);
        }

        // Gives the admin inbox its own console message, which must come before the generic
        // player-only reply further down.
        if (!(sender instanceof Player) && isAdminInboxCommand(adminAlias, args)) {
            sender.sendMessage(plugin.getMessageManager().getRawMessage("admin-inbox-player-only"));
            return true;
        }

        // From this point on the sender is a player, bound as `player` for every remaining branch.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getRawMessage("player-only"));
            return true;
        }

        // Under the admin alias the arguments start at the subcommand, so they pass through
        // without shifting.
        if (adminAlias) {
            return handleAdminCommand(player, args);
        }

        // Under the player root, "admin" followed by anything is shifted by one, so
        // handleAdminCommand always sees the subcommand at index 0.
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            return handleAdminCommand(player, shiftArgs(args, 1));
        }

        // This permission gate covers every player subcommand below, help included. Admin routes
        // are not affected because they returned above and do their own checks.
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelpMenu(player, 1);
            return true;
        }

        // The requested page comes from args[1] and is clamped later by sendPagedHelpMenu.
        if (args[0].equalsIgnoreCase("help")) {
            sendHelpMenu(player, parseHelpPage(args));
            return true;
        }

        if (args[0].equalsIgnoreCase("open")) {
            return handlePlayerOpen(player);
        }

        if (args[0].equalsIgnoreCase("guide")) {
            return handlePlayerGuide(player, args);
        }

        if (args[0].equalsIgnoreCase("kit")) {
            return handlePlayerKit(player, args);
        }

        // The "send <type>" form and the bare "letter", "package" and "money" forms below reach
        // the same handlers.
        if (args[0].equalsIgnoreCase("send")) {
            return handlePlayerSendCommand(player, args);
        }

        if (args[0].equalsIgnoreCase("letter")) {
            return handlePlayerLetterCommand(player);
        }

        if (args[0].equalsIgnoreCase("package")) {
            return handlePlayerPackageCommand(player);
        }

        if (args[0].equalsIgnoreCase("money")) {
            return handlePlayerMoneyCommand(player);
        }



        if (args[0].equalsIgnoreCase("check")) {
            return handlePlayerCheck(player);
        }

        if (args[0].equalsIgnoreCase("track")) {
            return handlePlayerTrack(player);
        }
        // args[1] must hold the sender UUID as text. handleBookReply rejects anything that does
        // not parse.
        if (args[0].equalsIgnoreCase("bookreply")) {
            return handleBookReply(player, args);
        }
        if (args[0].equalsIgnoreCase("bookback")) {
            return handleBookBack(player);
        }
        // This admin action is reached through the player chain, so it sits behind the
        // mailboxgui.player.use check above as well as its own admin permission check.
        if (args[0].equalsIgnoreCase("adminbookback")) {
            return handleAdminBookBack(player);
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

        // Any subcommand that is not recognized lands here and gets page 1 of the help.
        sendHelpMenu(player, 1);
        return true;
    }

    /**
     * Receives arguments that start at the admin subcommand. Template and send shortcuts are
     * tested before named subcommands, so their handlers can claim their tokens first. The network
     * bridge is consulted after the named subcommands but before reload and the fallback. A player
     * with no admin menu permission at all gets a no-permission reply instead of help.
     */
    private boolean handleAdminCommand(Player player, String[] args) {
        if (args.length == 0) {
            // The bare admin command shows help only to players who hold at least one
            // admin-related permission. Everyone else gets the no-permission message.
            if (!hasAnyAdminMenuPermission(player)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            sendAdminHelpMenu(player, 1);
            return true;
        }

        if (args[0].equalsIgnoreCase("help")) {
            if (!hasAnyAdminMenuPermission(player)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            sendAdminHelpMenu(player, parseHelpPage(args));
            return true;
        }
        // Template subcommands are handed to the template handler without any permission check in
        // this method.
        if (itemTemplateCommandHandler.isTemplateCommand(args[0])) {
            return itemTemplateCommandHandler.handle(player, args);
        }
        if (adminSendCommandHandler.isSendShortcut(args[0])) {
            // A shortcut that is recognized but turned off in config shows admin help page 1, the
            // same reply as an unknown subcommand.
            if (!isAdminSendShortcutEnabled(args[0])) {
                sendAdminHelpMenu(player, 1);
                return true;
            }
            return adminSendCommandHandler.handle(player, args);
        }
        if (args[0].equalsIgnoreCase("admininbox")) {
            // Availability is checked before permission, so a player with full permissions on a
            // server with the admin inbox off sees the disabled message.
            if (!plugin.isAdminInboxEnabled()) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-inbox-disabled"));
                return true;
            }

            if (!canOpenSharedAdminInbox(player)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            // Opens the shared inbox with the COMMAND route at page 0.
            plugin.getAdminManager().openSharedAdminInbox(player, AdminInboxOpenRoute.COMMAND, 0);
            return true;
        }

        // Both spellings accepted by isInboxNotificationCommand land in the same handler.
        if (isInboxNotificationCommand(args[0])) {
            return handleAdminInboxNotification(player, args);
        }
        if (args[0].equalsIgnoreCase("scheduledmail")) {
            plugin.getScheduledMailManager().handleCommand(player, args);
            return true;
        }


        if (args[0].equalsIgnoreCase("testletter")) {
            return handleAdminTestLetter(player, args);
        }

        if (args[0].equalsIgnoreCase("testaipackage")) {
            return handleAdminTestAiPackage(player, args);
        }

        if (args[0].equalsIgnoreCase("testpackage")) {
            return handleAdminTestPackage(player, args);
        }

        if (args[0].equalsIgnoreCase("testmoney")) {
            return handleAdminTestMoney(player, args);
        }

        if (args[0].equalsIgnoreCase("testaimoney")) {
            return handleAdminTestAiMoney(player, args);
        }

        if (args[0].equalsIgnoreCase("tools")) {
            // The tools menu accepts only the full admin node or the tools wildcard. The narrower
            // tools.* child nodes listed in hasAnyAdminMenuPermission are not accepted here.
            if (!player.hasPermission("mailboxgui.admin") && !player.hasPermission("mailboxgui.admin.tools.*")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            plugin.getAdminManager().openAdminTools(player);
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

        if (args[0].equalsIgnoreCase("convert")) {
            return handleAdminConvert(player, args);
        }

        if (args[0].equalsIgnoreCase("purge")) {
            return handleAdminPurge(player, args);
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
        // Edition commands from the network bridge are tried only after every named subcommand
        // above has failed to match.
        if (plugin.getNetworkBridge().handleEditionCommand(player, args)) return true;

if (args[0].equalsIgnoreCase("reload")) {
            if (!player.hasPermission("mailboxgui.admin") && !player.hasPermission("mailboxgui.admin.reload")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }

            plugin.reloadPluginFilesFromCommand();
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-reload-complete"));
            if (plugin.isAllMailSendingDisabled()) {
                // The warning is colorized for players. The console path in executeCommand sends
                // the same warning without colorizing it.
                player.sendMessage(plugin.getMessageManager().colorize(plugin.getAllMailSendingDisabledWarningMessage()));
            }
            return true;
        }

        // This fallback gives an unmatched admin subcommand the help menu when the player has any
        // admin permission, and the no-permission reply otherwise.
        if (!hasAnyAdminMenuPermission(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        sendAdminHelpMenu(player, 1);
        return true;
    }

    /**
     * Decides whether a player sees anything admin-related: the admin help, the admin section at
     * the end of the player help, and the "admin" tab suggestion. The checks short-circuit left to
     * right, so discord visibility and the network bridge are consulted only when mailboxgui.admin
     * is missing. A new admin permission node has to be added here, or players holding only that
     * node get the no-permission reply for the bare admin command.
     */
    private boolean hasAnyAdminMenuPermission(Player player) {
        return player.hasPermission("mailboxgui.admin")
                || discord().visible(player, true)
                || player.hasPermission("mailboxgui.admin.reload")
                || player.hasPermission("mailboxgui.admin.import")
                || !plugin.getNetworkBridge().getEditionCommands(player).isEmpty()
                || player.hasPermission("mailboxgui.admin.update")
                || player.hasPermission("mailboxgui.admin.convert")
                || player.hasPermission("mailboxgui.admin.purge.*")
                || player.hasPermission("mailboxgui.admin.purge.player")
                || player.hasPermission("mailboxgui.admin.purge.all")
                || player.hasPermission("mailboxgui.admin.clean")
                || player.hasPermission("mailboxgui.admin.scheduledmail")
                || player.hasPermission("mailboxgui.admin.scheduledmail.reload")
                || player.hasPermission("mailboxgui.admin.scheduledmail.run")
                || player.hasPermission("mailboxgui.admin.scheduledmail.manage")
                || player.hasPermission("mailboxgui.admin.admininbox")
                || player.hasPermission("mailboxgui.admin.admininbox.open")
                || player.hasPermission("mailboxgui.admin.admininbox.claim")
                || player.hasPermission("mailboxgui.admin.admininbox.delete")
                || player.hasPermission("mailboxgui.admin.admininbox.collectmoney")
                || player.hasPermission("mailboxgui.admin.admininbox.clearcodreturns")
                || player.hasPermission("mailboxgui.admin.admininbox.clearall")
                || player.hasPermission("mailboxgui.admin.admininbox.notification")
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
                || player.hasPermission("mailboxgui.admin.tools.managemailbox.see")
                || canUseAnyHiddenTestCommand(player);
    }

    /**
     * Checks run in this order: the config toggle (when off, the player sees help as if the
     * subcommand were unknown), then mailboxgui.player.open, then the world rule. Only after all
     * three pass does the menu router open the mailbox, followed by a confirmation message.
     */
    private boolean handlePlayerOpen(Player player) {
        if (!isCommandMailboxOpenEnabled()) {
            sendHelpMenu(player, 1);
            return true;
        }

        if (!player.hasPermission("mailboxgui.player.open")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (!isCommandMailboxOpenAllowedInWorld(player)) {
            sendWorldDisabledMessage(player, "mailbox-command-open-world-disabled", "mailbox.command-open.worlds.whitelist");
            return true;
        }

        plugin.getMailboxMenuRouter().openPlayerMailbox(player);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-command-opened"));
        return true;
    }

    /**
     * Matches "admininbox" at index 0 under the admin alias, or "admin admininbox" under the
     * player root. executeCommand uses it to give console senders a dedicated message.
     */
    private boolean isAdminInboxCommand(boolean adminAlias, String[] args) {
        if (adminAlias) {
            return args.length >= 1 && args[0].equalsIgnoreCase("admininbox");
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("admininbox");
    }

    /**
     * Opening the mailbox by command is off unless config turns it on.
     */
    private boolean isCommandMailboxOpenEnabled() {
        return plugin.getConfig().getBoolean("mailbox.command-open.enabled", false);
    }

    /**
     * When the world restriction is off in config, every world is allowed. When it is on, a
     * missing player or world is denied. Next, an override permission such as
     * mailboxgui.player.open.world.* or a per-world node is accepted. Otherwise the world name
     * must appear in the whitelist, compared without regard to case.
     */
    private boolean isCommandMailboxOpenAllowedInWorld(Player player) {
        if (!plugin.getConfig().getBoolean("mailbox.command-open.worlds.enabled", false)) {
            return true;
        }

        if (player == null || player.getWorld() == null) {
            return false;
        }

        String worldName = player.getWorld().getName();
        if (hasWorldOverridePermission(player, "mailboxgui.player.open", worldName)) {
            return true;
        }

        return plugin.getConfig()
                .getStringList("mailbox.command-open.worlds.whitelist")
                .stream()
                .anyMatch(allowedWorld -> allowedWorld != null && allowedWorld.equalsIgnoreCase(worldName));
    }

    /**
     * Mirrors the runtime checks so "open" is suggested only to players who could actually run it.
     * World rules are not applied here.
     */
    private boolean canTabCompleteCommandMailboxOpen(CommandSender sender) {
        return isCommandMailboxOpenEnabled()
                && sender instanceof Player player
                && player.hasPermission("mailboxgui.player.use")
                && player.hasPermission("mailboxgui.player.open");
    }

    /**
     * Only exactly two arguments with a known type are routed. "send letter now" or "send parcel"
     * fall back to help page 1.
     */
    private boolean handlePlayerSendCommand(Player player, String[] args) {
        if (args.length == 2) {
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "letter" -> { return handlePlayerLetterCommand(player); }
                case "package" -> { return handlePlayerPackageCommand(player); }
                case "money" -> { return handlePlayerMoneyCommand(player); }
                default -> {}
            }
        }
        sendHelpMenu(player, 1);
        return true;
    }

    /**
     * Lists the send types a player may use, in the order letter, package, money. The list is
     * empty without mailboxgui.player.use. Letter is listed when the player has the letter
     * permission and either the paper or the book variant is configured for the command route with
     * that variant's world rule passing. The help line and both tab-completion levels for "send"
     * read this list.
     */
    private List<String> playerSendTypes(Player player) {
        List<String> types = new ArrayList<>();
        if (!player.hasPermission("mailboxgui.player.use")) return types;
        if (player.hasPermission("mailboxgui.player.lettercommandsend")
                && ((isPlayerCommandPaperLetterEnabled()
                && LetterSendSettings.isWorldAllowed(plugin.getConfig(), player, false))
                || (isPlayerCommandBookLetterEnabled()
                && LetterSendSettings.isWorldAllowed(plugin.getConfig(), player, true)))) types.add("letter");
        if (isPlayerPackageCommandAvailable() && player.hasPermission("mailboxgui.player.packagecommandsend")
                && isPlayerCommandSendAllowedInWorld(player, "package")) types.add("package");
        if (isPlayerMoneyCommandAvailable() && player.hasPermission("mailboxgui.player.moneycommandsend")
                && isPlayerCommandSendAllowedInWorld(player, "money")) types.add("money");
        return types;
    }

    /**
     * Builds a single help line offering the player's send types, for example "<letter|money>",
     * from localized labels with colors stripped. No line is added when the list is empty.
     */
    private void collectPlayerSendHelpLine(Player player, List<String> lines) {
        List<String> types = playerSendTypes(player);
        if (types.isEmpty()) return;
        String options = types.stream()
                .map(type -> ChatColor.stripColor(plugin.getMessageManager()
                        .getRawMessage(player, "help-command-" + type)).trim())
                .collect(Collectors.joining("|"));
        // The replaceFirst drops the whitespace that follows any leading color codes of the
        // trimmed "send" label, so the "§f " prefix supplies the only space. For example, "§e
        // send" becomes "§esend", and the command part reads "§f §esend§r".
        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                "§f " + plugin.getMessageManager().getRawMessage(player, "help-command-send", "send").trim()
                        .replaceFirst("(?i)^((?:§[0-9a-fk-orx])*)\\s+", "$1") + "§r", "§f <" + options + ">§r",
                plugin.getMessageManager().getRawMessage(
                        player, "help-desc-send", "Send mail using an enabled mail type.")));
    }

    /**
     * Resolves paper and book availability separately for the player letter command route. When
     * neither is available, it lists the whitelisted worlds. It then checks general LETTER
     * availability. With both variants it starts the combined compose flow, and with one variant
     * it starts that variant's own compose flow.
     */
    private boolean handlePlayerLetterCommand(Player player) {
        if (!isPlayerLetterCommandAvailable()) {
            sendHelpMenu(player, 1);
            return true;
        }
        if (!player.hasPermission("mailboxgui.player.lettercommandsend")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        boolean paperEnabled = plugin.getMailSendCapabilityResolver().isLetterAvailable(
                player, MailSendRoute.PLAYER_LETTER_COMMAND, false);
        boolean bookEnabled = plugin.getMailSendCapabilityResolver().isLetterAvailable(
                player, MailSendRoute.PLAYER_LETTER_COMMAND, true);
        if (!paperEnabled && !bookEnabled) {
            // The LinkedHashSet keeps the paper whitelist's worlds before the book whitelist's
            // worlds and removes repeats. A world listed for both variants therefore appears once
            // in %worlds%.
            Set<String> worlds = new LinkedHashSet<>();
            for (boolean book : new boolean[] { false, true }) {
                // Only variants configured for the command route contribute worlds, so a whitelist
                // belonging to an unconfigured variant never shows up in the message.
                if (LetterSendSettings.isConfigured(plugin.getConfig(), book,
                        MailSendRoute.PLAYER_LETTER_COMMAND)) {
                    worlds.addAll(plugin.getConfig().getStringList(LetterSendSettings.path(book)
                            + ".player-command-send.worlds.whitelist"));
                }
            }
            player.sendMessage(plugin.getMessageManager().getMessage(player, "player-command-send-world-disabled")
                    .replace("%worlds%", worlds.isEmpty()
                            ? plugin.getMessageManager().getRawMessage(player, "world-list-none")
                            : String.join(", ", worlds)));
            return true;
        }
        // This check runs after the world check. A player in an allowed world can still be refused
        // here with the letter-unavailable message.
        if (!plugin.getMailSendCapabilityResolver().resolve(
                player, MailSendRoute.PLAYER_LETTER_COMMAND).isAvailable(MailSendType.LETTER)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-sending-unavailable"));
            return true;
        }

        if (paperEnabled && bookEnabled) {
            plugin.getLetterManager().startCommandLetterCompose(player);
            return true;
        }

        if (paperEnabled) {
            plugin.getLetterManager().startCommandClassicLetterCompose(player);
            return true;
        }

        if (bookEnabled) {
            plugin.getLetterManager().startCommandBookLetterCompose(player);
            return true;
        }

        player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-sending-unavailable"));
        return true;
    }

    /**
     * Checks run in this order: package command toggle, send permission, world rule, then the
     * capability resolver for PACKAGE on the player package command route. Only after all of them
     * does target selection open.
     */
    private boolean handlePlayerPackageCommand(Player player) {
        if (!isPlayerPackageCommandAvailable()) {
            sendHelpMenu(player, 1);
            return true;
        }
        if (!player.hasPermission("mailboxgui.player.packagecommandsend")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }
        if (!isPlayerCommandSendAllowedInWorld(player, "package")) {
            // The whitelist path shown in the message matches the base path that
            // isPlayerCommandSendAllowedInWorld builds for "package".
            sendWorldDisabledMessage(player, "player-command-send-world-disabled", "package.player-command-send.worlds.whitelist");
            return true;
        }
        if (!plugin.getMailSendCapabilityResolver().resolve(
                player, MailSendRoute.PLAYER_PACKAGE_COMMAND).isAvailable(MailSendType.PACKAGE)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-sending-unavailable"));
            return true;
        }

        plugin.getPackageManager().openTargetSelection(player);
        return true;
    }

    /**
     * Follows the same order as the package command, checking MONEY_MAIL on the player money
     * command route, and opens the money target selection at page 0.
     */
    private boolean handlePlayerMoneyCommand(Player player) {
        if (!isPlayerMoneyCommandAvailable()) {
            sendHelpMenu(player, 1);
            return true;
        }
        if (!player.hasPermission("mailboxgui.player.moneycommandsend")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }
        if (!isPlayerCommandSendAllowedInWorld(player, "money")) {
            sendWorldDisabledMessage(player, "player-command-send-world-disabled", "money.player-command-send.worlds.whitelist");
            return true;
        }
        if (!plugin.getMailSendCapabilityResolver().resolve(
                player, MailSendRoute.PLAYER_MONEY_COMMAND).isAvailable(MailSendType.MONEY_MAIL)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "money-sending-unavailable"));
            return true;
        }

        plugin.getMoneyMailManager().openTargetSelection(player, 0);
        return true;
    }

    /**
     * True when the paper letter variant is set up for the player letter command route, according
     * to LetterSendSettings.
     */
    private boolean isPlayerCommandPaperLetterEnabled() {
        return LetterSendSettings.isConfigured(plugin.getConfig(), false,
                MailSendRoute.PLAYER_LETTER_COMMAND);
    }

    private boolean isPlayerCommandBookLetterEnabled() {
        return LetterSendSettings.isConfigured(plugin.getConfig(), true,
                MailSendRoute.PLAYER_LETTER_COMMAND);
    }

    /**
     * The bare letter command is available when either the paper or the book variant is
     * configured. If both are off, handlePlayerLetterCommand shows help instead.
     */
    private boolean isPlayerLetterCommandAvailable() {
        return isPlayerCommandPaperLetterEnabled() || isPlayerCommandBookLetterEnabled();
    }

    /**
     * Both keys have to be true. The feature defaults to on, but the player command send defaults
     * to off.
     */
    private boolean isPlayerPackageCommandAvailable() {
        return plugin.getConfig().getBoolean("package.enabled", true)
                && plugin.getConfig().getBoolean("package.player-command-send.enabled", false);
    }

    /**
     * Besides both config keys, this needs a money mail manager that reports money as enabled.
     * With a missing manager the money command falls back to help.
     */
    private boolean isPlayerMoneyCommandAvailable() {
        return plugin.getConfig().getBoolean("money.enabled", true)
                && plugin.getConfig().getBoolean("money.player-command-send.enabled", false)
                && plugin.getMoneyMailManager() != null
                && plugin.getMoneyMailManager().isMoneyEnabled();
    }

    /**
     * Defaults to on. When off, the track subcommand, its help line and its tab suggestion all
     * disappear.
     */
    private boolean isMailTrackingEnabled() {
        return plugin.getConfig().getBoolean("mailbox.mail-tracking.enabled", true);
    }

    /**
     * Reads the entry's delivery type and falls back to its notification type when the delivery
     * type is blank. The value is upper-cased and mapped to a message key. For example,
     * "paper_letter" maps to mail-type-letter and "MONEY" maps to mail-type-money-mail. A null
     * entry or an unknown type gives the generic mail-type-mail label.
     */
    private String formatTrackedMailType(Player player, DelayedMailRoutingEntry entry) {
        String deliveryType = entry == null ? "" : entry.deliveryType();
        if (deliveryType == null || deliveryType.isBlank()) {
            deliveryType = entry == null ? "" : entry.notificationType();
        }

        String key = switch (deliveryType == null ? "" : deliveryType.toUpperCase(Locale.ROOT)) {
            case "LETTER", "PAPER_LETTER" -> "mail-type-letter";
            case "BOOK_LETTER" -> "mail-type-book-letter";
            case "PACKAGE" -> "mail-type-package";
            case "COD_PACKAGE" -> "mail-type-cod-package";
            case "COD_ITEM_CURRENCY_PAYMENT" -> "mail-type-cod-item-currency-payment";
            case "RETURNED_COD_PACKAGE" -> "mail-type-returned-cod-package";
            case "MONEY", "MONEY_MAIL" -> "mail-type-money-mail";
            default -> "mail-type-mail";
        };
        return plugin.getMessageManager().getRawMessage(player, key);
    }

    /**
     * Builds the config path and the permission from the mail type. For "package" these are
     * package.player-command-send.worlds and mailboxgui.player.packagecommandsend. A blank type is
     * denied. A disabled world restriction allows every world, and otherwise the rules match those
     * of the open command: override permission first, then the whitelist compared without regard
     * to case.
     */
    private boolean isPlayerCommandSendAllowedInWorld(Player player, String mailType) {
        if (mailType == null || mailType.isBlank()) {
            return false;
        }

        String basePath = mailType.toLowerCase(Locale.ROOT) + ".player-command-send.worlds";
        if (!plugin.getConfig().getBoolean(basePath + ".enabled", false)) {
            return true;
        }

        if (player == null || player.getWorld() == null) {
            return false;
        }

        String worldName = player.getWorld().getName();
        String permissionBase = "mailboxgui.player." + mailType.toLowerCase(Locale.ROOT) + "commandsend";
        if (hasWorldOverridePermission(player, permissionBase, worldName)) {
            return true;
        }

        return plugin.getConfig()
                .getStringList(basePath + ".whitelist")
                .stream()
                .anyMatch(allowedWorld -> allowedWorld != null && allowedWorld.equalsIgnoreCase(worldName));
    }

    /**
     * Accepts the wildcard node <base>.world.* or the node for this specific world. Any null or
     * blank input returns false, so callers then fall back to the whitelist.
     */
    private boolean hasWorldOverridePermission(Player player, String basePermission, String worldName) {
        if (player == null || basePermission == null || basePermission.isBlank() || worldName == null || worldName.isBlank()) {
            return false;
        }

        return player.hasPermission(basePermission + ".world.*")
                || player.hasPermission(basePermission + ".world." + normalizeWorldPermissionSegment(worldName));
    }

    /**
     * Lower-cases the world name and replaces every character outside a-z, 0-9, underscore, dot
     * and dash with an underscore. For example, "Nether-1 (old)" becomes "nether-1__old_", giving
     * the node mailboxgui.player.open.world.nether-1__old_.
     */
    private String normalizeWorldPermissionSegment(String worldName) {
        String normalized = worldName == null ? "" : worldName.toLowerCase(Locale.ROOT);
        return normalized.replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Blank whitelist entries are dropped before joining with commas. When nothing is left, the
     * localized world-list-none text fills %worlds%.
     */
    private void sendWorldDisabledMessage(Player player, String messageKey, String whitelistPath) {
        List<String> worlds = plugin.getConfig().getStringList(whitelistPath).stream()
                .filter(world -> world != null && !world.isBlank())
                .toList();
        String worldList = worlds.isEmpty()
                ? plugin.getMessageManager().getRawMessage(player, "world-list-none")
                : String.join(", ", worlds);
        player.sendMessage(plugin.getMessageManager().getMessage(player, messageKey)
                .replace("%worlds%", worldList));
    }

    /**
     * Maps each admin send shortcut, compared without regard to case, to its config switch. sl and
     * sla cover the paper and book letter on the admin command route. sp covers packages. scod
     * adds the package manager and an available COD currency. sm needs the money manager with
     * money enabled. A null or unknown shortcut gives false. Dispatch, player and console help,
     * and tab completion all call this, so turning a shortcut off both hides it and blocks it.
     */
    private boolean isAdminSendShortcutEnabled(String shortcut) {
        if (shortcut == null) {
            return false;
        }

        return switch (shortcut.toLowerCase(Locale.ROOT)) {
            case "sl" -> LetterSendSettings.isConfigured(plugin.getConfig(), false,
                    MailSendRoute.ADMIN_COMMAND);
            case "sla" -> LetterSendSettings.isConfigured(plugin.getConfig(), true,
                    MailSendRoute.ADMIN_COMMAND);
            case "sp" -> plugin.getConfig().getBoolean("package.enabled", true)
                    && plugin.getConfig().getBoolean("package.admin-mail.command-send.enabled", true);
            case "scod" -> plugin.getConfig().getBoolean("package.enabled", true)
                    && plugin.getConfig().getBoolean("package.admin-mail.command-send.enabled", true)
                    && plugin.getPackageManager() != null
                    && plugin.getPackageManager().isAnyCodCurrencyAvailable();
            case "sm" -> plugin.getConfig().getBoolean("money.enabled", true)
                    && plugin.getConfig().getBoolean("money.admin-mail.command-send.enabled", true)
                    && plugin.getMoneyMailManager() != null
                    && plugin.getMoneyMailManager().isMoneyEnabled();
            default -> false;
        };
    }

    /**
     * One argument shows the current status. A second argument goes through parseOnOff, so
     * "enabled" and "true" also count as on. A rejected word gives the invalid message. The
     * setting is saved by UUID through the persistence helper, and a failed save gives the shared
     * save-failed reply.
     */
    private boolean handleAdminInboxNotification(Player player, String[] args) {
        if (!canUseSharedAdminInboxNotifications(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        // The record is loaded, or created if missing, before the argument check because only the
        // status display reads from it. The update path does not touch it.
        MailboxData data = mailboxManager.getOrCreateData(player.getUniqueId(), player.getName());

        if (args.length == 1) {
            sendAdminInboxNotificationStatus(player, data);
            return true;
        }

        Boolean enabled = parseOnOff(args[1]);

        if (enabled == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-inbox-notification-invalid"));
            return true;
        }

        if (!notificationSettingsPersistence.saveSharedAdminInbox(player.getUniqueId(), enabled)) {
            return notificationSettingsSaveFailed(player);
        }

        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "admin-inbox-notification-updated")
                .replace("%status%", formatOnOff(player, enabled)));
        return true;
    }

    /**
     * The title sits between two copies of the top rule, then the status and usage lines follow.
     * The status comes from the loaded mailbox data.
     */
    private void sendAdminInboxNotificationStatus(Player player, MailboxData data) {
        player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-line-top"));
        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-inbox-notification-title"));
        player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-line-top"));
        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "admin-inbox-notification-status")
                .replace("%status%", formatOnOff(player, data.isSharedAdminInboxNotificationsEnabled())));
        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-inbox-notification-usage"));
    }

    /**
     * Unlike canOpenSharedAdminInbox, this check itself requires the admin inbox to be enabled. A
     * disabled inbox therefore hides and blocks notification settings even for full admins.
     */
    private boolean canUseSharedAdminInboxNotifications(Player player) {
        return player != null
                && plugin.isAdminInboxEnabled()
                && (player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.admininbox")
                || player.hasPermission("mailboxgui.admin.admininbox.open")
                || player.hasPermission("mailboxgui.admin.admininbox.notification"));
    }

    /**
     * Checks permissions only. Callers check separately whether the admin inbox is enabled.
     */
    private boolean canOpenSharedAdminInbox(Player player) {
        return player != null
                && (player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.admininbox")
                || player.hasPermission("mailboxgui.admin.admininbox.open"));
    }

    /**
     * Any one of the scheduled mail nodes is enough to see the subcommand in help and tab
     * completion. The scheduled mail manager receives the command either way.
     */
    private boolean canUseScheduledMail(Player player) {
        return player != null
                && (player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.scheduledmail")
                || player.hasPermission("mailboxgui.admin.scheduledmail.reload")
                || player.hasPermission("mailboxgui.admin.scheduledmail.run")
                || player.hasPermission("mailboxgui.admin.scheduledmail.manage"));
    }

    /**
     * Accepts both "inboxnotification" and "inboxnotificiation", ignoring case, and routes them to
     * the same handler.
     */
    private boolean isInboxNotificationCommand(String input) {
        return input != null
                && (input.equalsIgnoreCase("inboxnotification")
                || input.equalsIgnoreCase("inboxnotificiation"));
    }

    /**
     * Console entry point for test commands. args[0] names the test and the arguments after it
     * follow each test's own layout. No arguments, or an unknown name, print the fixed usage
     * lines.
     */
    private boolean handleAdminTestCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendAdminTestUsage(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("testletter")) {
            return handleAdminTestLetter(sender, args);
        }

        if (args[0].equalsIgnoreCase("testpackage")) {
            return handleAdminTestPackage(sender, args);
        }

        if (args[0].equalsIgnoreCase("testmoney")) {
            return handleAdminTestMoney(sender, args);
        }

        if (args[0].equalsIgnoreCase("testaipackage")) {
            return handleAdminTestAiPackage(sender, args);
        }

        if (args[0].equalsIgnoreCase("testaimoney")) {
            return handleAdminTestAiMoney(sender, args);
        }

        sendAdminTestUsage(sender);
        return true;
    }

    /**
     * Expects "testletter <paper|book> <player> <amount>". Checks run in this order: amount, then
     * target, then type. Letters are delivered one by one without individual notifications, and
     * one notification for the whole batch follows. Asking for 10 paper letters therefore gives
     * one notification and a reply of "10" if every delivery succeeded.
     */
    private boolean handleAdminTestLetter(CommandSender sender, String[] args) {
        if (!canUseHiddenTestCommand(sender, "letter")) {
            sendRawMessage(sender, "admin-no-permission");
            return true;
        }

        if (args.length < 4) {
            sendRawMessage(sender, "admin-testletter-usage");
            return true;
        }

        String type = args[1].toLowerCase(Locale.ROOT);
        int amount = parsePositiveAmount(sender, args[3]);
        // A non-positive result means parsePositiveAmount has already sent the invalid-amount
        // message, so the handler returns without saying more.
        if (amount <= 0) {
            return true;
        }

        // The target is looked up by stored player name, so the player does not have to be online
        // but must already have mailbox data.
        MailboxData targetData = mailboxManager.getMailboxDataByPlayerName(args[2]);
        if (targetData == null) {
            sendRawMessage(sender, "target-no-mailbox");
            return true;
        }

        int delivered = 0;
        InternalMailType mailType;
        MailDeliveryType deliveryType;
        if (type.equals("paper")) {
            mailType = InternalMailType.PAPER_LETTER;
            deliveryType = MailDeliveryType.LETTER;
        } else if (type.equals("book")) {
            mailType = InternalMailType.BOOK_LETTER;
            deliveryType = MailDeliveryType.BOOK_LETTER;
        } else {
            sendRawMessage(sender, "admin-testletter-usage");
            return true;
        }

        // A fresh item is built on each pass so every delivery gets its own stack and metadata.
        for (int index = 0; index < amount; index++) {
            ItemStack testLetter = type.equals("paper")
                    ? plugin.getServerLetterManager().createAdminLetterItem(
                    "Quillfeather is the Best! Consider Donating :)", redTestingSender())
                    : plugin.getServerLetterManager().createAdminBookLetterItem(
                    "Quillfeather is the Best! Consider Donating :)", "Testing", redTestingSender());

            if (deliverTestMail(sender, targetData, testLetter, mailType, deliveryType, false)) {
                delivered++;
            }
        }
        // Runs once after the loop with the success count, and does nothing when the count is
        // zero.
        notifyTestMailDelivered(targetData.getOwnerUuid(), deliveryType, delivered);

        sender.sendMessage(raw(sender, "admin-testletter-sent")
                .replace("%count%", String.valueOf(delivered))
                .replace("%target%", targetData.getLastKnownName()));
        return true;
    }

    /**
     * Note the different order from testletter: "testpackage <type> <amount> <player>". An unknown
     * type makes createDebugPackage return null, so nothing is delivered and the reply reports 0.
     * debugPackageType picks the internal mail type for each variant.
     */
    private boolean handleAdminTestPackage(CommandSender sender, String[] args) {
        if (!canUseHiddenTestCommand(sender, "package")) {
            sendRawMessage(sender, "admin-no-permission");
            return true;
        }

        if (args.length < 4) {
            sendRawMessage(sender, "admin-testpackage-usage");
            return true;
        }

        String type = args[1].toLowerCase(Locale.ROOT);
        int amount = parsePositiveAmount(sender, args[2]);
        if (amount <= 0) {
            return true;
        }

        MailboxData targetData = mailboxManager.getMailboxDataByPlayerName(args[3]);
        if (targetData == null) {
            sendRawMessage(sender, "target-no-mailbox");
            return true;
        }

        int delivered = 0;
        for (int index = 0; index < amount; index++) {
            ItemStack packageItem = createDebugPackage(sender, type);
            if (packageItem != null && deliverTestMail(sender, targetData, packageItem, debugPackageType(type), MailDeliveryType.PACKAGE, false)) {
                delivered++;
            }
        }

        notifyTestMailDelivered(targetData.getOwnerUuid(), MailDeliveryType.PACKAGE, delivered);

        sender.sendMessage(raw(sender, "admin-testpackage-sent")
                .replace("%count%", String.valueOf(delivered))
                .replace("%target%", targetData.getLastKnownName()));
        return true;
    }

    /**
     * Expects "testmoney <standard|cod> <player>". Any type other than "cod" creates a normal
     * money item. Exactly one item worth 1.00 is delivered through the overload that notifies at
     * once, and the reply names only the target.
     */
    private boolean handleAdminTestMoney(CommandSender sender, String[] args) {
        if (!canUseHiddenTestCommand(sender, "money")) {
            sendRawMessage(sender, "admin-no-permission");
            return true;
        }

        if (args.length < 3) {
            sendRawMessage(sender, "admin-testmoney-usage");
            return true;
        }

        String type = args[1].toLowerCase(Locale.ROOT);
        MailboxData targetData = mailboxManager.getMailboxDataByPlayerName(args[2]);
        if (targetData == null) {
            sendRawMessage(sender, "target-no-mailbox");
            return true;
        }

        ItemStack money = type.equals("cod")
                ? plugin.getMoneyMailManager().createCodPaymentItemForInbox(redTestingSender(), 1.00D)
                : plugin.getMoneyMailManager().createMoneyItemForInbox(redTestingSender(), 1.00D);
        deliverTestMail(sender, targetData, money, InternalMailType.MONEY_MAIL, MailDeliveryType.MONEY_MAIL);

        sender.sendMessage(raw(sender, "admin-testmoney-sent")
                .replace("%target%", targetData.getLastKnownName()));
        return true;
    }

    /**
     * Puts test items into the shared admin inbox instead of a player's mailbox. Only "codi" and
     * "codr" build items, and any other type is skipped on every pass, so the reply reports 0.
     * Items that the inbox reports as SUCCESS or ALREADY_EXISTS both count as created.
     */
    private boolean handleAdminTestAiPackage(CommandSender sender, String[] args) {
        if (!canUseHiddenTestCommand(sender, "admininbox.package")) {
            sendRawMessage(sender, "admin-no-permission");
            return true;
        }

        if (!plugin.isAdminInboxEnabled()) {
            sendRawMessage(sender, "admin-inbox-disabled");
            return true;
        }

        if (args.length < 3) {
            sendRawMessage(sender, "admin-testaipackage-usage");
            return true;
        }

        String type = args[1].toLowerCase(Locale.ROOT);
        int amount = parsePositiveAmount(sender, args[2]);
        if (amount <= 0) {
            return true;
        }

        int created = 0;
        for (int index = 0; index < amount; index++) {
            ItemStack packageItem = createSharedAdminDebugPackage(sender, type);
            if (packageItem == null || packageItem.getType().isAir()) {
                continue;
            }

            // "codi" is tagged COD_ITEM_CURRENCY_PAYMENT, and every other type reaching this point
            // ("codr") is tagged RETURNED_COD_PACKAGE, with ADMIN as the origin.
            ItemStack deliveredItem = plugin.getMailMetadataManager().prepareNewMailItem(
                    packageItem,
                    type.equals("codi") ? InternalMailType.COD_ITEM_CURRENCY_PAYMENT : InternalMailType.RETURNED_COD_PACKAGE,
                    InternalMailOrigin.ADMIN);
            // Every test item gets the COD return reason "TEST", whatever its type.
            plugin.getMailMetadataManager().setCodReturnReason(deliveredItem, "TEST");
            AdminInboxManager.OperationResult result = plugin.getAdminInboxManager().addMail(deliveredItem);
            if (result.status() == AdminInboxManager.Status.SUCCESS
                    || result.status() == AdminInboxManager.Status.ALREADY_EXISTS) {
                created++;
            }
        }

        sender.sendMessage(raw(sender, "admin-testaipackage-sent")
                .replace("%count%", String.valueOf(created)));
        return true;
    }

    /**
     * Expects "testaimoney <amount>". Each pass creates a COD payment item worth 1.00, tags it
     * MONEY_MAIL with ADMIN origin, and adds it to the shared admin inbox. Items reported as
     * SUCCESS or ALREADY_EXISTS are counted.
     */
    private boolean handleAdminTestAiMoney(CommandSender sender, String[] args) {
        if (!canUseHiddenTestCommand(sender, "admininbox.money")) {
            sendRawMessage(sender, "admin-no-permission");
            return true;
        }

        if (!plugin.isAdminInboxEnabled()) {
            sendRawMessage(sender, "admin-inbox-disabled");
            return true;
        }

        if (args.length < 2) {
            sendRawMessage(sender, "admin-testaimoney-usage");
            return true;
        }

        int amount = parsePositiveAmount(sender, args[1]);
        if (amount <= 0) {
            return true;
        }

        int created = 0;
        for (int index = 0; index < amount; index++) {
            ItemStack money = plugin.getMoneyMailManager().createCodPaymentItemForInbox(redTestingSender(), 1.00D);
            ItemStack deliveredItem = plugin.getMailMetadataManager().prepareNewMailItem(
                    money,
                    InternalMailType.MONEY_MAIL,
                    InternalMailOrigin.ADMIN);
            AdminInboxManager.OperationResult result = plugin.getAdminInboxManager().addMail(deliveredItem);
            if (result.status() == AdminInboxManager.Status.SUCCESS
                    || result.status() == AdminInboxManager.Status.ALREADY_EXISTS) {
                created++;
            }
        }

        sender.sendMessage(raw(sender, "admin-testaimoney-sent")
                .replace("%count%", String.valueOf(created)));
        return true;
    }

    /**
     * Returns the parsed value only when it is above zero. Otherwise it sends the invalid-amount
     * message, whose key is shared by all test commands, and returns -1. For example, "5" gives 5,
     * while "0", "abc" and "99999999999" (too large for int, so parseInt throws) all give -1.
     */
    private int parsePositiveAmount(CommandSender sender, String raw) {
        try {
            int amount = Integer.parseInt(raw);
            if (amount > 0) {
                return amount;
            }
        } catch (NumberFormatException ignored) {
        }

        sendRawMessage(sender, "admin-testletter-invalid-amount");
        return -1;
    }

    /**
     * Every test package holds one diamond and one emerald. List.of gives a fresh immutable list
     * on each call.
     */
    private List<ItemStack> debugPackageContents() {
        return List.of(new ItemStack(Material.DIAMOND, 1), new ItemStack(Material.EMERALD, 1));
    }

    /**
     * Maps the test type token to a package variant with the green testing sender. The variants
     * are: standard (no price), codv (vault price 125.00), codi (item price of one diamond), codvi
     * (both prices), codip (COD item payment), codr (admin inbox test package) and coda (accepted
     * COD package). An unknown token gives null. For console senders the sender UUID is null.
     */
    private ItemStack createDebugPackage(CommandSender sender, String type) {
        List<ItemStack> contents = debugPackageContents();
        String senderName = greenTestingSender();

        if (type.equals("standard")) {
            return plugin.getPackageManager().createAdminOriginPackageItem(
                    senderName,
                    senderUuid(sender),
                    contents,
                    CodPaymentPrice.empty(),
                    false);
        }

        if (type.equals("codv")) {
            return plugin.getPackageManager().createAdminOriginPackageItem(
                    senderName,
                    senderUuid(sender),
                    contents,
                    CodPaymentPrice.vaultOnly(125.00D),
                    false);
        }

        if (type.equals("codi")) {
            return plugin.getPackageManager().createAdminOriginPackageItem(
                    senderName,
                    senderUuid(sender),
                    contents,
                    new CodPaymentPrice(0.00D, List.of(new ItemStack(Material.DIAMOND, 1))),
                    false);
        }

        if (type.equals("codip")) {
            return plugin.getPackageManager().createAdminOriginCodItemPaymentItem(
                    senderName,
                    senderUuid(sender),
                    contents);
        }

        if (type.equals("codvi")) {
            return plugin.getPackageManager().createAdminOriginPackageItem(
                    senderName,
                    senderUuid(sender),
                    contents,
                    new CodPaymentPrice(125.00D, List.of(new ItemStack(Material.DIAMOND, 1))),
                    false);
        }

        if (type.equals("codr")) {
            return plugin.getPackageManager().createAdminInboxTestPackageItem(
                    senderName,
                    senderUuid(sender),
                    contents);
        }

        if (type.equals("coda")) {
            return plugin.getPackageManager().createAdminOriginAcceptedCodPackageItem(
                    senderName,
                    senderUuid(sender),
                    contents);
        }

        return null;
    }

    /**
     * The shared admin inbox test supports only two variants, both built with the red testing
     * sender: codi with an item price of one diamond, and codr as an admin inbox test package. Any
     * other token gives null.
     */
    private ItemStack createSharedAdminDebugPackage(CommandSender sender, String type) {
        List<ItemStack> contents = debugPackageContents();

        if (type.equals("codi")) {
            return plugin.getPackageManager().createAdminOriginPackageItem(
                    redTestingSender(),
                    senderUuid(sender),
                    contents,
                    new CodPaymentPrice(0.00D, List.of(new ItemStack(Material.DIAMOND, 1))),
                    false);
        }

        if (type.equals("codr")) {
            return plugin.getPackageManager().createAdminInboxTestPackageItem(
                    redTestingSender(),
                    senderUuid(sender),
                    contents);
        }

        return null;
    }

    /**
     * Colorized sender name used for test letters, test money and shared admin inbox items.
     */
    private String redTestingSender() {
        return plugin.getMessageManager().colorize("&c&lTesting");
    }

    /**
     * Colorized sender name used for the test packages delivered to players.
     */
    private String greenTestingSender() {
        return plugin.getMessageManager().colorize("&a&lTesting");
    }

    /**
     * Maps the package test token to the internal mail type. standard gives PACKAGE, codip gives
     * COD_ITEM_CURRENCY_PAYMENT, codr gives RETURNED_COD_PACKAGE, and every other token (codv,
     * codi, codvi, coda) gives COD_PACKAGE.
     */
    private InternalMailType debugPackageType(String type) {
        if (type.equals("standard")) {
            return InternalMailType.PACKAGE;
        }

        if (type.equals("codip")) {
            return InternalMailType.COD_ITEM_CURRENCY_PAYMENT;
        }

        if (type.equals("codr")) {
            return InternalMailType.RETURNED_COD_PACKAGE;
        }

        return InternalMailType.COD_PACKAGE;
    }

    /**
     * Convenience overload that notifies the target right away. Only testmoney uses it.
     */
    private boolean deliverTestMail(CommandSender sender, MailboxData targetData, ItemStack originalItem, InternalMailType mailType, MailDeliveryType deliveryType) {
        return deliverTestMail(sender, targetData, originalItem, mailType, deliveryType, true);
    }

    /**
     * Returns false, with no side effects, for a missing target or an empty item. Otherwise it
     * stamps the item with metadata for the given type and ADMIN origin, appends it to the inbox
     * and saves the mailbox. It then publishes a change event, optionally notifies the target, and
     * fires a delivery event with zero amounts and the new mail id.
     */
    private boolean deliverTestMail(CommandSender sender, MailboxData targetData, ItemStack originalItem, InternalMailType mailType, MailDeliveryType deliveryType, boolean notifyNow) {
        if (targetData == null || originalItem == null || originalItem.getType().isAir()) {
            return false;
        }

        // The delivered item is the prepared copy that carries metadata, so the id read for the
        // delivery event comes from this item and not from the original.
        ItemStack deliveredItem = plugin.getMailMetadataManager().prepareNewMailItem(originalItem, mailType, InternalMailOrigin.ADMIN);
        targetData.addInboxItem(deliveredItem);
        plugin.getMailDataManager().saveMailboxData(targetData);
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().publish(targetData.getOwnerUuid(), "test_mail_delivered");
        }

        if (notifyNow) {
            notifyTestMailDelivered(targetData.getOwnerUuid(), deliveryType, 1);
        }
        if (plugin.getMailDeliveryEventManager() != null) {
            // The sender UUID is null for console senders. The event reports ADMIN origin, zero
            // money values and the mail id assigned during preparation.
            plugin.getMailDeliveryEventManager().fireIndividualDelivery(targetData.getOwnerUuid(), targetData.getLastKnownName(), senderUuid(sender), sender.getName(), MailDeliveryOrigin.ADMIN, deliveryType, 0.0D, 0.0D, false, false, plugin.getMailMetadataManager().getMailId(deliveredItem));
        }
        return true;
    }

    /**
     * Sends one notification per call, whatever the count. A count of zero or less, a missing UUID
     * or a missing notification manager sends nothing. Money mail uses the money notice, all
     * package kinds use the package notice, and everything else uses the letter notice.
     */
    private void notifyTestMailDelivered(UUID targetUuid, MailDeliveryType deliveryType, int deliveredCount) {
        if (deliveredCount <= 0 || targetUuid == null || plugin.getMailNotificationManager() == null) {
            return;
        }

        switch (deliveryType) {
            case MONEY_MAIL -> plugin.getMailNotificationManager().notifyAdminMoneyDelivered(targetUuid);

            case PACKAGE, COD_PACKAGE, RETURNED_COD_PACKAGE, COD_ITEM_CURRENCY_PAYMENT ->
                    plugin.getMailNotificationManager().notifyAdminPackageDelivered(targetUuid);

            default -> plugin.getMailNotificationManager().notifyAdminLetterDelivered(targetUuid);
        }
    }

    /**
     * Console and other non-player senders have no UUID, so delivery events and package creation
     * receive null.
     */
    private UUID senderUuid(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : null;
    }

    /**
     * Fixed yellow usage lines, not taken from message files, listing each test command's argument
     * order.
     */
    private void sendAdminTestUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "/mba testletter <paper|book> <player> <amount>");
        sender.sendMessage(ChatColor.YELLOW + "/mba testpackage <standard|codv|codi|codvi|codip|codr|coda> <amount> <player>");
        sender.sendMessage(ChatColor.YELLOW + "/mba testmoney <standard|cod> <player>");
        sender.sendMessage(ChatColor.YELLOW + "/mba testaipackage <codr|codi> <amount>");
        sender.sendMessage(ChatColor.YELLOW + "/mba testaimoney <amount>");
    }

    /**
     * With debug.enabled off, nobody passes, the console included. With it on, the console always
     * passes, and a player needs operator status, mailboxgui.admin, mailboxgui.admin.test.* or
     * mailboxgui.admin.test.<node>.
     */
    private boolean canUseHiddenTestCommand(CommandSender sender, String node) {
        if (!isDebugEnabled()) {
            return false;
        }

        if (sender instanceof Player player) {
            return player.isOp()
                    || player.hasPermission("mailboxgui.admin")
                    || player.hasPermission("mailboxgui.admin.test.*")
                    || player.hasPermission("mailboxgui.admin.test." + node);
        }

        return true;
    }

    /**
     * True when any of the five test nodes is usable. hasAnyAdminMenuPermission calls this so a
     * player holding only a test node still counts as having admin menu access while debug is on.
     */
    private boolean canUseAnyHiddenTestCommand(Player player) {
        return canUseHiddenTestCommand(player, "letter")
                || canUseHiddenTestCommand(player, "package")
                || canUseHiddenTestCommand(player, "money")
                || canUseHiddenTestCommand(player, "admininbox.package")
                || canUseHiddenTestCommand(player, "admininbox.money");
    }

    private boolean isDebugEnabled() {
        return plugin.getConfig().getBoolean("debug.enabled", false);
    }

    /**
     * A missing page argument means page 1. A page that is not a number also becomes 1, and
     * sendMailboxGuide clamps any number.
     */
    private boolean handlePlayerGuide(Player player, String[] args) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        sendMailboxGuide(player, args.length >= 2 ? parseGuidePage(args[1]) : 1);
        return true;
    }

    /**
     * Clamps the requested page to the range from 1 to the page count. With 5 pages, "guide 99"
     * shows page 5 and "guide -3" shows page 1. The guide always has at least three pages (basics,
     * public access, footer) plus one for each supported design.
     */
    private void sendMailboxGuide(Player player, int requestedPage) {
        List<List<String>> pages = buildMailboxGuidePages(player);
        int totalPages = Math.max(1, pages.size());
        int page = Math.max(1, Math.min(requestedPage, totalPages));

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "guide-line-top"));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "guide-title"));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "guide-page")
                .replace("%page%", String.valueOf(page))
                .replace("%pages%", String.valueOf(totalPages)));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "guide-line-top"));

        // page - 1 turns the 1-based page number into a list index. The clamp above keeps it
        // within bounds.
        for (String line : pages.get(page - 1)) {
            player.sendMessage(line);
        }

        sendGuideNavigation(player, page, totalPages);
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "guide-line-top"));
    }

    /**
     * Pages always come in this order: basics, public access, one page per supported mailbox
     * design, then the footer. The public access page describes only the access points this player
     * can actually use, or a no-access line when there are none.
     */
    private List<List<String>> buildMailboxGuidePages(Player player) {
        List<List<String>> pages = new ArrayList<>();

        // Post office boxes count as public access when both config switches are on, the manager
        // exists and has at least one registered box, and either config lets any player open boxes
        // or the player has the pobox permission.
        boolean hasPublicPostOfficeBoxes = plugin.getConfig().getBoolean("public-mailbox.enabled", true)
                && plugin.getConfig().getBoolean("public-mailbox.mailboxes.enabled", true)
                && plugin.getPostOfficeMailboxManager() != null
                && plugin.getPostOfficeMailboxManager().getRegisteredMailboxCount() > 0 &&
                (plugin.getConfig().getBoolean("public-mailbox.mailboxes.allow-any-player-open", true)
                || player.hasPermission("mailboxgui.player.postoffice.pobox"));
        // Post office NPCs count only when the manager exists, at least one NPC is registered and
        // the player has the npc permission.
        boolean hasPublicPostOfficeNpcs = plugin.getPostOfficeNpcManager() != null
                && plugin.getPostOfficeNpcManager().getPostOfficeNpcCount() > 0
                && player.hasPermission("mailboxgui.player.postoffice.npc");
        boolean hasPublicAccessPoints = hasPublicPostOfficeBoxes || hasPublicPostOfficeNpcs;

        List<String> basics = new ArrayList<>();
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-basics-title"));
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-basics-line-1"));
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-basics-line-2"));
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-basics-line-3"));
        basics.add(" ");
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-personal-title"));
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-personal-step-1"));
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-personal-step-2"));
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-personal-step-3"));
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-personal-step-4"));
        basics.add(plugin.getMessageManager().getRawMessage(player, "guide-personal-step-5"));
        pages.add(basics);

        List<String> publicAccess = new ArrayList<>();
        if (hasPublicAccessPoints) {
            publicAccess.add(plugin.getMessageManager().getRawMessage(player, "guide-public-access-intro"));
            if (hasPublicPostOfficeBoxes) {
                publicAccess.add(" ");
                publicAccess.add(plugin.getMessageManager().getRawMessage(player, "guide-public-pobox-title"));
                publicAccess.add(plugin.getMessageManager().getRawMessage(player, "guide-public-pobox-line-1"));
                publicAccess.add(plugin.getMessageManager().getRawMessage(player, "guide-public-pobox-line-2"));
                publicAccess.add(plugin.getMessageManager().getRawMessage(player, "guide-public-pobox-line-3"));
            }
            if (hasPublicPostOfficeNpcs) {
                publicAccess.add(" ");
                publicAccess.add(plugin.getMessageManager().getRawMessage(player, "guide-public-npc-title"));
                publicAccess.add(plugin.getMessageManager().getRawMessage(player, "guide-public-npc-line-1"));
            }
        } else {
            publicAccess.add(plugin.getMessageManager().getRawMessage(player, "guide-no-public-access"));
        }
        pages.add(publicAccess);

        // Each design adds a page with its title, description, structure text, localized body
        // material names and a line saying whether a personal fence is required.
        for (MailboxBuildDesign design : MailboxDesignRegistry.getSupportedDesigns()) {
            List<String> designPage = new ArrayList<>();
            designPage.add(plugin.getMessageManager().getRawMessage(player, design.titleKey()));
            designPage.add(plugin.getMessageManager().getRawMessage(player, design.descriptionKey()));
            designPage.add(plugin.getMessageManager().getRawMessage(player, design.structureKey()));
            designPage.add(plugin.getMessageManager().getRawMessage(player, "guide-design-materials")
                    .replace("%materials%", formatGuideMaterials(player, design.bodyMaterials())));
            designPage.add(design.personalFenceRequired()
                    ? plugin.getMessageManager().getRawMessage(player, "guide-design-personal-fence-required")
                    : plugin.getMessageManager().getRawMessage(player, "guide-design-personal-fence-not-required"));
            pages.add(designPage);
        }

        List<String> footer = new ArrayList<>();
        footer.add(plugin.getMessageManager().getRawMessage(player, "guide-footer"));
        pages.add(footer);
        return pages;
    }

    /**
     * Sends nothing when there is a single page. The previous link appears only after page 1, and
     * the next link only before the last page, with the separator always between them. Each link
     * runs the guide command for the neighbouring page, rendered in the player's command language.
     * From page 2, next runs the rendered form of "/mb guide 3".
     */
    private void sendGuideNavigation(Player player, int page, int totalPages) {
        if (totalPages <= 1) {
            return;
        }

        TextComponent root = new TextComponent("");

        if (page > 1) {
            TextComponent previous = new TextComponent(plugin.getMessageManager().colorize(
                    plugin.getMessageManager().getRawMessage(player, "guide-navigation-previous")));
            previous.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    commandAliases.render(commandLanguage(player), "/mb guide " + (page - 1))));
            root.addExtra(previous);
        }

        root.addExtra(new TextComponent(plugin.getMessageManager().colorize(
                plugin.getMessageManager().getRawMessage(player, "guide-navigation-separator"))));

        if (page < totalPages) {
            TextComponent next = new TextComponent(plugin.getMessageManager().colorize(
                    plugin.getMessageManager().getRawMessage(player, "guide-navigation-next")));
            next.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    commandAliases.render(commandLanguage(player), "/mb guide " + (page + 1))));
            root.addExtra(next);
        }

        player.spigot().sendMessage(root);
    }

    /**
     * Uses the message manager's localized display name for each material and joins them with
     * commas.
     */
    private String formatGuideMaterials(Player player, List<Material> materials) {
        List<String> names = new ArrayList<>();
        for (Material material : materials) {
            names.add(plugin.getMessageManager().getMaterialDisplayName(player, material));
        }
        return String.join(", ", names);
    }

    /**
     * Returns the parsed number as is, negative values included, and 1 for anything that is not a
     * number. The caller clamps the range.
     */
    private int parseGuidePage(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }


    /**
     * Opens the GUI view when the check manager exists and is in GUI mode. Otherwise it prints the
     * text summary built by sendMailboxCheck.
     */
    private boolean handlePlayerCheck(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (plugin.getMailboxCheckManager() != null && plugin.getMailboxCheckManager().isGuiMode()) {
            plugin.getMailboxCheckManager().openCheckInbox(player);
        } else {
            sendMailboxCheck(player);
        }
        return true;
    }

    /**
     * With tracking off, the player sees help instead. Without a delayed queue manager, a bare
     * "none" line is sent with no frame. Otherwise the queued entries addressed to this player are
     * listed in ascending delivery time, each with its type label and the delivery time formatted
     * for the server.
     */
    private boolean handlePlayerTrack(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (!isMailTrackingEnabled()) {
            sendHelpMenu(player, 1);
            return true;
        }

        if (plugin.getDelayedMailQueueManager() == null) {
            player.sendMessage(plugin.getMessageManager().getRawMessage(player, "track-none"));
            return true;
        }

        List<DelayedMailRoutingEntry> entries = plugin.getDelayedMailQueueManager().getQueuedRoutingEntries().stream()
                .filter(entry -> player.getUniqueId().equals(entry.targetUuid()))
                .sorted(Comparator.comparingLong(DelayedMailRoutingEntry::deliverAtMillis))
                .toList();

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "track-line-top"));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "track-title"));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "track-line-top"));

        if (entries.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getRawMessage(player, "track-none"));
            player.sendMessage(plugin.getMessageManager().getRawMessage(player, "track-line-top"));
            return true;
        }

        for (DelayedMailRoutingEntry entry : entries) {
            player.sendMessage(plugin.getMessageManager().getRawMessage(player, "track-entry")
                    .replace("%type%", formatTrackedMailType(player, entry))
                    .replace("%date%", plugin.getMailLoreManager().formatServerTime(player, entry.deliverAtMillis())));
        }

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "track-line-top"));
        return true;
    }


    /**
     * args[1] must be a UUID string. A missing argument or a malformed value (UUID.fromString
     * throws IllegalArgumentException) both give the reply-unavailable message.
     */
    private boolean handleBookReply(Player player, String[] args) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-unavailable"));
            return true;
        }

        try {
            UUID senderUuid = UUID.fromString(args[1]);
            plugin.getLetterManager().startBookReplyFromLastRead(player, senderUuid);
        } catch (IllegalArgumentException ignored) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "letter-reply-unavailable"));
        }

        return true;
    }

    private boolean handleBookBack(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        plugin.getLetterManager().returnToLastReadBookInbox(player);
        return true;
    }

    /**
     * Any one of the listed admin or inbox-check nodes lets the player go back to the last book
     * inbox read from the admin side.
     */
    private boolean handleAdminBookBack(Player player) {
        if (!player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.tools.*")
                && !player.hasPermission("mailboxgui.admin.tools.inboxcheck.*")
                && !player.hasPermission("mailboxgui.admin.tools.inboxcheck.view")
                && !player.hasPermission("mailboxgui.admin.tools.inboxcheck.edit")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        plugin.getAdminManager().returnToLastAdminReadBookInbox(player);
        return true;
    }

    /**
     * "resourcepack" is handled before mailbox data is loaded. Every other settings path first
     * loads or creates the player's data. Anything other than "notification" shows the general
     * settings help, and the notification sub-options are matched at args[2].
     */
    private boolean handlePlayerSettings(Player player, String[] args) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("resourcepack")) return handleResourcePackSetting(player, args);
        MailboxData data = mailboxManager.getOrCreateData(player.getUniqueId(), player.getName());

        if (args.length == 1) {
            sendPlayerSettingsHelp(player, data);
            return true;
        }

        if (!args[1].equalsIgnoreCase("notification")) {
            sendPlayerSettingsHelp(player, data);
            return true;
        }

        if (args.length == 2 || args[2].equalsIgnoreCase("help")) {
            sendNotificationSettingsUsage(player, data);
            return true;
        }

        if (args[2].equalsIgnoreCase("status")) {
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

        if (args[2].equalsIgnoreCase("kit")) {
            return handleKitNotificationSetting(player, data, args);
        }

        sendNotificationSettingsUsage(player, data);
        return true;
    }

    /**
     * A missing or disabled kit manager shows help. Otherwise the full argument array, "kit"
     * included, goes to the kit manager.
     */
    private boolean handlePlayerKit(Player player, String[] args) {
        if (plugin.getMailboxKitManager() == null || !plugin.getMailboxKitManager().isEnabled()) {
            sendHelpMenu(player, 1);
            return true;
        }

        plugin.getMailboxKitManager().handleKitCommand(player, args);
        return true;
    }

    /**
     * Rejects the request when appearance is disabled, and also when automatic detection is
     * required. Two arguments, or "help", show the status. Exactly three arguments are needed to
     * set a mode, which is matched as an upper-cased enum name, so "auto" becomes AUTO. After a
     * successful save the owner's visual notifications are refreshed, so the change shows at once,
     * and the confirmation key is built from the mode, for example
     * settings-resourcepack-updated-off.
     */
    private boolean handleResourcePackSetting(Player player, String[] args) {
        GuiAppearanceManager appearance = plugin.getGuiAppearanceManager();
        if (appearance == null || !appearance.isEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-resourcepack-disabled"));
            return true;
        }

        if (appearance.isAutomaticDetectionRequired()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-resourcepack-locked"));
            return true;
        }

        if (args.length == 2 || (args.length == 3 && args[2].equalsIgnoreCase("help"))) {
            sendResourcePackSettingsStatus(player);
            return true;
        }

        if (args.length != 3) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-resourcepack-usage"));
            return true;
        }

        GuiResourcePackPreferences.Mode mode;
        try {
            mode = GuiResourcePackPreferences.Mode.valueOf(args[2].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-resourcepack-usage"));
            return true;
        }

        if (!appearance.setResourcePackPreference(player.getUniqueId(), mode)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-resourcepack-save-failed"));
            return true;
        }
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshOwner(player.getUniqueId());
        }
        player.sendMessage(plugin.getMessageManager().getMessage(player,
                "settings-resourcepack-updated-" + mode.name().toLowerCase(Locale.ROOT)));
        sendResourcePackSettingsStatus(player);
        return true;
    }

    /**
     * Shows nothing when the setting is unavailable. Otherwise it prints the header, the current
     * mode and one help line for each of on, off and auto.
     */
    private void sendResourcePackSettingsStatus(Player player) {
        GuiAppearanceManager appearance = plugin.getGuiAppearanceManager();
        if (appearance == null || !appearance.isResourcePackSettingAvailable()) return;

        sendHelpHeader(player);
        sendResourcePackSettingsLine(player);
        for (String mode : List.of("on", "off", "auto")) {
            // The mode inside each line is colored red, for example "resourcepack §con".
            sendSettingsHelpLine(player, "resourcepack §c" + mode, "help-desc-settings-resourcepack-" + mode);
        }
        sendSettingsHelpFooter(player);
    }

    /**
     * The mode label key comes from the stored preference, for example
     * settings-resourcepack-mode-auto.
     */
    private void sendResourcePackSettingsLine(Player player) {
        GuiAppearanceManager appearance = plugin.getGuiAppearanceManager();
        if (appearance != null && appearance.isResourcePackSettingAvailable()) {
            String mode = appearance.getResourcePackPreference(player.getUniqueId()).name().toLowerCase(Locale.ROOT);
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-resourcepack-status")
                    .replace("%mode%", plugin.getMessageManager().getRawMessage(player,
                            "settings-resourcepack-mode-" + mode)));
        }
    }

    /**
     * Needs args[3]. It is parsed into an offline notification mode and saved by UUID through the
     * persistence helper. The mailbox data is used only to draw the usage screen.
     */
    private boolean handleOfflineNotificationSetting(Player player, MailboxData data, String[] args) {
        if (args.length < 4) {
            sendNotificationSettingsUsage(player, data);
            return true;
        }

        NotificationOfflineMode mode = parseOfflineNotificationMode(args[3]);

        if (mode == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-offline-invalid"));
            return true;
        }

        if (!notificationSettingsPersistence.saveOffline(player.getUniqueId(), mode)) {
            return notificationSettingsSaveFailed(player);
        }

        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "settings-offline-updated")
                .replace("%mode%", formatOfflineNotificationMode(player, mode)));
        return true;
    }

    /**
     * Needs args[3] as an on or off word. The value is saved by UUID, and the confirmation shows
     * the localized on or off label.
     */
    private boolean handleOnlineNotificationSetting(Player player, MailboxData data, String[] args) {
        if (args.length < 4) {
            sendNotificationSettingsUsage(player, data);
            return true;
        }

        Boolean enabled = parseOnOff(args[3]);

        if (enabled == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-online-invalid"));
            return true;
        }

        if (!notificationSettingsPersistence.saveOnline(player.getUniqueId(), enabled)) {
            return notificationSettingsSaveFailed(player);
        }

        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "settings-online-updated")
                .replace("%status%", formatOnOff(player, enabled)));
        return true;
    }

    /**
     * Same flow as the online setting, but it saves the sound alert flag and uses the
     * sound-specific invalid message.
     */
    private boolean handleSoundAlertSetting(Player player, MailboxData data, String[] args) {
        if (args.length < 4) {
            sendNotificationSettingsUsage(player, data);
            return true;
        }

        Boolean enabled = parseOnOff(args[3]);

        if (enabled == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-sound-alert-invalid"));
            return true;
        }

        if (!notificationSettingsPersistence.saveSound(player.getUniqueId(), enabled)) {
            return notificationSettingsSaveFailed(player);
        }

        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "settings-sound-alert-updated")
                .replace("%status%", formatOnOff(player, enabled)));
        return true;
    }

    /**
     * Checks visibility first, so players without the kit feature see the normal usage screen.
     * After saving, the reminder is scheduled or stopped right away, so the new choice applies
     * without waiting for a rejoin.
     */
    private boolean handleKitNotificationSetting(Player player, MailboxData data, String[] args) {
        if (!isKitNotificationSettingAvailable(data)) {
            sendNotificationSettingsUsage(player, data);
            return true;
        }

        if (args.length < 4) {
            sendNotificationSettingsUsage(player, data);
            return true;
        }

        if (plugin.getMailboxKitManager() == null || !plugin.getMailboxKitManager().isEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-disabled"));
            return true;
        }

        if (!plugin.getMailboxKitManager().hasUsesRemaining(data)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-kit-no-uses"));
            return true;
        }

        Boolean enabled = parseOnOff(args[3]);

        if (enabled == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "settings-kit-alert-invalid"));
            return true;
        }

        if (!notificationSettingsPersistence.saveKit(player.getUniqueId(), enabled)) {
            return notificationSettingsSaveFailed(player);
        }

        if (enabled) {
            plugin.getMailboxKitManager().scheduleReminder(player);
        } else {
            plugin.getMailboxKitManager().stopReminder(player.getUniqueId());
        }

        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "settings-kit-alert-updated")
                .replace("%status%", formatOnOff(player, enabled)));
        return true;
    }

    /**
     * Reuses the inbox-save-failed message key and returns true so callers can return its result
     * directly.
     */
    private boolean notificationSettingsSaveFailed(Player player) {
        player.sendMessage(plugin.getMessageManager().getMessage(player, "api-result-detail-inbox-save-failed"));
        return true;
    }

    /**
     * When neither the resource pack setting nor discord is visible, the notification usage is
     * shown directly. Otherwise each available settings group gets one line.
     */
    private void sendPlayerSettingsHelp(Player player, MailboxData data) {
        GuiAppearanceManager appearance = plugin.getGuiAppearanceManager();
        boolean resourcePackAvailable = appearance != null && appearance.isResourcePackSettingAvailable();
        boolean discordAvailable = discord().visible(player, false);
        if (!resourcePackAvailable && !discordAvailable) {
            sendNotificationSettingsUsage(player, data);
            return;
        }

        sendHelpHeader(player);
        sendSettingsHelpLine(player, "notification", "help-desc-settings-notification");
        if (resourcePackAvailable) sendSettingsHelpLine(player, "resourcepack", "help-desc-settings-resourcepack");
        if (discordAvailable) sendSettingsHelpLine(player, "discord", "help-desc-settings-discord");
        sendSettingsHelpFooter(player);
    }

    /**
     * Colors argument placeholders red and the text after them white. "notification online
     * <on|off>" becomes "notification online §c<on|off>§r§f". The full line is rendered through
     * the command aliases in the player's language.
     */
    private void sendSettingsHelpLine(Player player, String command, String descriptionKey) {
        player.sendMessage(commandAliases.render(commandLanguage(player), formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-settings"),
                "§r§f " + command.replace("<", "§c<").replace(">", ">§r§f") + "§r",
                "§7" + plugin.getMessageManager().getRawMessage(player, descriptionKey))));
    }

    private void sendSettingsHelpFooter(Player player) {
        player.sendMessage(" ");
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "help-line-top"));
    }

    private void sendNotificationSettingsStatus(Player player, MailboxData data) {
        sendHelpHeader(player);
        sendNotificationSettingsLines(player, data);
        sendSettingsHelpFooter(player);
    }

    /**
     * Prints offline mode, online status and sound status. The kit line appears only when the kit
     * setting is available, and a negative remaining-use count is shown as the localized unlimited
     * text, for example -1.
     */
    private void sendNotificationSettingsLines(Player player, MailboxData data) {
        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "settings-offline-status")
                .replace("%mode%", formatOfflineNotificationMode(player, data.getOfflineNotificationMode())));
        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "settings-online-status")
                .replace("%status%", formatOnOff(player, data.isOnlineNotificationsEnabled())));
        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "settings-sound-alert-status")
                .replace("%status%", formatOnOff(player, data.isOnlineNotificationSoundEnabled())));

        if (isKitNotificationSettingAvailable(data)) {
            int remaining = plugin.getMailboxKitManager().getRemainingUses(data);
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "settings-kit-alert-status")
                    .replace("%status%", formatOnOff(player, data.isMailboxKitNotificationsEnabled()))
                    .replace("%remaining%", remaining < 0
                            ? plugin.getMessageManager().getRawMessage(player, "settings-kit-uses-unlimited")
                            : String.valueOf(remaining)));
        }
    }

    /**
     * The kit line appears only under the same check that gates handleKitNotificationSetting.
     */
    private void sendNotificationSettingsUsage(Player player, MailboxData data) {
        sendHelpHeader(player);
        sendSettingsHelpLine(player, "notification status", "help-desc-settings-notification-status");
        sendSettingsHelpLine(player, "notification offline <simple|advanced|off>", "help-desc-settings-notification-offline");
        sendSettingsHelpLine(player, "notification online <on|off>", "help-desc-settings-notification-online");
        sendSettingsHelpLine(player, "notification soundalert <on|off>", "help-desc-settings-notification-soundalert");

        if (isKitNotificationSettingAvailable(data)) {
            sendSettingsHelpLine(player, "notification kit <on|off>", "help-desc-settings-notification-kit");
        }

        sendSettingsHelpFooter(player);
    }

    /**
     * All four conditions must hold: a kit manager exists, kits are enabled, kit notifications are
     * enabled, and this player's data still has uses left.
     */
    private boolean isKitNotificationSettingAvailable(MailboxData data) {
        return plugin.getMailboxKitManager() != null
                && plugin.getMailboxKitManager().isEnabled()
                && plugin.getMailboxKitManager().isNotificationEnabled()
                && plugin.getMailboxKitManager().hasUsesRemaining(data);
    }

    /**
     * Trims and upper-cases the value before matching the enum name, so " advanced" gives
     * ADVANCED. Blank or unknown values give null, and callers turn that into an invalid-value
     * message.
     */
    private NotificationOfflineMode parseOfflineNotificationMode(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return NotificationOfflineMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts on, true and enabled as true, and off, false and disabled as false, in any letter
     * case. Anything else, including blank or padded text such as " on", gives null.
     */
    private Boolean parseOnOff(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        if (value.equalsIgnoreCase("on")
                || value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("enabled")) {
            return true;
        }

        if (value.equalsIgnoreCase("off")
                || value.equalsIgnoreCase("false")
                || value.equalsIgnoreCase("disabled")) {
            return false;
        }

        return null;
    }

    /**
     * A null mode is shown with the SIMPLE label.
     */
    private String formatOfflineNotificationMode(Player player, NotificationOfflineMode mode) {
        NotificationOfflineMode safeMode = mode == null ? NotificationOfflineMode.SIMPLE : mode;
        return switch (safeMode) {
            case SIMPLE -> plugin.getMessageManager().getRawMessage(player, "settings-mode-simple");
            case ADVANCED -> plugin.getMessageManager().getRawMessage(player, "settings-mode-advanced");
            case OFF -> plugin.getMessageManager().getRawMessage(player, "settings-mode-off");
        };
    }

    private String formatOnOff(Player player, boolean enabled) {
        return plugin.getMessageManager().getRawMessage(player, enabled ? "settings-status-on" : "settings-status-off");
    }

    /**
     * Letters and plain packages always count toward the total. Money mail, COD and COD-return
     * packages count and appear only when the economy hook is available. For example, 2 letters
     * and 1 money mail with no economy give a total of 2 and no money line.
     */
    private void sendMailboxCheck(Player player) {
        MailboxCheckCounts counts = countUncheckedMail(player);
        boolean economyAvailable = plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable();

        int total = counts.letters + counts.packages;
        if (economyAvailable) {
            total += counts.moneyMail + counts.codPackages + counts.codReturnPackages;
        }

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "check-line-top"));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "check-title"));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "check-line-top"));

        if (total <= 0) {
            player.sendMessage(plugin.getMessageManager().getRawMessage(player, "check-none"));
            player.sendMessage(plugin.getMessageManager().getRawMessage(player, "check-line-top"));
            return;
        }

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "check-summary")
                .replace("%total%", String.valueOf(total)));
        player.sendMessage(" ");

        sendMailboxCheckLine(player, "check-letters", counts.letters);
        sendMailboxCheckLine(player, "check-packages", counts.packages);

        if (economyAvailable) {
            sendMailboxCheckLine(player, "check-money-mail", counts.moneyMail);
            sendMailboxCheckLine(player, "check-cod-packages", counts.codPackages);
            sendMailboxCheckLine(player, "check-cod-return-packages", counts.codReturnPackages);
        }

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "check-line-top"));
    }

    /**
     * Categories with a count of zero are left out of the summary.
     */
    private void sendMailboxCheckLine(Player player, String messageKey, int count) {
        if (count <= 0) {
            return;
        }

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, messageKey)
                .replace("%count%", String.valueOf(count)));
    }

    /**
     * Counts both the visible inbox and the queued inbox items. A player without mailbox data gets
     * all zeros, and no record is created.
     */
    private MailboxCheckCounts countUncheckedMail(Player player) {
        MailboxCheckCounts counts = new MailboxCheckCounts();

        MailboxData data = mailboxManager.getMailboxData(player.getUniqueId());
        if (data == null) {
            return counts;
        }

        for (ItemStack item : data.getInboxContents()) {
            countUncheckedMailItem(counts, item);
        }

        for (ItemStack item : data.getQueuedInboxItems()) {
            countUncheckedMailItem(counts, item);
        }

        return counts;
    }

    /**
     * Classifies only items that the notification manager reports as unchecked, testing money
     * first, then packages, then letters. Accepted COD packages are not counted, and returned COD
     * packages are tested before plain COD packages. An unchecked item matching no category is
     * counted nowhere.
     */
    private void countUncheckedMailItem(MailboxCheckCounts counts, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }

        if (plugin.getMailNotificationManager() == null || !plugin.getMailNotificationManager().isUncheckedMailItem(item)) {
            return;
        }

        if (plugin.getMoneyMailManager() != null && plugin.getMoneyMailManager().isMoneyItem(item)) {
            counts.moneyMail++;
            return;
        }

        if (plugin.getPackageManager() != null && plugin.getPackageManager().isPackageItem(item)) {
            if (plugin.getPackageManager().isAcceptedCodPackage(item)) {
                return;
            }

            if (plugin.getPackageManager().isReturnedCodPackage(item)) {
                counts.codReturnPackages++;
            } else if (plugin.getPackageManager().isCodPackage(item)) {
                counts.codPackages++;
            } else {
                counts.packages++;
            }
            return;
        }

        if (plugin.getLetterManager() != null && (plugin.getLetterManager().isLetterItem(item) || plugin.getLetterManager().isBookLetterItem(item))) {
            counts.letters++;
        }
    }

    /**
     * Mutable counters filled by countUncheckedMailItem and read directly by sendMailboxCheck.
     */
    private static final class MailboxCheckCounts {
        private int letters;
        private int packages;
        private int moneyMail;
        private int codPackages;
        private int codReturnPackages;
    }

    /**
     * current is the player's existing mailbox count, or 0 without data. The limit comes from
     * canRegisterAnotherMailbox. On success, registration mode starts and the prompt shows current
     * and max, for example "1" of "3".
     */
    private boolean handlePlayerRegister(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        int current = 0;
        MailboxData existing = mailboxManager.getMailboxData(player.getUniqueId());

        if (existing != null) {
            current = existing.getMailboxCount();
        }

        int max = mailboxManager.getMaxMailboxesPerPlayer();

        if (!mailboxManager.canRegisterAnotherMailbox(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "mailbox-limit-reached")
                    .replace("%max%", String.valueOf(max)));
            return true;
        }

        mailboxManager.startRegistrationMode(player);

        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "registration-prompt")
                .replace("%current%", String.valueOf(current))
                .replace("%max%", String.valueOf(max)));

        return true;
    }

    /**
     * Requires a registered mailbox. It then opens the unregister selection GUI and plays the
     * selector-open sound.
     */
    private boolean handlePlayerUnregister(Player player) {
        if (!player.hasPermission("mailboxgui.player.use")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return true;
        }

        if (!mailboxManager.hasRegisteredMailbox(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-mailbox"));
            return true;
        }

        new PlayerUnregisterMenuGUI(plugin).open(player);
        plugin.getSoundManager().play(player, "selector-open");
        return true;
    }

    /**
     * Looks for an exact online name first. An online NPC, or a null data result, is reported as
     * not found. When the name is not online, it falls back to stored mailbox data by name, again
     * rejecting NPC owners. Either path starts the admin create flow for the target's UUID.
     */
    private boolean handleAdminRegister(Player player, String[] args) {
        if (!player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.tools.managemailbox.register")
                && !player.hasPermission("mailboxgui.admin.tools.managemailbox.*")
                && !player.hasPermission("mailboxgui.admin.tools.*")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (args.length < 2) {
            sendAdminHelpMenu(player, 1);
            return true;
        }

        Player targetPlayer = plugin.getServer().getPlayerExact(args[1]);

        if (targetPlayer != null) {
            if (PlayerIdentityManager.isNpc(plugin, targetPlayer)
                    || mailboxManager.getOrCreateData(targetPlayer.getUniqueId(), targetPlayer.getName()) == null) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
                return true;
            }

            plugin.getAdminManager().startAdminRegisteredMailboxCreate(player, targetPlayer.getUniqueId());
            return true;
        }

        MailboxData data = mailboxManager.getMailboxDataByPlayerName(args[1]);

        if (data == null || PlayerIdentityManager.isNpc(plugin, data.getOwnerUuid())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
            return true;
        }

        plugin.getAdminManager().startAdminRegisteredMailboxCreate(player, data.getOwnerUuid());
        return true;
    }

    /**
     * Enables unregister mode for the admin and sends the prompt. No target is named here.
     */
    private boolean handleAdminUnregister(Player player) {
        if (!player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.tools.managemailbox.unregister")
                && !player.hasPermission("mailboxgui.admin.tools.managemailbox.*")
                && !player.hasPermission("mailboxgui.admin.tools.*")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        mailboxManager.startAdminUnregisterMode(player);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-unregister-prompt"));
        return true;
    }

    /**
     * Only the form "import player <names...>" is accepted. The names are joined with single
     * spaces, so "import player A B" passes "A B" to the import manager. Any other form shows
     * usage.
     */
    private boolean handleAdminImport(Player player, String[] args) {
        if (!player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.import")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (args.length >= 3 && args[1].equalsIgnoreCase("player")) {
            StringBuilder requestedNames = new StringBuilder();

            for (int i = 2; i < args.length; i++) {
                if (requestedNames.length() > 0) {
                    requestedNames.append(' ');
                }

                requestedNames.append(args[i]);
            }

            plugin.getPlayerDataImportManager().importPlayersByNames(player, requestedNames.toString());
            return true;
        }

        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-import-playerdata-usage"));
        return true;
    }

    /**
     * args[1] is either "all" or a player name, and it decides which permission applies. A third
     * argument must be exactly CONFIRM in capitals, and more than three arguments are refused.
     * Without CONFIRM the command only shows warnings or a preview. For example, "purge <name>"
     * shows the preview count and "purge <name> CONFIRM" runs the purge.
     */
    private boolean handleAdminPurge(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendAdminPurgeMessage(sender, "admin-purge-usage");
            return true;
        }

        boolean purgeAll = args[1].equalsIgnoreCase("all");

        if (purgeAll && !hasPurgeAllPermission(sender)) {
            sendAdminPurgeNoPermission(sender);
            return true;
        }

        if (!purgeAll && !hasPurgePlayerPermission(sender)) {
            sendAdminPurgeNoPermission(sender);
            return true;
        }

        // Lower-case "confirm" counts as invalid, unlike the update and console clean commands,
        // which accept any letter case.
        if (args.length > 3 || (args.length == 3 && !"CONFIRM".equals(args[2]))) {
            sendAdminPurgeMessage(sender, "admin-purge-invalid-confirmation");
            return true;
        }

        if (args.length < 3) {
            if (purgeAll) {
                sendAdminPurgeMessage(sender, "admin-purge-all-warning-header");
                sendAdminPurgeMessage(sender, "admin-purge-all-warning-body");
                sendAdminPurgeMessage(sender, "admin-purge-all-confirm");
                return true;
            }

            // The preview for one player gives the resolved name and the inbox item count. The
            // confirmation hint echoes the name as typed.
            MailboxPurgeManager.PurgePreview preview = purgeManager.previewPlayer(args[1]);

            if (preview.status() == MailboxPurgeManager.PurgeStatus.PLAYER_NOT_FOUND) {
                sendAdminPurgeMessage(sender, "admin-purge-player-not-found", "%player%", args[1]);
                return true;
            }

            sendAdminPurgeMessage(sender, "admin-purge-player-warning-header", "%player%", preview.playerName());
            sendAdminPurgeMessage(sender, "admin-purge-player-warning-count", "%count%", String.valueOf(preview.inboxItems()));
            sendAdminPurgeMessage(sender, "admin-purge-player-confirm", "%player%", args[1]);
            return true;
        }

        // A purge of all mailboxes receives the sender's name. A purge of one player receives the
        // name as typed.
        MailboxPurgeManager.PurgeResult result = purgeAll
                ? purgeManager.purgeAll(sender.getName())
                : purgeManager.purgePlayer(args[1]);

        sendAdminPurgeResult(sender, result, args[1]);
        return true;
    }

    /**
     * Console senders confirm inline with "clean confirm" in any letter case, and any other form
     * prints the warnings. Players must run the bare command. It puts them in the pending set and
     * prints the warnings, and the cleanup runs only after they answer in chat. Permission is
     * checked only for players.
     */
    private boolean handleAdminClean(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (!player.hasPermission("mailboxgui.admin") && !player.hasPermission("mailboxgui.admin.clean")) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
                return true;
            }
        }

        if (!(sender instanceof Player playerSender)) {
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

        // Players who add any argument, confirm included, are refused, so confirming always goes
        // through the chat handshake.
        if (args.length > 1) {
            sendAdminCleanMessage(playerSender, "admin-clean-command-confirm-not-allowed");
            sendAdminCleanMessage(playerSender, "admin-clean-command-confirm-help");
            return true;
        }

        // Players confirm through chat; see onAdminCleanConfirmationChat.
        pendingAdminCleanConfirmations.add(playerSender.getUniqueId());
        sendAdminCleanMessage(playerSender, "admin-clean-warning-header");
        sendAdminCleanMessage(playerSender, "admin-clean-warning-check-data");
        sendAdminCleanMessage(playerSender, "admin-clean-warning-updated-or-converted");
        sendAdminCleanMessage(playerSender, "admin-clean-player-confirm");
        sendAdminCleanMessage(playerSender, "admin-clean-player-cancel");
        sendAdminCleanMessage(playerSender, "admin-clean-player-lock");
        return true;
    }

    /**
     * Deletes generated backups at once. Any failure gives only the failure count. Otherwise it
     * reports either nothing deleted or the counts of deleted files and folders, then any
     * preserved markers, and ends with the note that active data was left untouched.
     */
    private boolean executeAdminClean(CommandSender sender) {
        sendAdminCleanMessage(sender, "admin-clean-starting");

        BackupMaintenance.CleanupResult result = BackupMaintenance.cleanGeneratedBackupsNow(plugin);

        if (result.getFailures() > 0) {
            sendAdminCleanMessage(sender, "admin-clean-failed", "%failures%", String.valueOf(result.getFailures()));
            return true;
        }

        if (!result.hasDeletedAnything()) {
            sendAdminCleanMessage(sender, "admin-clean-none");
        } else {
            sendAdminCleanMessage(sender, "admin-clean-complete",
                    "%files%", String.valueOf(result.getFilesDeleted()),
                    "%folders%", String.valueOf(result.getFoldersDeleted()));
        }

        if (result.getPreservedMarkers() > 0) {
            sendAdminCleanMessage(sender, "admin-clean-preserved-markers",
                    "%markers%", String.valueOf(result.getPreservedMarkers()));
        }

        sendAdminCleanMessage(sender, "admin-clean-active-untouched");
        return true;
    }

    /**
     * Runs for every chat message but acts only for pending players. The message is cancelled so
     * the answer never reaches public chat. Exactly "CLEAN" runs the cleanup, "cancel" in any case
     * aborts it, and anything else prints reminders. The work is moved to the main thread with
     * runTask because this event can fire off it.
     */
    @EventHandler
    public void onAdminCleanConfirmationChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        if (!pendingAdminCleanConfirmations.contains(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);

        // A null message counts as empty text, which matches neither answer and so produces the
        // reminders.
        String message = event.getMessage() == null ? "" : event.getMessage().trim();

        if ("CLEAN".equals(message)) {
            // The entry is removed before the task is scheduled, so a second "CLEAN" typed quickly
            // afterwards is treated as normal chat and does not start a second cleanup.
            pendingAdminCleanConfirmations.remove(player.getUniqueId());
            plugin.getServer().getScheduler().runTask(plugin, () -> executeAdminClean(player));
            return;
        }

        if ("cancel".equalsIgnoreCase(message)) {
            pendingAdminCleanConfirmations.remove(player.getUniqueId());
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    sendAdminCleanMessage(player, "admin-clean-cancelled")
            );
            return;
        }

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            sendAdminCleanMessage(player, "admin-clean-pending");
            sendAdminCleanMessage(player, "admin-clean-pending-response");
            sendAdminCleanMessage(player, "admin-clean-pending-no-other");
        });
    }

    /**
     * While a confirmation is pending, every command from that player is cancelled, including
     * another clean command, and the player is told to answer in chat.
     */
    @EventHandler
    public void onAdminCleanPendingCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        if (!pendingAdminCleanConfirmations.contains(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        sendAdminCleanMessage(player, "admin-clean-pending-command");
        sendAdminCleanMessage(player, "admin-clean-pending-response");
        sendAdminCleanMessage(player, "admin-clean-commands-blocked");
    }

    /**
     * Sends the localized clean message after applying placeholder pairs.
     */
    private void sendAdminCleanMessage(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(getAdminCleanMessage(sender, key, replacements));
    }

    /**
     * Uses the player's language when the sender is a player. Replacements are read as placeholder
     * and value pairs, and a trailing unpaired entry is ignored. For example, ("%files%", "3",
     * "%folders%", "1") fills both counts.
     */
    private String getAdminCleanMessage(CommandSender sender, String key, String... replacements) {
        String message = sender instanceof Player player
                ? plugin.getMessageManager().getRawMessage(player, key)
                : plugin.getMessageManager().getRawMessage(key);

        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        return message;
    }

    /**
     * When the result has no player name, the name as typed is used, and a missing provider type
     * is shown as UNKNOWN. Whether the all-mailboxes or the single-player wording is used depends
     * on whether the requested target was "all".
     */
    private void sendAdminPurgeResult(CommandSender sender, MailboxPurgeManager.PurgeResult result, String requestedTarget) {
        String playerName = result.playerName() == null ? requestedTarget : result.playerName();
        String provider = result.providerType() == null ? "UNKNOWN" : result.providerType().name();

        switch (result.status()) {
            case SUCCESS -> {
                if ("all".equalsIgnoreCase(requestedTarget)) {
                    sendAdminPurgeMessage(sender, "admin-purge-all-success",
                            "%players%", String.valueOf(result.playerRecordsProcessed()),
                            "%mail%", String.valueOf(result.inboxItemsRemoved()),
                            "%shared%", String.valueOf(result.sharedAdminInboxItemsRemoved()),
                            "%provider%", provider);
                } else {
                    sendAdminPurgeMessage(sender, "admin-purge-player-success",
                            "%player%", playerName,
                            "%count%", String.valueOf(result.inboxItemsRemoved()),
                            "%provider%", provider);
                }
            }
            case NOTHING_TO_PURGE -> {
                if ("all".equalsIgnoreCase(requestedTarget)) {
                    sendAdminPurgeMessage(sender, "admin-purge-all-none", "%provider%", provider);
                } else {
                    sendAdminPurgeMessage(sender, "admin-purge-player-none",
                            "%player%", playerName,
                            "%provider%", provider);
                }
            }
            case PLAYER_NOT_FOUND -> sendAdminPurgeMessage(sender, "admin-purge-player-not-found", "%player%", requestedTarget);
            case BUSY -> sendAdminPurgeMessage(sender, "admin-purge-busy");
            case PROVIDER_ERROR -> sendAdminPurgeMessage(sender, "admin-purge-provider-error", "%error%", safeMessage(result.message()));
            case PARTIAL_FAILURE -> sendAdminPurgeMessage(sender, "admin-purge-partial",
                    "%players%", String.valueOf(result.playerRecordsProcessed()),
                    "%mail%", String.valueOf(result.inboxItemsRemoved()),
                    "%shared%", String.valueOf(result.sharedAdminInboxItemsRemoved()),
                    "%failed%", String.valueOf(result.recordsFailed()),
                    "%provider%", provider);
            case VALIDATION_FAILED -> sendAdminPurgeMessage(sender, "admin-purge-validation-failed");
            case PERMISSION_DENIED -> sendAdminPurgeNoPermission(sender);
            case INVALID_CONFIRMATION -> sendAdminPurgeMessage(sender, "admin-purge-invalid-confirmation");
        }
    }

    /**
     * Non-player senders always pass. Players need the admin node, the purge wildcard or the
     * player-purge node.
     */
    private boolean hasPurgePlayerPermission(CommandSender sender) {
        return !(sender instanceof Player player)
                || player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.purge.*")
                || player.hasPermission("mailboxgui.admin.purge.player");
    }

    /**
     * Same as the player check, but with the all-purge node in place of the player-purge node.
     */
    private boolean hasPurgeAllPermission(CommandSender sender) {
        return !(sender instanceof Player player)
                || player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.purge.*")
                || player.hasPermission("mailboxgui.admin.purge.all");
    }

    private void sendAdminPurgeNoPermission(CommandSender sender) {
        if (sender instanceof Player player) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getRawMessage("admin-no-permission"));
        }
    }

    /**
     * Same pair replacement as getAdminCleanMessage, and the result is sent at once.
     */
    private void sendAdminPurgeMessage(CommandSender sender, String key, String... replacements) {
        String message = sender instanceof Player player
                ? plugin.getMessageManager().getRawMessage(player, key)
                : plugin.getMessageManager().getRawMessage(key);

        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        sender.sendMessage(message);
    }

    /**
     * A null or blank provider message becomes a fixed fallback text so %error% is never left
     * empty.
     */
    private String safeMessage(String message) {
        return message == null || message.isBlank() ? "unknown provider error" : message;
    }

    private void sendRawMessage(CommandSender sender, String key) {
        if (sender instanceof Player player) {
            player.sendMessage(plugin.getMessageManager().getRawMessage(player, key));
        } else {
            sender.sendMessage(plugin.getMessageManager().getRawMessage(key));
        }
    }

    /**
     * Returns the message text without sending it, so callers can fill placeholders first.
     */
    private String raw(CommandSender sender, String key) {
        return sender instanceof Player player
                ? plugin.getMessageManager().getRawMessage(player, key)
                : plugin.getMessageManager().getRawMessage(key);
    }

    /**
     * Console senders skip the permission check. A missing update checker gets an unavailable
     * message. Otherwise the manual check is started for the sender.
     */
    private boolean handleAdminUpdateCheck(CommandSender sender) {
        if (sender instanceof Player player
                && !player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.update")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (plugin.getUpdateCheckerManager() == null) {
            sendRawMessage(sender, "admin-update-checker-unavailable");
            return true;
        }

        plugin.getUpdateCheckerManager().checkManually(sender);
        return true;
    }

    /**
     * "update confirm", in any letter case, applies a prepared update. Any other form, the bare
     * command included, prepares one.
     */
    private boolean handleAdminUpdate(CommandSender sender, String[] args) {
        if (sender instanceof Player player
                && !player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.update")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (plugin.getUpdateCheckerManager() == null) {
            sendRawMessage(sender, "admin-update-checker-unavailable");
            return true;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
            plugin.getUpdateCheckerManager().confirmUpdate(sender);
            return true;
        }

        plugin.getUpdateCheckerManager().prepareUpdate(sender);
        return true;
    }

    /**
     * Joins tokens from startIndex with single spaces. (["a", "b", "c"], 1) gives "b c", and a
     * null array or an out-of-range start gives "".
     */
    private String joinArgs(String[] args, int startIndex) {
        if (args == null || startIndex >= args.length) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = startIndex; i < args.length; i++) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Refused while network mode is on. "convert current" reports the storage state. Otherwise
     * exactly one target type is needed. It must parse and must differ from the current type. The
     * conversion result comes back from this call, after which failure or success messages are
     * sent, including the backup path when one was created.
     */
    private boolean handleAdminConvert(CommandSender sender, String[] args) {
        if (sender instanceof Player player
                && !player.hasPermission("mailboxgui.admin")
                && !player.hasPermission("mailboxgui.admin.convert")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-no-permission"));
            return true;
        }

        if (isNetworkModeEnabled()) {
            sendAdminConvertMessage(sender, "admin-convert-network-disabled");
            return true;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("current")) {
            return handleAdminConvertCurrent(sender);
        }

        if (args.length != 2) {
            sendAdminConvertMessage(sender, "admin-convert-usage-current");
            sendAdminConvertMessage(sender, "admin-convert-usage-target");
            return true;
        }

        // The source type comes from configured storage settings first and from the active
        // provider only as a fallback. handleAdminConvertCurrent uses the opposite order.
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

        if (fromType == toType) {
            sendAdminConvertMessage(sender, "admin-convert-already-current", "%storage%", toType.name());
            return true;
        }

        sendAdminConvertMessage(sender, "admin-convert-starting", "%from%", fromType.name(), "%to%", toType.name());

        StorageConversionManager.StorageConversionResult result =
                plugin.getStorageConversionManager().convert(
                        fromType,
                        toType,
                        message -> sendAdminConvertProgressMessage(sender, message)
                );

        if (!result.isSuccessful()) {
            sendAdminConvertMessage(sender, "admin-convert-failed");

            sendAdminConvertMessage(sender,
                    "admin-convert-remains",
                    "%storage%", fromType.name()
            );

            return true;
        }

        sendAdminConvertMessage(
                sender,
                "admin-convert-complete",
                "%players%", String.valueOf(result.getCopiedPlayers()),
                "%from%", result.getFromType().name(),
                "%to%", result.getToType().name()
        );

        if (result.getBackupPath() != null && !result.getBackupPath().isBlank()) {
            sendAdminConvertMessage(
                    sender,
                    "admin-convert-backup-created",
                    "%path%", result.getBackupPath()
            );
        }

        sendAdminConvertMessage(
                sender,
                "admin-convert-config-updated",
                "%storage%", result.getToType().name()
        );

        sendAdminConvertMessage(
                sender,
                "admin-convert-reloaded-active",
                "%storage%", result.getToType().name()
        );

        return true;
    }
    private boolean isNetworkModeEnabled() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    private StorageType getCurrentStorageTypeForConversion() {
        if (plugin.getStorageSettings() != null && plugin.getStorageSettings().getStorageType() != null) {
            return plugin.getStorageSettings().getStorageType();
        }

        if (plugin.getStorageProvider() != null) {
            return plugin.getStorageProvider().getStorageType();
        }

        return null;
    }

    /**
     * The active type is preferred over the configured one for the headline. Each known value is
     * then listed, and a mismatch note follows when both are known and differ.
     */
    private boolean handleAdminConvertCurrent(CommandSender sender) {
        StorageType activeType = plugin.getStorageProvider() != null
                ? plugin.getStorageProvider().getStorageType()
                : null;

        StorageType configuredType = plugin.getStorageSettings() != null
                ? plugin.getStorageSettings().getStorageType()
                : null;

        StorageType currentType = activeType != null ? activeType : configuredType;

        if (currentType == null) {
            sendAdminConvertMessage(sender, "admin-convert-current-undetermined");
            return true;
        }

        sendAdminConvertMessage(
                sender,
                "admin-convert-current-status",
                "%storage%", currentType.name()
        );

        if (configuredType != null) {
            sendAdminConvertMessage(
                    sender,
                    "admin-convert-current-configured",
                    "%storage%", configuredType.name()
            );
        }

        if (activeType != null) {
            sendAdminConvertMessage(
                    sender,
                    "admin-convert-current-active",
                    "%storage%", activeType.name()
            );
        }

        if (activeType != null && configuredType != null && activeType != configuredType) {
            sendAdminConvertMessage(sender, "admin-convert-current-mismatch");
        }

        return true;
    }

    /**
     * Known progress strings from the converter map to localized keys. Any other string is sent
     * unchanged in yellow, so if the converter changes its wording, the message falls back to
     * untranslated text.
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
     * Same language choice and placeholder pair replacement as the clean and purge helpers.
     */
    private String getAdminConvertMessage(CommandSender sender, String key, String... replacements) {
        String message = sender instanceof Player player
                ? plugin.getMessageManager().getRawMessage(player, key)
                : plugin.getMessageManager().getRawMessage(key);

        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        return message;
    }

    /**
     * Matches an enum constant name after trimming, ignoring case. Blank or unmatched input gives
     * null, which the caller reports as an invalid type.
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
     * The isConsole checks share one shape: false for players, then the subcommand at index 0
     * under the admin alias, or "admin" followed by the subcommand at index 1 under the player
     * root.
     */
    private boolean isConsoleItemTemplate(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) return false;
        if (adminAlias) return args.length >= 1 && itemTemplateCommandHandler.isTemplateCommand(args[0]);
        return args.length >= 2 && args[0].equalsIgnoreCase("admin") && itemTemplateCommandHandler.isTemplateCommand(args[1]);
    }

    /**
     * Recognizes send shortcuts for the console, so they reach the shortcut handler before the
     * player-only gate.
     */
    private boolean isConsoleAdminSend(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && adminSendCommandHandler.isSendShortcut(args[0]);
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && adminSendCommandHandler.isSendShortcut(args[1]);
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

    private boolean isConsoleAdminTestCommand(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && isHiddenTestCommand(args[0]);
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && isHiddenTestCommand(args[1]);
    }

    private boolean isHiddenTestCommand(String input) {
        return input != null && (
                input.equalsIgnoreCase("testletter")
                        || input.equalsIgnoreCase("testpackage")
                        || input.equalsIgnoreCase("testmoney")
                        || input.equalsIgnoreCase("testaipackage")
                        || input.equalsIgnoreCase("testaimoney")
        );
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
    private boolean isConsoleAdminPurge(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && args[0].equalsIgnoreCase("purge");
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("purge");
    }
    /**
     * Unlike the sibling checks, this one needs an exact argument count, so console input with
     * trailing tokens is not treated as an update check.
     */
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
    private boolean isConsoleAdminScheduledMail(CommandSender sender, boolean adminAlias, String[] args) {
        if (sender instanceof Player) {
            return false;
        }

        if (adminAlias) {
            return args.length >= 1 && args[0].equalsIgnoreCase("scheduledmail");
        }

        return args.length >= 2
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("scheduledmail");
    }

    /**
     * Checked first among the console admin routes in executeCommand.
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
     * Copies the tail from startIndex. ["admin", "purge", "all"] with 1 gives ["purge", "all"]. A
     * null array or an out-of-range start gives an empty array.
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
     * Collects the player lines and, for players with any admin permission, adds a blank line and
     * the admin lines. Both sets are then paged together under "/mb help".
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

    private void sendAdminHelpMenu(Player player, int requestedPage) {
        List<String> lines = new ArrayList<>();
        collectAdminHelpLines(player, lines);
        sendPagedHelpMenu(player, lines, requestedPage, "/mba help");
    }

    /**
     * Console help is not paged and uses fixed yellow lines, apart from the localized section
     * title and the rendered help command. Each send shortcut line appears only when that shortcut
     * is enabled.
     */
    private void sendConsoleAdminHelpMenu(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getRawMessage("help-section-admin"));
        sender.sendMessage(ChatColor.YELLOW + commandAliases.render(commandLanguage(sender), "/mba help"));
        if (discord().visible(sender, true)) sender.sendMessage(ChatColor.YELLOW + "/mba discord help");
        sender.sendMessage(ChatColor.YELLOW + "/mba reload");
        sender.sendMessage(ChatColor.YELLOW + "/mba updatecheck");
        sender.sendMessage(ChatColor.YELLOW + "/mba update");
        plugin.getNetworkBridge().sendEditionHelp(sender);

        sender.sendMessage(ChatColor.YELLOW + "/mba scheduledmail <reload|list|info|run|enable|disable>");

        if (isAdminSendShortcutEnabled("sl")) {
            sender.sendMessage(ChatColor.YELLOW + "/mba sl <recipients> '<message>' --from <sender> --delay <seconds>");
        }

        if (isAdminSendShortcutEnabled("sla")) {
            sender.sendMessage(ChatColor.YELLOW + "/mba sla <recipients> '<message>' --title <title> --from <sender> --delay <seconds>");
        }

        if (isAdminSendShortcutEnabled("sp")) {
            sender.sendMessage(ChatColor.YELLOW + "/mba sp <recipients> [item:amount,t:id:amount,xp:amount] --from <sender> --delay <seconds>");
        }

        if (isAdminSendShortcutEnabled("scod")) {
            sender.sendMessage(ChatColor.YELLOW + "/mba scod <recipients> p:<price> r:<player>/admin [item:amount,t:id:amount,xp:amount] --from <sender> --delay <seconds> --expire <time>");
        }

        if (isAdminSendShortcutEnabled("sm")) {
            sender.sendMessage(ChatColor.YELLOW + "/mba sm <recipients> <amount> --from <sender> --delay <seconds>");
        }
    }

    /**
     * Reads args[1] with a minimum of 1. A missing argument or a value that is not a number gives
     * 1. The upper bound is applied in sendPagedHelpMenu.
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
     * Works out the pages from the line count. With 19 lines there are 3 pages, and page 3 shows
     * indices 16 to 18. A request for page 9 is clamped to 3, and an empty list still gives one
     * empty page. Each line is rendered through the command aliases so commands appear in the
     * player's language.
     */
    private void sendPagedHelpMenu(Player player, List<String> lines, int requestedPage, String pageCommand) {
        int totalPages = Math.max(1, (int) Math.ceil(lines.size() / (double) HELP_LINES_PER_PAGE));
        int page = Math.min(Math.max(1, requestedPage), totalPages);
        int startIndex = (page - 1) * HELP_LINES_PER_PAGE;
        int endIndex = Math.min(lines.size(), startIndex + HELP_LINES_PER_PAGE);

        sendHelpHeader(player);

        for (int i = startIndex; i < endIndex; i++) {
            player.sendMessage(commandAliases.render(commandLanguage(player), lines.get(i)));
        }

        player.sendMessage(" ");
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "help-page-footer")
                .replace("%page%", String.valueOf(page))
                .replace("%pages%", String.valueOf(totalPages))
                .replace("%command%", commandAliases.render(commandLanguage(player), pageCommand)));
        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "help-line-top"));
    }

    /**
     * The version comes from the plugin description and fills %version% in the main title. Both
     * titles are centered.
     */
    private void sendHelpHeader(Player player) {
        String version = plugin.getDescription().getVersion();

        player.sendMessage(plugin.getMessageManager().getRawMessage(player, "help-line-top"));
        player.sendMessage(" ");
        player.sendMessage(center(plugin.getMessageManager()
                .getRawMessage(player, "help-title-main")
                .replace("%version%", version)));
        player.sendMessage(center(plugin.getMessageManager().getRawMessage(player, "help-title-sub")));
        player.sendMessage(" ");
    }

    /**
     * Optional lines follow the same checks their commands use: open needs the toggle and
     * permission, kit needs canUseKit, send needs a non-empty type list, and track needs tracking
     * enabled. The other player lines are always listed.
     */
    private void collectPlayerHelpLines(Player player, List<String> lines) {
        lines.add(plugin.getMessageManager().getRawMessage(player, "help-section-player"));
        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-command-base-alias"),
                plugin.getMessageManager().getRawMessage(player, "help-desc-base")));
        if (isCommandMailboxOpenEnabled() && player.hasPermission("mailboxgui.player.open")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-open"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-open")));
        }

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-guide"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-guide")));

        if (plugin.getMailboxKitManager() != null
                && plugin.getMailboxKitManager().canUseKit(player)) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-kit"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-kit")));
        }

        collectPlayerSendHelpLine(player, lines);

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-check"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-check")));

        if (isMailTrackingEnabled()) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-track"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-track")));
        }

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-settings"),
                "",
                playerSettingsDescription(player)));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-register"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-register")));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-unregister"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-unregister")));
    }

    /**
     * Picks the description key from what is available: both the resource pack and discord, only
     * the resource pack, only discord, or notifications alone.
     */
    private String playerSettingsDescription(Player player) {
        GuiAppearanceManager appearance = plugin.getGuiAppearanceManager();
        boolean pack = appearance != null && appearance.isResourcePackSettingAvailable();
        boolean discord = discord().visible(player, false);
        String key = pack && discord ? "help-desc-settings" : pack
                ? "help-desc-settings-with-resourcepack" : discord
                ? "help-desc-settings-with-discord" : "help-desc-settings-notifications-only";
        return plugin.getMessageManager().getRawMessage(player, key);
    }

    /**
     * Some admin lines are always listed. Others follow the same checks as their handlers: admin
     * inbox access, inbox notifications, discord visibility, edition commands, convert outside
     * network mode, enabled send shortcuts, scheduled mail and the debug-gated tests. The extra
     * COD admin line appears only with the admin inbox enabled.
     */
    private void collectAdminHelpLines(Player player, List<String> lines) {
        lines.add(plugin.getMessageManager().getRawMessage(player, "help-section-admin"));
        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-base-alias"),
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-base")));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-tools"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-tools")));

        if (plugin.isAdminInboxEnabled() && canOpenSharedAdminInbox(player)) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-admininbox"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-admininbox")));
        }

        if (canUseSharedAdminInboxNotifications(player)) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-inboxnotification"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-inboxnotification")));
        }

        if (discord().visible(player, true)) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"), "§f discord§r", "", plugin.getMessageManager().getRawMessage(player, "help-desc-admin-discord")));
        }

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-register"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-register")));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-unregister"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-unregister")));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-import-playerdata"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-import-playerdata")));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-reload"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-reload")));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-updatecheck"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-updatecheck")));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-update"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-update")));
        // Message keys are built from each edition command name, so a name "x" reads
        // help-command-admin-x and help-desc-admin-x.
        for (String editionCommand : plugin.getNetworkBridge().getEditionCommands(player)) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-" + editionCommand), "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-" + editionCommand)));
        }

        if (!isNetworkModeEnabled()) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-convert-current"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-convert-current")));

            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-convert"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-convert")));
        }

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-purge"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-purge")));


        if (isAdminSendShortcutEnabled("sl")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-letter"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-letter")));
        }
        if (isAdminSendShortcutEnabled("sla")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-book-letter"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-book-letter")));
        }

        if (isAdminSendShortcutEnabled("sp")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-package"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-package")));
        }

        if (isAdminSendShortcutEnabled("scod")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-cod"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-cod")));

            if (plugin.isAdminInboxEnabled()) {
                lines.add(plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-cod-admin"));
            }
        }

        if (isAdminSendShortcutEnabled("sm")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-send-money"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-send-money")));
        }
        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-itemtemplate-save"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-itemtemplate-save")));
        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-itemtemplate-list"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-itemtemplate-list")));
        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-itemtemplate-delete"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-itemtemplate-delete")));
        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-itemtemplate-give"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-itemtemplate-give")));

        lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                plugin.getMessageManager().getRawMessage(player, "help-command-admin-clean"),
                "",
                plugin.getMessageManager().getRawMessage(player, "help-desc-admin-clean")));
        if (canUseScheduledMail(player)) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-scheduledmail"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-scheduledmail")));
        }

        if (canUseHiddenTestCommand(player, "letter")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-testletter"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-testletter")));
        }

        if (canUseHiddenTestCommand(player, "package")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-testpackage"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-testpackage")));
        }

        if (canUseHiddenTestCommand(player, "money")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-testmoney"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-testmoney")));
        }

        if (canUseHiddenTestCommand(player, "admininbox.package")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-testaipackage"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-testaipackage")));
        }

        if (canUseHiddenTestCommand(player, "admininbox.money")) {
            lines.add(formatHelpLine(plugin.getMessageManager().getRawMessage(player, "help-command-admin-base"),
                    plugin.getMessageManager().getRawMessage(player, "help-command-admin-testaimoney"),
                    "",
                    plugin.getMessageManager().getRawMessage(player, "help-desc-admin-testaimoney")));
        }

    }

    /**
     * Sends every admin help line in one go, with no header and no paging.
     */
    private void sendAdminHelpLines(Player player) {
        List<String> lines = new ArrayList<>();
        collectAdminHelpLines(player, lines);

        for (String line : lines) {
            player.sendMessage(line);
        }
    }

    /**
     * Joins the parts straight into "§7  " + command + subcommand + subsubcommand + " §8- " +
     * description. Callers pass "" for parts they do not need.
     */
    private String formatHelpLine(String command, String subcommand, String subsubcommand, String description) {
        return "§7  " + command + subcommand + subsubcommand + " §8- " + description;
    }

    /**
     * Measures the text with colors stripped and pads by half the remaining width. Text at or
     * above 38 visible characters gets no padding, and text that cannot be stripped is returned
     * unchanged.
     */
    private String center(String text) {
        String stripped = ChatColor.stripColor(text);

        if (stripped == null) {
            return text;
        }

        int padding = Math.max(0, (HELP_WIDTH - stripped.length()) / 2);
        return " ".repeat(padding) + text;
    }

    /**
     * Uses the same language scope and normalization as execution. Discord prefixes are handed to
     * the discord completer. Otherwise canonical suggestions are computed from the normalized
     * arguments, and the alias helper maps them back to the raw tokens the player typed.
     */
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String canonicalRoot=plugin.getCommandSyntaxSupport().roots().language(alias);
        try(var scope=CommandLanguageContext.open(canonicalRoot,CommandSyntaxLocale.forRoot(plugin,sender,canonicalRoot))){
        boolean admin = plugin.getCommandSyntaxSupport().roots().canonical(alias).equals("mba");
        String[] normalized = normalizeCommand(sender, admin, alias, args);
        int prefix = discordPrefix(admin, normalized);
        if (prefix > 0) return discord().complete(sender, admin || normalized[0].equalsIgnoreCase("admin"), shiftArgs(normalized, prefix), commandLanguage(sender));
        return commandAliases.complete(commandLanguage(sender), admin, args, completeCanonical(sender, command, admin ? "mba" : "mb", normalized));
    }}

    /**
     * First normalizes with no player names and with the available kit names. A second pass is
     * needed only for admin send shortcuts, whether under the admin alias or as "admin
     * <shortcut>". Both passes start from the raw arguments, so the second does not build on the
     * first.
     */
    private String[] normalizeCommand(CommandSender sender, boolean admin, String label, String[] args) {
        String language = commandLanguage(sender);
        Set<String> kitNames = plugin.getMailboxKitManager() == null ? Set.of()
                : new HashSet<>(plugin.getMailboxKitManager().getAvailableKitNames());
        String[] normalized = commandAliases.normalize(language, admin, args, Set.of(), kitNames);
        // root is the index where the admin subcommand sits: 1 after a leading "admin" under the
        // player root, otherwise 0.
        int root = !admin && normalized.length > 0 && normalized[0].equals("admin") ? 1 : 0;
        if (!admin && root != 1 || normalized.length <= root
                || !adminSendCommandHandler.isSendShortcut(normalized[root])) return normalized;
        // Send shortcuts are normalized again with known player names.
        Set<String> names = new HashSet<>();
        // Recipient names come from stored mailbox data and from online players. The set removes
        // duplicates between the two.
        for (MailboxData data : mailboxManager.getAllMailboxData()) if (data.getLastKnownName() != null) names.add(data.getLastKnownName());
        for (Player online : plugin.getServer().getOnlinePlayers()) names.add(online.getName());
        return commandAliases.normalize(language, admin, args, names, kitNames);
    }

    /**
     * Resolves the sender's command language. Alias rendering, normalization and the discord
     * hand-off all use it.
     */
    private String commandLanguage(CommandSender sender) {
        return CommandSyntaxLocale.resolve(plugin, sender);
    }

    /**
     * Returns 1 for "discord" under the admin alias, and 2 for "admin discord" or "settings
     * discord" under the player root. Any other input gives 0, which means there is no discord
     * route.
     */
    private int discordPrefix(boolean admin, String[] args) {
        if (admin && args.length > 0 && args[0].equalsIgnoreCase("discord")) return 1;
        if (!admin && args.length > 1 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("discord")) return 2;
        if (!admin && args.length > 1 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("discord")) return 2;
        return 0;
    }

    /**
     * NPC players get no suggestions. Console senders count as admins, and so do players with any
     * admin menu permission. Under the admin alias all arguments go to completeAdminArgs. Under
     * the player root, the first-level list mirrors help visibility, and deeper levels answer only
     * the known subcommand paths.
     */
    private List<String> completeCanonical(CommandSender sender, Command command, String alias, String[] args) {
        if (sender instanceof Player npcSender && PlayerIdentityManager.isNpc(plugin, npcSender)) {
            return List.of();
        }

        List<String> completions = new ArrayList<>();
        boolean isAdmin = !(sender instanceof Player player) || hasAnyAdminMenuPermission(player);
        boolean adminAlias = alias.equalsIgnoreCase("mba");

        if (adminAlias) {
            return completeAdminArgs(sender, args, isAdmin);
        }

        if (args.length == 1) {
            completions.add("help");
            if (canTabCompleteCommandMailboxOpen(sender)) {
                completions.add("open");
            }
            completions.add("guide");
            if (sender instanceof Player tabPlayer
                    && (plugin.getMailboxKitManager() != null
                    && plugin.getMailboxKitManager().canUseKit(tabPlayer))) {
                completions.add("kit");
            }
            if (sender instanceof Player sendPlayer && !playerSendTypes(sendPlayer).isEmpty()) {
                completions.add("send");
            }
            completions.add("check");
            if (isMailTrackingEnabled()) {
                completions.add("track");
            }
            completions.add("settings");
            completions.add("register");
            completions.add("unregister");

            if (isAdmin) {
                completions.add("admin");
            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("send")) {
            if (sender instanceof Player tabPlayer) completions.addAll(playerSendTypes(tabPlayer));
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("help")) {
            // Page suggestions are fixed at 1 and 2 and do not depend on the real help page count.
            completions.add("1");
            completions.add("2");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("guide")) {
            completions.add("1");
            completions.add("2");
            completions.add("3");
            return completions;
        }

        if (args.length == 2
                && args[0].equalsIgnoreCase("kit")
                && sender instanceof Player tabPlayer
                && (plugin.getMailboxKitManager() != null
                && plugin.getMailboxKitManager().canUseKit(tabPlayer))) {
            completions.add("page");
            completions.addAll(plugin.getMailboxKitManager().getAvailableKitNames());
            return completions;
        }

        if (args.length == 3
                && args[0].equalsIgnoreCase("kit")
                && args[1].equalsIgnoreCase("page")) {
            completions.add("1");
            completions.add("2");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("settings")) {
            completions.add("help");
            completions.add("notification");
            if (discord().visible(sender, false)) completions.add("discord");

            if (plugin.getGuiAppearanceManager() != null
                    && plugin.getGuiAppearanceManager().isResourcePackSettingAvailable()) {
                completions.add("resourcepack");
            }

            return completions;
        }

        if (args.length == 3
                && args[0].equalsIgnoreCase("settings")
                && args[1].equalsIgnoreCase("resourcepack")
                && plugin.getGuiAppearanceManager() != null
                && plugin.getGuiAppearanceManager().isResourcePackSettingAvailable()) {
            completions.addAll(List.of("help", "on", "off", "auto"));
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("notification")) {
            completions.add("help");
            completions.add("status");
            completions.add("offline");
            completions.add("online");
            completions.add("soundalert");

            // Tab completion calls getOrCreateData, so suggesting the kit option may create a
            // mailbox record for the player.
            if (sender instanceof Player kitPlayer && isKitNotificationSettingAvailable(mailboxManager.getOrCreateData(kitPlayer.getUniqueId(), kitPlayer.getName()))) {
                completions.add("kit");
            }

            return completions;
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("notification") && args[2].equalsIgnoreCase("offline")) {
            completions.add("simple");
            completions.add("advanced");
            completions.add("off");
            return completions;
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("notification") && (args[2].equalsIgnoreCase("online") || args[2].equalsIgnoreCase("soundalert") || args[2].equalsIgnoreCase("kit"))) {
            // The kit option gets no on or off suggestions unless the sender is a player for whom
            // the kit setting is available.
            if (args[2].equalsIgnoreCase("kit") && (!(sender instanceof Player kitPlayer) || !isKitNotificationSettingAvailable(mailboxManager.getOrCreateData(kitPlayer.getUniqueId(), kitPlayer.getName())))) {
                return completions;
            }

            completions.add("on");
            completions.add("off");
            return completions;
        }

        // Any deeper "admin ..." path is passed on without the leading "admin", so it reuses the
        // admin-alias completion.
        if (args.length >= 2 && args[0].equalsIgnoreCase("admin")) {
            return completeAdminArgs(sender, shiftArgs(args, 1), isAdmin);
        }

        return completions;
    }

    /**
     * Gives non-admins an empty list. At the first level it builds the full candidate list and
     * then keeps only the entries CommandSyntaxPermissions allows. At deeper levels the subcommand
     * itself must be allowed, network bridge suggestions take priority when they are not empty,
     * and each known subcommand supplies its own argument suggestions.
     */
    private List<String> completeAdminArgs(CommandSender sender, String[] args, boolean isAdmin) {
        List<String> completions = new ArrayList<>();

        if (!isAdmin) {
            return completions;
        }

if (args.length == 1) {
            completions.add("help");
            completions.add("tools");
            if (discord().visible(sender, true)) completions.add("discord");

            if (plugin.isAdminInboxEnabled() && sender instanceof Player tabPlayer && canOpenSharedAdminInbox(tabPlayer)) {
                completions.add("admininbox");
            }
            if (sender instanceof Player notificationPlayer && canUseSharedAdminInboxNotifications(notificationPlayer)) {
                completions.add("inboxnotification");
            }

            completions.add("register");
            completions.add("unregister");
            completions.add("import");
            if (!isNetworkModeEnabled()) completions.add("convert");
            completions.add("purge");
            completions.add("reload");
            completions.add("updatecheck");
            completions.add("update");
            completions.addAll(plugin.getNetworkBridge().getEditionCommands(sender));
            if (isAdminSendShortcutEnabled("sl")) {
                completions.add("sl");
            }

            if (isAdminSendShortcutEnabled("sla")) {
                completions.add("sla");
            }

            if (isAdminSendShortcutEnabled("sp")) {
                completions.add("sp");
            }

            if (isAdminSendShortcutEnabled("scod")) {
                completions.add("scod");
            }

            if (isAdminSendShortcutEnabled("sm")) {
                completions.add("sm");
            }
            completions.add("itemtemplate");
            completions.add("itsave");
            completions.add("itdelete");
            completions.add("itlist");
            completions.add("itgive");

            completions.add("clean");
            if (!(sender instanceof Player scheduledPlayer) || canUseScheduledMail(scheduledPlayer)) {
                completions.add("scheduledmail");
            }
            if (canUseHiddenTestCommand(sender, "letter")) {
                completions.add("testletter");
            }

            if (canUseHiddenTestCommand(sender, "package")) {
                completions.add("testpackage");
            }

            if (canUseHiddenTestCommand(sender, "money")) {
                completions.add("testmoney");
            }

            if (canUseHiddenTestCommand(sender, "admininbox.package")) {
                completions.add("testaipackage");
            }

            if (canUseHiddenTestCommand(sender, "admininbox.money")) {
                completions.add("testaimoney");
            }

            // This final filter removes candidates the sender may not use even when they were
            // added unconditionally above, such as register or purge.
            completions.removeIf(candidate -> !CommandSyntaxPermissions.allowsAdmin(sender::hasPermission, sender instanceof Player, candidate));
            return completions;
        }

        // A blocked subcommand gets no suggestions for any of its later arguments.
        if (args.length > 0 && !CommandSyntaxPermissions.allowsAdmin(sender::hasPermission, sender instanceof Player, args[0])) {
            return completions;
        }
        List<String> editionCompletions = plugin.getNetworkBridge().completeEditionCommand(sender, args);
        if (!editionCompletions.isEmpty()) return editionCompletions;

        if (args.length == 2 && args[0].equalsIgnoreCase("testletter") && canUseHiddenTestCommand(sender, "letter")) {
            completions.add("paper");
            completions.add("book");
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("testletter") && canUseHiddenTestCommand(sender, "letter")) {
            for (MailboxData data : mailboxManager.getAllMailboxData()) {
                if (data.getLastKnownName() != null && !data.getLastKnownName().isBlank()) {
                    completions.add(data.getLastKnownName());
                }
            }

            return completions;
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("testletter") && canUseHiddenTestCommand(sender, "letter")) {
            completions.add("1");
            completions.add("10");
            completions.add("64");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("testpackage") && canUseHiddenTestCommand(sender, "package")) {
            completions.addAll(List.of("standard", "codv", "codi", "codvi", "codip", "codr", "coda"));
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("testpackage") && canUseHiddenTestCommand(sender, "package")) {
            completions.addAll(List.of("1", "10", "64"));
            return completions;
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("testpackage") && canUseHiddenTestCommand(sender, "package")) {
            for (MailboxData data : mailboxManager.getAllMailboxData()) {
                if (data.getLastKnownName() != null && !data.getLastKnownName().isBlank()) {
                    completions.add(data.getLastKnownName());
                }
            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("testmoney") && canUseHiddenTestCommand(sender, "money")) {
            completions.add("standard");
            completions.add("cod");
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("testmoney") && canUseHiddenTestCommand(sender, "money")) {
            for (MailboxData data : mailboxManager.getAllMailboxData()) {
                if (data.getLastKnownName() != null && !data.getLastKnownName().isBlank()) {
                    completions.add(data.getLastKnownName());
                }
            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("testaipackage") && canUseHiddenTestCommand(sender, "admininbox.package")) {
            completions.add("codr");
            completions.add("codi");
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("testaipackage") && canUseHiddenTestCommand(sender, "admininbox.package")) {
            completions.add("1");
            completions.add("10");
            completions.add("64");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("testaimoney") && canUseHiddenTestCommand(sender, "admininbox.money")) {
            completions.add("1");
            completions.add("10");
            completions.add("64");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("help")) {
            completions.add("1");
            completions.add("2");
            return completions;
        }
        // Scheduled mail completion is handed off with the full argument array. Only players are
        // checked against the scheduled mail permissions.
        if (args.length >= 2 && args[0].equalsIgnoreCase("scheduledmail")) {
            if (sender instanceof Player tabPlayer && !canUseScheduledMail(tabPlayer)) {
                return completions;
            }
            return plugin.getScheduledMailManager().complete(args);
        }

        if (args.length == 2 && isInboxNotificationCommand(args[0]) && sender instanceof Player tabPlayer && canUseSharedAdminInboxNotifications(tabPlayer)) {
            completions.add("on");
            completions.add("off");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("update")) {
            completions.add("confirm");
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("clean") && !(sender instanceof Player)) {
            completions.add("confirm");
            return completions;
        }
        // The grouped forms "itemtemplate" and "it" carry their action in args[1]. For players,
        // deeper suggestions stop when that action is not allowed, and at the action level only
        // allowed actions are offered. The short forms rely on the earlier subcommand filter.
        if (args.length >= 2 && itemTemplateCommandHandler.isTemplateCommand(args[0])) {
            boolean grouped = args[0].equalsIgnoreCase("itemtemplate") || args[0].equalsIgnoreCase("it");
            if (grouped && args.length > 2 && sender instanceof Player
                    && !CommandSyntaxPermissions.allowsTemplate(sender::hasPermission, args[1])) return completions;
            List<String> templateCandidates = itemTemplateCommandHandler.complete(sender, args);
            if (grouped && args.length == 2 && sender instanceof Player) {
                templateCandidates.removeIf(action -> !CommandSyntaxPermissions.allowsTemplate(sender::hasPermission, action));
            }
            return templateCandidates;
        }
        // Shortcut argument suggestions appear only while that shortcut is enabled, in line with
        // dispatch.
        if (args.length >= 2 && adminSendCommandHandler.isSendShortcut(args[0]) && isAdminSendShortcutEnabled(args[0])) {
            return adminSendCommandHandler.complete(sender, args);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("register")) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                completions.add(online.getName());
            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("import")) {
            completions.add("player");
            return completions;
        }

        // Offers "current" and the fixed storage names, and nothing while network mode is on.
        if (args.length == 2 && args[0].equalsIgnoreCase("convert")) {
            if (isNetworkModeEnabled()) return completions;
            completions.add("current");
            completions.add("YAML");
            completions.add("SQLITE");
            completions.add("MYSQL");
            return completions;
        }

        if (args.length > 2 && args[0].equalsIgnoreCase("convert")) {
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("purge")) {
            completions.add("all");
            addKnownPurgePlayerNames(completions);
            return completions;
        }

        // The suggestion is upper-case because handleAdminPurge compares it exactly.
        if (args.length == 3 && args[0].equalsIgnoreCase("purge")) {
            completions.add("CONFIRM");
            return completions;
        }

        if (args.length > 3 && args[0].equalsIgnoreCase("purge")) {
            return completions;
        }

        if (args.length >= 3 && args[0].equalsIgnoreCase("import") && args[1].equalsIgnoreCase("player")) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                completions.add(online.getName());
            }

            return completions;
        }

        return completions;
    }

    /**
     * Online names are added first, then stored mailbox names that are not blank and not already
     * present. The duplicate check is case-sensitive, so the same name in a different case appears
     * twice.
     */
    private void addKnownPurgePlayerNames(List<String> completions) {
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            completions.add(online.getName());
        }

        for (MailboxData data : mailboxManager.getAllMailboxData()) {
            String name = data.getLastKnownName();

            if (name != null && !name.isBlank() && !completions.contains(name)) {
                completions.add(name);
            }
        }
    }

}

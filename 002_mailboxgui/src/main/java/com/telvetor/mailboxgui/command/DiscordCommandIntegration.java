/*
 * Connects mailbox commands to a Discord bridge plugin found at runtime through the server's
 * plugin and services managers, giving empty results or a message when the bridge is absent,
 * disabled or incompatible. provider() picks a live, compatible service; when it is empty and the
 * caller is an admin, recoveryProvider() looks for a fallback API from a disabled bridge plugin or
 * a registered recovery service. execute() checks permissions, sends an asynchronous request built
 * by request(), keeps one pending request per actor in a shared map, and delivers the reply on the
 * main thread through sync(). visible() and complete() use the same provider choice for listing
 * and tab completion.
 */
package com.telvetor.mailboxgui.command;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.model.DiscordCompatibilityRequirements;
import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;
import com.telvetor.mailboxgui.api.service.MailboxDiscordRecoveryApi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Bounded bridge to the optional DiscBridge command service. */
public final class DiscordCommandIntegration {

    /**
     * Known bridge nodes are tested one by one with hasPermission, so default or inherited grants
     * count even when they are not among the sender's effective permission entries.
     */
    private static final Set<String> BRIDGE_PERMISSIONS = Set.of(
            "mailboxguidiscbridge.use", "mailboxguidiscbridge.online",
            "mailboxguidiscbridge.ignore", "mailboxguidiscbridge.ignoreadmin",
            "mailboxguidiscbridge.admin", "mailboxguidiscbridge.admin.*",
            "mailboxguidiscbridge.admin.reload", "mailboxguidiscbridge.admin.status",
            "mailboxguidiscbridge.admin.mode", "mailboxguidiscbridge.admin.update",
            "mailboxguidiscbridge.admin.updatecheck", "mailboxguidiscbridge.admin.test",
            "mailboxguidiscbridge.admin.testmessage", "mailboxguidiscbridge.admin.debug",
            "mailboxguidiscbridge.admin.playercommands");
    private final MailboxGUIPlugin plugin;
    /**
     * Maps an actor key (player UUID string, or "console:" plus the sender name) to the token of
     * its in-flight request; putIfAbsent and remove(key, token) keep at most one request per
     * actor, and a late completion cannot clear a newer entry.
     */
    private final Map<String, UUID> pending = new ConcurrentHashMap<>();

    public DiscordCommandIntegration(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /** Asks the enabled DiscBridge service to refresh its network state. */
    public void refreshLocalNetworkState() {
        try {
            Plugin bridge = plugin.getServer().getPluginManager().getPlugin("MailboxGUI-DiscBridge");
            if (bridge == null || !bridge.isEnabled()) return;
            RegisteredServiceProvider<MailboxDiscordApi> registration =
                    plugin.getServer().getServicesManager().getRegistration(MailboxDiscordApi.class);
            // The service is only called when the enabled bridge plugin itself registered it, so a
            // provider owned by another plugin is ignored.
            if (registration == null || registration.getPlugin() != bridge) return;
            registration.getProvider().refreshNetworkState();
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().warning(
                    "DiscBridge network-only refresh failed; use /mba discord status to inspect readiness: "
                            + failure.getClass().getSimpleName());
        }
    }

    /**
     * Returns the service only when its owning plugin is enabled, its status is available, and its
     * version and protocol pass the plugin API's requirements, or CURRENT when that API is null;
     * any runtime or linkage failure gives empty.
     */
    public Optional<MailboxDiscordApi> provider() {
        try {
            if (plugin.getServer() == null || plugin.getServer().getServicesManager() == null) return Optional.empty();
            RegisteredServiceProvider<MailboxDiscordApi> registration =
                    plugin.getServer().getServicesManager().getRegistration(MailboxDiscordApi.class);
            if (registration == null || !registration.getPlugin().isEnabled()) return Optional.empty();
            MailboxDiscordApi api = registration.getProvider();
            MailboxDiscordApi.Status status = api.getStatus();
            DiscordCompatibilityRequirements requirements = plugin.getMailboxGUIApi() == null
                    ? DiscordCompatibilityRequirements.CURRENT : plugin.getMailboxGUIApi().discordRequirements();
            return status.available() && requirements.supports(status.version(), status.integrationProtocol())
                    ? Optional.of(api) : Optional.empty();
        } catch (RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
    }

    public boolean visible(CommandSender sender, boolean admin) {
        Optional<MailboxDiscordApi> api = provider();
        // With no live provider, only an admin who passes canAdmin and has a recovery provider
        // sees the command.
        if (api.isEmpty()) return admin && canAdmin(sender) && recoveryProvider().isPresent();
        if (admin) return canAdmin(sender);
        try {
            MailboxDiscordApi.Status status = api.get().getStatus();
            // Players need both mailbox permissions, and the bridge must report player commands
            // enabled and Discord connected.
            return sender instanceof Player && sender.hasPermission("mailboxgui.player.use")
                    && sender.hasPermission("mailboxgui.player.discord")
                    && status.playerCommandsEnabled() && status.discordConnected();
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    public boolean canAdmin(CommandSender sender) {
        return sender.hasPermission("mailboxgui.admin.discord")
                || sender.hasPermission("mailboxguidiscbridge.admin")
                || sender.hasPermission("mailboxguidiscbridge.admin.*")
                || bridgePermissions(sender).stream().anyMatch(p -> p.startsWith("mailboxguidiscbridge.admin."));
    }

    public void execute(CommandSender sender, boolean admin, String[] args, String language) {
        Optional<MailboxDiscordApi> api = provider();
        boolean recovery = api.isEmpty() && admin;
        if (recovery) api = recoveryProvider();
        if (api.isEmpty()) {
            message(sender, "discord-integration-unavailable");
            return;
        }
        // The ternary binds the whole || chain as its false branch: admins need only canAdmin,
        // while others must be a Player holding both permissions.
        if (admin ? !canAdmin(sender) : !(sender instanceof Player)
                || !sender.hasPermission("mailboxgui.player.use")
                || !sender.hasPermission("mailboxgui.player.discord")) {
            message(sender, "no-permission");
            return;
        }
        if (!admin && !api.get().getStatus().playerCommandsEnabled()) {
            message(sender, "discord-player-commands-disabled");
            return;
        }
        // In recovery mode the arguments must pass recoveryCommand before anything is sent to the
        // bridge.
        if (recovery && !recoveryCommand(api.get(), sender, args, language)) {
            message(sender, "discord-integration-unavailable");
            return;
        }
        String actor = sender instanceof Player player ? player.getUniqueId().toString()
                : "console:" + sender.getName();
        UUID token = UUID.randomUUID();
        // A new request is dropped silently when 100 are already pending overall or this actor
        // already has one in flight.
        if (pending.size() >= 100 || pending.putIfAbsent(actor, token) != null) return;
        try {
            api.get().execute(request(sender, admin, args, language)).toCompletableFuture()
                    .orTimeout(recovery ? 180L : 20L, TimeUnit.SECONDS).whenComplete((result, error) -> {
                // If the entry was already removed, for example by the catch below, the reply is
                // discarded.
                if (!pending.remove(actor, token)) return;
                sync(() -> {
                    // Skips output for a player who has logged out or whose UUID now maps to a
                    // different Player object than the one that sent the command.
                    if (sender instanceof Player player && (!player.isOnline()
                            || plugin.getServer().getPlayer(player.getUniqueId()) != player)) return;
                    if (error != null || result == null) message(sender, "discord-integration-failed");
                    else result.lines().stream().limit(100).forEach(sender::sendMessage);
                });
            });
        } catch (RuntimeException failure) {
            // A synchronous failure from execute frees the actor's slot so a later command can
            // run.
            pending.remove(actor, token);
            message(sender, "discord-integration-failed");
        }
    }

    public List<String> complete(CommandSender sender, boolean admin, String[] args, String language) {
        if (!visible(sender, admin)) return List.of();
        try {
            // Only the last argument filters suggestions, case-insensitively: for args ["status",
            // "De"] the prefix is "de", which keeps "debug".
            String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
            Optional<MailboxDiscordApi> api = provider();
            if (api.isEmpty() && admin) api = recoveryProvider();
            // With no provider, orElseThrow throws NoSuchElementException, which the catch turns
            // into an empty list.
            return api.orElseThrow().complete(request(sender, admin, args, language)).stream()
                    .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .distinct().limit(100).toList();
        } catch (RuntimeException unavailable) {
            return List.of();
        }
    }

    private Optional<MailboxDiscordApi> recoveryProvider() {
        try {
            Plugin local = plugin.getServer().getPluginManager().getPlugin("MailboxGUI-DiscBridge");
            // The reflective path runs only when the bridge plugin is installed but disabled; it
            // calls getUpdateRecoveryApi(Plugin) with this plugin and accepts the result only if
            // it is a MailboxDiscordApi that reports available.
            if (local != null && !local.isEnabled()) {
                Object api = local.getClass().getMethod("getUpdateRecoveryApi", Plugin.class)
                        .invoke(local, plugin);
                if (api instanceof MailboxDiscordApi recovery && recovery.getStatus().available()) return Optional.of(recovery);
            }
            RegisteredServiceProvider<MailboxDiscordRecoveryApi> registration =
                    plugin.getServer().getServicesManager().getRegistration(MailboxDiscordRecoveryApi.class);
            if (registration != null && registration.getPlugin().isEnabled()
                    && registration.getProvider().getStatus().available())
                return Optional.of((MailboxDiscordApi) registration.getProvider());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Rejects empty args; with more than two args only non-player senders pass, and the bridge
     * decides through allowsRecoveryPayload. Otherwise args[0] must match a root completion asked
     * with [""] and, when given, args[1] must match a completion for [args[0], ""], ignoring case.
     */
    private boolean recoveryCommand(MailboxDiscordApi api, CommandSender sender, String[] args, String language) {
        if (args.length < 1) return false;
        try {
            if (args.length > 2) return !(sender instanceof Player)
                    && api.allowsRecoveryPayload(request(sender, true, args, language));
            boolean rootAllowed = api.complete(request(sender, true, new String[]{""}, language)).stream()
                    .anyMatch(command -> command.equalsIgnoreCase(args[0]));
            return rootAllowed && (args.length == 1 || api.complete(request(sender, true,
                    new String[]{args[0], ""}, language)).stream()
                    .anyMatch(value -> value.equalsIgnoreCase(args[1])));
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    private MailboxDiscordApi.Request request(CommandSender sender, boolean admin, String[] args, String language) {
        Set<String> permissions = bridgePermissions(sender);
        if (sender.hasPermission("mailboxgui.player.discord")) {
            permissions.add("mailboxguidiscbridge.use");
            for (String permission : List.of("mailboxguidiscbridge.online",
                    "mailboxguidiscbridge.ignore", "mailboxguidiscbridge.ignoreadmin")) {
                // Holders of mailboxgui.player.discord also get online, ignore and ignoreadmin,
                // unless the sender has that node explicitly set or the server defines a
                // permission with that name, in which case only the sender's own grant counts.
                if (!sender.isPermissionSet(permission) && plugin.getServer().getPluginManager() != null
                        && plugin.getServer().getPluginManager().getPermission(permission) == null) {
                    permissions.add(permission);
                }
            }
        }
        // The Discord admin permission maps to the bridge's wildcard admin node.
        if (sender.hasPermission("mailboxgui.admin.discord")) permissions.add("mailboxguidiscbridge.admin.*");
        // Players send their UUID and resolved locale; other senders send a null UUID, the locale
        // resolved for null and the console flag set.
        return new MailboxDiscordApi.Request(sender instanceof Player player ? player.getUniqueId() : null,
                sender.getName(), plugin.getMessageManager().resolveLocale(sender instanceof Player player
                ? player : null).getCode(), language, !(sender instanceof Player), admin,
                Arrays.asList(args), permissions);
    }

    private Set<String> bridgePermissions(CommandSender sender) {
        Set<String> permissions = new HashSet<>();
        for (String permission : BRIDGE_PERMISSIONS) if (sender.hasPermission(permission)) permissions.add(permission);
        // Adds the sender's other effective bridge nodes of at most 128 characters, sorted, capped
        // so the set holds 60 entries in total; with 5 known nodes matched, up to 55 more fit.
        sender.getEffectivePermissions().stream().map(PermissionAttachmentInfo::getPermission)
                .filter(candidate -> candidate.startsWith("mailboxguidiscbridge.") && candidate.length() <= 128)
                .distinct().sorted().filter(sender::hasPermission).limit(60 - permissions.size())
                .forEach(permissions::add);
        return permissions;
    }

    private void sync(Runnable action) {
        // Does nothing once this plugin is disabled; off the main thread the action is scheduled
        // and checks enabled state again when it runs.
        if (!plugin.isEnabled()) return;
        if (plugin.getServer().isPrimaryThread()) action.run();
        else plugin.getServer().getScheduler().runTask(plugin, () -> { if (plugin.isEnabled()) action.run(); });
    }

    private void message(CommandSender sender, String key) {
        // Players get the per-player formatted message, other senders the raw text for the key.
        sender.sendMessage(sender instanceof Player p ? plugin.getMessageManager().getMessage(p, key)
                : plugin.getMessageManager().getRawMessage(key));
    }
}

/*
 * Registers translated root commands in the server command map and routes them to the same
 * executor and tab completer as `/mailbox`. It removes them again on reload or close. The command
 * map and its `knownCommands` map are reached by reflection. `owned` lists the `Command` objects
 * this instance added, and removal goes by object identity, so entries other code put under the
 * same labels stay. `reload` first clears earlier registrations, then reports through
 * `roots.available` which tokens actually work; on any failure it closes and reports none.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;

public final class LocalizedRootRegistration implements AutoCloseable {
    private final MailboxGUIPlugin plugin;
    /**
     * An alias leaves this list only once none of the server's entries point to it, so aliases
     * that could not be removed are retried later.
     */
    private final List<Command> owned = new ArrayList<>();
    /**
     * These stay null until the first non-empty reload. `cleanupOwned` treats a null map as
     * incomplete whenever `owned` is not empty.
     */
    private CommandMap commandMap;
    private Map<String, Command> known;

    public LocalizedRootRegistration(MailboxGUIPlugin plugin) { this.plugin = plugin; }

    public void reload(RootCommandAliases roots, CommandExecutor executor, TabCompleter completer) {
        Set<String> available = new LinkedHashSet<>();
        try {
            // If earlier aliases could not be removed, registering again would duplicate them.
            // Only tokens still mapped to an owned alias are reported as available.
            if (!cleanupOwned(known, commandMap, owned)) {
                for (RootCommandAliases.Root root : roots.entries()) {
                    Command existing = known == null ? null : known.get(root.token());
                    if (owned.stream().anyMatch(command -> command == existing)) available.add(root.token());
                }
                roots.available(available);
                plugin.getLogger().warning("Localized command roots could not be removed from the server command map; retaining existing registrations and skipping root re-registration.");
                return;
            }
            // With no roots, nothing needs the command map, so the reflective lookup is skipped.
            if (roots.entries().isEmpty()) { roots.available(available); return; }
            commandMap = findCommandMap();
            known = knownCommands(commandMap);
            for (RootCommandAliases.Root root : roots.entries()) {
                String token = root.token();
                // Both the plain label and the namespaced label are checked. A taken token is
                // skipped, and the English canonical root still works.
                if (commandMap.getCommand(token) != null || commandMap.getCommand("mailboxgui:" + token) != null) {
                    plugin.getLogger().warning("Localized mailbox command /" + token + " is already registered; keeping English /" + root.canonical() + ".");
                    continue;
                }
                Command alias = new RootCommand(token, executor, completer);
                // The alias is added to `owned` before registering, so a failure partway through
                // can still find and remove it.
                owned.add(alias);
                if (!commandMap.register("mailboxgui", alias)) {
                    // `register` returns false when it could not use the plain label, yet the
                    // alias may still sit under its prefixed label. Every identity entry is
                    // therefore removed before the alias is dropped from `owned`.
                    if (!removeIdentity(known, alias)) throw new IllegalStateException("Cannot clean rejected root registration");
                    alias.unregister(commandMap);
                    owned.remove(alias);
                    continue;
                }
                available.add(token);
            }
            roots.available(available);
            syncCommands();
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Closing undoes whatever registrations succeeded before the failure.
            close();
            roots.available(Set.of());
            plugin.getLogger().warning("Localized command roots could not be registered; English roots remain available: "
                    + error.getClass().getSimpleName());
        }
    }

    private final class RootCommand extends Command implements PluginIdentifiableCommand {
        private final CommandExecutor executor; private final TabCompleter completer;
        private RootCommand(String token, CommandExecutor executor, TabCompleter completer) {
            super(token); this.executor = executor; this.completer = completer;
        }
        @Override public Plugin getPlugin() { return plugin; }
        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            // Commands run only while the plugin is enabled. The `mailbox` command is passed so
            // the executor handles the call as `/mailbox`, while `label` keeps the translated
            // token.
            return plugin.isEnabled() && executor.onCommand(sender, plugin.getCommand("mailbox"), label, args);
        }
        @Override public List<String> tabComplete(CommandSender sender, String label, String[] args) {
            if (!plugin.isEnabled()) return List.of();
            List<String> result = completer.onTabComplete(sender, plugin.getCommand("mailbox"), label, args);
            return result == null ? List.of() : result;
        }
    }

    /**
     * The public `getCommandMap` method on the server's runtime class is tried first, then the
     * `commandMap` field.
     */
    private CommandMap findCommandMap() throws ReflectiveOperationException {
        Object server = plugin.getServer();
        try {
            return (CommandMap) server.getClass().getMethod("getCommandMap").invoke(server);
        } catch (NoSuchMethodException ignored) {
            Field field = findField(server.getClass(), "commandMap");
            field.setAccessible(true);
            return (CommandMap) field.get(server);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Command> knownCommands(CommandMap map) throws ReflectiveOperationException {
        Field field = findField(map.getClass(), "knownCommands");
        field.setAccessible(true);
        return (Map<String, Command>) field.get(map);
    }
    /**
     * The superclass chain is walked because `getDeclaredField` sees only fields declared on the
     * class itself.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Keys are copied so removal does not disturb iteration. `remove(key, owned)` deletes an entry
     * only while it still maps to this object, so an alias under both `correo` and
     * `mailboxgui:correo` loses both. The return value is true once no entry refers to it.
     */
    static boolean removeIdentity(Map<String, Command> commands, Command owned) {
        for (String key : new ArrayList<>(commands.keySet())) {
            if (commands.get(key) == owned) commands.remove(key, owned);
        }
        return commands.values().stream().noneMatch(command -> command == owned);
    }

    /**
     * Each alias is unregistered and dropped from `owned` only after its map entries are gone. A
     * null map or an exception marks the cleanup incomplete and keeps the alias for a later
     * attempt. An empty list returns true.
     */
    static boolean cleanupOwned(Map<String, Command> known, CommandMap map, List<Command> owned) {
        boolean complete = true; Iterator<Command> iterator = owned.iterator();
        while (iterator.hasNext()) {
            Command alias = iterator.next();
            try {
                if (known != null && removeIdentity(known, alias)) {
                    if (map != null) alias.unregister(map);
                    iterator.remove();
                } else complete = false;
            } catch (RuntimeException ignored) { complete = false; }
        }
        return complete;
    }

    private void syncCommands() {
        // Refreshing players' command trees makes the new roots appear in client completion. A
        // missing `syncCommands` method is ignored, and other failures are only logged.
        try { plugin.getServer().getClass().getMethod("syncCommands").invoke(plugin.getServer()); }
        catch (NoSuchMethodException ignored) { }
        catch (ReflectiveOperationException | RuntimeException error) {
            plugin.getLogger().warning("Localized roots registered, but client command-tree refresh failed; reconnect if needed.");
        }
    }

    @Override public void close() {
        if (!cleanupOwned(known, commandMap, owned)) {
            plugin.getLogger().warning("Localized command root cleanup is unavailable; existing registrations were retained safely.");
        }
    }
}

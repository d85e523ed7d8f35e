package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

/**
 * Owns the command grammar: the bundled command words, the root-label table they render roots
 * with, and the registration of translated roots. The same two tables serve the plugin's whole
 * run, because MailCommand and AdminSendCommandHandler keep the aliases they got when built, and
 * the registration records on the root table which translated roots really exist.
 */
public final class CommandSyntaxSupport {
    private final CommandAliases aliases;
    private final RootCommandAliases roots;
    private final LocalizedRootRegistration registration;
    private CommandExecutor executor;
    private TabCompleter completer;

    public CommandSyntaxSupport(MailboxGUIPlugin plugin) {
        ClassLoader loader = plugin.getClass().getClassLoader();
        this.aliases = CommandAliases.bundled(loader);
        this.roots = RootCommandAliases.bundled(loader);
        // Rendering must read the table the registration updates, or messages could show a
        // translated root that failed to register.
        this.aliases.roots(roots);
        this.registration = new LocalizedRootRegistration(plugin);
    }

    public CommandAliases aliases() {
        return aliases;
    }

    public RootCommandAliases roots() {
        return roots;
    }

    public void register(CommandExecutor executor, TabCompleter completer) {
        this.executor = executor;
        this.completer = completer;
        registration.reload(roots, executor, completer);
    }

    /** Re-registers the translated roots; before register() there is no command to point them at. */
    public void reload() {
        if (executor == null) return;
        registration.reload(roots, executor, completer);
    }

    /** Removes only the command-map entries this plugin added. */
    public void close() {
        registration.close();
    }
}

/* Stand-in for the Bukkit API type org.bukkit.command.PluginCommand, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command declared in a plug-in's plugin.yml, handed to the plug-in by JavaPlugin.getCommand; the
 * plug-in sets its executor and tab completer (until then the plug-in itself handles it).
 */
public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /** Like a real server: a false result from the executor shows the usage text, if there is one. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Unlike Bukkit, this stub checks no command permission and throws IllegalStateException,
        // not CommandException.
        if (!owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        CommandExecutor handler = executor != null ? executor
                : owningPlugin instanceof CommandExecutor pluginExecutor ? pluginExecutor : null;
        boolean success = handler != null && handler.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Without a completer, Bukkit asks the executor; this stub asks the plug-in.
        TabCompleter handler = completer != null ? completer
                : owningPlugin instanceof TabCompleter pluginCompleter ? pluginCompleter : null;
        if (handler == null) {
            return new ArrayList<>();
        }
        List<String> result = handler.onTabComplete(sender, this, alias, args);
        return result == null ? new ArrayList<>() : result;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public Plugin getPlugin() {
        return owningPlugin;
    }
}

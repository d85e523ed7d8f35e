/* Part of the stand-in server (no real server here): the command map with the plug-ins' commands and aliases. */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/**
 * Every command answers to "prefix:label", and to its bare label and aliases when nobody took them
 * first. MailboxGUI reads and edits the {@code knownCommands} field by reflection, so the table is
 * that field, keyed by lower-case label.
 */
public class StandInCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /** Registers under a label and the command's aliases; an alias already taken is dropped from the command. */
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        Iterator<String> aliases = command.getAliases().iterator();
        while (aliases.hasNext()) {
            if (!register(aliases.next().toLowerCase(Locale.ROOT).trim(), command, true, fallbackPrefix)) {
                aliases.remove();
            }
        }
        if (!registered) {
            command.setLabel(fallbackPrefix + ":" + label);
        }
        command.register(this);
        return registered;
    }

    private synchronized boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        if (isAlias && knownCommands.containsKey(label)) {
            return false;
        }
        Command conflict = knownCommands.get(label);
        if (conflict != null && conflict.getLabel().equals(label)) {
            return false;
        }
        if (!isAlias) {
            command.setLabel(label);
        }
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Splits the line on single spaces as a real server does; false when the first word is not a
     * command. Exceptions from the command propagate to the caller.
     */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (words.length == 0) {
            return false;
        }
        String label = words[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return false;
        }
        // Exceptions come through unwrapped here; Bukkit wraps any but a CommandException in a
        // CommandException.
        target.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The suggestions for the last word of a partly typed line, or null when there is no such command. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        // With no space yet, Bukkit suggests matching command names; this stub gives null.
        if (space < 0) {
            return null;
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return null;
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return new ArrayList<>(target.tabComplete(sender, label, args));
    }
}

/* Stand-in for the Bukkit API type org.bukkit.command.Command, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A named command in a CommandMap. MailboxGUI extends it for its localized command roots, so it
 * keeps the real shape: execute is abstract, and register/unregister only tie the command to one
 * map (removing its keys from the map is the map owner's business).
 */
public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    private String usageMessage;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.usageMessage = usageMessage == null ? "" : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** No suggestions unless a subclass offers some. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /** Set by the command map: the key the command answers to (its name, or prefix:name when the name was taken). */
    public boolean setLabel(String label) {
        // This stub always takes the label and returns true; Bukkit changes it only while the
        // command is unregistered, otherwise returning false.
        this.label = label;
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    /** Ties the command to a map; false when it already belongs to another one. */
    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = map;
        return true;
    }

    /** Releases the tie to the map it was registered with; false for any other map. */
    public boolean unregister(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = null;
        return true;
    }
}

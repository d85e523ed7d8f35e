/* Stand-in for the Bukkit API type org.bukkit.command.CommandMap, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.command;

/**
 * The server's table of commands. MailboxGUI reaches it through Server.getCommandMap() by
 * reflection and reads the implementation's knownCommands field directly (LocalizedRootRegistration).
 */
public interface CommandMap {
    /**
     * Registers the command under "fallbackPrefix:label" and, when free, under its bare label and
     * aliases; returns false when the bare label was already taken by another command.
     */
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);

    /** Runs a typed command line (without the leading slash); false when no such command exists. */
    boolean dispatch(CommandSender sender, String commandLine);
}

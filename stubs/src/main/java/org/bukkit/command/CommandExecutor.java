/* Stand-in for the Bukkit API type org.bukkit.command.CommandExecutor, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.command;

/** MailboxGUI's MailCommand implements this to handle /mailbox and its aliases. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

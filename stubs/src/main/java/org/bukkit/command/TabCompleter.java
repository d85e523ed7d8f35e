/* Stand-in for the Bukkit API type org.bukkit.command.TabCompleter, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.command;

import java.util.List;

/** MailboxGUI's MailCommand implements this to suggest /mailbox arguments. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}

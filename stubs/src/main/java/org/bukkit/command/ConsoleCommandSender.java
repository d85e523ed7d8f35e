/* Stand-in for the Bukkit API type org.bukkit.command.ConsoleCommandSender, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.command;

/** The server console; the stand-in server's implementation is standin.StandInConsole. */
public interface ConsoleCommandSender extends CommandSender {
}

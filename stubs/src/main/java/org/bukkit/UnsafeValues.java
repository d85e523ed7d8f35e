/* Stand-in for the Bukkit API type org.bukkit.UnsafeValues, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

/** Version internals of the server; MailboxGUI stamps package items with the data version. */
public interface UnsafeValues {
    int getDataVersion();
}

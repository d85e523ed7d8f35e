/* Stand-in for the Bukkit API type org.bukkit.block.sign.SignSide, which no registry here serves: only the members MailboxGUI calls (by reflection). */
package org.bukkit.block.sign;

/** The four lines of one side of a sign state. */
public interface SignSide {
    void setLine(int index, String line);
}

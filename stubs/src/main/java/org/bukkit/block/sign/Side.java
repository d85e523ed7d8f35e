/* Stand-in for the Bukkit API type org.bukkit.block.sign.Side, which no registry here serves: only the members MailboxGUI calls (by reflection). */
package org.bukkit.block.sign;

/** The two text sides of a sign; MailboxGUI writes the front. */
public enum Side {
    FRONT,
    BACK
}

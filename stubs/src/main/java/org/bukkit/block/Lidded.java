/* Stand-in for the Bukkit API type org.bukkit.block.Lidded, which no registry here serves: only the members MailboxGUI calls (by reflection). */
package org.bukkit.block;

/** A block whose lid can be shown open or closed (chests, barrels, shulker boxes). */
public interface Lidded {
    void open();

    void close();
}

/* Stand-in for the Bukkit API type org.bukkit.event.block.Action, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.block;

/** What kind of click a PlayerInteractEvent reports. */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR
}

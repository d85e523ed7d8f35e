/* Stand-in for the Bukkit API type org.bukkit.event.inventory.ClickType, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.inventory;

/** How a player clicked a slot of an open inventory. */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    /** A hotbar number key pressed over a slot. */
    NUMBER_KEY;

    public boolean isLeftClick() {
        return this == LEFT || this == SHIFT_LEFT;
    }

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}

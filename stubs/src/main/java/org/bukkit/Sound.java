/* Stand-in for the Bukkit API type org.bukkit.Sound, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

/** The game sounds MailboxGUI and its bundled sounds.yml name; looked up by name with valueOf. */
public enum Sound {
    BLOCK_CHEST_CLOSE,
    BLOCK_CHEST_OPEN,
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_HAT,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_ITEM_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    UI_BUTTON_CLICK
}

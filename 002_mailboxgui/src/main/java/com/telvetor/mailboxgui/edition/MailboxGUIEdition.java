/*
 * Pairs each edition constant with an update-channel key and a display name, both fixed when the
 * constant is created and read through getters.
 */
package com.telvetor.mailboxgui.edition;

/** Product edition with its update channel and display name. */
public enum MailboxGUIEdition {
    FREE("free", "MailboxGUI"),
    PREMIUM("premium", "MailboxGUI Premium");

    private final String updateChannel;
    private final String displayName;

    MailboxGUIEdition(String updateChannel, String displayName) {
        this.updateChannel = updateChannel;
        this.displayName = displayName;
    }

    public String getUpdateChannel() { return updateChannel; }

    public String getDisplayName() { return displayName; }
}

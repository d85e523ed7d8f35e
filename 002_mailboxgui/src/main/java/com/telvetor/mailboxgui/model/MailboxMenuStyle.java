/*
 * Two menu layouts; resolve returns INBOX whatever plugin is passed.
 */
package com.telvetor.mailboxgui.model;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

public enum MailboxMenuStyle {
    CLASSIC,
    INBOX;

    public static MailboxMenuStyle resolve(MailboxGUIPlugin plugin) {
        return INBOX;
    }
}

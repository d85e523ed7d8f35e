/*
 * Pairs loaded mailbox data with the number of mailboxes that failed to load, holding both in
 * final fields set once by the constructor.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.model.MailboxData;

public class MailboxLoadResult {

    private final MailboxData mailboxData;
    private final int failedMailboxCount;

    /**
     * Neither argument is checked, so a null data object or a negative count is kept as given.
     */
    public MailboxLoadResult(MailboxData mailboxData, int failedMailboxCount) {
        this.mailboxData = mailboxData;
        this.failedMailboxCount = failedMailboxCount;
    }

    public MailboxData getMailboxData() {
        return mailboxData;
    }

    public int getFailedMailboxCount() {
        return failedMailboxCount;
    }
}

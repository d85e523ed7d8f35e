/*
 * Outcome of a mail change. A null status becomes INTERNAL_ERROR and a null message an empty
 * string, so callers can read both without null checks.
 */
package com.telvetor.mailboxgui.api.model;

import com.telvetor.mailboxgui.api.type.ApiOperationStatus;
import com.telvetor.mailboxgui.api.type.MailType;

public record MailMutationResult(ApiOperationStatus status, String mailId, MailType mailType,
                                 long revision, int remainingMail, String message) {
    public MailMutationResult {
        status = status == null ? ApiOperationStatus.INTERNAL_ERROR : status;
        message = message == null ? "" : message;
    }

    /**
     * True only for SUCCESS.
     */
    public boolean successful() {
        return status == ApiOperationStatus.SUCCESS;
    }
}

/*
 * Counts from one scheduled-mail run; successful is true only when the status is SUCCESS.
 */
package com.telvetor.mailboxgui.api.model;

import com.telvetor.mailboxgui.api.type.ApiOperationStatus;

public record ScheduledMailRunResult(ApiOperationStatus status, int recipients, int delivered,
                                     int queued, int failed, String message) {
    public boolean successful() {
        return status == ApiOperationStatus.SUCCESS;
    }
}

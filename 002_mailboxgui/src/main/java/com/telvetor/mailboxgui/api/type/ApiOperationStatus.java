/*
 * Result codes for API operations: success plus each distinct failure kind, such as conflicts,
 * funds, storage or events.
 */
package com.telvetor.mailboxgui.api.type;

public enum ApiOperationStatus {
    SUCCESS,
    NOT_FOUND,
    ALREADY_COMPLETED,
    REVISION_CONFLICT,
    EXPIRED,
    INVALID_REQUEST,
    INVALID_MAIL_TYPE,
    BUSY,
    DISABLED,
    UNSUPPORTED,
    ECONOMY_UNAVAILABLE,
    INSUFFICIENT_FUNDS,
    INBOX_FULL,
    UNSUPPORTED_ITEM,
    BACKEND_RESTRICTED,
    STORAGE_FAILURE,
    INVENTORY_FAILURE,
    CANCELLED_BY_EVENT,
    INTERNAL_ERROR
}

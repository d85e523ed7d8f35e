/*
 * Unchecked IllegalStateException subtype that wraps a message and its cause.
 */
package com.telvetor.mailboxgui.storage;

public final class AmbiguousDeliveryCommitException extends IllegalStateException {
    public AmbiguousDeliveryCommitException(String message, Throwable cause) {
        super(message, cause);
    }
}

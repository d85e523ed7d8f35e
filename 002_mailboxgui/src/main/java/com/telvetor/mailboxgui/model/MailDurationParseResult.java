/*
 * Result of parsing a mail duration in seconds, with a failure reason when parsing fails.
 */
package com.telvetor.mailboxgui.model;

public record MailDurationParseResult(long seconds, MailDurationParseResult.Failure failure) {

    public enum Failure {
        NONE,
        BLANK,
        MALFORMED,
        NON_POSITIVE,
        OVERFLOW
    }

    public static MailDurationParseResult success(long seconds) {
        return new MailDurationParseResult(seconds, Failure.NONE);
    }

    public static MailDurationParseResult failure(Failure failure) {
        // A null reason is recorded as MALFORMED.
        return new MailDurationParseResult(0L, failure == null ? Failure.MALFORMED : failure);
    }

    public boolean isSuccessful() {
        // Success also needs a positive value, so success(0) still reports unsuccessful.
        return failure == Failure.NONE && seconds > 0L;
    }
}

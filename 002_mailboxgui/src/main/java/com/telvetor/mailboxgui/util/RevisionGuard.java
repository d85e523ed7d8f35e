package com.telvetor.mailboxgui.util;

/**
 * Optimistic concurrency check for mail mutations: a caller passes the revision it last saw, and
 * the change goes ahead only if the mail still has that revision.
 */
public final class RevisionGuard {

    private RevisionGuard() {
    }

    /**
     * An expected revision of 0 means the caller has no expectation and always matches; real
     * revisions are never 0. Any other value must equal the current revision.
     */
    public static boolean matches(long expectedRevision, long actualRevision) {
        return expectedRevision == 0L || expectedRevision == actualRevision;
    }
}

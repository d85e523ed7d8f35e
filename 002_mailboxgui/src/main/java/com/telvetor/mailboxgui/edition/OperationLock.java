package com.telvetor.mailboxgui.edition;

/**
 * Scope-bound distributed lock contract. The default local implementation for
 * Free keeps the existing single-server workflow behavior unchanged.
 */
public interface OperationLock extends AutoCloseable {
    /**
     * Callers should check isAcquired before acting; a denied lock reports false.
     */
    boolean isAcquired();

    boolean isLocalOnly();

    String getKey();

    void release();

    /**
     * Closing releases, so a lock can be used in try-with-resources.
     */
    @Override
    default void close() { release(); }

    /** A successful lock that intentionally uses the Free edition's local-only path. */
    static OperationLock localOnly() {
        // One shared instance: acquired, local-only, with an empty key.
        return LocalOperationLock.LOCAL_ONLY;
    }

    static OperationLock denied(String key) {
        // A denied lock is neither acquired nor local-only; a null key becomes empty so getKey
        // never returns null.
        return new LocalOperationLock(false, false, key == null ? "" : key);
    }

    final class LocalOperationLock implements OperationLock {
        private static final LocalOperationLock LOCAL_ONLY = new LocalOperationLock(true, true, "");

        private final boolean acquired;
        private final boolean localOnly;
        private final String key;

        private LocalOperationLock(boolean acquired, boolean localOnly, String key) {
            this.acquired = acquired;
            this.localOnly = localOnly;
            this.key = key;
        }

        @Override public boolean isAcquired() { return acquired; }
        @Override public boolean isLocalOnly() { return localOnly; }
        @Override public String getKey() { return key; }
        /**
         * Release does nothing, so it can be called any number of times, including through close.
         */
        @Override public void release() { }
    }
}

/*
 * Read-only view over another OperationLock: it reports the lease's state and key, answers false
 * or "" when the lease is null, and its release does nothing.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.edition.OperationLock;

public record BorrowedOperationLock(OperationLock lease) implements OperationLock {
    @Override
    public boolean isAcquired() {
        return lease != null && lease.isAcquired();
    }

    @Override
    public boolean isLocalOnly() {
        return lease != null && lease.isLocalOnly();
    }

    @Override
    public String getKey() {
        return lease == null ? "" : lease.getKey();
    }

    @Override
    public void release() {
        // A borrowed lease is not released through this view.
    }
}

/*
 * Runs the debit and persistence of a COD acceptance inside the storage's once-per-receipt commit,
 * and compensates when that fails. If the commit throws after the work began, non-YAML storage
 * first asks whether the receipt was committed. A confirmed commit counts as success, while an
 * unknown outcome raises an error with no compensation. In the remaining cases YAML files are
 * restored and the debit is refunded. The original failure is then rethrown, with any compensation
 * errors attached as suppressed.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.storage.AmbiguousDeliveryCommitException;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageType;

/** Commits COD side effects once per receipt, restoring YAML files and refunding on a known failure. */
final class CodAcceptanceTransaction {
    private CodAcceptanceTransaction() {}

    static boolean commit(MailStorageProvider storage, String receiptId, Runnable debit,
                          Runnable persist, Runnable restoreFiles, Runnable refund) {
        // An array lets the lambda record that the work started; if the commit fails before that
        // point, nothing is restored or refunded.
        boolean[] started = {false};
        try {
            return storage.commitDeliveryOnce(receiptId, () -> { started[0] = true; debit.run(); persist.run(); });
        } catch (RuntimeException failure) {
            if (started[0]) {
                if (storage.getStorageType() != StorageType.YAML) {
                    Boolean committed = null;
                    try {
                        committed = storage.hasCommittedDeliveryReceipt(receiptId);
                    } catch (RuntimeException lookupFailure) {
                        failure.addSuppressed(lookupFailure);
                    }
                    // A stored receipt means the work is durable, so the failure is reported as
                    // success.
                    if (Boolean.TRUE.equals(committed)) return true;
                    if (committed == null || hasAmbiguousCommit(failure)) {
                        // Outcome unknown: no refund or restoration is attempted.
                        throw new IllegalStateException("COD acceptance outcome is unknown for receipt " + receiptId
                            + "; no automatic refund or restoration was attempted. Manual recovery requires "
                            + "checking the durable receipt and economy balance before retrying.", failure);
                    }
                }
                if (storage.getStorageType() == StorageType.YAML) {
                    try {
                        restoreFiles.run();
                    } catch (RuntimeException rollback) {
                        failure.addSuppressed(rollback);
                    }
                }
                try {
                    refund.run();
                } catch (RuntimeException compensation) {
                    failure.addSuppressed(compensation);
                }
            }
            throw failure;
        }
    }

    /**
     * Walks the whole cause chain, so an ambiguous-commit exception wrapped at any depth counts.
     */
    private static boolean hasAmbiguousCommit(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof AmbiguousDeliveryCommitException) return true;
        }
        return false;
    }
}

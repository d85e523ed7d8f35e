/*
 * Saves one notification preference for one mailbox owner: it takes a per-owner lock, loads the
 * latest mailbox data, applies a single setter and saves the result. When the network is enabled,
 * a change notice is published once the storage commit finishes. Each public save method returns
 * true only if the data was saved.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.NetworkBridge;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.NotificationOfflineMode;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public final class NotificationSettingsPersistence {
    private final NetworkBridge network;
    private final Function<UUID, MailboxData> load;
    private final Consumer<MailboxData> save;
    private final Consumer<Runnable> afterCommit;
    private final Consumer<String> warning;

    public NotificationSettingsPersistence(MailboxGUIPlugin plugin) {
        this(plugin.getNetworkBridge(),
                uuid -> plugin.getMailDataManager().loadMailboxData(uuid).getMailboxData(),
                data -> plugin.getMailDataManager().saveMailboxData(data),
                callback -> plugin.getStorageProvider().afterCommit(callback),
                message -> plugin.getLogger().warning(message));
    }

    /**
     * Takes the loader, saver, after-commit hook and warning sink as functions, so the update
     * logic can run without the plugin object; the public constructor wires them to the plugin's
     * managers.
     */
    NotificationSettingsPersistence(NetworkBridge network, Function<UUID, MailboxData> load,
            Consumer<MailboxData> save, Consumer<Runnable> afterCommit, Consumer<String> warning) {
        this.network = network;
        this.load = load;
        this.save = save;
        this.afterCommit = afterCommit;
        this.warning = warning;
    }

    public boolean saveOffline(UUID owner, NotificationOfflineMode mode) {
        return update(owner, data -> data.setOfflineNotificationMode(mode));
    }

    public boolean saveOnline(UUID owner, boolean enabled) {
        return update(owner, data -> data.setOnlineNotificationsEnabled(enabled));
    }

    public boolean saveSound(UUID owner, boolean enabled) {
        return update(owner, data -> data.setOnlineNotificationSoundEnabled(enabled));
    }

    public boolean saveKit(UUID owner, boolean enabled) {
        return update(owner, data -> data.setMailboxKitNotificationsEnabled(enabled));
    }

    public boolean saveSharedAdminInbox(UUID owner, boolean enabled) {
        return update(owner, data -> data.setSharedAdminInboxNotificationsEnabled(enabled));
    }

    private boolean update(UUID owner, Consumer<MailboxData> change) {
        if (owner == null) {
            return false;
        }
        // Network mode is read once before locking, and the commit callback reuses that value.
        boolean networkMode = network != null && network.isEnabled();
        try (OperationLock lease = network == null
                ? OperationLock.localOnly()
                : network.acquire("mailbox-owner", owner.toString(), 15)) {
            // Fails when no lock was granted. In network mode a local-only lease is rejected too,
            // so a change is never written while holding only a local lease.
            if (lease == null || !lease.isAcquired() || networkMode && lease.isLocalOnly()) {
                return false;
            }
            // Loading under the lock means the change is applied to the latest stored data rather
            // than to a copy the caller holds.
            MailboxData latest = load.apply(owner);
            change.accept(latest);
            // The lease is checked again before saving because it may no longer be held after the
            // load.
            if (!lease.isAcquired()) {
                return false;
            }
            save.accept(latest);
            // Publishing waits until the storage commit. A publish failure only produces a
            // warning, and the method still returns true because the data was saved.
            afterCommit.accept(() -> {
                if (!networkMode) {
                    return;
                }
                try {
                    network.publishMailboxDataChanged("notification_preferences_changed", owner);
                } catch (RuntimeException publishException) {
                    warning.accept("Committed notification settings invalidation failed for " + owner
                            + ": " + publishException.getMessage());
                }
            });
            return true;
        } catch (RuntimeException exception) {
            warning.accept("Could not save notification settings for " + owner + ": " + exception.getMessage());
            return false;
        }
    }
}

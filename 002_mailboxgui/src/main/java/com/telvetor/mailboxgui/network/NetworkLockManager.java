/*
 * Coordinates cross-server locks over Redis for mail claiming, cash-on-delivery transactions and
 * delayed mail. Each acquisition builds a key from a fixed prefix plus a sanitized lock type and
 * resource, and a value from this server's id plus a random UUID. It opens a fresh Redis client
 * per call and returns a NetworkLock holding the key and value so that release can hand both back.
 * When networking or locks are off, or the runtime has not started, callers get a local-only lock
 * that counts as acquired, so their action still runs.
 */
package com.telvetor.mailboxgui.network;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Supplier;

public class NetworkLockManager {

    private static final String LOCK_PREFIX = "mailboxgui:lock:";

    private final MailboxGUIPlugin plugin;

    public NetworkLockManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isAvailable() {
        return plugin.getNetworkSettings() != null
                && plugin.getNetworkSettings().isEnabled()
                && plugin.getNetworkSettings().isLocksEnabled()
                && plugin.getNetworkRuntimeManager() != null
                && plugin.getNetworkRuntimeManager().isStarted();
    }

    public NetworkLock acquireMailClaimLock(UUID playerUuid, String mailId) {
        // The fallback only feeds the argument; with null settings isAvailable is false, so
        // acquire returns a local-only lock anyway.
        int seconds = plugin.getNetworkSettings() == null ? 10 : plugin.getNetworkSettings().getMailClaimLockSeconds();
        // The resource is "uuid:mailId", but sanitize in acquire turns the colon into an
        // underscore, giving a key such as mailboxgui:lock:mail-claim:<uuid>_<mailId>.
        return acquire("mail-claim", buildResource(playerUuid, mailId), seconds);
    }

    public NetworkLock acquireCodTransactionLock(UUID playerUuid, String mailId) {
        int seconds = plugin.getNetworkSettings() == null ? 15 : plugin.getNetworkSettings().getCodTransactionLockSeconds();
        return acquire("cod-transaction", buildResource(playerUuid, mailId), seconds);
    }

    public NetworkLock acquireDelayedMailLock(String delayedMailId) {
        int seconds = plugin.getNetworkSettings() == null ? 30 : plugin.getNetworkSettings().getDelayedMailLockSeconds();
        return acquire("delayed-mail", delayedMailId, seconds);
    }

    /**
     * An unavailable network yields an acquired local-only lock, while a Redis failure yields a
     * denied lock, so only the second blocks the caller.
     */
    public NetworkLock acquire(String lockType, String resourceId, int expireSeconds) {
        if (!isAvailable()) {
            return NetworkLock.localOnly();
        }

        String safeLockType = sanitize(lockType, "generic");
        String safeResourceId = sanitize(resourceId, "unknown");
        String key = LOCK_PREFIX + safeLockType + ":" + safeResourceId;
        // A random part makes each acquisition's value distinct, and release passes this exact
        // value back with the key.
        String value = plugin.getNetworkSettings().getServerId() + ":" + UUID.randomUUID();
        // Zero or negative durations clamp to one second, so 0 becomes 1000 ms and 15 becomes
        // 15000 ms; multiplying by 1000L keeps the product a long.
        long expireMillis = Math.max(1, expireSeconds) * 1000L;

        try (RedisNetworkClient client = new RedisNetworkClient(plugin.getNetworkSettings())) {
            client.connect();
            boolean acquired = client.tryAcquireLock(key, value, expireMillis);
            if (!acquired) {
                return NetworkLock.denied(key);
            }
            return NetworkLock.acquired(this, key, value);
        } catch (IOException e) {
            plugin.getLogger().warning("[Network] Failed to acquire Redis lock '" + key + "': " + e.getMessage());
            return NetworkLock.denied(key);
        }
    }

    /**
     * Returns false when the lock is denied, the action is null, or the action yields false or
     * null; the finally block releases the lock even if the action throws.
     */
    public boolean runWithLock(String lockType, String resourceId, int expireSeconds, Supplier<Boolean> action) {
        NetworkLock lock = acquire(lockType, resourceId, expireSeconds);
        if (!lock.isAcquired()) {
            return false;
        }
        try {
            return action != null && Boolean.TRUE.equals(action.get());
        } finally {
            lock.release();
        }
    }

    /**
     * If the network is no longer available this reports success without contacting Redis;
     * NetworkLock.release ignores the returned flag.
     */
    private boolean release(String key, String value) {
        if (!isAvailable()) {
            return true;
        }
        try (RedisNetworkClient client = new RedisNetworkClient(plugin.getNetworkSettings())) {
            client.connect();
            return client.releaseLock(key, value);
        } catch (IOException e) {
            plugin.getLogger().warning("[Network] Failed to release Redis lock '" + key + "': " + e.getMessage());
            return false;
        }
    }

    private String buildResource(UUID playerUuid, String mailId) {
        String playerPart = playerUuid == null ? "unknown-player" : playerUuid.toString();
        String mailPart = mailId == null || mailId.isBlank() ? "unknown-mail" : mailId;
        return playerPart + ":" + mailPart;
    }

    /**
     * Null or blank input becomes the fallback; otherwise spaces, slashes, backslashes and colons
     * become underscores so a part cannot add key segments, e.g. " a b:c " becomes "a_b_c".
     */
    private String sanitize(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim()
                .replace(" ", "_")
                .replace("/", "_")
                .replace("\\", "_")
                .replace(":", "_");
    }

    /**
     * An instance is acquired (Redis-backed), denied (carries only the key), or local-only
     * (acquired with empty key and value); it can be used in try-with-resources.
     */
    public static class NetworkLock implements AutoCloseable {

        private final NetworkLockManager manager;
        private final String key;
        private final String value;
        private final boolean acquired;
        private final boolean localOnly;
        /**
         * Set on the first release so later release or close calls do nothing.
         */
        private boolean released;

        private NetworkLock(NetworkLockManager manager, String key, String value, boolean acquired, boolean localOnly) {
            this.manager = manager;
            this.key = key;
            this.value = value;
            this.acquired = acquired;
            this.localOnly = localOnly;
        }

        private static NetworkLock acquired(NetworkLockManager manager, String key, String value) {
            return new NetworkLock(manager, key, value, true, false);
        }

        private static NetworkLock denied(String key) {
            return new NetworkLock(null, key, "", false, false);
        }

        private static NetworkLock localOnly() {
            return new NetworkLock(null, "", "", true, true);
        }

        public boolean isAcquired() {
            return acquired;
        }

        public boolean isLocalOnly() {
            return localOnly;
        }

        public String getKey() {
            return key;
        }

        /**
         * Only a Redis-backed acquired lock reaches the manager; denied and local-only locks are
         * just marked released.
         */
        public void release() {
            if (released) {
                return;
            }
            released = true;
            if (acquired && !localOnly && manager != null) {
                manager.release(key, value);
            }
        }

        @Override
        public void close() {
            release();
        }
    }
}

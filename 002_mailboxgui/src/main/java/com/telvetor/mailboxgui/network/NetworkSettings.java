/*
 * Loads the network-mode options from network/config.yml in the plugin data folder into plain
 * fields and exposes them through read-only getters. The constructor calls reload once, so a new
 * instance is already filled in. A later reload reads the file again and overwrites every field.
 * Each value is cleaned as it is read: text is trimmed and blank text gets its default, numbers
 * that must be positive fall back to their default, and two tokens are case-folded so callers can
 * compare them exactly. Elsewhere these values drive the startup validator and the Redis client.
 */
package com.telvetor.mailboxgui.network;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

public class NetworkSettings {

    /**
     * Used only in the constructor, to find the data folder.
     */
    private final MailboxGUIPlugin plugin;
    /**
     * Resolved once as <data folder>/network/config.yml; reload always reads this same path.
     */
    private final File networkConfigFile;

    /**
     * Master switch, off by default; while it is false the startup validator skips every check.
     */
    private boolean enabled;
    private String serverId;
    private String serverDisplayName;
    private boolean requireSharedStorage;
    private String requiredStorageType;

    private String redisHost;
    private int redisPort;
    private String redisPassword;
    private int redisDatabase;
    private boolean redisUseSsl;
    private String redisNetworkChannel;
    private String redisPresenceChannel;
    private String redisCacheChannel;
    private String redisLocksChannel;
    private int redisTimeoutMillis;
    private int redisReconnectAttempts;
    private int redisReconnectDelaySeconds;

    private boolean presenceEnabled;
    private int presenceHeartbeatSeconds;
    private int presenceStaleAfterSeconds;
    private boolean showServerInRecipientList;
    private boolean showWorldInRecipientList;

    private boolean useSharedPlayerData;
    private boolean useNetworkPresence;
    private boolean allowLocalPlayerDataFallback;

    private boolean refreshInboxOnMailEvent;
    private boolean refreshNotificationsOnMailEvent;
    private boolean refreshMailboxesOnRegistrationChange;
    private boolean refreshPostOfficesOnChange;
    private boolean refreshItemTemplatesOnChange;

    private boolean locksEnabled;
    private int mailClaimLockSeconds;
    private int codTransactionLockSeconds;
    private int delayedMailLockSeconds;

    private String delayedMailNetworkOwnerMode;
    private int delayedMailClaimBatchSize;
    private int delayedMailScanIntervalSeconds;

    private boolean debugEnabled;
    private boolean logRedisMessages;
    private boolean logPresenceHeartbeats;

    public NetworkSettings(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.networkConfigFile = new File(new File(plugin.getDataFolder(), "network"), "config.yml");
        // Called here so that getters on a fresh instance return loaded values and not Java
        // defaults such as null or 0.
        reload();
    }

    public void reload() {
        // A missing file loads as an empty configuration, so every lookup below returns its
        // default.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(networkConfigFile);

        enabled = config.getBoolean("network.enabled", false);
        // normalizeToken trims and replaces null or blank input with the default: "  lobby "
        // becomes "lobby" and "   " becomes "server1".
        serverId = normalizeToken(config.getString("network.server-id", "server1"), "server1");
        serverDisplayName = normalizeText(config.getString("network.server-display-name", "Server 1"), "Server 1");
        requireSharedStorage = config.getBoolean("network.require-shared-storage", true);
        // This key comes from the mysql section, not the network section. The value is trimmed and
        // then upper-cased, so " mysql " becomes "MYSQL".
        requiredStorageType = normalizeToken(config.getString("mysql.require-active-storage-type", "MYSQL"), "MYSQL").toUpperCase();

        redisHost = normalizeText(config.getString("redis.host", "127.0.0.1"), "127.0.0.1");
        // positiveInt turns only zero and negative values into the default: 0 becomes 6379, but
        // 70000 is kept. The 1-65535 range is checked later by the startup validator.
        redisPort = positiveInt(config.getInt("redis.port", 6379), 6379);
        // Kept exactly as written, without trimming. A blank value means neither the validator nor
        // the client sends AUTH.
        redisPassword = config.getString("redis.password", "");
        // Uses Math.max and not positiveInt because 0 is a valid database index: -2 becomes 0, 0
        // stays 0 and 3 stays 3. Only values above 0 lead to a SELECT.
        redisDatabase = Math.max(0, config.getInt("redis.database", 0));
        redisUseSsl = config.getBoolean("redis.use-ssl", false);
        redisNetworkChannel = normalizeText(config.getString("redis.channels.network", "mailboxgui:network"), "mailboxgui:network");
        redisPresenceChannel = normalizeText(config.getString("redis.channels.presence", "mailboxgui:presence"), "mailboxgui:presence");
        redisCacheChannel = normalizeText(config.getString("redis.channels.cache", "mailboxgui:cache"), "mailboxgui:cache");
        redisLocksChannel = normalizeText(config.getString("redis.channels.locks", "mailboxgui:locks"), "mailboxgui:locks");

        // The Redis connections use this value both as the socket connect timeout and as the read
        // timeout.
        redisTimeoutMillis = positiveInt(config.getInt("redis.connection.timeout-millis", 5000), 5000);
        // Zero is allowed here, unlike the timeout and delay around it, so a negative count
        // becomes 0 and not the default of 3.
        redisReconnectAttempts = Math.max(0, config.getInt("redis.connection.reconnect-attempts", 3));
        redisReconnectDelaySeconds = positiveInt(config.getInt("redis.connection.reconnect-delay-seconds", 5), 5);

        presenceEnabled = config.getBoolean("presence.enabled", true);
        presenceHeartbeatSeconds = positiveInt(config.getInt("presence.heartbeat-seconds", 30), 30);
        presenceStaleAfterSeconds = positiveInt(config.getInt("presence.stale-after-seconds", 90), 90);
        showServerInRecipientList = config.getBoolean("presence.show-server-in-recipient-list", true);
        showWorldInRecipientList = config.getBoolean("presence.show-world-in-recipient-list", true);

        useSharedPlayerData = config.getBoolean("recipients.use-shared-player-data", true);
        useNetworkPresence = config.getBoolean("recipients.use-network-presence", true);
        allowLocalPlayerDataFallback = config.getBoolean("recipients.allow-local-playerdata-fallback", true);

        refreshInboxOnMailEvent = config.getBoolean("sync.refresh-inbox-on-mail-event", true);
        refreshNotificationsOnMailEvent = config.getBoolean("sync.refresh-notifications-on-mail-event", true);
        refreshMailboxesOnRegistrationChange = config.getBoolean("sync.refresh-mailboxes-on-registration-change", true);
        refreshPostOfficesOnChange = config.getBoolean("sync.refresh-post-offices-on-change", true);
        refreshItemTemplatesOnChange = config.getBoolean("sync.refresh-item-templates-on-change", true);

        locksEnabled = config.getBoolean("locks.enabled", true);
        mailClaimLockSeconds = positiveInt(config.getInt("locks.mail-claim-lock-seconds", 10), 10);
        codTransactionLockSeconds = positiveInt(config.getInt("locks.cod-transaction-lock-seconds", 15), 15);
        delayedMailLockSeconds = positiveInt(config.getInt("locks.delayed-mail-lock-seconds", 30), 30);

        // Lower-cased after trimming so that comparisons can be exact: "Distributed" becomes
        // "distributed".
        delayedMailNetworkOwnerMode = normalizeToken(config.getString("delayed-mail.network-owner-mode", "distributed"), "distributed").toLowerCase();
        delayedMailClaimBatchSize = positiveInt(config.getInt("delayed-mail.claim-batch-size", 25), 25);
        delayedMailScanIntervalSeconds = positiveInt(config.getInt("delayed-mail.scan-interval-seconds", 30), 30);

        debugEnabled = config.getBoolean("debug.enabled", false);
        logRedisMessages = config.getBoolean("debug.log-redis-messages", false);
        logPresenceHeartbeats = config.getBoolean("debug.log-presence-heartbeats", false);
    }

    /**
     * Returns the value only when it is greater than zero, otherwise the fallback. positiveInt(15,
     * 10) is 15; positiveInt(0, 10) and positiveInt(-1, 10) are both 10.
     */
    private int positiveInt(int value, int fallback) {
        if (value > 0) {
            return value;
        }
        return fallback;
    }

    /**
     * Calls normalizeText and then trims again, so even a padded fallback comes back trimmed.
     */
    private String normalizeToken(String value, String fallback) {
        String normalized = normalizeText(value, fallback).trim();
        if (normalized.isBlank()) {
            return fallback;
        }
        return normalized;
    }

    private String normalizeText(String value, String fallback) {
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        return fallback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerDisplayName() {
        return serverDisplayName;
    }

    public boolean isRequireSharedStorage() {
        return requireSharedStorage;
    }

    public String getRequiredStorageType() {
        return requiredStorageType;
    }

    public String getRedisHost() {
        return redisHost;
    }

    public int getRedisPort() {
        return redisPort;
    }

    public String getRedisPassword() {
        return redisPassword;
    }

    public int getRedisDatabase() {
        return redisDatabase;
    }

    public boolean isRedisUseSsl() {
        return redisUseSsl;
    }

    public String getRedisNetworkChannel() {
        return redisNetworkChannel;
    }

    public String getRedisPresenceChannel() {
        return redisPresenceChannel;
    }

    public String getRedisCacheChannel() {
        return redisCacheChannel;
    }

    public String getRedisLocksChannel() {
        return redisLocksChannel;
    }

    public int getRedisTimeoutMillis() {
        return redisTimeoutMillis;
    }

    public int getRedisReconnectAttempts() {
        return redisReconnectAttempts;
    }

    public int getRedisReconnectDelaySeconds() {
        return redisReconnectDelaySeconds;
    }

    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    public int getPresenceHeartbeatSeconds() {
        return presenceHeartbeatSeconds;
    }

    public int getPresenceStaleAfterSeconds() {
        return presenceStaleAfterSeconds;
    }

    public boolean isShowServerInRecipientList() {
        return showServerInRecipientList;
    }

    public boolean isShowWorldInRecipientList() {
        return showWorldInRecipientList;
    }

    public boolean isUseSharedPlayerData() {
        return useSharedPlayerData;
    }

    public boolean isUseNetworkPresence() {
        return useNetworkPresence;
    }

    public boolean isAllowLocalPlayerDataFallback() {
        return allowLocalPlayerDataFallback;
    }

    public boolean isRefreshInboxOnMailEvent() {
        return refreshInboxOnMailEvent;
    }

    public boolean isRefreshNotificationsOnMailEvent() {
        return refreshNotificationsOnMailEvent;
    }

    public boolean isRefreshMailboxesOnRegistrationChange() {
        return refreshMailboxesOnRegistrationChange;
    }

    public boolean isRefreshPostOfficesOnChange() {
        return refreshPostOfficesOnChange;
    }

    public boolean isRefreshItemTemplatesOnChange() {
        return refreshItemTemplatesOnChange;
    }

    public boolean isLocksEnabled() {
        return locksEnabled;
    }

    public int getMailClaimLockSeconds() {
        return mailClaimLockSeconds;
    }

    public int getCodTransactionLockSeconds() {
        return codTransactionLockSeconds;
    }

    public int getDelayedMailLockSeconds() {
        return delayedMailLockSeconds;
    }

    public String getDelayedMailNetworkOwnerMode() {
        return delayedMailNetworkOwnerMode;
    }

    public int getDelayedMailClaimBatchSize() {
        return delayedMailClaimBatchSize;
    }

    public int getDelayedMailScanIntervalSeconds() {
        return delayedMailScanIntervalSeconds;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isLogRedisMessages() {
        return logRedisMessages;
    }

    public boolean isLogPresenceHeartbeats() {
        return logPresenceHeartbeats;
    }
}

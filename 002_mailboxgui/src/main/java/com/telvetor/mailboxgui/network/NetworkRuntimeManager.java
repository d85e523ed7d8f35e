/*
 * Runs this server's side of a Redis-based network link: a repeating presence heartbeat, a
 * background subscriber that keeps reconnecting to the network channel, and publishers for
 * data-change, removal and reload notices. start() schedules the heartbeat and the subscriber, and
 * shutdown() cancels both; the started, shuttingDown and subscriberGeneration flags are shared
 * between the calling thread and the subscriber loop so that a stale loop stops. Outgoing payloads
 * are small JSON objects built by string concatenation, each tagged with a type and the sending
 * server's id. Incoming payloads are read with small hand-written key lookups, and messages whose
 * origin id matches this server are dropped. The rest are scheduled onto the main server thread,
 * where they reload managers, clear signs, reopen admin GUIs or fire delivery events.
 */
package com.telvetor.mailboxgui.network;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.event.MailboxMailDeliveredEvent;
import com.telvetor.mailboxgui.api.event.MailboxMassMailDeliveredEvent;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryScope;
import com.telvetor.mailboxgui.api.type.MailDeliverySource;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.util.SignUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds no message queue or history: each publish opens its own short-lived connection, and only
 * the single current subscriber connection is kept as state.
 */
public class NetworkRuntimeManager {

    private final MailboxGUIPlugin plugin;
    private BukkitTask heartbeatTask;
    private BukkitTask subscriberTask;
    /**
     * Written by the asynchronous subscriber loop and read or cleared by shutdown, so either side
     * may find it already replaced or null.
     */
    private RedisNetworkSubscriberClient subscriberClient;
    /**
     * Both flags are volatile because the subscriber loop reads them from a scheduler thread while
     * start and shutdown change them from the caller's thread.
     */
    private volatile boolean started;
    private volatile boolean shuttingDown;
    /**
     * Incremented once per subscriber start; a loop keeps running only while the value it captured
     * still equals this field, so a newer start retires every older loop.
     */
    private volatile int subscriberGeneration;

    public NetworkRuntimeManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing when network settings are missing or disabled, or when it has already started;
     * a second call before shutdown cannot create a duplicate heartbeat or subscriber.
     */
    public void start() {
        if (!isNetworkEnabled()) {
            return;
        }

        if (started) {
            return;
        }

        started = true;
        // Cleared here because shutdown sets it, and the new subscriber loop would exit at once if
        // it stayed true.
        shuttingDown = false;

        NetworkSettings networkSettings = plugin.getNetworkSettings();
        // Converts seconds to server ticks at 20 ticks per second, with a floor of one second: a
        // setting of 30 gives 600 ticks, and 0 or a negative value gives 20.
        long heartbeatTicks = Math.max(1L, networkSettings.getPresenceHeartbeatSeconds()) * 20L;

        // The first heartbeat fires after 20 ticks, about one second, and then once every
        // heartbeatTicks on the main thread.
        heartbeatTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                this::sendPresenceHeartbeat,
                20L,
                heartbeatTicks
        );

        // Called after started is set, so publishers gated by shouldPublishDataChange already work
        // while the subscriber connects.
        startNetworkSubscriber();

        plugin.addStartupNotice("Network runtime enabled for server '" + networkSettings.getServerId() + "'.");
    }

    /**
     * Every step is null-checked, so calling this before start or twice only resets the flags
     * again; the generation counter is left unchanged here and is only bumped by the next start.
     */
    public void shutdown() {
        // Set first so the subscriber loop's catch block skips its warning and reconnect delay,
        // and the loop ends instead of reconnecting.
        shuttingDown = true;

        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }

        if (subscriberTask != null) {
            subscriberTask.cancel();
            subscriberTask = null;
        }

        // Closes the current subscriber connection here; the loop's finally block sees that
        // subscriberClient no longer points at its client and skips a second close.
        if (subscriberClient != null) {
            try {
                subscriberClient.close();
            } catch (IOException ignored) {
            }
            subscriberClient = null;
        }

        // Reset last, after the tasks and connection are released, so shouldPublishDataChange
        // turns false only when teardown is done.
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The four channel publishers differ only in which configured channel they choose; they return
     * false when settings are absent, otherwise whatever publish reports. Unlike the data-change
     * publishers below, they do not require start() to have run.
     */
    public boolean publishNetworkMessage(String payload) {
        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null) {
            return false;
        }

        return publish(settings.getRedisNetworkChannel(), payload);
    }

    public boolean publishPresenceMessage(String payload) {
        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null) {
            return false;
        }

        return publish(settings.getRedisPresenceChannel(), payload);
    }

    public boolean publishCacheMessage(String payload) {
        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null) {
            return false;
        }

        return publish(settings.getRedisCacheChannel(), payload);
    }

    public boolean publishLockMessage(String payload) {
        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null) {
            return false;
        }

        return publish(settings.getRedisLocksChannel(), payload);
    }


    /**
     * Announces that a player mailbox changed, only while running and when mailbox refresh on
     * registration change is enabled; a null owner is sent as an empty string.
     */
    public void publishMailboxDataChanged(String reason, UUID ownerUuid) {
        if (!shouldPublishDataChange()) {
            return;
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null || !settings.isRefreshMailboxesOnRegistrationChange()) {
            return;
        }

        // createdAt is epoch milliseconds and the only unquoted field; text fields pass through
        // escapeJson, which turns null or blank text into an empty string.
        String payload = "{"
                + "\"type\":\"mailbox_data_changed\","
                + "\"originServerId\":\"" + escapeJson(settings.getServerId()) + "\","
                + "\"originServerDisplayName\":\"" + escapeJson(settings.getServerDisplayName()) + "\","
                + "\"reason\":\"" + escapeJson(reason) + "\","
                + "\"ownerUuid\":\"" + escapeJson(ownerUuid == null ? "" : ownerUuid.toString()) + "\","
                + "\"createdAt\":" + System.currentTimeMillis()
                + "}";

        publishNetworkMessage(payload);
    }

    /**
     * Same shape as the mailbox notice but without an owner, gated by the post-office refresh
     * setting instead.
     */
    public void publishPostOfficeDataChanged(String reason) {
        if (!shouldPublishDataChange()) {
            return;
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null || !settings.isRefreshPostOfficesOnChange()) {
            return;
        }

        String payload = "{"
                + "\"type\":\"postoffice_data_changed\","
                + "\"originServerId\":\"" + escapeJson(settings.getServerId()) + "\","
                + "\"originServerDisplayName\":\"" + escapeJson(settings.getServerDisplayName()) + "\","
                + "\"reason\":\"" + escapeJson(reason) + "\","
                + "\"createdAt\":" + System.currentTimeMillis()
                + "}";

        publishNetworkMessage(payload);
    }

    /**
     * Sends both chest and sign positions so a receiving server can clear the sign itself or,
     * failing that, find a sign attached to the chest.
     */
    public void publishRegisteredMailboxRemoved(
            String reason,
            UUID ownerUuid,
            String chestWorldName,
            int chestX,
            int chestY,
            int chestZ,
            String signWorldName,
            int signX,
            int signY,
            int signZ
    ) {
        if (!shouldPublishDataChange()) {
            return;
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null || !settings.isRefreshMailboxesOnRegistrationChange()) {
            return;
        }

        // Coordinates are written as quoted strings; the receiver reads them back with
        // getJsonString and parseInt, so changing them to bare numbers would make every coordinate
        // parse as zero.
        String payload = "{"
                + "\"type\":\"player_mailbox_removed\","
                + "\"originServerId\":\"" + escapeJson(settings.getServerId()) + "\","
                + "\"originServerDisplayName\":\"" + escapeJson(settings.getServerDisplayName()) + "\","
                + "\"reason\":\"" + escapeJson(reason) + "\","
                + "\"ownerUuid\":\"" + escapeJson(ownerUuid == null ? "" : ownerUuid.toString()) + "\","
                + "\"chestWorld\":\"" + escapeJson(chestWorldName) + "\","
                + "\"chestX\":\"" + chestX + "\","
                + "\"chestY\":\"" + chestY + "\","
                + "\"chestZ\":\"" + chestZ + "\","
                + "\"signWorld\":\"" + escapeJson(signWorldName) + "\","
                + "\"signX\":\"" + signX + "\","
                + "\"signY\":\"" + signY + "\","
                + "\"signZ\":\"" + signZ + "\","
                + "\"createdAt\":" + System.currentTimeMillis()
                + "}";

        publishNetworkMessage(payload);
    }

    /**
     * Mirrors publishRegisteredMailboxRemoved but identifies the box by mailbox id and is gated by
     * the post-office refresh setting.
     */
    public void publishPostOfficeMailboxRemoved(
            String reason,
            String mailboxId,
            String chestWorldName,
            int chestX,
            int chestY,
            int chestZ,
            String signWorldName,
            int signX,
            int signY,
            int signZ
    ) {
        if (!shouldPublishDataChange()) {
            return;
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null || !settings.isRefreshPostOfficesOnChange()) {
            return;
        }

        String payload = "{"
                + "\"type\":\"postoffice_mailbox_removed\","
                + "\"originServerId\":\"" + escapeJson(settings.getServerId()) + "\","
                + "\"originServerDisplayName\":\"" + escapeJson(settings.getServerDisplayName()) + "\","
                + "\"reason\":\"" + escapeJson(reason) + "\","
                + "\"mailboxId\":\"" + escapeJson(mailboxId) + "\","
                + "\"chestWorld\":\"" + escapeJson(chestWorldName) + "\","
                + "\"chestX\":\"" + chestX + "\","
                + "\"chestY\":\"" + chestY + "\","
                + "\"chestZ\":\"" + chestZ + "\","
                + "\"signWorld\":\"" + escapeJson(signWorldName) + "\","
                + "\"signX\":\"" + signX + "\","
                + "\"signY\":\"" + signY + "\","
                + "\"signZ\":\"" + signZ + "\","
                + "\"createdAt\":" + System.currentTimeMillis()
                + "}";

        publishNetworkMessage(payload);
    }


    /**
     * Tells other servers to reload item templates, gated by the item-template refresh setting.
     */
    public void publishItemTemplatesChanged(String reason) {
        if (!shouldPublishDataChange()) {
            return;
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null || !settings.isRefreshItemTemplatesOnChange()) {
            return;
        }

        String payload = "{"
                + "\"type\":\"item_templates_changed\","
                + "\"originServerId\":\"" + escapeJson(settings.getServerId()) + "\","
                + "\"originServerDisplayName\":\"" + escapeJson(settings.getServerDisplayName()) + "\","
                + "\"reason\":\"" + escapeJson(reason) + "\","
                + "\"createdAt\":" + System.currentTimeMillis()
                + "}";

        publishNetworkMessage(payload);
    }

    /**
     * Has no extra config switch: whenever the runtime is started and settings exist, the request
     * is sent.
     */
    public void publishNetworkReloadRequested(String reason) {
        if (!shouldPublishDataChange()) {
            return;
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null) {
            return;
        }

        String payload = "{"
                + "\"type\":\"network_reload_requested\","
                + "\"originServerId\":\"" + escapeJson(settings.getServerId()) + "\","
                + "\"originServerDisplayName\":\"" + escapeJson(settings.getServerDisplayName()) + "\","
                + "\"reason\":\"" + escapeJson(reason) + "\","
                + "\"createdAt\":" + System.currentTimeMillis()
                + "}";

        publishNetworkMessage(payload);
    }

    /**
     * Used by every data-change publisher, so nothing is announced before start() or after
     * shutdown(), even if the network is enabled in settings.
     */
    private boolean shouldPublishDataChange() {
        return isNetworkEnabled() && started;
    }

    /**
     * Captures the settings object once; a reconnect reuses those same settings rather than
     * reading the plugin's current ones.
     */
    private void startNetworkSubscriber() {
        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null) {
            return;
        }

        // Pre-increment gives each new loop a unique number: first start gets 1, shutdown leaves
        // it at 1, the next start makes it 2, and a loop still holding 1 exits on its next check.
        int generation = ++subscriberGeneration;

        subscriberTask = plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The reconnect loop stops once shutdown sets shuttingDown, a later start replaces this
            // loop, or the network is disabled.
            // connectAndSubscribe blocks while the subscription lasts, so each pass is one
            // connection lifetime.
            while (!shuttingDown && generation == subscriberGeneration && isNetworkEnabled()) {
                RedisNetworkSubscriberClient client = null;
                try {
                    client = new RedisNetworkSubscriberClient(settings);
                    // Published before connecting so shutdown can close this client while
                    // connectAndSubscribe is still blocked.
                    subscriberClient = client;

                    if (settings.isDebugEnabled()) {
                        plugin.getLogger().info("[Network] Subscribing to Redis channel: " + settings.getRedisNetworkChannel());
                    }

                    // If this returns without an exception the loop reconnects straight away,
                    // because the reconnect delay only runs in the catch block.
                    client.connectAndSubscribe(settings.getRedisNetworkChannel(), this::handleNetworkMessage);
                } catch (IOException ex) {
                    // Skips the warning and the delay when this loop is being stopped, so a
                    // shutdown or restart does not log a disconnect or hold the thread for the
                    // delay.
                    if (!shuttingDown && generation == subscriberGeneration) {
                        plugin.getLogger().warning("[Network] Redis subscriber disconnected: " + ex.getMessage());
                        sleepBeforeReconnect(settings);
                    }
                } finally {
                    // Closes only if no one else has taken ownership; when shutdown already closed
                    // it and set the field to null, or a newer loop stored its own client, this
                    // client is left alone.
                    if (client != null && subscriberClient == client) {
                        try {
                            client.close();
                        } catch (IOException ignored) {
                        }
                        subscriberClient = null;
                    }
                }
            }
        });
    }

    /**
     * Blocks the subscriber thread, never the main thread; missing settings fall back to 5 seconds
     * and configured values below 1 are raised to 1.
     */
    private void sleepBeforeReconnect(NetworkSettings settings) {
        int delaySeconds = settings == null ? 5 : Math.max(1, settings.getRedisReconnectDelaySeconds());

        try {
            Thread.sleep(delaySeconds * 1000L);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag instead of swallowing it, so code further up the thread
            // can still see that an interrupt happened.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens a fresh Redis connection for each message and closes it through try-with-resources, so
     * nothing is left open between publishes.
     */
    private boolean publish(String channel, String payload) {
        if (!isNetworkEnabled()) {
            return false;
        }

        // Settings are read again here rather than passed in; isNetworkEnabled above has just
        // checked that they are present.
        try (RedisNetworkClient client = new RedisNetworkClient(plugin.getNetworkSettings())) {
            client.connect();
            long listeners = client.publish(channel, payload);

            // The returned receiver count is only used for logging; the method reports true even
            // when zero subscribers got the message.
            if (plugin.getNetworkSettings().isDebugEnabled() && plugin.getNetworkSettings().isLogRedisMessages()) {
                plugin.getLogger().info("[Network] Published Redis message on " + channel + " to " + listeners + " listener(s).");
            }

            return true;
        } catch (IOException ex) {
            plugin.getLogger().warning("[Network] Failed to publish Redis message on " + channel + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Entry point for every message on the network channel, handed in by the subscriber client; it
     * only parses and dispatches, and each handler is scheduled onto the main server thread with
     * runTask because they touch worlds, blocks, managers and open inventories.
     */
    private void handleNetworkMessage(String payload) {
        if (payload == null || payload.isBlank()) {
            return;
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings == null || !settings.isEnabled()) {
            return;
        }

        // getJsonString yields an empty string, not null, when the key is absent, so messages
        // without an origin are not treated as this server's own.
        String originServerId = getJsonString(payload, "originServerId");
        // Drops echoes of this server's own publishes, compared case-insensitively, so a server
        // never reloads or fires events for changes it made itself.
        if (originServerId != null && originServerId.equalsIgnoreCase(settings.getServerId())) {
            return;
        }

        String type = getJsonString(payload, "type");

        if ("network_reload_requested".equalsIgnoreCase(type)) {
            if (settings.isDebugEnabled() && settings.isLogRedisMessages()) {
                plugin.getLogger().info("[Network] Received remote reload request from Redis.");
            }

            // originServerId is captured by the lambda and used only for the debug log once the
            // reload runs.
            plugin.getServer().getScheduler().runTask(plugin, () -> applyRemoteNetworkReload(originServerId));
            return;
        }

        if ("player_mailbox_removed".equalsIgnoreCase(type) || "postoffice_mailbox_removed".equalsIgnoreCase(type)) {
            if (settings.isDebugEnabled() && settings.isLogRedisMessages()) {
                plugin.getLogger().info("[Network] Received remote physical-removal message from Redis: " + type);
            }

            plugin.getServer().getScheduler().runTask(
                    plugin,
                    () -> handleRemotePhysicalRemoval(type, originServerId, payload)
            );
            return;
        }

        if ("mailbox_data_changed".equalsIgnoreCase(type)
                || "postoffice_data_changed".equalsIgnoreCase(type)
                || "item_templates_changed".equalsIgnoreCase(type)) {
            if (settings.isDebugEnabled() && settings.isLogRedisMessages()) {
                plugin.getLogger().info("[Network] Received remote data-change message from Redis: " + type);
            }

            plugin.getServer().getScheduler().runTask(plugin, () -> refreshLocalSharedData(type, originServerId));
            return;
        }

        // Delivery messages are published elsewhere; here they trigger a mail-data reload and then
        // a local event. Any other type, including unknown ones, falls through and is ignored.
        if ("mail_delivered".equalsIgnoreCase(type) || "mass_mail_delivered".equalsIgnoreCase(type)) {
            if (settings.isDebugEnabled() && settings.isLogRedisMessages()) {
                plugin.getLogger().info("[Network] Received remote delivery message from Redis: " + type);
            }

            plugin.getServer().getScheduler().runTask(
                    plugin,
                    () -> handleRemoteDeliveryMessage(type, originServerId, payload)
            );
            return;
        }
    }

    /**
     * Checks again because the network may have been disabled between receipt and this main-thread
     * tick.
     */
    private void applyRemoteNetworkReload(String originServerId) {
        if (!isNetworkEnabled()) {
            return;
        }

        // Performs the actual reload through the plugin; this method only adds the enabled check
        // and a debug line.
        plugin.synchronizePluginFiles();

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings != null && settings.isDebugEnabled()) {
            plugin.getLogger().info("[Network] Applied remote admin reload request from "
                    + (originServerId == null || originServerId.isBlank() ? "unknown server" : originServerId) + ".");
        }
    }

    /**
     * Clears the physical sign first, then reloads only the manager matching the message type; the
     * map-marker refresh runs for both removal types.
     */
    private void handleRemotePhysicalRemoval(String type, String originServerId, String payload) {
        if (!isNetworkEnabled()) {
            return;
        }

        // Missing or unparsable coordinates become 0, and a missing world name makes the lookup
        // find no world, in which case nothing is cleared.
        clearSignIfLoaded(
                getJsonString(payload, "signWorld"),
                parseInt(getJsonString(payload, "signX")),
                parseInt(getJsonString(payload, "signY")),
                parseInt(getJsonString(payload, "signZ")),
                getJsonString(payload, "chestWorld"),
                parseInt(getJsonString(payload, "chestX")),
                parseInt(getJsonString(payload, "chestY")),
                parseInt(getJsonString(payload, "chestZ"))
        );

        // A chest location can only be built when its world exists on this server; without it
        // notifications are not removed, but the reloads below still run.
        if ("player_mailbox_removed".equalsIgnoreCase(type)) {
            Location chestLocation = buildLocation(
                    getJsonString(payload, "chestWorld"),
                    parseInt(getJsonString(payload, "chestX")),
                    parseInt(getJsonString(payload, "chestY")),
                    parseInt(getJsonString(payload, "chestZ"))
            );

            if (plugin.getVisualNotificationManager() != null && chestLocation != null) {
                plugin.getVisualNotificationManager().removeNotificationsForMailbox(chestLocation);
            }

            if (plugin.getMailboxManager() != null) {
                plugin.getMailboxManager().loadAllMailboxes();
                plugin.getMailboxManager().refreshAllRegisteredMailboxSigns();
            }

            if (plugin.getVisualNotificationManager() != null) {
                plugin.getVisualNotificationManager().refreshAllLoadedNotifications();
            }

            refreshOpenRegisteredMailboxGuis();
            refreshOpenAdminInboxViewGuis();
        }

        if ("postoffice_mailbox_removed".equalsIgnoreCase(type)) {
            if (plugin.getPostOfficeMailboxManager() != null) {
                plugin.getPostOfficeMailboxManager().loadAllPostOfficeMailboxes();
                plugin.getPostOfficeMailboxManager().refreshAllPostOfficeMailboxSigns();
            }

            refreshOpenPostOfficeMailboxListGuis();
        }

        // Runs for either removal type so map markers drop the unregistered box, whichever manager
        // owns it.
        if (plugin.getDynmapHookManager() != null) {
            plugin.getDynmapHookManager().refreshMarkersAfterUnregister();
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings != null && settings.isDebugEnabled()) {
            plugin.getLogger().info("[Network] Applied remote physical-removal cleanup after "
                    + type
                    + " message from "
                    + (originServerId == null || originServerId.isBlank() ? "unknown server" : originServerId)
                    + ".");
        }
    }

    /**
     * One handler for the three data-change types; exactly one branch matches a given type, and
     * each one reloads from shared storage and then redraws signs or open GUIs.
     */
    private void refreshLocalSharedData(String type, String originServerId) {
        if (!isNetworkEnabled()) {
            return;
        }

        if ("mailbox_data_changed".equalsIgnoreCase(type)) {
            if (plugin.getMailboxManager() != null) {
                plugin.getMailboxManager().loadAllMailboxes();
                plugin.getMailboxManager().refreshAllRegisteredMailboxSigns();
            }

            if (plugin.getVisualNotificationManager() != null) {
                plugin.getVisualNotificationManager().refreshAllLoadedNotifications();
            }

            refreshOpenRegisteredMailboxGuis();
        }

        if ("postoffice_data_changed".equalsIgnoreCase(type)) {
            if (plugin.getPostOfficeMailboxManager() != null) {
                plugin.getPostOfficeMailboxManager().loadAllPostOfficeMailboxes();
                plugin.getPostOfficeMailboxManager().refreshAllPostOfficeMailboxSigns();
                // Here the list GUIs are redrawn only when the post-office manager exists, unlike
                // the physical-removal path, which redraws them regardless.
                refreshOpenPostOfficeMailboxListGuis();
            }
        }

        if ("item_templates_changed".equalsIgnoreCase(type)) {
            if (plugin.getItemTemplateManager() != null) {
                plugin.getItemTemplateManager().reload();
            }
        }


        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings != null && settings.isDebugEnabled()) {
            plugin.getLogger().info("[Network] Refreshed local shared data after remote "
                    + type
                    + " message from "
                    + (originServerId == null || originServerId.isBlank() ? "unknown server" : originServerId)
                    + ".");
        }
    }

    /**
     * Both delivery types first reload local mail data and only then fire an event, so listeners
     * run after the reload has finished on this same tick.
     */
    private void handleRemoteDeliveryMessage(String type, String originServerId, String payload) {
        refreshLocalMailData(type, originServerId);

        if ("mail_delivered".equalsIgnoreCase(type)) {
            fireRemoteIndividualDeliveryEvent(payload);
            return;
        }

        if ("mass_mail_delivered".equalsIgnoreCase(type)) {
            fireRemoteMassDeliveryEvent(payload);
        }
    }

    /**
     * Builds the local event from the remote payload; when the recipient UUID is missing or
     * malformed no event is fired at all.
     */
    private void fireRemoteIndividualDeliveryEvent(String payload) {
        UUID recipientUuid = parseUuid(getJsonString(payload, "recipientUuid"));
        if (recipientUuid == null) {
            return;
        }

        NetworkSettings settings = plugin.getNetworkSettings();
        String currentServerId = settings == null ? "" : settings.getServerId();
        String currentServerDisplayName = settings == null ? "" : settings.getServerDisplayName();

        // Quoted fields come from getJsonString, while numbers and booleans come from
        // getJsonRawValue because they are written bare. Malformed enum names fall back to SYSTEM,
        // PACKAGE and NETWORK_SYNC, and invalid or non-positive amounts become 0; this server's id
        // and display name are passed alongside the origin server's.
        MailboxMailDeliveredEvent event = new MailboxMailDeliveredEvent(
                recipientUuid,
                getJsonString(payload, "recipientName"),
                parseUuid(getJsonString(payload, "senderUuid")),
                getJsonString(payload, "senderName"),
                parseDeliveryOrigin(getJsonString(payload, "origin")),
                parseDeliveryType(getJsonString(payload, "deliveryType")),
                parseDouble(getJsonRawValue(payload, "codPrice")),
                getJsonString(payload, "codPriceText"),
                parseDouble(getJsonRawValue(payload, "moneyAmount")),
                parseBoolean(getJsonRawValue(payload, "delayedDelivery")),
                parseBoolean(getJsonRawValue(payload, "partOfMassDelivery")),
                getJsonString(payload, "eventId"),
                getJsonString(payload, "mailId"),
                getJsonString(payload, "originServerId"),
                getJsonString(payload, "originServerDisplayName"),
                currentServerId,
                currentServerDisplayName,
                true,
                false,
                true,
                MailDeliveryScope.NETWORK,
                parseDeliverySource(getJsonString(payload, "deliverySource"))
        );

        plugin.getServer().getPluginManager().callEvent(event);
    }

    /**
     * Fires even when sender and counts are missing: there is no required field here, and absent
     * counts become 0 and absent recipient lists become empty.
     */
    private void fireRemoteMassDeliveryEvent(String payload) {
        NetworkSettings settings = plugin.getNetworkSettings();
        String currentServerId = settings == null ? "" : settings.getServerId();
        String currentServerDisplayName = settings == null ? "" : settings.getServerDisplayName();

        MailboxMassMailDeliveredEvent event = new MailboxMassMailDeliveredEvent(
                parseUuid(getJsonString(payload, "senderUuid")),
                getJsonString(payload, "senderName"),
                parseDeliveryOrigin(getJsonString(payload, "origin")),
                parseDeliveryType(getJsonString(payload, "deliveryType")),
                parseInt(getJsonRawValue(payload, "requestedRecipientCount")),
                parseInt(getJsonRawValue(payload, "successfulRecipientCount")),
                parseInt(getJsonRawValue(payload, "failedRecipientCount")),
                parseDouble(getJsonRawValue(payload, "codPrice")),
                getJsonString(payload, "codPriceText"),
                parseDouble(getJsonRawValue(payload, "moneyAmount")),
                parseBoolean(getJsonRawValue(payload, "delayedDelivery")),
                parseUuidList(getJsonArrayRawValue(payload, "successfulRecipientUuids")),
                getJsonString(payload, "eventId"),
                getJsonString(payload, "originServerId"),
                getJsonString(payload, "originServerDisplayName"),
                currentServerId,
                currentServerDisplayName,
                true,
                false,
                true,
                MailDeliveryScope.NETWORK,
                parseDeliverySource(getJsonString(payload, "deliverySource"))
        );

        plugin.getServer().getPluginManager().callEvent(event);
    }

    /**
     * Lighter than refreshLocalSharedData: it reloads mailboxes and notifications and redraws
     * admin inbox views, but does not redraw mailbox signs or selection lists.
     */
    private void refreshLocalMailData(String type, String originServerId) {
        if (!isNetworkEnabled()) {
            return;
        }

        if (plugin.getMailboxManager() != null) {
            plugin.getMailboxManager().loadAllMailboxes();
        }

        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshAllLoadedNotifications();
        }

        refreshOpenAdminInboxViewGuis();

        NetworkSettings settings = plugin.getNetworkSettings();
        if (settings != null && settings.isDebugEnabled()) {
            plugin.getLogger().info("[Network] Refreshed local mail data after remote "
                    + type
                    + " message from "
                    + (originServerId == null || originServerId.isBlank() ? "unknown server" : originServerId)
                    + ".");
        }
    }

    /**
     * Runs on the main thread from the repeating task. It first refreshes the network player
     * index, then publishes this server's id, display name and online count on the presence
     * channel.
     */
    private void sendPresenceHeartbeat() {
        if (!isNetworkEnabled()) {
            // Disabling the network at runtime stops the heartbeat: shutdown cancels this very
            // timer and the subscriber, and start must be called again to resume.
            shutdown();
            return;
        }

        if (plugin.getNetworkPlayerIndexManager() != null) {
            plugin.getNetworkPlayerIndexManager().indexOnlinePlayers();
        }

        NetworkSettings settings = plugin.getNetworkSettings();

        // Uses serverId rather than originServerId, and this message goes to the presence channel,
        // not the network channel that handleNetworkMessage reads.
        String payload = "{"
                + "\"type\":\"presence_heartbeat\","
                + "\"serverId\":\"" + escapeJson(settings.getServerId()) + "\","
                + "\"serverDisplayName\":\"" + escapeJson(settings.getServerDisplayName()) + "\","
                + "\"onlinePlayers\":" + plugin.getServer().getOnlinePlayers().size() + ","
                + "\"createdAt\":" + System.currentTimeMillis()
                + "}";

        publishPresenceMessage(payload);

        if (settings.isDebugEnabled() && settings.isLogPresenceHeartbeats()) {
            plugin.getLogger().info("[Network] Presence heartbeat published for server '"
                    + settings.getServerId() + "'.");
        }
    }

    /**
     * Finds players whose open inventory is an admin inbox view by matching the title, recovers
     * target and page from that title, and reopens the view with freshly loaded data.
     */
    private void refreshOpenAdminInboxViewGuis() {
        if (plugin.getAdminManager() == null
                || plugin.getAdminManager().getInboxViewGUI() == null
                || plugin.getMailboxManager() == null) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player with no open view is given an empty title, which then fails the title match
            // and is skipped.
            String title = player.getOpenInventory() == null ? "" : player.getOpenInventory().getTitle();

            if (!plugin.getAdminManager().getInboxViewGUI().isViewTitle(title)) {
                continue;
            }

            String targetName = plugin.getAdminManager().getInboxViewGUI().getTargetNameFromTitle(title);

            if (targetName == null || targetName.isBlank()) {
                continue;
            }

            MailboxData data = plugin.getMailboxManager().getMailboxDataByPlayerName(targetName);

            if (data == null) {
                continue;
            }

            // The page is parsed from the title, so a player stays on the same page after the
            // reopen.
            int page = plugin.getAdminManager().getInboxViewGUI().getPageFromTitle(title);
            plugin.getAdminManager().openInboxView(player, data.getOwnerUuid(), page);
        }
    }

    /**
     * Same title-matching approach as the inbox refresh, but reopens the post-office mailbox list
     * at the page read from the title.
     */
    private void refreshOpenPostOfficeMailboxListGuis() {
        if (plugin.getAdminManager() == null) {
            return;
        }

        if (plugin.getAdminManager().getAdminPostOfficeMailboxListGUI() == null) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            String title = player.getOpenInventory() == null ? "" : player.getOpenInventory().getTitle();

            if (!plugin.getAdminManager().getAdminPostOfficeMailboxListGUI().isTitle(title)) {
                continue;
            }

            int page = plugin.getAdminManager().getAdminPostOfficeMailboxListGUI().getPageFromTitle(title);
            plugin.getAdminManager().openPostOfficeMailboxList(player, page);
        }
    }

    /**
     * Reopens the registered-mailbox selection list at the same page for each player who has it
     * open.
     */
    private void refreshOpenRegisteredMailboxGuis() {
        if (plugin.getAdminManager() == null) {
            return;
        }

        if (plugin.getAdminManager().getRegisteredMailboxTargetGUI() == null) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            String title = player.getOpenInventory() == null ? "" : player.getOpenInventory().getTitle();

            if (!plugin.getAdminManager().getRegisteredMailboxTargetGUI().isTitle(title)) {
                continue;
            }

            int page = plugin.getAdminManager().getRegisteredMailboxTargetGUI().getPageFromTitle(title);
            plugin.getAdminManager().openRegisteredMailboxSelection(player, page);
        }
    }

    /**
     * Tries the exact sign position first and falls back to searching from the chest only when no
     * sign is found there, so at most one sign is cleared per message.
     */
    private void clearSignIfLoaded(
            String signWorldName,
            int signX,
            int signY,
            int signZ,
            String chestWorldName,
            int chestX,
            int chestY,
            int chestZ
    ) {
        if (clearExactSignIfLoaded(signWorldName, signX, signY, signZ)) {
            return;
        }

        clearAttachedSignFromChestIfLoaded(chestWorldName, chestX, chestY, chestZ);
    }

    /**
     * Returns true only when it actually cleared a sign; a missing world, an unloaded chunk or a
     * non-sign block all return false and trigger the chest fallback.
     */
    private boolean clearExactSignIfLoaded(String worldName, int x, int y, int z) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return false;
        }

        // The shift by 4 gives chunk coordinates and floors negatives: x 37 is chunk 2 and x -1 is
        // chunk -1. Checking first means a remote message never makes this server load a chunk.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return false;
        }

        Block block = world.getBlockAt(x, y, z);

        if (!SignUtils.isAnySign(block)) {
            return false;
        }

        SignUtils.clearSign(block);
        return true;
    }

    /**
     * Fallback for when the sign block recorded in the message is no longer a sign; it looks for a
     * sign attached to the front of the chest block.
     */
    private void clearAttachedSignFromChestIfLoaded(String worldName, int x, int y, int z) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return;
        }

        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return;
        }

        Block chestBlock = world.getBlockAt(x, y, z);
        // The result is checked again with isAnySign below before clearing.
        Block signBlock = SignUtils.findFrontAttachedSign(chestBlock);

        if (signBlock == null || !SignUtils.isAnySign(signBlock)) {
            return;
        }

        SignUtils.clearSign(signBlock);
    }

    /**
     * Returns null when the world is not loaded on this server, and callers skip location-based
     * cleanup in that case.
     */
    private Location buildLocation(String worldName, int x, int y, int z) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }

        return new Location(world, x, y, z);
    }

    /**
     * Null, blank and malformed text all give null, so callers check only for null; surrounding
     * whitespace is trimmed first.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Expects the bracketed array text from getJsonArrayRawValue and returns an empty list for
     * anything else. Quote characters are dropped, commas outside quotes split entries, and a
     * backslash keeps the next character literally.
     */
    private List<UUID> parseUuidList(String rawArray) {
        if (rawArray == null || rawArray.isBlank()) {
            return Collections.emptyList();
        }

        String cleaned = rawArray.trim();
        if (!cleaned.startsWith("[") || !cleaned.endsWith("]")) {
            return Collections.emptyList();
        }

        // Strips the outer brackets; for example [ "x" , "y" ] becomes "x" , "y", which yields
        // tokens with surrounding spaces that parseUuid trims.
        cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        if (cleaned.isBlank()) {
            return Collections.emptyList();
        }

        List<UUID> uuids = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean insideString = false;
        boolean escaping = false;

        for (int index = 0; index < cleaned.length(); index++) {
            char character = cleaned.charAt(index);

            // An escaped character is appended as-is, so an escaped quote or comma never toggles
            // string state or splits an entry.
            if (escaping) {
                current.append(character);
                escaping = false;
                continue;
            }

            if (character == '\\') {
                escaping = true;
                continue;
            }

            if (character == '"') {
                insideString = !insideString;
                continue;
            }

            // Only commas outside quotes end an entry; invalid entries are skipped silently rather
            // than failing the whole list.
            if (character == ',' && !insideString) {
                UUID uuid = parseUuid(current.toString());
                if (uuid != null) {
                    uuids.add(uuid);
                }
                current.setLength(0);
                continue;
            }

            current.append(character);
        }

        // The last entry has no trailing comma, so it is parsed after the loop.
        UUID last = parseUuid(current.toString());
        if (last != null) {
            uuids.add(last);
        }

        return uuids;
    }

    /**
     * The value is trimmed and upper-cased before matching the enum constant, so "player" and "
     * PLAYER " both work if the constant exists; anything unmatched falls back to SYSTEM.
     */
    private MailDeliveryOrigin parseDeliveryOrigin(String value) {
        if (value == null || value.isBlank()) {
            return MailDeliveryOrigin.SYSTEM;
        }

        try {
            return MailDeliveryOrigin.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return MailDeliveryOrigin.SYSTEM;
        }
    }

    private MailDeliveryType parseDeliveryType(String value) {
        if (value == null || value.isBlank()) {
            return MailDeliveryType.PACKAGE;
        }

        try {
            return MailDeliveryType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return MailDeliveryType.PACKAGE;
        }
    }

    private MailDeliverySource parseDeliverySource(String value) {
        if (value == null || value.isBlank()) {
            return MailDeliverySource.NETWORK_SYNC;
        }

        try {
            return MailDeliverySource.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return MailDeliverySource.NETWORK_SYNC;
        }
    }

    /**
     * Parses an amount and clamps it: "12.5" gives 12.5, while "-3", "0", "NaN", "Infinity" and
     * text that is not a number all give 0.
     */
    private double parseDouble(String value) {
        if (value == null || value.isBlank()) {
            return 0D;
        }

        try {
            double parsed = Double.parseDouble(value.trim());
            return Double.isFinite(parsed) && parsed > 0D ? parsed : 0D;
        } catch (NumberFormatException ignored) {
            return 0D;
        }
    }

    /**
     * Only the text true, in any case and with optional whitespace, counts as true; missing or
     * other values are false.
     */
    private boolean parseBoolean(String value) {
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    /**
     * Missing, blank or unparsable values, including numbers beyond the int range, give 0.
     */
    private int parseInt(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private boolean isNetworkEnabled() {
        return plugin.getNetworkSettings() != null && plugin.getNetworkSettings().isEnabled();
    }

    /**
     * Returns the array text with its brackets, or an empty string when the key is missing or its
     * value is not a bracketed array.
     */
    private String getJsonArrayRawValue(String json, String key) {
        String rawValue = getJsonRawValue(json, key);
        if (rawValue == null || rawValue.isBlank()) {
            return "";
        }

        String trimmed = rawValue.trim();
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
            return "";
        }

        return trimmed;
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the text and reads the value after
     * the next colon. Strings come back unescaped and without quotes, arrays come back with their
     * brackets, and any other value is taken up to the next comma or closing brace; every failure
     * gives an empty string.
     */
    private String getJsonRawValue(String json, String key) {
        if (json == null || json.isBlank() || key == null || key.isBlank()) {
            return "";
        }

        String needle = "\"" + key + "\"";
        int keyIndex = json.indexOf(needle);
        if (keyIndex < 0) {
            return "";
        }

        // A colon in the last position means nothing follows it, so there is no value to read.
        int colonIndex = json.indexOf(':', keyIndex + needle.length());
        if (colonIndex < 0 || colonIndex >= json.length() - 1) {
            return "";
        }

        int valueStart = colonIndex + 1;

        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }

        if (valueStart >= json.length()) {
            return "";
        }

        char first = json.charAt(valueStart);

        // For quoted values a backslash makes the next character literal, so "a\"b" yields a"b; an
        // unterminated string gives an empty result.
        if (first == '"') {
            StringBuilder builder = new StringBuilder();
            boolean escaping = false;

            for (int index = valueStart + 1; index < json.length(); index++) {
                char current = json.charAt(index);

                if (escaping) {
                    builder.append(current);
                    escaping = false;
                    continue;
                }

                if (current == '\\') {
                    escaping = true;
                    continue;
                }

                if (current == '"') {
                    return builder.toString();
                }

                builder.append(current);
            }

            return "";
        }

        // Tracks nesting depth and ignores brackets inside strings; the substring is returned when
        // depth returns to zero at the matching close, so [[1],[2]] comes back whole.
        if (first == '[') {
            int depth = 0;
            boolean insideString = false;
            boolean escaping = false;

            for (int index = valueStart; index < json.length(); index++) {
                char current = json.charAt(index);

                if (escaping) {
                    escaping = false;
                    continue;
                }

                if (current == '\\') {
                    escaping = true;
                    continue;
                }

                if (current == '"') {
                    insideString = !insideString;
                    continue;
                }

                if (insideString) {
                    continue;
                }

                if (current == '[') {
                    depth++;
                    continue;
                }

                if (current == ']') {
                    depth--;
                    if (depth == 0) {
                        return json.substring(valueStart, index + 1);
                    }
                }
            }

            return "";
        }

        // Bare values such as 12 or true end at the next comma or closing brace; "count": 12 }
        // gives "12" after the trim.
        int valueEnd = valueStart;

        while (valueEnd < json.length()) {
            char current = json.charAt(valueEnd);
            if (current == ',' || current == '}') {
                break;
            }

            valueEnd++;
        }

        return json.substring(valueStart, valueEnd).trim();
    }

    /**
     * Reads the first quoted string after the key's colon with the same escape handling as
     * getJsonRawValue; callers use it for fields written in quotes, including the quoted
     * coordinates, while bare numbers go through getJsonRawValue.
     */
    private String getJsonString(String json, String key) {
        if (json == null || json.isBlank() || key == null || key.isBlank()) {
            return "";
        }

        String needle = "\"" + key + "\"";
        int keyIndex = json.indexOf(needle);
        if (keyIndex < 0) {
            return "";
        }

        int colonIndex = json.indexOf(':', keyIndex + needle.length());
        if (colonIndex < 0) {
            return "";
        }

        // Begins at the first double quote after the colon, whatever lies between the colon and
        // that quote.
        int firstQuote = json.indexOf('"', colonIndex + 1);
        if (firstQuote < 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        boolean escaping = false;

        for (int i = firstQuote + 1; i < json.length(); i++) {
            char current = json.charAt(i);

            if (escaping) {
                builder.append(current);
                escaping = false;
                continue;
            }

            if (current == '\\') {
                escaping = true;
                continue;
            }

            if (current == '"') {
                return builder.toString();
            }

            builder.append(current);
        }

        return "";
    }

    /**
     * Returns an empty string for null or blank input, so a value made only of spaces is sent as
     * empty.
     */
    private String escapeJson(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        // Backslashes are doubled before quotes are escaped; reversing the order would double the
        // backslashes just added, so a"b\c must become a\"b\\c and not a\\"b\\c.
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }
}
